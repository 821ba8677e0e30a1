/*
 * Connects a WebView to its WebViewDialog. After each history update, the dialog's back button is
 * enabled only when the view can go back. A request whose lowercased host contains a fixed
 * fragment cancels and dismisses the dialog. Returning false still lets the WebView load every
 * URL.
 */
package unnamed;

import android.app.Dialog;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class DialogWebViewClient extends WebViewClient {
    public final WebViewDialog dialog;

    public DialogWebViewClient(WebViewDialog webViewDialog) {
        this.dialog = webViewDialog;
    }

    @Override // android.webkit.WebViewClient
    public final void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        this.dialog.backButton.setEnabled(webView.canGoBack());
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        String host = webResourceRequest.getUrl().getHost();
        if (host != null && host.toLowerCase().contains("portal.example")) {
            Dialog dialog = this.dialog;
            dialog.cancel();
            dialog.dismiss();
        }
        return false;
    }
}
