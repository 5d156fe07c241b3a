/*
 * BaseActivity's onCreate runs first. A WebView is then built in code, set as the whole content
 * view, and given the URL from the "weburl" extra.
 */
package com.neusoft.saca.cloudpush.sdk.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 显示推送网页链接的界面: a web view filling the screen shows the "weburl" extra.
 */
public class BrowserWebActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());// 链接在本界面中打开
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("weburl"));
	}

}
