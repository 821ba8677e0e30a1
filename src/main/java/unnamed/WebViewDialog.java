package unnamed;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import net.galrevik.cityguide.CityGuide;

/**
 * Full-screen page for the engine's "WebView url" command: a back button over a WebView. The
 * engine is told through OnCloseWebView when the dialog goes away.
 */
public final class WebViewDialog extends Dialog implements View.OnClickListener {

    public final WebView webView;
    public final Button backButton;

    public WebViewDialog(CityGuide activity, String url) {
        super(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        backButton = new Button(activity);
        backButton.setText(LocaleCheck.isRussian() ? "Назад" : "Back");
        // Enabled by DialogWebViewClient once the WebView has history to go back to.
        backButton.setEnabled(false);
        backButton.setOnClickListener(this);

        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new DialogWebViewClient(this));

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(backButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View view) {
        webView.goBack();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs once per dismissal, whether by cancel, dismiss or the back key.
        CityGuide.OnCloseWebView();
    }
}
