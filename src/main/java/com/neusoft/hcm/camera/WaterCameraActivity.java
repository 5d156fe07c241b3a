/*
 * Shows a full-screen camera preview with two swipeable overlay pages. The pages carry the time,
 * date, location and employee name from the launching intent, and a photo taken here is handed on
 * to WaterPhotoActivity. onCreate reads the extras and builds the views, pagers and listeners.
 * onResume opens the camera for the current cameraFacing and the SurfaceHolder callbacks start or
 * restart preview, while onPause and surfaceDestroyed release it. Every path reads and replaces
 * the single camera field. A saved picture and all intent extras go to WaterPhotoActivity under
 * request code 12, and an OK result from there closes this screen with OK too.
 */
package com.neusoft.hcm.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.neusoft.hcm.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.BasePagerAdapter;
import unnamed.BitmapUtils;
import unnamed.CameraSizeHelper;
import unnamed.ToastHelper;

/**
 * Registers itself as the SurfaceHolder callback in bindListeners, so the surface methods below
 * drive preview alongside the activity lifecycle methods.
 */
public class WaterCameraActivity extends Activity implements SurfaceHolder.Callback{
	/**
	 * Null whenever no camera is held: onResume opens one only while it is null, and releaseCamera
	 * and onDestroy set it back to null.
	 */
	public Camera camera;
	/**
	 * Read from the default display in onCreate and used only as the size target for
	 * chooseOptimalSize.
	 */
	public int screenWidth,screenHeight; // 屏幕宽高
	public List<Camera.Size> pictureSizes; // 摄像头支持的所有图片尺寸
	public List<Camera.Size> previewSizes; // 摄像头支持的所有预览尺寸
	public Camera.Size previewSize; // 预览尺寸
	public Camera.Size pictureSize; // 照片尺寸

	/**
	 * openCamera also reads this after every resume, so the facing chosen by switchCamera survives
	 * a pause.
	 */
	public int cameraFacing = 0; // 0 前置摄像头，1 后置摄像头
	/**
	 * Bounds the index loops in openCamera and switchCamera, and hides the switch button in
	 * bindViews when at most one camera exists.
	 */
	public int cameraCount; // 摄像头个数

	/**
	 * Comes from the boolean extra "flag", which is false when absent. While it is false, no
	 * camera is opened, startPreview does nothing and both camera buttons are hidden.
	 */
	public boolean takePhotoEnabled; // 是否允许拍照

	//布局
	public SurfaceView surfaceView;
	public ImageView takePicButton, changeCameraButton;
	/**
	 * Each list holds the single page built in initPagers, and the pager adapters read it through
	 * the static accessors.
	 */
	public List<View> upperPages = new ArrayList<View>();
	public List<View> lowerPages = new ArrayList<View>();
	public SurfaceHolder surfaceHolder;
	public Context hostContext;
	public ViewPager upperPager,lowerPager;
	public TextView cancelButton;

	//获取上页面传过来的参数
	public Intent intent = null;
	public String date; //日期
	public String time; //时间
	public String employeeName; //员工名字
	public String location; //位置
	public String longitude, latitude; //经度 ,纬度
	public String recordId; //记录id
	public String deviceToken; //设备token
	public String uploadUrl; //上传url

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 12 is the request code PhotoCallback uses, so only an OK result from
		// WaterPhotoActivity closes this screen, returning OK with an empty intent. Any other
		// result leaves the camera screen open.
		if(resultCode == Activity.RESULT_OK && requestCode == 12)
		{
			setResult(Activity.RESULT_OK,new Intent());
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_camera);
		hostContext=WaterCameraActivity.this;
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// Counted before bindViews, which needs it to decide whether the switch button shows.
		cameraCount = Camera.getNumberOfCameras();

