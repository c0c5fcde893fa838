/*
 * Receives download requests from the WebView and does nothing with them, so no download is
 * started.
 */
package app.bridge;

import android.webkit.DownloadListener;

public final class DownloadStartHandler implements DownloadListener {

	@Override
	public void onDownloadStart(
			String url,
			String userAgent,
			String contentDisposition,
			String mimetype,
			long contentLength
	) {
		// intentionally ignore the download
	}
}
