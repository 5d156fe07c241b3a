/*
 * onPatternDetected moves between two passes on mChosenPattern. A long enough first drawing is
 * kept and the view is cleared for confirmation. A second drawing equal to it is stored through
 * the application's LockPatternUtils, "isSet" in the "isLock" preferences becomes true, and the
 * screen closes. A mismatch keeps the first drawing, so every retry must match it.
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
import com.neusoft.hcm.wav.view.LockPatternView;

import java.util.List;

/**
 * 设置手势密码：画一个至少4个点的图案，再画一遍确认，一致则保存并置isSet。
 */
public class CreateGesturePasswordActivity extends Activity implements LockPatternView.OnPatternListener {
	/** 图案最少的点数 */
	private static final int MIN_CELLS = 4;
	private LockPatternView mLockPatternView;
	private TextView mHeaderText;
	/** 第一次画的图案，为null时等待第一次 */
	private List<LockPatternView.Cell> mChosenPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesturepassword_create);
		mHeaderText = (TextView) findViewById(R.id.gesturepwd_create_text);
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
		mLockPatternView.setOnPatternListener(this);
	}

	@Override
	public void onPatternStart() {
		// The header names the pass that is next, going by whether a first pattern has been kept
		// yet.
		mHeaderText.setText(mChosenPattern == null ? R.string.lockpattern_recording_intro_header : R.string.lockpattern_need_to_confirm);
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		if (mChosenPattern == null) {
			// A drawing shorter than four points is refused before it is kept, so the user stays
			// on the first pass.
			if (pattern.size() < MIN_CELLS) {
				mHeaderText.setText(R.string.lockpattern_recording_incorrect_too_short);
				mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				return;
			}
			// The list can be kept as is: LockPatternView passes each listener call a fresh copy,
			// and the clearPattern below empties only the view's own list.
			mChosenPattern = pattern;
			mHeaderText.setText(R.string.lockpattern_need_to_confirm);
			mLockPatternView.clearPattern();
		} else if (samePattern(mChosenPattern, pattern)) {
			// The pattern saved is the confirming one, which equals the first point for point.
			HCMMainApplication.getInstance().getLockPatternUtils().saveLockPattern(pattern);
			SharedPreferencesUtils.getInstance(this, "isLock", 11);
			SharedPreferences.Editor editor = SharedPreferencesUtils.getSharePreferencesEditor();
			editor.putBoolean("isSet", true);
			editor.commit();
			Toast.makeText(this, R.string.lockpattern_pattern_confirmed_header, Toast.LENGTH_SHORT).show();
			// With the "fromSet" extra true, MoreActivity is opened before this screen closes;
			// otherwise finish just returns to the caller.
			if (getIntent().getBooleanExtra("fromSet", false)) {
				startActivity(new Intent(this, MoreActivity.class));
			}
			finish();
		} else {
			mHeaderText.setText(R.string.lockpattern_confirm_mismatch);
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		}
	}

	/**
	 * Two patterns are equal only with the same length and the same row and column at every index,
	 * so (0,0),(1,1) and (1,1),(0,0) differ.
	 */
	private static boolean samePattern(List<LockPatternView.Cell> a, List<LockPatternView.Cell> b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i).getRow() != b.get(i).getRow() || a.get(i).getColumn() != b.get(i).getColumn()) {
				return false;
			}
		}
		return true;
	}
}
