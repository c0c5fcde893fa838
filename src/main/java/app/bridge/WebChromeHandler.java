/*
 * Customises the WebView browser client. New-window requests are refused, permission requests are
 * handed to the UI thread as a MessageTask with mode 3, and file chooser requests open the system
 * document picker for a single file. The pending file callback is kept on the activity, and every
 * path that is not handed to the picker answers it with null.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.norbedor.mobile.LauncherActivity;
import app.norbedor.mobile.FileTransferPolicy;

public final class WebChromeHandler extends WebChromeClient {

	public final LauncherActivity activity;

	public WebChromeHandler(LauncherActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onCreateWindow(
			WebView view,
			boolean dialog,
			boolean userGesture,
			Message resultMsg
	) {
		// Returning false means no new window is created.
		return false;
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		activity.runOnUiThread(new MessageTask(this, request, 3));
	}

	@Override
	public boolean onShowFileChooser(
			WebView webView,
			ValueCallback<Uri[]> filePathCallback,
			FileChooserParams params
	) {
		// The chooser is refused unless a callback and view exist, the page shares the home
		// origin, and the mode is single-file open.
		if(filePathCallback == null || webView == null ||
				!WebPermissions.isSameOrigin(
				activity.homeUrl, webView.getUrl()) ||
				params == null || params.getMode() !=
				FileChooserParams.MODE_OPEN) {
			// Returning true makes this client own the callback, so it is answered with null right
			// away.
			if (filePathCallback != null) filePathCallback.onReceiveValue(null);
			return true;
		}
		ValueCallback<Uri[]> previous = activity.fileCallback;
		activity.fileCallback = filePathCallback;
		if (previous != null) {
			// Any earlier unanswered callback is answered with null so it is not left waiting.
			previous.onReceiveValue(null);
		}
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE);
		String mimeType = "*/*";
		String[] accept = params.getAcceptTypes();
		if (accept != null) for (String accepted : accept) {
			if (accepted == null || accepted.trim().isEmpty() ||
					"*/*".equals(accepted.trim())) continue;
			String candidate = FileTransferPolicy.safeMime(accepted);
			if (!"application/octet-stream".equals(candidate) ||
					"application/octet-stream".equalsIgnoreCase(
							accepted.trim())) {
				mimeType = candidate;
				break;
			}
		}
		intent.setType(mimeType)
				.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivityForResult(intent, 20052);
		} catch (RuntimeException exception) {
			// If the picker cannot be launched, the stored callback is cleared and answered with
			// null.
			activity.fileCallback = null;
			filePathCallback.onReceiveValue(null);
		}
		return true;
	}
}
