/*
 * Opens the server's password recovery page in a Tencent SDK WebView with JavaScript on. initViews
 * styles the title bar and sets up the WebView with a client that cancels loads on certificate
 * errors and a download listener that hands files to other apps. It then builds the page URL from
 * the "setService" store that the settings screen writes. onCreate runs initViews before
 * setListeners, which needs the back button that initViews finds.
 */
package com.neusoft.hcm.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.hcm.R;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import com.neusoft.hcm.net.NeuStringPostRequest;
import com.neusoft.hcm.utils.SharedPreferencesUtils;

public class RetrievePasswordActivity extends Activity implements View.OnClickListener{
	
	/**
	 * 返回按钮
	 */
	public Button backButton;
	
	/**
	 * 控件初始化
	 */
	public final void initViews(){
		RelativeLayout relativeLayoutTitle = (RelativeLayout) findViewById(R.id.relativeLayoutTitle);
		backButton = (Button) findViewById(R.id.leftButton);//返回按钮
		Button rightButton = (Button) findViewById(R.id.rightButton);  //多余按钮
		TextView titleText = (TextView) findViewById(R.id.titleText); //标题
		
		rightButton.setVisibility(View.GONE);
		
		relativeLayoutTitle.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
		titleText.setText("找回密码");
		titleText.setTextColor(Color.rgb(0x40, 0x40, 0x40));
		
		Typeface iconFont = Typeface.createFromAsset(getAssets(), "fonts/icomoon.ttf");
		backButton.setTypeface(iconFont);
		
		TextPaint tp =titleText.getPaint(); 
		tp.setFakeBoldText(true); 
		
		WebView retrievePasswordWebView = (WebView)findViewById(R.id.retrievePasswordWebView);
		WebSettings settings = retrievePasswordWebView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setSupportMultipleWindows(true);
		// JavaScript is on here, unlike the policy and agreement screens, which load only local
		// assets.
		settings.setJavaScriptEnabled(true);
		retrievePasswordWebView.setFocusableInTouchMode(true);
		settings.setDefaultTextEncodingName("utf-8");
		retrievePasswordWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		retrievePasswordWebView.setFocusable(true); //设置可以获取焦点
		retrievePasswordWebView.setClickable(true); //设置支持点击
		retrievePasswordWebView.setHapticFeedbackEnabled(true); //启用触感反馈
		retrievePasswordWebView.requestFocus(View.FOCUS_DOWN);	 //请求焦点
		
		// The page start and finish hooks only call the base versions.
		retrievePasswordWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			// Cancelling on any SSL error stops the load, so an HTTPS server whose certificate
			// fails the check shows no page.
			@Override
			public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
			 //证书校验失败时终止加载
			 handler.cancel();	
			} 
		});
		
		// Alert handling is left to the base chrome client.
		retrievePasswordWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		
		retrievePasswordWebView.setDownloadListener(new DownloadListener() {
		     @Override
		     public void onDownloadStart(String url, String userAgent,
		                                 String contentDisposition, String mimetype,
		                                 long contentLength) {
		        // Downloads are handed to another app via ACTION_VIEW; if no app can open the URL,
		        // nothing happens.
		        Intent intent =new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse(url));
		        try {
		            startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		            // no app on the device opens the URL
		        }
		     }
		   });
		   
		   SharedPreferences preferences = SharedPreferencesUtils.getInstance(RetrievePasswordActivity.this, "setService", 13);
		   String address = preferences.getString("address", NeuStringPostRequest.HTTPUTL);
		   String port = preferences.getString("port", NeuStringPostRequest.PORT);
		   String safe = preferences.getString("safe", NeuStringPostRequest.PORT);
		   String path = preferences.getString("path", NeuStringPostRequest.PORT);
		   // These are the same keys and defaults ConfigureSetActivity uses, read each time this
		   // screen is created, so a server saved there applies here.
		   boolean ischecked = preferences.getBoolean("ischecked", false);
		   
		   String url = "";
		   if(ischecked){
			   url = "https://"+address+":"+ safe;
			   if(!"".equals(path)){
				   url = url+"/"+path;
			   }
		   }else{
			   url = "http://"+address;
			   if(!"".equals(port)){
				   url = url+":"+port;
			   }
			   if(!"".equals(path)){
				   url = url+"/"+path;
			   }
		   } 
		   url = url+"/password/index.html";
		   // Focus is requested again after the load starts, on top of the FOCUS_DOWN request made
		   // during setup.
		   retrievePasswordWebView.loadUrl(url);
	       retrievePasswordWebView.requestFocus(); 
	}
	
	/**
	 * 监听
	 */
	public final void setListeners(){
		backButton.setOnClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrievepassword);
		initViews();
		setListeners();
	}
	
	@Override
	public void onClick(View v) {
		// The back button is the only view with this listener, so any click closes the page.
		finish();
	}
}
