/*
 * Loads the page named by the url extra in a WebView with JavaScript on; the back button finishes
 * the screen.
 */
package com.valmetor.guild.xx;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.valmetor.qmcs.R;

/**
 * 网页界面：打开文章中的链接
 */
public class WebViewActivity extends Activity {
	private Button btnBack;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		btnBack = (Button) findViewById(R.id.back);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link clicks loading inside this WebView instead of handing
		// them to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
