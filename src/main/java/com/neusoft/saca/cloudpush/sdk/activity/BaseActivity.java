/*
 * Shared FragmentActivity base for the SDK screens; its onResume only calls the superclass.
 */
package com.neusoft.saca.cloudpush.sdk.activity;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
	
	@Override
	public void onResume() {
		super.onResume();
	}

}
