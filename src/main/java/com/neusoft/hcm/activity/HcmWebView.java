/*
 * Shows a web page in a WebView under a custom title bar, taking the start URL from the intent
 * extra "url" and the title from "name". onCreate binds the views and applies the settings;
 * onPostCreate then installs the clients and listeners, registers the JavaScript bridge, and only
 * after that loads weburl. Clicked tel: and mailto: links become handler messages that open the
 * dialer or a mail app, and every other link loads in the same view. Bridge calls from the page
 * reach the main thread through the handler, except returnButton, which sets returnButtonFlag
 * directly; that flag decides whether the left button and the back key step back in web history.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.hcm.R;

/**
 * 跳转自定义webview
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "ClickableViewAccessibility", "InflateParams" })
public class HcmWebView extends Activity {
	
	// Kept so the key listener can build its Toast, since inside that anonymous listener this
	// refers to the listener and not to the activity.
	private Context mContext;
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
	// Title bar widgets; handler case 1 recolours relativeLayout and retitles mTitleText when the
	// page asks for it.
	private Button leftButton;
	private Button rightButton;
	private TextView mTitleText;
	private RelativeLayout relativeLayout;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		this.mContext=HcmWebView.this;
		mWebView=(WebView) findViewById(R.id.hcmWebView);
		leftButton=(Button) findViewById(R.id.leftButton);
		rightButton=(Button) findViewById(R.id.rightButton);
		mTitleText=(TextView) findViewById(R.id.titleText);
		// The right button is never shown on this screen.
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
		// weburl is only read in onPostCreate, which runs after onCreate, so it has to be set
		// here.
		weburl=intent.getStringExtra("url");
		String name=intent.getStringExtra("name");
		mTitleText.setText(name);
	}

	/*
	 * webview相关功能的实现
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Clients and listeners are attached before the loadUrl at the end of this method, so the
		// first page load already goes through them.
		mWebView.setWebViewClient(new WebViewClient(){
			//重写WebViewClient才能实现上一页的点击实现
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//当通讯录页面点击电话链接时启动系统的拨号页面
				if (url.startsWith("tel:")) {
					// Handler case 2 turns this URL into an ACTION_DIAL intent.
					Message ms=new Message();
					ms.what=2;
					ms.obj=url;
					handler.sendMessage(ms);
				} else if (url.startsWith("mailto:")){//当通讯录页面点击邮箱链接时启动系统邮箱
					// Handler case 3 hands this mailto: URI to an ACTION_SENDTO intent.
					Message ms=new Message();
					ms.what=3;
					ms.obj=url;
					handler.sendMessage(ms);
				} else {	
					// Returning true below tells the WebView not to load the link itself, so any
					// other link is loaded here explicitly; without this call a click would do
					// nothing. weburl follows each such link.
					weburl=url;
					view.loadUrl(url);
				}
				return true;
			}
			
			// After every finished load, the bundled error page included, the page's
			// getPageInfoAndroid function is invoked if the page defines it. The focus calls then
			// keep key events going to the WebView, so its key listener sees the back key.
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

			// A failed load replaces the content with the bundled error.html and sets the title to
			// the error text.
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
		
		// Only key-down events are handled. With returnButtonFlag "1", back goes one step back in
		// web history. Otherwise the first back press shows a toast and stores its time, and a
		// second press within 2000 ms ends the process. For example, presses at 10000 and 11500 ms
		// differ by 1500, so the second one exits; presses at 10000 and 12500 ms only show the
		// toast again. Other keys return false and go on to the WebView.
		mWebView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.e("------------------->", "setOnKeyListener");
				if (event.getAction() == KeyEvent.ACTION_DOWN) { 
					if (keyCode == KeyEvent.KEYCODE_BACK && "1".equals(returnButtonFlag)) {                                     
						mWebView.goBack();
						return  true;
					} else if (keyCode == KeyEvent.KEYCODE_BACK) {
						long secondTime = System.currentTimeMillis(); 
						
						if (secondTime - firstTime > 2000) {
							Toast.makeText(mContext, "再按一次退出程序", Toast.LENGTH_SHORT).show(); 
							firstTime = secondTime;
							return  true;
						} else {
							System.exit(0);
						}
					} 
				}
				
				return  false;
			}
		});
		
		// Focus is taken on each touch down and up so the WebView keeps key focus; returning false
		// leaves the touch for the WebView to handle as usual.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.e("------------------->", "onTouch");
				switch (event.getAction()) {
					case  MotionEvent.ACTION_DOWN:
					case  MotionEvent.ACTION_UP :
						v.requestFocusFromTouch();
						Log.e("------------------->", "1111");
						break;
					default :
						break;
				}
				return false;
			}
		});
		// With flag "1" the left button steps back in web history; otherwise it starts
		// MainActivity and finishes this screen.
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if ("1".equals(returnButtonFlag)) {
					mWebView.goBack();
				} else {
					Intent intent=new Intent();
					intent.setClass(HcmWebView.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		// 加入js接口
		mWebView.addJavascriptInterface(new JavaScriptinterface(this), "mobiledemo"); 
		mWebView.loadUrl(weburl);
		mWebView.requestFocus();
		super.onPostCreate(savedInstanceState);
	}
	/*
	 * 处理H5页面发过来的信息
	 */
	Handler handler = new Handler(){  
        @Override
        public void handleMessage(Message msg) {  
            switch(msg.what){
            	case 1:
                	Bundle bundle=msg.getData();
                	int redcolor=bundle.getInt("redcolor");
                	int greencolor=bundle.getInt("greencolor");
                	int bluecolor=bundle.getInt("bluecolor");
                	mTitleText.setText(bundle.getString("title"));
                	// Color.rgb expects each component in 0..255 and packs them as an opaque ARGB
                	// value, so 255, 0, 0 gives 0xFFFF0000.
                	relativeLayout.setBackgroundColor(Color.rgb(redcolor,greencolor,bluecolor));
                	break;
            	case 2:
            		Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse((String) msg.obj));
            		// If no installed app takes the intent, the exception is dropped and the click
            		// has no effect.
            		try {
            			startActivity(intent);
            		} catch (ActivityNotFoundException e) {
            			// no app on the device handles the link
            		}
            		break;
            	case 3:
            		Intent data=new Intent(Intent.ACTION_SENDTO);
            		data.setData(Uri.parse((String) msg.obj));
            		try {
            			startActivity(data);
            		} catch (ActivityNotFoundException e) {
            			// no app on the device handles the link
            		}
            		break;
            	case 4:
            		Intent outTimeIntent=new Intent();
            		outTimeIntent.setClass(HcmWebView.this, WelcomeActivity.class);
            		startActivity(outTimeIntent);
            		finish();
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
		 * 跳转滚动头颜色变化
		 */
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void clickOnAndroid(int redcolor,int greencolor,int bluecolor,String title){
			// Packs the three colour components and the title under the same keys that handler
			// case 1 reads back.
			Message ms = new Message(); 
			ms.what = 1;
			Bundle bundleData=new Bundle();
			bundleData.putInt("redcolor", redcolor);
			bundleData.putInt("greencolor", greencolor);
			bundleData.putInt("bluecolor",bluecolor);
			bundleData.putString("title", title);
			ms.setData(bundleData);
			handler.sendMessage(ms);
		}
		@JavascriptInterface
		public void loginOutTime(){
			// Posts an empty what=4 message; the handler then opens WelcomeActivity and finishes
			// this activity.
			Message ms = new Message(); 
			ms.what = 4;
			handler.sendMessage(ms);
		}
		@JavascriptInterface
		public void returnButton(String flag){
			// Written from the bridge's thread without going through the handler; the back key and
			// the left button read it later on the main thread.
			returnButtonFlag=flag;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
