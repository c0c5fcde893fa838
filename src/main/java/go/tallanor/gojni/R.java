package go.tallanor.gojni;

public final class R {
  private R() {}
}
