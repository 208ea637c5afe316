package com.cytedor.trade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The SDK's screen: the page at its "Url", with a progress dialog until the page has loaded. */
public class TradeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ProgressDialog progress = ProgressDialog.show(this,
				getIntent().getStringExtra("LoadingTitle"),
				getIntent().getStringExtra("LoadingMessage"));
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.dismiss();
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("Url"));
	}
}
