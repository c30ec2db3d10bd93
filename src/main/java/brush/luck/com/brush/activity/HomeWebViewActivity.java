/*
 * Opens a web page in an in-app WebView, taking the address and title from either an ad (href,
 * ads_title) or a notice (link_url, content).
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import brush.luck.com.brush.R;

/**
 * 网页：广告链接 href 与 ads_title，或系统通知的 link_url 与 content
 */
public class HomeWebViewActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String url = getIntent().getStringExtra("href");
        String title = getIntent().getStringExtra("ads_title");
        // A null href switches to the notice keys, and the title is replaced along with the url.
        if (url == null) {
            url = getIntent().getStringExtra("link_url");
            title = getIntent().getStringExtra("content");
        }
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps through the page history first and closes the screen only when no
                // earlier page is left.
                if (webView.canGoBack())
                    webView.goBack();
                else
                    finish();
            }
        });
    }
}
