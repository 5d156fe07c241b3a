/*
 * Settings screen that shows the logged-in user and the app version, colours the title bar from
 * stored hex strings, and routes taps to gesture-lock setup, an update check, logout or user
 * switch. onCreate inflates the layout, init binds the views and reads the "setService"
 * preferences, and onClickListen then sends every clickable row to the single onClick switch.
 * Logout and user switch both clear the "isSet" gesture-lock flag and open LoginActivity.
 * Switching user also posts a token refresh, wipes the WebView cache and cookies, and finishes any
 * open HcmWebViewForX5.
 */
package com.neusoft.hcm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.neusoft.hcm.HCMMainApplication;
import com.neusoft.hcm.R;
import com.neusoft.hcm.net.NeuStringPostRequest;
import com.neusoft.hcm.pattern.CreateGesturePasswordActivity;
import com.neusoft.hcm.pattern.UnlockGesturePasswordActivity;
import com.neusoft.hcm.utils.SharedPreferencesUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MoreActivity extends Activity implements View.OnClickListener{
	private TextView mVersionCode;
	private Button btn_exit;
	private TextView muserName;
	private TextView mLoginuserName;
	private RelativeLayout btnViewLock;
	private RelativeLayout btnUpdateApk;
	private RelativeLayout btnChangeUserLayout;
	private TextView mTextTitle;
	private TextView btnLeft;
	private Button btnRight;
	private RelativeLayout relativeLayoutTitle;
	/**
	 * Each colour field holds a string such as "1E90FF", read once in init and turned into a
	 * colour by toColorFromString.
	 */
	private String colorCode;
	private String backColorCode;
	private String titleTextColorCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		// init must run before onClickListen, because the listeners are set on fields that init
		// fills.
		init();
		onClickListen();
	}

	private void init() {
		// Only NameNotFoundException from getPackageInfo is caught; if it is thrown, the title
		// colours and the typeface set after it are never applied.
		try {
			relativeLayoutTitle = (RelativeLayout)findViewById(R.id.relativeLayoutTitle);
			btnLeft=(TextView) findViewById(R.id.leftButton);
			btnRight=(Button)findViewById(R.id.rightButton);
			mTextTitle=(TextView) findViewById(R.id.titleText);
			mTextTitle.setText("设置");
			btnRight.setVisibility(View.GONE);
			muserName = (TextView) findViewById(R.id.userName);
			btn_exit = (Button) findViewById(R.id.btn_exit);
			// Both name labels show the same NeuStringPostRequest.getUserName() value.
			muserName.setText(NeuStringPostRequest.getUserName());
			mVersionCode = (TextView) findViewById(R.id.versionCodeText);
			mLoginuserName = (TextView) findViewById(R.id.LoginuserName);
			btnViewLock = (RelativeLayout) findViewById(R.id.isLockPattern);
			btnUpdateApk = (RelativeLayout) findViewById(R.id.updateApk);
			btnChangeUserLayout = (RelativeLayout) findViewById(R.id.changeUser);
			mLoginuserName.setText(NeuStringPostRequest.getUserName());
			//获取packagemanager的实例
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			String versionName = pi.versionName;
			// This text is read back by checkUpdate, so the label also serves as the local version
			// to compare.
			mVersionCode.setText(versionName);
			 SharedPreferences preferences = SharedPreferencesUtils.getInstance(this,"setService" , 13);
			    /**标题栏、返回按钮与标题文字的颜色*/
			    colorCode = preferences.getString("colorCode", NeuStringPostRequest.PORT);
			    // When a key is absent, the string falls back to NeuStringPostRequest.PORT, which
			    // is then parsed as a colour like any stored value.
			    backColorCode = preferences.getString("backColorCode", NeuStringPostRequest.PORT);
			    titleTextColorCode = preferences.getString("titleTextColorCode", NeuStringPostRequest.PORT);
			    relativeLayoutTitle.setBackgroundColor(toColorFromString(colorCode));
			    btnLeft.setTextColor(toColorFromString(backColorCode));
			    // The back button text is drawn with the bundled icomoon.ttf asset font.
			    Typeface typeFace=Typeface.createFromAsset(getAssets(),"fonts/icomoon.ttf");
			    btnLeft.setTypeface(typeFace);
			    mTextTitle.setTextColor(toColorFromString(titleTextColorCode));
			    

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	private static final int MAX_CACHE_SIZE = 50 * 1024 * 1024;

	/**   
	 * 颜色字符转换   
	 */   
	public int toColorFromString(String colorStr) {   
	    // Splits an RRGGBB string into three hex pairs, with the last part taking the rest of the
	    // string. For example, "1E90FF" gives 0x1E=30, 0x90=144 and 0xFF=255, so the result is
	    // Color.rgb(30,144,255).
	    String colorOne = colorStr.substring(0,2);   
	    String colorTwo = colorStr.substring(2,4);    
	    String colorThree = colorStr.substring(4);   
	    // Black is returned when any part fails to parse as hex.
	    int color = Color.BLACK;   
	    try{   
	        color = Color.rgb(Integer.parseInt(colorOne, 16), Integer.parseInt(colorTwo, 16), Integer.parseInt(colorThree, 16));    
	    }catch(Exception e){   
	    }   
	    return color;   
	}
	private void onClickListen() {
		// All five views share this activity as their listener, and onClick tells them apart by
		// view id.
		btnLeft.setOnClickListener(this);
		btnViewLock.setOnClickListener(this);
		btnUpdateApk.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
		btnChangeUserLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One Intent is built up front, and each branch sets its own target class.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_exit:
			//清除锁信息
			SharedPreferencesUtils.getInstance(this, "isLock", 11);
			// getInstance runs for its effect just before the editor is fetched. Clearing "isSet"
			// makes the lock row open CreateGesturePasswordActivity next time.
			SharedPreferences.Editor lockEditor = SharedPreferencesUtils.getSharePreferencesEditor();
			lockEditor.putBoolean("isSet", false);
			// commit writes synchronously, so the flag is stored before LoginActivity starts.
			lockEditor.commit();
			intent.setClass(MoreActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.isLockPattern:
			SharedPreferences preferences = SharedPreferencesUtils.newInstance(this, "isLock", 11);
			boolean isLockSet = preferences.getBoolean("isSet", false);
			// "isSet" true means a gesture already exists, so the user must unlock it first;
			// otherwise a new one is created.
			if(isLockSet){
				intent.setClass(this, UnlockGesturePasswordActivity.class);
			}else{
				intent.setClass(this, CreateGesturePasswordActivity.class);
			}
			/**传递参数标识从设置页面跳转*/
			intent.putExtra("fromSet", true);
			startActivity(intent);
			// The settings screen finishes in both lock branches.
			finish();
			break;
		case R.id.updateApk:
			checkUpdate();
			break;
		case R.id.changeUser:
			doChangeUser();
			break;
		case R.id.leftButton:
			// leftButton is the title-bar back label.
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * 比较服务器版本（配置服务器时取得，yunPush的mobileversion）与本机版本，提示是否有新版本
	 */
	private void checkUpdate() {
		SharedPreferences yunPush = SharedPreferencesUtils.getInstance(this, "yunPush", 21);
		// A missing "mobileversion" gives "", which compareVersion reads as 0. With a local "1.2",
		// that is 0-1=-1, so the latest-version toast is shown.
		String serverVersion = yunPush.getString("mobileversion", "");
		// A positive result means the server version is newer; only a toast is shown.
		if (compareVersion(serverVersion, mVersionCode.getText().toString()) > 0) {
			Toast.makeText(this, getString(R.string.more_new_version, serverVersion), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.more_latest_version, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 按点分隔的各段数字比较版本号，缺少或非数字的段按0计
	 */
	private static int compareVersion(String first, String second) {
		// The split uses the regex "\\." because a plain "." would match any character.
		String[] firstParts = first.split("\\.");
		String[] secondParts = second.split("\\.");
		// The loop runs to the longer length and counts missing parts as 0, so "1.2" equals
		// "1.2.0". The comparison is numeric: for "1.10" vs "1.9", 10-9=1, so 1.10 is newer.
		for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
			int diff = versionPart(firstParts, i) - versionPart(secondParts, i);
			if (diff != 0) {
				// The sign comes from the first differing segment, and the value is that segment's
				// difference.
				return diff;
			}
		}
		return 0;
	}

	private static int versionPart(String[] parts, int index) {
		try {
			// trim lets " 3" parse, while a segment such as "3beta" becomes 0 through the catch.
			return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void doChangeUser() {
		SharedPreferences morePreferences = SharedPreferencesUtils.getInstance(this,"setService" , 13);
		// Reads the same "setService" keys that SectionView uses for address, port and path.
		String strServiceAddress = morePreferences.getString("address", NeuStringPostRequest.HTTPUTL);
		String strServicePort = morePreferences.getString("port", NeuStringPostRequest.PORT);
		String strServicePath = morePreferences.getString("path", NeuStringPostRequest.PORT);
        Map<String, String> reqParams = new HashMap<String, String>();
        // Sends the stored refresh token with method "updateAccessToken".
        reqParams.put("token", HCMMainApplication.getRefreshToken());   
        reqParams.put("method", "updateAccessToken");
        // 启用https时经安全端口发送刷新令牌
        String url = morePreferences.getBoolean("ischecked", false)
                ? "https://" + strServiceAddress + ":" + morePreferences.getString("safe", NeuStringPostRequest.PORT)
                : "http://" + strServiceAddress + ":" + strServicePort;
        if(!"".equals(strServicePath)){
        	url += "/" + strServicePath;
        }
        url += "/" + "mobile.do";
        // Both listeners are empty, so the response is ignored, and the logout steps below run
        // without waiting for it.
        NeuStringPostRequest.getInstance(this).postJsonRequestMessage(Request.Method.POST, url, reqParams,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {				
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, false, false);
		Intent intent = new Intent();
		//清除锁信息
		SharedPreferencesUtils.getInstance(this, "isLock", 11);
		// Clears the gesture lock the same way logout does.
		SharedPreferences.Editor lockEditor = SharedPreferencesUtils.getSharePreferencesEditor();
		lockEditor.putBoolean("isSet", false);
		lockEditor.commit();
		//-----------clear cache---------
		clearHTTPCache(this);
		clearCookies(this);	
		//----clear cache end------------
		intent.setClass(MoreActivity.this, LoginActivity.class);
		startActivity(intent);
				
		// Instance() is null when no web view screen is open. When one is open it is finished as
		// well, so the previous user's page does not stay in the back stack.
		if (HcmWebViewForX5.Instance()!=null){
			HcmWebViewForX5.Instance().finish();
			System.out.println("HcmWebViewForX5 is finish");
		}
		
		finish();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes this screen, and super still handles the event afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	public void clearCookies(Context context) {
	    // Removes every cookie from the process-wide WebView CookieManager.
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.removeAllCookie();
	}
	
	/**
	   *
	   *
	   * 功能说明 : 清除缓存
	   *
	   */
	  @SuppressWarnings("deprecation")
	  public static void clearHTTPCache(Context context) {
	    String webCache = null;
	    if (context != null) {
	      // Picks the cache path by API level: 15–18 use getCacheDir()/webviewCacheChromium, 19
	      // and later use app_webview/Cache under the app data directory, and older levels use
	      // getCacheDir()/webviewCache.
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	        webCache = context.getCacheDir() + "/webviewCacheChromium";
	      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        webCache = "/data/data/" + context.getPackageName() + "/app_webview/Cache";
	      } else {
	        webCache = context.getCacheDir() + "/webviewCache";
	      }
	      System.out.println("webCache is " + webCache);
	      try {
	        File file = new File(webCache);
	        Long directorySize = dirSize(file);
	        System.out.println("directorySize is " + directorySize);
	        if (directorySize < 0) {
	          return;
	        }
	        // Only the directory's contents are deleted; the cache directory itself remains.
	        if (file != null && file.exists() && file.isDirectory()) {
	          for (File item : file.listFiles()) {
	            deleteFile(item);
	          }
	        }
	      } catch (Exception e) {
	        // Any failure while sizing or deleting is only printed.
	        e.printStackTrace();
	      }
	    }
	  }

	  /** 删除文件，目录连同其中内容 */
	  private static void deleteFile(File file) {
	    // Deletes depth-first, so children are removed before their directory, because File.delete
	    // only removes empty directories.
	    if (file.isDirectory()) {
	      for (File item : file.listFiles()) {
	        deleteFile(item);
	      }
	    }
	    file.delete();
	  }

	  /**
	   *
	   *
	   * 功能说明 : 计算大小
	   *
	   */
	  private static long dirSize(File dir) {
	    // Sums file lengths in bytes, recursing into subdirectories.
	    long result = 0;
	    File[] fileList = dir.listFiles();
	    for (int i = 0; i < fileList.length; i++) {
	      if (fileList[i].isDirectory()) {
	        result += dirSize(fileList[i]);
	      } else {
	        result += fileList[i].length();
	      }
	    }
	    return result;

	  }

}
