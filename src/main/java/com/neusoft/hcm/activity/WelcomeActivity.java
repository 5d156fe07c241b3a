/*
 * Two seconds after onCreate, a runnable posted on a main-thread Handler starts LoginActivity and
 * finishes this screen, so Back from the login screen does not come back here.
 */
package com.neusoft.hcm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.neusoft.hcm.R;

/**
 * 启动页：显示片刻后进入登录页面（会话超时的网页也回到这里）
 */
public class WelcomeActivity extends Activity {

	/**
	 * 启动页停留时间（毫秒）
	 */
	private static final long DELAY = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}, DELAY);
	}
}
