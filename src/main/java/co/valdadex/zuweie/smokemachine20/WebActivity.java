package co.valdadex.zuweie.smokemachine20;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Shows the page at the "url" extra in a WebView that fills the screen. A WebView shows no PDF,
 * so with "ispdf" set the url goes to a PDF viewer and this screen closes.
 */
public class WebActivity extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");

        if (getIntent().getBooleanExtra("ispdf", false)) {
            Intent viewer = new Intent(Intent.ACTION_VIEW);
            viewer.setDataAndType(Uri.parse(url), "application/pdf");
            try {
                startActivity(viewer);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No PDF viewer to open " + url, Toast.LENGTH_LONG).show();
            }
            finish();
            return;
        }

        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }
}