		intent = getIntent();
		date = intent.getStringExtra("date");
		time = intent.getStringExtra("time");
		employeeName = intent.getStringExtra("empName");
		location = intent.getStringExtra("location");
		longitude = intent.getStringExtra("longitude");
		latitude = intent.getStringExtra("latitude");
		recordId = intent.getStringExtra("id");
		deviceToken = intent.getStringExtra("deviceToken");
		uploadUrl = intent.getStringExtra("uploadUrl");
		takePhotoEnabled = intent.getBooleanExtra("flag", false);

		// The order matters. bindViews needs cameraCount and takePhotoEnabled set above,
		// initPagers fills pagers found by bindViews, and bindListeners takes its holder from the
		// bound surface view.
		bindViews();
		initPagers();
		bindListeners();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Usually does nothing, because onPause runs first and has already released the camera and
		// nulled the field.
		if(camera!=null){
			camera.release();
			camera=null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Nulling the field here lets onResume reopen the camera when the screen returns, for
		// example after WaterPhotoActivity ends with a result other than OK.
		releaseCamera();
	}
	
	@Override
	public void onResume() {
		try {
			// Opens only when the device reports a camera, photos are allowed and no camera is
			// held. Any exception, such as Camera.open failing, becomes a toast.
			if(hasCameraFeature(WaterCameraActivity.this) && takePhotoEnabled && camera==null){
				openCamera();
				// The holder exists from bindListeners on. If its surface is not created yet,
				// surfaceCreated calls startPreview again once it is.
				if(surfaceHolder!=null){
					startPreview(camera,surfaceHolder);
				}
			}
		} catch (Exception e) {
			ToastHelper.showToast(WaterCameraActivity.this, "启动相机失败");
		}
		super.onResume();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Uses the field rather than the parameter; both are the one holder registered in
		// bindListeners.
		if (surfaceHolder.getSurface() == null) {
			return;
		}
		// Preview may not be running yet, so a failing stopPreview is ignored. The restart
		// reapplies parameters and the display orientation for the changed surface.
		try {
			camera.stopPreview();
		} catch (Exception e) {
		}
		startPreview(camera, surfaceHolder);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Starts preview for a camera that onResume may have opened before the surface existed.
		startPreview(camera,surfaceHolder);		
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Losing the surface releases the camera. onResume opens it again later.
		releaseCamera();
		surfaceView=null;
	}

