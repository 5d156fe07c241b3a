/*
 * Shows a web page in the com.tencent.smtt SDK WebView under a custom title bar, loading the
 * intent extra "url" and titling the screen from "name". All setup is done in onCreate: the
 * clients, the bridge and the first load. Clicked tel: and mailto: links become handler messages
 * that open the dialer or a mail app, and other links load in the same view. Every bridge call
 * from the page is posted to the handler, including the back flag and the request to open
 * MoreActivity, so views and returnButtonFlag change only on the main thread. A static mInstance
 * points at the live activity from onCreate until its onDestroy.
 */
package com.neusoft.hcm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.hcm.R;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 跳转自定义x5内核webview
 */
public class HcmWebViewForX5 extends Activity {
	
	/**
	 * 临时变量
	 */
	private Intent intent=null;
	/**
	 * 通讯录跳转地址
	 */
	private String weburl;
	/**
	 * H5页面返回单双标志
	 */
	private String returnButtonFlag=null;
	/**
	 * 上次按键的时间
	 */
	private long firstTime = 0;
	/**
	 * 页面组件定义
	 */
	private WebView mWebView;
	/**
	 * leftButton is a TextView here; only its click listener is used.
	 */
	private TextView leftButton;
	private Button rightButton;
	private TextView mTitleText;
	private RelativeLayout relativeLayout;
	/** 自身对象 */
	private static HcmWebViewForX5 mInstance = null;
	
	/**
	 * Returns the most recently created activity, or null before any onCreate and after that
	 * activity's onDestroy.
	 */
	public static HcmWebViewForX5 Instance() {
		return mInstance;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_x5);
		// Set at creation; onDestroy clears it only if no newer instance has replaced it.
		mInstance = this;
		mWebView=(WebView) findViewById(R.id.hcmWebView);
		leftButton=(TextView) findViewById(R.id.leftButton);
		rightButton=(Button) findViewById(R.id.rightButton);
		mTitleText=(TextView) findViewById(R.id.titleText);
		rightButton.setVisibility(View.GONE);
		relativeLayout=(RelativeLayout) findViewById(R.id.relativeLayoutTitle);
		//获取Assets目录下的字体文件 创建一个Assets  
        Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/FZLTHJW.TTF");
        //设置字体
        mTitleText.setTypeface(tf); 
		WebSettings webSettings=mWebView.getSettings();
		//以概览模式加载页面
		webSettings.setLoadWithOverviewMode(true);
		//支持多窗口
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptEnabled(true);
		mWebView.setFocusableInTouchMode(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY) ;
		mWebView.setFocusable(true);
		mWebView.setClickable(true);
		mWebView.setHapticFeedbackEnabled(true);
		mWebView.requestFocus(View.FOCUS_DOWN);
		intent=getIntent();
		weburl=intent.getStringExtra("url");
		String name=intent.getStringExtra("name");
		mTitleText.setText(name);
		
