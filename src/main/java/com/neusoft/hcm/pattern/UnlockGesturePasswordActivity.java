/*
 * Each drawing finished on the LockPatternView goes to onPatternDetected, which asks the
 * application's shared LockPatternUtils to compare it with the stored hash. Only a match changes
 * anything. The hash is removed, the "isLock" preferences record isSet as false, and the screen
 * closes, opening MoreActivity first when "fromSet" is true.
 */
package com.neusoft.hcm.pattern;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.hcm.HCMMainApplication;
import com.neusoft.hcm.R;
import com.neusoft.hcm.activity.MoreActivity;
import com.neusoft.hcm.utils.SharedPreferencesUtils;
import com.neusoft.hcm.wav.view.LockPatternUtils;
import com.neusoft.hcm.wav.view.LockPatternView;

import java.util.List;

/**
 * 验证手势密码：画对则关闭手势锁（isSet为false，清除图案），画错则提示重画。
 */
public class UnlockGesturePasswordActivity extends Activity implements LockPatternView.OnPatternListener {
	private LockPatternView mLockPatternView;
	private TextView mHeaderText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesturepassword_unlock);
		mHeaderText = (TextView) findViewById(R.id.gesturepwd_unlock_text);
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_unlock_lockview);
		mLockPatternView.setOnPatternListener(this);
	}

	@Override
	public void onPatternStart() {
		mHeaderText.setText(R.string.lockpattern_recording_intro_header);
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		LockPatternUtils lockPatternUtils = HCMMainApplication.getInstance().getLockPatternUtils();
		// checkPattern is also false when nothing is stored, so with no saved pattern every
		// drawing counts as wrong.
		if (!lockPatternUtils.checkPattern(pattern)) {
			mHeaderText.setText(R.string.lockpattern_need_to_unlock_wrong);
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			return;
		}
		// Both the stored hash and the flag change only after a correct drawing, the hash first.
		lockPatternUtils.clearLock();
		SharedPreferencesUtils.getInstance(this, "isLock", 11);
		SharedPreferences.Editor editor = SharedPreferencesUtils.getSharePreferencesEditor();
		editor.putBoolean("isSet", false);
		editor.commit();
		Toast.makeText(this, R.string.lockpattern_unlocked, Toast.LENGTH_SHORT).show();
		if (getIntent().getBooleanExtra("fromSet", false)) {
			startActivity(new Intent(this, MoreActivity.class));
		}
		finish();
	}
}