	/**
	 * 切换前后置摄像头
	 * */
		public void switchCamera() {
			// Looks for a camera facing away from the current cameraFacing, releases the current
			// one, opens and previews the match, then flips cameraFacing. If no such camera
			// exists, the loop ends with nothing changed. A Camera.open failure propagates to the
			// click handler, which shows a toast.
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < cameraCount;i++) {
				Camera.getCameraInfo(i, info);
				if(cameraFacing == 1){
					if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
						releaseCamera();
						camera = Camera.open(i);
						startPreview(camera,surfaceHolder);
						cameraFacing = 0;
						break;
					}
				}else{
					if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
						releaseCamera();
						camera = Camera.open(i);
						startPreview(camera,surfaceHolder);
						cameraFacing = 1;
						break;
					}
				}
			}
		}

	public final void bindViews() {
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);  //相机预览界面
		changeCameraButton = (ImageView) findViewById(R.id.change_camera); //切换摄像头
		if(cameraCount<=1){
			changeCameraButton.setVisibility(View.GONE);
		}else{
			changeCameraButton.setVisibility(View.VISIBLE);
		}
		takePicButton = (ImageView) findViewById(R.id.tack_pic); //拍照按钮
		// When photos are not allowed, the switch button is hidden too, overriding the
		// camera-count choice above.
		if(takePhotoEnabled){
			takePicButton.setVisibility(View.VISIBLE);
		}else{
			takePicButton.setVisibility(View.GONE);
			changeCameraButton.setVisibility(View.GONE);
		}

		upperPager = (ViewPager)findViewById(R.id.viewPagerup);
		lowerPager = (ViewPager)findViewById(R.id.viewPagerdown);
		cancelButton = (TextView)findViewById(R.id.cancle); //取消按钮
	}

	public final void bindListeners() {
		surfaceHolder = surfaceView.getHolder();
		// Push buffers are required for camera preview on platform versions before 3.0 and are
		// ignored on later ones.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.setKeepScreenOn(true);
		surfaceHolder.addCallback(WaterCameraActivity.this);
		changeCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					switchCamera();
				} catch (Exception e) {
					ToastHelper.showToast(getHostContext(WaterCameraActivity.this), "请检查您的手机是否支持前置摄像头");
				}
			}
		});
		takePicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takePhoto();
			}
		});
		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the camera at click time, since it may have been released or replaced. The
				// null callback asks for focus without acting on the result.
				Camera current = getCamera(WaterCameraActivity.this);
				if (current != null) {
					current.autoFocus(null);
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public final void initPagers(){
		LayoutInflater inflater = LayoutInflater.from(hostContext);
		// Inflated with no parent; the adapters attach them to the pager container in
		// instantiateItem.
		final View upperPage = inflater.inflate(R.layout.water_camera_page_up, null);
		final View lowerPage = inflater.inflate(R.layout.water_camera_page_down,null);
		TextView detailTime= (TextView)upperPage.findViewById(R.id.tv_time);
		TextView detailDate= (TextView)upperPage.findViewById(R.id.tv_date);
		detailTime.setText(time);
		detailDate.setText(date);

		TextView detailLocation = (TextView)lowerPage.findViewById(R.id.tv_location);
		TextView detailName=(TextView)lowerPage.findViewById(R.id.tv_empname);
		detailLocation.setText(location);
		detailName.setText(employeeName);

		upperPages.add(upperPage);
		lowerPages.add(lowerPage);

		upperPager.setAdapter(new UpperPagerAdapter());
		lowerPager.setAdapter(new LowerPagerAdapter());
	}

	// 打开照相机
	public void openCamera(){
		// Maps cameraFacing 1 to the back-facing camera and 0 to the front-facing one, the same
		// mapping switchCamera keeps.
		Camera.CameraInfo info=new Camera.CameraInfo();
		// The loop breaks at the first matching index, so one camera is opened. If none matches, camera
		// stays null.
		for (int i = 0; i < cameraCount;i++) {
			Camera.getCameraInfo(i, info);
			if(cameraFacing == 1){
				if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
					camera = Camera.open(i);					
					break;
				}
			}else{
				if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					camera = Camera.open(i);
					break;
				}
			}
		}
	}

	/**
	 * 释放相机
	 * */
	public final void releaseCamera(){
		// Detaches the preview callback and stops preview before releasing. Nulling the field
		// makes takePhoto do nothing and lets onResume open a fresh camera.
		if(camera!=null){
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera=null;
		}
	}
		
	/**
	 * 拍照
	 * */
	public void takePhoto() {
		// Nothing happens with no camera open. With cameraFacing 0 (front) the picture is taken at
		// once. With 1 (back), autofocus runs first and the picture is taken only if focus
		// succeeds, so a failed focus takes no photo.
		if (camera!=null) {
			if(cameraFacing==0){
				try {
					camera.takePicture(null, null, new PhotoCallback());
				}catch (Exception e){
					ToastHelper.showToast(getApplicationContext(),"拍照失败，请尝试重新拍摄");
				}
			}else{
				camera.autoFocus(new Camera.AutoFocusCallback() { //对焦
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						if(success){
							try {
								// A failing takePicture only shows a toast, leaving the user to
								// press the button again.
								getCamera(WaterCameraActivity.this).takePicture(null, null, new PhotoCallback());
							}catch (Exception e){
								ToastHelper.showToast(WaterCameraActivity.this.getApplicationContext(),"拍照失败，请尝试重新拍摄");
							}
						}
					}
				});
			}
		}
	}

	/*
 * 拍照回调
 */
	public class PhotoCallback implements Camera.PictureCallback {

		public PhotoCallback() {}

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Falls back to the bare path when external storage is not mounted. The image is
			// always written as dk.jpg, so each shot replaces the previous one in that folder.
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
			String path="/hcmmobile/images/cache/";
			if (sdCardExist) {
				path = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/hcmmobile/images/cache/";
			}

			boolean saveSuccess = BitmapUtils.saveToFile(path, "dk.jpg", data); //保存照片
			// On success, every extra received in onCreate is forwarded along with the file path
			// and the facing, and request code 12 ties the answer back to onActivityResult.
			if (saveSuccess) {
				Intent intent = new Intent(getHostContext(WaterCameraActivity.this), WaterPhotoActivity.class);
				intent.putExtra("cameraPosition", getCameraFacing(WaterCameraActivity.this));
				intent.putExtra("path", path + "dk.jpg");
				intent.putExtra("empName", getEmployeeName(WaterCameraActivity.this));
				intent.putExtra("location", getLocation(WaterCameraActivity.this));
				intent.putExtra("date", getDate(WaterCameraActivity.this));
				intent.putExtra("time", getTime(WaterCameraActivity.this));
				intent.putExtra("longitude", getLongitude(WaterCameraActivity.this));
				intent.putExtra("latitude", getLatitude(WaterCameraActivity.this));
				intent.putExtra("id", getRecordId(WaterCameraActivity.this));
				intent.putExtra("deviceToken", getDeviceToken(WaterCameraActivity.this));
				intent.putExtra("uploadUrl",getUploadUrl(WaterCameraActivity.this));
				startActivityForResult(intent,12);
			} else {
				// The camera stops preview after taking a picture, so a failed save restarts it
				// for another try.
				camera.startPreview();
			}
		}
	}

	/**
	 * Maps the display rotation to the degrees passed to setDisplayOrientation. A device in its
	 * natural rotation (ROTATION_0) gets 90, a quarter turn to ROTATION_90 gets 0, and any
	 * unlisted value also yields 0.
	 */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
			case Surface.ROTATION_0:
				return 90;
			case Surface.ROTATION_90:
				return 0;
			case Surface.ROTATION_180:
				return 270;
			case Surface.ROTATION_270:
				return 180;
		}
		return 0;
	}

	/**
	 * 判断手机是否有摄像头功能
	 * */
	public final boolean hasCameraFeature(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * 开启预览视图
	 * */
	public final void startPreview(Camera camera,SurfaceHolder surfaceHolder){
		try {
			// Does nothing when photos are disabled. Any exception, including a null camera or
			// parameters the device rejects, becomes a toast, so callers need no error handling.
			if(takePhotoEnabled){
				Camera.Parameters parameters =camera.getParameters();  //得到CameraParameter的处理
				pictureSizes = CameraSizeHelper.getPictureSizes(parameters);//把所有支持的拍照分辨率保存到picSizes容器中
				previewSizes =CameraSizeHelper.getPreviewSizes(parameters);//把所有支持的预览分辨率保存到预览容器中
				// Sizes change only when both lists are non-empty. Otherwise the camera keeps its
				// current sizes and only the format and quality below are set.
				if(previewSizes!=null&&pictureSizes!=null){
					if(pictureSizes.size() > 0 && previewSizes.size() > 0){
						// The last listed size is the default, and the loop replaces it with the
						// first size whose long side reaches 5616. For a list 640x480, 6000x4000,
						// 8000x6000, the result is 6000x4000, so the result depends on the order
						// CameraSizeHelper returns.
						pictureSize = pictureSizes.get(pictureSizes.size() - 1);
						// 选择长边不低于5616的分辨率
						for (Camera.Size size : pictureSizes) {
							if (5616 <= Math.max(size.width, size.height)) {
								pictureSize = size;
								break;
							}
						}
						// The non-empty check above means chooseOptimalSize cannot return null
						// here.
						previewSize = chooseOptimalSize(previewSizes, screenWidth, screenHeight);
						parameters.setPreviewSize(previewSize.width, previewSize.height); // 设置预览尺寸
						parameters.setPictureSize(pictureSize.width, pictureSize.height); // 设置照片尺寸
					}
				}
				parameters.setPictureFormat(ImageFormat.JPEG);
				// Raw parameter key for JPEG quality, set to its maximum of 100.
				parameters.set("jpeg-quality", 100);
				camera.setParameters(parameters);
				// Parameters are applied before preview starts. Orientation is taken from the
				// display rotation at this moment, so only another startPreview call updates it.
				camera.setPreviewDisplay(surfaceHolder);
				camera.setDisplayOrientation(getDisplayRotation((Activity)hostContext));
				camera.startPreview();
			}
		} catch (Exception e) {
			ToastHelper.showToast(hostContext, "请检查您的手机是否支持拍照功能");
		}
	}

	/**
	 * 从预览sizes中选择一个最优预览大小
	 * */
	public final Camera.Size chooseOptimalSize(List<Camera.Size> sizes,int width, int height) {
		// 临界宽高比，|宽/高-previewRatio|<ASPECT_TOLERANCE
		final double ASPECT_TOLERANCE = 0.1;
		// The screen's long side over its short side is the target. 1920x1080 gives 1.778, so 1280x720
		// (1.778) passes the 0.1 tolerance and 800x600 (1.333) is skipped. Among the sizes that
		// pass, the height nearest the screen's short side wins, as preview sizes are landscape.
		double targetRatio = (double) Math.max(width, height) / Math.min(width, height);
		// Sits after targetRatio is computed, so a null list returns null without using the ratio.
		if (sizes == null)return null;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = Math.min(width, height);
		// 遍历所有预览尺寸，找出最接近高度的
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		// Fallback when no size is within tolerance: aspect ratio is ignored and the height
		// closest to the short screen side wins. The strict less-than keeps the earlier size on
		// ties, and an empty list returns null.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Serves the single overlay page from upperPages. isViewFromObject compares identity because
	 * instantiateItem returns the page view itself.
	 */
	public class UpperPagerAdapter extends BasePagerAdapter {

		public UpperPagerAdapter() {}

		@Override
		public int getCount() {
			return getUpperPages(WaterCameraActivity.this).size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes by position instead of the passed object; both are the same view here.
			container.removeView((View) getUpperPages(WaterCameraActivity.this).get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView((View) getUpperPages(WaterCameraActivity.this).get(position));
			return getUpperPages(WaterCameraActivity.this).get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Mirrors UpperPagerAdapter over lowerPages.
	 */
	public class LowerPagerAdapter extends BasePagerAdapter {

		public LowerPagerAdapter() {}

		@Override
		public int getCount() {
			return getLowerPages(WaterCameraActivity.this).size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) getLowerPages(WaterCameraActivity.this).get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView((View) getLowerPages(WaterCameraActivity.this).get(position));
			return getLowerPages(WaterCameraActivity.this).get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * These static accessors expose activity fields to the inner adapter and callback classes,
	 * returning the fields themselves rather than copies.
	 */
	public static List getUpperPages(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.upperPages;
	}

	public static List getLowerPages(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.lowerPages;
	}

	public static Context getHostContext(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.hostContext;
	}

	public static Camera getCamera(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.camera;
	}

	public static int getCameraFacing(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.cameraFacing;
	}

	public static String getEmployeeName(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.employeeName;
	}

	public static String getLocation(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.location;
	}

	public static String getDate(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.date;
	}

	public static String getTime(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.time;
	}

	public static String getLongitude(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.longitude;
	}

	public static String getLatitude(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.latitude;
	}

	public static String getRecordId(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.recordId;
	}

	public static String getDeviceToken(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.deviceToken;
	}

	public static String getUploadUrl(WaterCameraActivity waterCameraActivity) {
		return waterCameraActivity.uploadUrl;
	}

}
