package app.bridge;

import java.util.Comparator;

// URLs that are not bracketed IPv6 literals sort first; nulls sort last within their group.
public final class StunUrlComparator implements Comparator<String> {
    @Override public final int compare(String left, String right) {
      boolean leftPlain = left != null && !left.startsWith("stun:[");
      boolean rightPlain = right != null && !right.startsWith("stun:[");
      if (leftPlain != rightPlain) return leftPlain ? -1 : 1;
      // A null is never plain, so nulls join the bracketed group and sort after its URLs.
      if (left == null) return right == null ? 0 : 1;
      if (right == null) return -1;
      return left.compareTo(right);
    }
}
