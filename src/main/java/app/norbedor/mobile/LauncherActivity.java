/*
 * Hosts one full-screen WebView pinned to a single normalized home origin, plus native bridges for
 * saving files, fast unlock and a direct engine. onCreate hardens the WebView settings and builds
 * the bridges, throwing if the engine cannot start, and only then loads the home page. Web
 * permission requests wait in pendingPermission until the runtime permission result arrives. They
 * are granted only for media resources when both page and request match the home origin. File
 * chooser results are limited to one readable content URI of known size up to 512 MiB. onNewIntent
 * resets sessions and returns home. onDestroy tears down the engine, executors and WebView.
 */
package app.norbedor.mobile;

import app.bridge.NativeDirectManager;
import app.bridge.FileSaveBridge;
import app.bridge.OriginValidator;
import app.bridge.WebPermissions;
import app.bridge.Bounds;
import app.bridge.HostListener;
import app.bridge.FastUnlockBridge;
import app.bridge.DownloadStartHandler;
import app.bridge.WindowInsetsPadder;
import app.bridge.WebChromeHandler;
import app.bridge.WebPageClient;
import app.bridge.PermissionGrant;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import tallanor.Tallanor;
import tallanor.MobileEngine;

import java.util.Arrays;

public final class LauncherActivity extends Activity {
    /**
     * Shared by both system bars, the WebView and the root layout so they match. Color.rgb sets
     * full opacity.
     */
    public static final int backgroundColor = Color.rgb(11, 13, 15);

    public WebView webView;
    /**
     * At most one request waits here. Every consumer clears the field before granting or denying,
     * so each request is answered once.
     */
    public PermissionGrant pendingPermission;
    /**
     * Receives either a one-element Uri array or null, and is cleared before that call.
     */
    public ValueCallback fileCallback;
    public FileSaveBridge fileSave;
    public FastUnlockBridge fastUnlock;
    public NativeDirectManager engine;
    /**
     * Normalized origin that the current page URL and each permission origin are compared against.
     */
    public String homeUrl;

    /**
     * Throws for any component other than this class in its own package. The returned intent
     * carries only launcher action, category and component, so callers use it to replace the
     * incoming intent and drop its data and extras.
     */
    public static Intent launcherIntent(ComponentName component) {
        if (!"app.norbedor.mobile".equals(component.getPackageName())
                || !LauncherActivity.class.getName().equals(component.getClassName())) {
            throw new IllegalArgumentException("Only the Norbedor launcher component is allowed");
        }
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component)
                .setPackage("app.norbedor.mobile")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The field is cleared before the callback runs, so the chooser cannot be answered twice. Null
     * tells the WebView the pick was cancelled.
     */
    public final void cancelFilePicker() {
        ValueCallback callback = fileCallback;
        fileCallback = null;
        if (callback != null) {
            callback.onReceiveValue(null);
        }
        if (fileSave != null) {
            fileSave.resetSession();
        }
    }

