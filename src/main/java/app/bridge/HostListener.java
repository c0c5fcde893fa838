/*
 * Adapts callbacks for the host: the three native callbacks wrap their arguments in tasks posted
 * to a NativeDirectManager, while isOriginAllowed and startSaveDialog treat the same target as the
 * LauncherActivity. The runtime type of the target therefore decides which group of methods may be
 * called; calling the other group throws ClassCastException.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import app.norbedor.mobile.LauncherActivity;

import tallanor.Listener;

/** Listener for native callbacks and the page's save requests. */
public final class HostListener implements Listener {
    public final Object target;

    public HostListener(Object target) {
        this.target = target;
    }

    @Override public void onLoopback(String peerId, long generation, String address,
            long port, String username, String password, long expiresAt,
            String advertisedLocalEndpointJSON, String selectedRemoteEndpointJSON) {
        DirectAllocationTask task = new DirectAllocationTask(this, peerId, generation, address,
                port, username, password, expiresAt, advertisedLocalEndpointJSON, selectedRemoteEndpointJSON);
        ((NativeDirectManager) target).post(task);
    }

    @Override public void onSignal(String peerId, long generation, String signalJSON) {
        ChannelMessageTask task = new ChannelMessageTask(this, peerId, generation, signalJSON);
        ((NativeDirectManager) target).post(task);
    }

    @Override public void onStatus(String peerId, long generation, String status, String reason) {
        BridgeTask task = new BridgeTask(this, peerId, generation, status, reason);
        ((NativeDirectManager) target).post(task);
    }

    public boolean isOriginAllowed() {
        LauncherActivity activity = (LauncherActivity) target;
        WebView webView = activity.webView;
        // Returns false when the activity has no WebView, which makes onSaveResult reject the
        // save.
        return webView != null
                && WebPermissions.isSameOrigin(activity.homeUrl, webView.getUrl());
    }

    public void startSaveDialog(SaveRequest request) {
        LauncherActivity activity = (LauncherActivity) target;
        // Opens the system create-document picker with the page's suggested MIME type and title,
        // started with request code 20053.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(request.mimeType)
                .putExtra(Intent.EXTRA_TITLE, request.title)
                // Prohibit batches at the contract boundary and again after Intent return.
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // If launching fails, onSaveResult receives RESULT_CANCELED and posts cancelled, or posts
        // rejected when the page has left the home origin.
        try {
            activity.startActivityForResult(intent, 20053);
        } catch (RuntimeException e) {
            // No app can create a document; report it through the normal result path.
            activity.fileSave.onSaveResult(Activity.RESULT_CANCELED, null);
        }
    }
}
