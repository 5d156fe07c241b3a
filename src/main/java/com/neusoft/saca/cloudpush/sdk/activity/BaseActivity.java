package com.neusoft.saca.cloudpush.sdk.activity;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
	
	@Override
	public void onResume() {
		super.onResume();
	}

}
