/*
 * Signs the user in and then opens the home screen. onCreate wires the login button and the
 * settings text to onClick. doLogin checks both fields, builds the base URL from the "setService"
 * preferences through getServiceUrl, and POSTs the credentials. A successful reply sets the access
 * token, user name and refresh token and saves three color codes. loadApps then POSTs that token
 * to the same base URL, caches the raw reply on HCMMainApplication and replaces this screen with
 * MainActivity. Any failure along the way only shows a toast and leaves the user here.
 */
package com.neusoft.hcm.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.neusoft.hcm.HCMMainApplication;
import com.neusoft.hcm.R;
import com.neusoft.hcm.net.NeuStringPostRequest;
import com.neusoft.hcm.utils.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面：账号、密码提交到服务器，取得令牌与应用列表后进入首页
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * 账号、密码输入框
	 */
	private EditText editAccount;
	private EditText editPasswords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		editAccount = (EditText) findViewById(R.id.editAccount);
		editPasswords = (EditText) findViewById(R.id.editPasswords);
		findViewById(R.id.dologin).setOnClickListener(this);
		findViewById(R.id.SettingText).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the settings text and the login button are registered with this listener in
		// onCreate; any other id falls through to default and is ignored.
		switch (v.getId()) {
		case R.id.SettingText:
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, ConfigureSetActivity.class);
			startActivity(intent);
			break;
		case R.id.dologin:
			doLogin();
			break;
		default:
			break;
		}
	}

	/**
	 * 服务器地址：http://address:port[/path]
	 */
	private String getServiceUrl() {
		SharedPreferences preferences = SharedPreferencesUtils.getInstance(this, "setService", 13);
		String strServiceAddress = preferences.getString("address", NeuStringPostRequest.HTTPUTL);
		String strServicePort = preferences.getString("port", NeuStringPostRequest.PORT);
		String strServicePath = preferences.getString("path", NeuStringPostRequest.PORT);
		String url = "http://" + strServiceAddress + ":" + strServicePort;
		if (!"".equals(strServicePath)) {
			url += "/" + strServicePath;
		}
		return url;
	}

	private void doLogin() {
		String account = editAccount.getText().toString();
		String passwords = editPasswords.getText().toString();
		// Only an exactly empty string is rejected, so a value of blanks passes; each check shows
		// its own toast and returns before any request is sent.
		if ("".equals(account)) {
			Toast.makeText(this, R.string.accountAlert, Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(passwords)) {
			Toast.makeText(this, R.string.PasswordsAlert, Toast.LENGTH_SHORT).show();
			return;
		}
		// The base URL is kept final so the success callback can hand the same one on to loadApps.
		final String url = getServiceUrl();
		Map<String, String> reqParams = new HashMap<String, String>();
		reqParams.put("method", "login");
		reqParams.put(NeuStringPostRequest.DXN, account);
		reqParams.put(NeuStringPostRequest.UGF, passwords);
		// The request is asynchronous, so both listeners run after doLogin has returned; the full
		// login URL is the base URL with NeuStringPostRequest.LOGIN appended.
		NeuStringPostRequest.getInstance(this).postJsonRequestMessage(Request.Method.POST, url + NeuStringPostRequest.LOGIN, reqParams,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							// getBoolean throws JSONException when "success" is missing, which
							// lands in the catch below and shows the generic login-failed toast
							// instead of a server message.
							if (!json.getBoolean("success")) {
								Toast.makeText(LoginActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
								return;
							}
							// Each getString also throws on a missing key, and the steps run in
							// order. A reply lacking colorCode, for example, leaves the tokens and
							// user name already set, but saves no colors and never loads the apps.
							NeuStringPostRequest.setAccessToken(json.getString("access_token"));
							NeuStringPostRequest.setUserName(json.getString("userName"));
							HCMMainApplication.setRefreshToken(json.getString("refresh_token"));
							//标题栏、返回按钮与标题文字的颜色，设置页面使用
							SharedPreferencesUtils.getInstance(LoginActivity.this, "setService", 13);
							// getSharePreferencesEditor takes no file name. The getInstance call
							// just before it, whose result is unused, is what names "setService"
							// here, so the two must stay in this order.
							SharedPreferences.Editor editor = SharedPreferencesUtils.getSharePreferencesEditor();
							editor.putString("colorCode", json.getString("colorCode"));
							editor.putString("backColorCode", json.getString("backColorCode"));
							editor.putString("titleTextColorCode", json.getString("titleTextColorCode"));
							editor.commit();
							loadApps(url);
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(LoginActivity.this, R.string.loginFailed, Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(LoginActivity.this, R.string.loginFailed, Toast.LENGTH_SHORT).show();
					}
				}, true, false);
	}

	/**
	 * 取应用列表，缓存后进入首页
	 */
	private void loadApps(String url) {
		Map<String, String> reqParams = new HashMap<String, String>();
		// The apps request sends the access token stored by the login callback, which is why
		// loadApps is called only from there.
		reqParams.put("access_token", NeuStringPostRequest.getAccessToken());
		NeuStringPostRequest.getInstance(this).postJsonRequestMessage(Request.Method.POST, url + NeuStringPostRequest.APPS, reqParams,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The reply is cached as an unparsed string, with no check of its content.
						HCMMainApplication.setCachedAppJson(response);
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, MainActivity.class);
						startActivity(intent);
						// finish removes the login screen so Back from MainActivity does not
						// return to it.
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(LoginActivity.this, R.string.loginFailed, Toast.LENGTH_SHORT).show();
					}
				}, false, false);
	}
}
