/*
 * Builds the home screen as ViewPager pages from the cached JSON array held by HCMMainApplication.
 * Each entry gives a tab "name" and an "items" array that is handed to a BaseFragment. onCreate
 * runs init first because initTabBar uses the views and the adapter that init creates. Tab labels,
 * page swipes and the title text stay in step through titleTabName, which is indexed by page
 * position. The right button opens MoreActivity and closes this screen, and pressing back twice
 * within 2000 ms ends the process.
 */
package com.neusoft.hcm.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.hcm.HCMMainApplication;
import com.neusoft.hcm.R;
import com.neusoft.hcm.adapter.HBFragmentPagerAdapter;
import com.neusoft.hcm.fragment.BaseFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class MainActivity extends FragmentActivity {
	
	/**
	 * 上次按返回键的时间
	 */
	private long firstTime = 0;
	/**
	 * 页面组件定义
	 */
	private Button btnLeft;
	private Button btnRight;
	/**页面标题变量**/
	private TextView mTextView;
	private LinearLayout textTitleLayout;
	/**滑动组件**/
	private ViewPager mViewPager;
	/**
	 * Tab布局
	 */
	private ArrayList<Fragment> fragmentsList;
	private HBFragmentPagerAdapter fragmentPagerAdapter;
	/**
	 * Tab标题
	 */
	private String[] titleTabName = new String[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
		//应用首页TAB导航栏
		initTabBar(HCMMainApplication.getCachedAppJson());
	}
	/**
	 * A null string becomes "", which JSONArray rejects with a JSONException, so the catch shows
	 * the reload toast and no pages are set. A missing "name" or "items" key ends in the same
	 * catch.
	 */
	private void initTabBar(String strJson){
        try {
        	Log.e("---------->", "strJson="+strJson);
			JSONArray jsonArray=new JSONArray(strJson == null ? "" : strJson);
			int size=jsonArray.length();
			// Replaces the three-slot initial array so the titles match the entry count.
			titleTabName=new String[size];
			// One shared params object with width 0 and weight 1 splits the indicator row equally,
			// so three tabs get a third each.
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			params.weight=1;
			fragmentsList=new ArrayList<Fragment>();
			for (int i = 0; i < size; i++) {
				JSONObject object=jsonArray.getJSONObject(i);
				String name=object.getString("name");
				titleTabName[i]=name;
				// With a single entry the indicator row is hidden and no tab label is made, but
				// the page is still built below.
				if (size==1) {
					textTitleLayout.setVisibility(View.GONE);
				} else {
					TextView tabText=new TextView(this);
					// The view id and the listener both use the entry index, which is also the
					// page position.
					tabText.setId(i);
					tabText.setText(name);
					tabText.setTextColor(Color.BLACK);
					tabText.setGravity(Gravity.CENTER);
					tabText.setLayoutParams(params);
					tabText.setOnClickListener(new MyOnClickListener(i));
					textTitleLayout.addView(tabText);
				}
				BaseFragment baseFragment=new BaseFragment();
				baseFragment.setJson(object.getJSONArray("items"),i);
				fragmentsList.add(baseFragment);
			}
			// The adapter receives its fragment list before it is attached to the pager.
			fragmentPagerAdapter.setFragmentItem(fragmentsList);
			mViewPager.setAdapter(fragmentPagerAdapter);
			//默认跳转到第一个标签页
			mViewPager.setCurrentItem(0);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				// Keeps the title in step with swipes; position indexes titleTabName in the same
				// order as the pages.
				@Override
				public void onPageSelected(int position) {
					//获取当前页的标题
					mTextView.setText(titleTabName[position]);
				}
			});
			//设置默认显示第一个标签
			mTextView.setText(titleTabName[0]);

		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "应用列表加载失败，请重新登录", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 初始化页面组件
	 */
	private void init(){
		btnLeft = (Button)this.findViewById(R.id.leftButton);
		btnRight = (Button)this.findViewById(R.id.rightButton);
		mTextView = (TextView)this.findViewById(R.id.titleText);
		textTitleLayout= (LinearLayout) this.findViewById(R.id.id_indicator);
		mViewPager=(ViewPager) this.findViewById(R.id.id_pager);
		btnLeft.setVisibility(View.GONE);
		fragmentPagerAdapter=new HBFragmentPagerAdapter(getSupportFragmentManager());
		// Opens MoreActivity and finishes this screen, so it is not left in the back stack.
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				intent.setClass(MainActivity.this, MoreActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * 按两次退出程序
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				long secondTime = System.currentTimeMillis(); 
				if (secondTime - firstTime > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show(); 
					firstTime = secondTime;
					return  true;
				} else {
					System.exit(0);
				}
				break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Each tab label gets its own listener holding its entry index; a click sets the title and
	 * moves the pager to that page.
	 */
	public class MyOnClickListener implements View.OnClickListener{
		private int index=0;
		public MyOnClickListener(int i){
			index=i;
		}
		@Override
		public void onClick(View v) {
			//点击title跳转到相应的标签页
			mTextView.setText(titleTabName[index]);
			mViewPager.setCurrentItem(index);
		}
	}
}