    /**
     * Denies when any check fails: no WebView, page or request off the home origin, or resources
     * beyond media. Only then is the request granted.
     */
    public final void resolvePermissionRequest() {
        PermissionGrant grant = pendingPermission;
        pendingPermission = null;
        if (grant == null
                || webView == null
                || !WebPermissions.isSameOrigin(homeUrl, webView.getUrl())
                || !WebPermissions.isSameOrigin(homeUrl, grant.origin)
                || !WebPermissions.isMediaOnly(grant.resources)) {
            if (grant != null && grant.request != null) {
                grant.request.deny();
            }
            return;
        }
        // Grants a copy of the requested resources rather than the stored array.
        String[] resources = Arrays.copyOf(grant.resources, grant.resources.length);
        grant.request.grant(resources);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // File chooser result
        if (requestCode == 20052) {
            // Cleared first, and every path below answers the callback exactly once, with null or
            // one Uri.
            ValueCallback callback = fileCallback;
            fileCallback = null;
            if (callback == null) {
                return;
            }
            Uri result = null;
            // Missing data, a destroyed WebView, or a page that left the home origin all end with
            // null.
            if (data != null
                    && webView != null
                    && WebPermissions.isSameOrigin(homeUrl, webView.getUrl())) {
                Uri singleData = data.getData();
                ClipData clipData = data.getClipData();
                // Multi-select must hold exactly one item, and if a single Uri is also present it
                // must be that item. Two clip items, for example, cancel the pick.
                if (clipData != null) {
                    if (clipData.getItemCount() != 1) {
                        callback.onReceiveValue(null);
                        return;
                    }
                    result = clipData.getItemAt(0).getUri();
                    if (singleData != null && !singleData.equals(result)) {
                        callback.onReceiveValue(null);
                        return;
                    }
                } else {
                    result = singleData;
                }
                if (!FileTransferPolicy.isReadableContentUri(result)) {
                    result = null;
                } else {
                    // -1 means unknown. A missing or negative size column, or a query exception,
                    // leaves it unknown and the file is rejected.
                    long size = -1;
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(
                                result,
                                new String[] { OpenableColumns.SIZE },
                                null,
                                null,
                                null
                        );
                        if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                            size = cursor.getLong(0);
                            if (size < 0) {
                                size = -1;
                            }
                        }
                    } catch (RuntimeException error) {
                        size = -1;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Reject files of unknown size or larger than 512 MiB
                    if (size < 0 || size > 512L * 1024L * 1024L) {
                        // The limit is 536,870,912 bytes and inclusive: exactly that size passes,
                        // one more byte fails.
                        result = null;
                    }
                }
            }
            if (result == null) {
                callback.onReceiveValue(null);
                return;
            }
            callback.onReceiveValue(new Uri[] { result });
            return;
        }
        // Save file result
        if (requestCode == 20053 && fileSave != null) {
            // Forwarded with whatever resultCode arrived, so cancelled saves reach the bridge too.
            fileSave.onSaveResult(resultCode, data);
        }
    }

    @Override
    public final void onBackPressed() {
        // Back moves through WebView history only while on the home origin. Otherwise the default
        // handling runs, which finishes the activity.
        if (webView != null
                && webView.canGoBack()
                && WebPermissions.isSameOrigin(homeUrl, webView.getUrl())) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swaps the launch intent for the fixed launcher intent. A different component makes this
        // throw and creation fails.
        setIntent(launcherIntent(getComponentName()));

        homeUrl = OriginValidator.normalizeOrigin(
                "https://app.messenger.example/"
        );
        Window window = getWindow();
        window.setStatusBarColor(backgroundColor);
        window.setNavigationBarColor(backgroundColor);
        window.setNavigationBarContrastEnforced(false);
        window.setDecorFitsSystemWindows(true);
        window.getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_VISIBLE);

        // Static setting that turns off remote debugging for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);

        webView = new WebView(this);
        webView.setBackgroundColor(backgroundColor);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on, while file and content access, popups and mixed
        // content are off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // CookieManager is process-wide, so disabling cookies here affects every WebView in the
        // app.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(false);
        cookies.setAcceptThirdPartyCookies(webView, false);
        settings.setSaveFormData(false);
        // Excludes the WebView and all its descendants from autofill.
        webView.setImportantForAutofill(
                android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        );
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // Clients and the download listener are attached before the first load at the end of
        // onCreate.
        webView.setWebViewClient(new WebPageClient(this));
        webView.setWebChromeClient(new WebChromeHandler(this));
        webView.setDownloadListener(new DownloadStartHandler());

        // Bridges receive the same homeUrl the activity checks against.
        fileSave = new FileSaveBridge(this, webView, homeUrl, new HostListener(this));
        fastUnlock = new FastUnlockBridge(this, webView, homeUrl);
        try {
            // A missing engine, an unavailable one or a failing manager constructor is rethrown as
            // IllegalStateException, so onCreate aborts instead of running without an engine.
            MobileEngine mobileEngine = Tallanor.newMobileEngine();
            if (mobileEngine == null || !mobileEngine.isAvailable()) {
                throw new IllegalStateException("direct engine unavailable");
            }
            engine = new NativeDirectManager(
                    this,
                    webView,
                    homeUrl,
                    mobileEngine
            );
        } catch (Exception error) {
            throw new IllegalStateException(
                    "Native direct engine failed to initialize", error);
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(backgroundColor);
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Records the root's starting padding for the insets listener. requestApplyInsets asks for
        // an insets pass now rather than at the next change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Bounds initialPadding = new Bounds(
                    root.getPaddingLeft(),
                    root.getPaddingTop(),
                    root.getPaddingRight(),
                    root.getPaddingBottom()
            );
            root.setOnApplyWindowInsetsListener(new WindowInsetsPadder(initialPadding));
            root.requestApplyInsets();
        }
        // Loaded last, after the view tree, clients and bridges are in place.
        webView.loadUrl(homeUrl);
    }

    @Override
    public final void onDestroy() {
        // Picker and unlock sessions are cleared before the engine and WebView go away.
        cancelFilePicker();
        if (fastUnlock != null) {
            fastUnlock.resetSession();
        }
        if (engine != null) {
            MobileEngine mobileEngine = engine.engine;
            // The closed flag limits this teardown to one run. shutdownNow interrupts running
            // tasks and discards queued ones such as pending start or failure tasks.
            if (!engine.closed) {
                engine.closed = true;
                engine.reset();
                engine.singleExecutor.shutdownNow();
                engine.workerPool.shutdownNow();
                // Each native call is isolated so a failure in one does not skip stop or the
                // WebView cleanup below.
                try {
                    mobileEngine.setListener(null);
                } catch (RuntimeException ignored) {
                }
                try {
                    mobileEngine.stop();
                } catch (RuntimeException ignored) {
                }
            }
        }
        // A request still waiting on the runtime permission dialog is denied so the page gets an
        // answer.
        PermissionGrant grant = pendingPermission;
        pendingPermission = null;
        if (grant != null && grant.request != null) {
            grant.request.deny();
        }
        if (webView != null) {
            // Clients are detached before destroy so no callbacks reach this activity. Nulling the
            // field makes later null checks short-circuit.
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Any new intent is replaced with the fixed launcher intent, and the app returns to the
        // home page with picker, unlock and engine state reset.
        setIntent(launcherIntent(getComponentName()));
        cancelFilePicker();
        fastUnlock.resetSession();
        if (engine != null) {
            engine.reset();
        }
        if (webView != null) {
            webView.loadUrl(homeUrl);
        }
        super.onNewIntent(getIntent());
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, or with nothing pending, are ignored.
        if (requestCode != 20051
                || pendingPermission == null) {
            return;
        }
        // Empty arrays, which arrive when the request is interrupted, count as denied, as does any
        // single refusal.
        boolean allGranted = grantResults.length == permissions.length
                && grantResults.length != 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted
                && webView != null
                && WebPermissions.isSameOrigin(homeUrl, webView.getUrl())
                && WebPermissions.isSameOrigin(homeUrl, pendingPermission.origin)) {
            // The origins and the media-only rule are checked again before the grant.
            resolvePermissionRequest();
            return;
        }
        // Any refusal or origin mismatch denies the pending request and clears it.
        PermissionGrant grant = pendingPermission;
        pendingPermission = null;
        if (grant != null && grant.request != null) {
            grant.request.deny();
        }
    }
}
