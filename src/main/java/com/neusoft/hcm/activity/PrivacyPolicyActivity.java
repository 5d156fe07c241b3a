/*
 * Shows the privacy policy, a page bundled in the app's assets, in the Tencent SDK WebView under a
 * white title bar. onCreate sets the layout, initViews styles the bar and loads the page, and
 * setListeners must run after initViews because it uses the back button that initViews looks up.
 */
package com.neusoft.hcm.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.hcm.R;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

public class PrivacyPolicyActivity extends Activity implements View.OnClickListener{
	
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
		
		// The right-hand title button is not used on this screen and is hidden.
		rightButton.setVisibility(View.GONE);
		
		relativeLayoutTitle.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
		titleText.setText("隐私政策");
		titleText.setTextColor(Color.rgb(0x40, 0x40, 0x40));
		
		// The back button's label is rendered in the icomoon font loaded from assets.
		Typeface iconFont = Typeface.createFromAsset(getAssets(), "fonts/icomoon.ttf");
		backButton.setTypeface(iconFont);
		
		TextPaint tp =titleText.getPaint(); 
		tp.setFakeBoldText(true); 
		
		WebView privacypolicyWebView = (WebView)findViewById(R.id.privacypolicyWebView);
		WebSettings settings = privacypolicyWebView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setSupportMultipleWindows(true);
		privacypolicyWebView.setFocusableInTouchMode(true);
		settings.setDefaultTextEncodingName("utf-8");
		privacypolicyWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		privacypolicyWebView.setFocusable(true); //设置可以获取焦点
		privacypolicyWebView.setClickable(true); //设置支持点击
		privacypolicyWebView.setHapticFeedbackEnabled(true); //启用触感反馈
		privacypolicyWebView.requestFocus(View.FOCUS_DOWN);	 //请求焦点
		// The page comes from the app's assets, so no server settings are involved, and JavaScript
		// is not enabled here.
		privacypolicyWebView.loadUrl("file:///android_asset/privacypolicy.html");
		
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
		setContentView(R.layout.activity_privacypolicy);
		initViews();
		setListeners();
	}
	
	@Override
	public void onClick(View v) {
		// Only the back button has this listener, so any click ends the screen.
		finish();
	}
}