		// The client is set before the loadUrl at the end of onCreate, so links and errors on the
		// first page already pass through it.
		mWebView.setWebViewClient(new WebViewClient(){
			//重写WebViewClient才能实现上一页的点击实现
			@SuppressLint("NewApi")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//当通讯录页面点击电话链接时启动系统的拨号页面
				if (url.startsWith("tel:")) {
					// Handler case 2 turns this URL into an ACTION_DIAL intent; case 3 below does
					// the same for mailto: with ACTION_SENDTO.
					Message ms=new Message();
					ms.what=2;
					ms.obj=url;
					handler.sendMessage(ms);
				} else if (url.startsWith("mailto:")){//当通讯录页面点击邮箱链接时启动系统邮箱
					Message ms=new Message();
					ms.what=3;
					ms.obj=url;
					handler.sendMessage(ms);
				} else {	
					// Returning true stops the WebView from loading the link on its own, so other
					// links are loaded here explicitly, and weburl follows them.
					weburl=url;
					view.loadUrl(url);
				}
				return true;
			}
			
			// After each finished load, the error page included, the page's getPageInfoAndroid is
			// invoked if the page defines it, and the WebView takes focus again.
			@Override
			public void onPageFinished(WebView view, String url) {
				 //加载完毕后再次请求js方法，保证方法可执行
				 mWebView.loadUrl("javascript:getPageInfoAndroid()");
				 //使mWebView一直处于聚焦状态
				 mWebView.requestFocus();  
				 mWebView.setFocusable(true);
				 mWebView.setFocusableInTouchMode(true);
				super.onPageFinished(view, url);
			}
						
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			// Load errors replace the content with the bundled error.html and set the title to the
			// error text.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				mTitleText.setText("出错了");
				view.loadUrl("file:///android_asset/error/error.html");  
			}
		});
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
        	
        });
		// With flag "1" the left button steps back in web history; otherwise it opens MainActivity
		// and finishes this screen.
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if ("1".equals(returnButtonFlag)) {
					mWebView.goBack();
				} else {
					Intent intent=new Intent();
					intent.setClass(HcmWebViewForX5.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		/*js接口*/
		mWebView.addJavascriptInterface(new JavaScriptinterface(this), "mobiledemo"); 
		mWebView.loadUrl(weburl);
		mWebView.requestFocus();
	}
	/*
	 * 按两次返回按钮退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) { 
			if (keyCode == KeyEvent.KEYCODE_BACK && "1".equals(returnButtonFlag)) {                                     
				mWebView.goBack();
				return  true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				long secondTime = System.currentTimeMillis(); 
				if (secondTime - firstTime > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show(); 
					firstTime = secondTime;
					return  true;
				} else {
					System.exit(0);
				}
			}
		}
		return  false;
	}
	
	/*
	 * 处理H5页面发过来的信息
	 */
	Handler handler = new Handler(){  
        @Override
        public void handleMessage(Message msg) {  
            switch(msg.what){
            	case 1:
            		// 跳转滚动头颜色变化
                	Bundle bundle=msg.getData();
                	int redcolor=bundle.getInt("redcolor");
                	int greencolor=bundle.getInt("greencolor");
                	int bluecolor=bundle.getInt("bluecolor");
                	mTitleText.setText(bundle.getString("title"));
                	// Color.rgb expects each component in 0..255 and packs them as opaque ARGB;
                	// for example 0, 128, 255 gives 0xFF0080FF.
                	relativeLayout.setBackgroundColor(Color.rgb(redcolor,greencolor,bluecolor));
                	break;
            	case 2:
            		// 拨打电话
            		Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse((String) msg.obj));
            		try {
            			// If no installed app takes the intent, the exception is dropped and the
            			// click has no effect.
            			startActivity(intent);
            		} catch (ActivityNotFoundException e) {
            			// no app on the device handles the link
            		}
            		break;
            	case 3:
            		// 发送邮件
            		Intent data=new Intent(Intent.ACTION_SENDTO);
            		data.setData(Uri.parse((String) msg.obj));
            		try {
            			startActivity(data);
            		} catch (ActivityNotFoundException e) {
            			// no app on the device handles the link
            		}
            		break;
            	case 4:
            		// 退出当前页跳转到欢迎画面
            		Intent outTimeIntent=new Intent();
            		outTimeIntent.setClass(HcmWebViewForX5.this, WelcomeActivity.class);
            		startActivity(outTimeIntent);
            		finish();
            		break;
            	case 5:
            		// 设置返回标志，为"1"时返回键回退网页
            		returnButtonFlag=(String)msg.obj;
            		break;
            	case 6:
            		// 跳转到更多页面
            		Intent touchSetButton=new Intent();
            		touchSetButton.setClass(HcmWebViewForX5.this, MoreActivity.class);
            		// This activity is not finished, so going back from MoreActivity returns here.
            		startActivity(touchSetButton);
            		break;
            }
        }
	};	
	/**
	 * js接口类
	 */
	public class JavaScriptinterface{ 
		Context mContext; 
		public JavaScriptinterface(Context c) { 
			mContext = c; 

		} 
		/**
		 * 滚动头颜色变化
		 */
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void clickOnAndroid(int redcolor,int greencolor,int bluecolor,String title){
			// Packs the colour components and the title under the keys that handler case 1 reads
			// back.
			Message ms = new Message(); 
			ms.what = 1;
			Bundle bundleData=new Bundle();
			bundleData.putInt("redcolor", redcolor);
			bundleData.putInt("greencolor", greencolor);
			bundleData.putInt("bluecolor",bluecolor);
			// An empty title becomes the fixed default title; a null title is passed on unchanged.
			bundleData.putString("title", "".equals(title)?"通讯录":title);
			ms.setData(bundleData);
			handler.sendMessage(ms);
		}
		/**
		 * 跳转欢迎画面(重新登陆)
		 */
		@JavascriptInterface
		public void loginOutTime(){
			Message ms = new Message(); 
			ms.what = 4;
			handler.sendMessage(ms);
		}
		/**
		 * 设置返回标志
		 * @param flag 为"1"时返回键回退网页
		 */
		@JavascriptInterface
		public void returnButton(String flag){
			// The flag travels as obj and is applied by handler case 5 on the main thread, not set
			// here.
			Message ms = new Message(); 
			ms.obj=flag;
			ms.what = 5;
			handler.sendMessage(ms);
		}
		/**
		 * 跳转到更多页面
		 */
		@JavascriptInterface
		public void touchSetButton(){
			// Posts what=6 so the handler opens MoreActivity on the main thread.
			Message ms = new Message(); 
			ms.what = 6;
			handler.sendMessage(ms);
		}
	}
	@Override
	protected void onDestroy() {
		// Clearing only while this is still the registered instance keeps a newer activity
		// reachable: if A and then B are created, A's later onDestroy leaves mInstance on B.
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
	}
	
}
