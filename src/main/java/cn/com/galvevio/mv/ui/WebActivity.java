/*
 * Shows the "url" extra in a WebView under a title bar holding the "title" extra, with a back
 * button that closes the screen.
 */
package cn.com.galvevio.mv.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.com.galvevio.mv.R;

/**
 * 网页显示：extras中的url和title
 */
public class WebActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);

		TextView titleView = (TextView) findViewById(R.id.app_title);
		Button backBtn = (Button) findViewById(R.id.app_return_btn);
		WebView webView = (WebView) findViewById(R.id.app_webview);

		titleView.setText(getIntent().getStringExtra("title"));
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an outside browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
