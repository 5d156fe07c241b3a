/*
 * Shows a pushed image in a pager. When the local file exists, a bitmap cached under its path is
 * added to the adapter at once; if none is cached, a LoadBitmapTask is started with the path,
 * adapter and progress bar. When the file does not exist and a remote path is given, a
 * DownloadTask is started instead. The adapter makes one full-size ImageView page for each bitmap
 * in its list.
 */
package com.neusoft.saca.cloudpush.sdk.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import android.support.v4.view.ViewPager;

import com.neusoft.saca.cloudpush.sdk.widget.photo.HackyViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.BasePagerAdapter;
import unnamed.BitmapCache;
import unnamed.DownloadTask;
import unnamed.LoadBitmapTask;
import unnamed.ResourceHelper;

/**
 * 查看大图的界面
 * 
 */
public class ShowPhotoViewPagerActivity extends BaseActivity {
	public ViewPager viewPager;
	public ProgressBar loadingBar;// 加载大图时的进度条
	public boolean returnResult;// 是否需要返回结果
	public PhotoPagerAdapter pagerAdapter;

	@Override
	public void onBackPressed() {
		// RESULT_OK is set only when returnResult is true; the activity finishes either way.
		if (returnResult) {
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getIdentifier(this.getApplication(), "layout", "activity_photoview_pager"));
		// The layout view must be a HackyViewPager, since the cast here and the setLocked call
		// below depend on it.
		viewPager = (HackyViewPager)findViewById(ResourceHelper.getIdentifier(this.getApplication(), "id", "view_pager"));
		loadingBar = (ProgressBar) findViewById(ResourceHelper.getIdentifier(this.getApplication(), "id", "pb_load_local"));
		String localFilePath = this.getIntent().getExtras().getString("localfile");
		String remotepath = this.getIntent().getExtras().getString("remotepath");
		pagerAdapter=new PhotoPagerAdapter();
		if (localFilePath != null &&  new File(localFilePath).exists()) {// 文件明显在本地
			System.err.println("showbigimage file exists. directly show it");
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Bitmap bitmap=BitmapCache.getInstance().get(localFilePath);
			if(bitmap==null){
				AsyncTask<Void, Void, Bitmap> loadTask= new LoadBitmapTask(this,localFilePath,pagerAdapter,loadingBar,640,960);
				// Above API 10, execute() runs tasks one at a time, so the thread pool executor is
				// named to let this load run alongside other tasks.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					loadTask.execute();
				}
			}else{
				pagerAdapter.addBitmap(bitmap);
			}

		} else if (remotepath != null) {// 须从服务器下载
			new DownloadTask(getApplicationContext(), null, remotepath, localFilePath).execute();
		}
		// If neither branch above added a bitmap or started a task, the pager gets an empty
		// adapter and shows no pages.
		viewPager.setAdapter(pagerAdapter);
		if (savedInstanceState != null) {
			// The locked state is restored from saved state and is false when absent.
			boolean isLocked = savedInstanceState.getBoolean("isLocked", false);
			((HackyViewPager) viewPager).setLocked(isLocked);
		}

	}
	
	public static class PhotoPagerAdapter extends BasePagerAdapter{
		public List<Bitmap> bitmaps=new ArrayList<Bitmap>();

		@Override
		public int getCount() {
			return bitmaps.size();
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the ImageView it added.
			return view==object;
		}
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(container.getContext());
			imageView.setImageBitmap(bitmaps.get(position));
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}
		public void addBitmap(Bitmap newBitmap){
			bitmaps.add(newBitmap);
			// notifyDataSetChanged lets the pager show bitmaps added after setAdapter.
			this.notifyDataSetChanged();
		}
		
	}

}
