/*
 * Shows a captured photo turned upright, places time, date, location and employee name over it
 * through two single-page ViewPagers, and on confirm saves the whole overlay layout over the photo
 * file and uploads it with the sign-in data. onCreate reads the intent extras, then bindViews has
 * to run before initData, which decodes the photo, wires both buttons and fills the pagers. The
 * static lastClickTime throttles the confirm path. One of two AsyncTasks, picked by a stored
 * preference, posts the form, and its result either finishes with RESULT_OK or shows a reason and
 * reopens the throttle.
 */
package com.neusoft.hcm.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.view.ViewPager;

import com.neusoft.hcm.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BitmapUtils;
import unnamed.BasePagerAdapter;
import unnamed.SslSocketFactory;
import com.neusoft.hcm.utils.SharedPreferencesUtils;
import com.neusoft.hcm.net.NeuStringPostRequest;

public class WaterPhotoActivity extends Activity implements View.OnClickListener{

	public ImageView photoView;
	public int screenWidth;
	public int screenHeight;
	public String photoPath = "";
	/**
	 * Degrees used by showRotatedPhoto; it stays 90 unless cameraPosition is 0, which sets it to
	 * -90 for the life of this instance.
	 */
	public int rotation = 90;//图片旋转角度
	public int cameraPosition;// 摄像头位置
	public TextView cancelButton,sureButton;
	public PopupWindow popupWindow;
	public ViewPager pagerup,pagerdown;
	public RelativeLayout layOut;
	public SharedPreferences preferences;
	public List<View> viewsup = new ArrayList<View>();
	public List<View> viewsdown = new ArrayList<View>();
	public boolean ischecked = false;
	/**
	 * Static, so every instance of this activity shares one throttle; 0 means no confirm tap is
	 * pending.
	 */
	public static long lastClickTime;
	/**
	 * Filled from intent extras in onCreate; any missing extra leaves its field null, and that
	 * null is shown or posted as is.
	 */
	public String empName,location,date,time,uploadUrl,longitude,latitude,id,deviceToken;

	@Override
	@SuppressLint("SimpleDateFormat")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waterphoto);

		// These sizes only bound the decoded photo in initData, so a large file is not loaded at
		// full resolution.
		Display display = this.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();		
		Intent intent = getIntent();
		empName = intent.getStringExtra("empName");
		location = intent.getStringExtra("location");
		date = intent.getStringExtra("date");
		time = intent.getStringExtra("time");
		uploadUrl = intent.getStringExtra("uploadUrl");
		longitude = intent.getStringExtra("longitude");
		latitude = intent.getStringExtra("latitude");
		id = intent.getStringExtra("id");
		deviceToken = intent.getStringExtra("deviceToken");
		// Clears a value left by an earlier instance of the activity, so the first confirm tap
		// here is not blocked.
		lastClickTime=0;
		
		
		// bindViews must come first: initData dereferences photoView, both buttons and both
		// pagers.
		bindViews();
		initData();
	}



	@Override
	public void onClick(View v) {
		// Does nothing when no popup exists or it is already hidden.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public final void initData() {
		// 获取上一个activity的传值
		Intent cameraIntent = getIntent();
		// A missing extra defaults to 1, which keeps rotation at 90; only 0 flips it.
		cameraPosition = cameraIntent.getIntExtra("cameraPosition", 1);
		// 获得图片路径
		photoPath = cameraIntent.getStringExtra("path");
		// 加载并旋转图片
		showRotatedPhoto(BitmapUtils.decodeScaledBitmap(photoPath, screenWidth,screenHeight));

		// 添加事件
		cancelButton.setOnClickListener(new View.OnClickListener() {

			// 返回
			public void onClick(View arg0) {
				finish();
			}
		});

		sureButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 防止重发
				if (isRapidClick()) {
					// The throttle records the tap before saving. If saveBitmap does not return 1,
					// nothing is sent and the throttle is cleared, so the next tap tries again.
					return;
				}
				//把relativelayout变成bitmap
				Bitmap bmp=captureLayout(layOut);
				//存成文件
				if(BitmapUtils.saveBitmap(photoPath, bmp)==1){
					//发送到服务器
					String photoCode = null;
					// If reading fails, photoCode stays null and the upload below still runs with
					// that null photo value.
					try {
						 byte [] buffer =readFile(new File(photoPath));
						 // ISO-8859-1 maps each byte to exactly one char in 0 to 255, so the file
						 // bytes survive in the String. The later UTF-8 form encoding sends each
						 // char above 127 as two percent-encoded bytes.
						 photoCode = new String(buffer,"ISO-8859-1");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The same preference file is read again inside SslPostTask for the port.
					preferences = SharedPreferencesUtils.getInstance(WaterPhotoActivity.this, "setService", 13);
					ischecked = preferences.getBoolean("ischecked", false);
					if(ischecked){
						// Argument order is fixed: params[0] to params[7] are read by index in
						// doInBackground, so reordering here changes which form field gets which
						// value.
						new SslPostTask().execute(uploadUrl, "saveSignInPosition", longitude, latitude, id, location, deviceToken, photoCode);
					}else{
						new PlainPostTask().execute(uploadUrl, "saveSignInPosition", longitude, latitude, id, location, deviceToken, photoCode);
					}
				}else{
					lastClickTime=0;
				}
			}
		});
		//加载viewpager的数据
		initPagers();
	}
	/**
	 * 初始化数据
	 */
	public void initPagers(){
		//将viewpager的条目布局对象设置到集合中
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without a parent so the adapters can add them to the pager themselves.
		View viewup = inflater.inflate(R.layout.water_camera_page_up, null);
		View viewdown = inflater.inflate(R.layout.water_camera_page_down, null);
		TextView tv_time = (TextView) viewup.findViewById(R.id.tv_time);
		TextView tv_date = (TextView) viewup.findViewById(R.id.tv_date);
		tv_time.setText(time);
		tv_date.setText(date);
		TextView tv_location = (TextView) viewdown.findViewById(R.id.tv_location);
		TextView tv_empname = (TextView) viewdown.findViewById(R.id.tv_empname);
		tv_location.setText(location);
		tv_empname.setText(empName);
		// Each list gets exactly one view, so each pager shows a single page, at position 0.
		viewsup.add(viewup);
		viewsdown.add(viewdown);
		//设置适配器
		pagerup.setAdapter(new UpPagerAdapter());
		pagerdown.setAdapter(new DownPagerAdapter());		
	}
	/**
	 * 上方viewpager的适配器
	 */
	public class UpPagerAdapter extends BasePagerAdapter {
		@Override
		public int getCount() {
			return viewsup.size();
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes by position rather than by the passed object; this matches because the list
			// never changes after initPagers.
			container.removeView(viewsup.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page view itself is returned as the key, which is why isViewFromObject compares
			// by identity.
			container.addView(viewsup.get(position));
			return viewsup.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	/**
	 * Same scheme as UpPagerAdapter, backed by viewsdown, the location and employee name page.
	 */
	public class DownPagerAdapter extends BasePagerAdapter {
		@Override
		public int getCount() {
			return viewsdown.size();
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewsdown.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewsdown.get(position));
			return viewsdown.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	/**
	 * Must run after setContentView, or every lookup returns null.
	 */
	public final void bindViews() {
		photoView = (ImageView) findViewById(R.id.water_photo);
		pagerup=(ViewPager) findViewById(R.id.viewPagerup);
		pagerdown=(ViewPager) findViewById(R.id.viewPagerdown);
		cancelButton = (TextView) findViewById(R.id.cancle);
		sureButton = (TextView) findViewById(R.id.sure);
		layOut=(RelativeLayout)findViewById(R.id.rl_water);
	}

	//把文件转化成byte[]
	public static byte[] readFile(File file) throws Exception {  
	    // Reads in 1024-byte chunks until read returns -1; a 2500-byte file takes reads of 1024,
	    // 1024 and 452.
	    InputStream in = new FileInputStream(file);  
	    ByteArrayOutputStream out = new ByteArrayOutputStream();  
	    byte[] b = new byte[1024];  
	    int n = 0;  
	    while ((n = in.read(b)) != -1) {  
	      out.write(b, 0, n);  
	    }  
	    in.close();  
	  
	    return out.toByteArray();
	} 
	
	//异步打卡
	public class PlainPostTask extends AsyncTask<String, Void, String> {
		
		@Override
		public String doInBackground(String... params) {
			// params layout: url, restId, longitude, latitude, id, address, token, photo.
			String url = params[0];
			HttpPost request = new HttpPost(url);
			List<NameValuePair> pairList = new ArrayList<NameValuePair>();
			pairList.add(new BasicNameValuePair("restId", params[1]));
			pairList.add(new BasicNameValuePair("longitude", params[2]));
			pairList.add(new BasicNameValuePair("latitude", params[3]));
			pairList.add(new BasicNameValuePair("id", params[4]));
			pairList.add(new BasicNameValuePair("address", params[5]));
			pairList.add(new BasicNameValuePair("token", params[6]));
			pairList.add(new BasicNameValuePair("photo", params[7]));
			try {
				HttpClient client = new DefaultHttpClient();
				HttpEntity httpentity = new UrlEncodedFormEntity(pairList, "utf-8");
				request.setEntity(httpentity);
				request.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
				HttpResponse response = client.execute(request);
				// A status other than 200 falls through to return null, which onPostExecute turns
				// into the generic retry toast.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					return EntityUtils.toString(response.getEntity());
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// org.json accepts the single quotes, and getBoolean reads the string "false" as
				// false, so the message reaches the reason toast. A message containing a quote
				// breaks the parse and ends in the JSONException toast instead.
				return "{'success':'false','reason':'" + e.getLocalizedMessage() + "'}";
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return "{'success':'false','reason':'" + e.getLocalizedMessage() + "'}";
			} catch (Exception e) {
				e.printStackTrace();
				return "{'success':'false','reason':'" + e.getLocalizedMessage() + "'}";
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			try {
				// 获取请求结果
				if (result != null) {
					// A body that is not JSON, or has no success key, throws JSONException and
					// shows the generic toast.
					JSONObject object = new JSONObject(result);
					boolean success = object.getBoolean("success");
					// Only a success finishes the activity. That is why the throttle reset below
					// is skipped when isFinishing is true.
					if (success) {
						Intent intent = new Intent();
						WaterPhotoActivity.this.setResult(RESULT_OK, intent);
						WaterPhotoActivity.this.finish();
					} else {
						String reason = object.getString("reason");
						Toast.makeText(WaterPhotoActivity.this, reason, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(WaterPhotoActivity.this, "打卡失败，请重试！", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(WaterPhotoActivity.this, "打卡失败，请重试！", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Unless a success is closing the screen, the next confirm tap may retry at once.
			if(!isFinishing()) lastClickTime=0;
		}
	}
	//异步打卡ssl
	public class SslPostTask extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			String url = params[0];
			HttpPost request = new HttpPost(url);
			List<NameValuePair> pairList = new ArrayList<NameValuePair>();
			pairList.add(new BasicNameValuePair("restId", params[1]));
			pairList.add(new BasicNameValuePair("longitude", params[2]));
			pairList.add(new BasicNameValuePair("latitude", params[3]));
			pairList.add(new BasicNameValuePair("id", params[4]));
			pairList.add(new BasicNameValuePair("address", params[5]));
			pairList.add(new BasicNameValuePair("token", params[6]));
			pairList.add(new BasicNameValuePair("photo", params[7]));
			try {
				// The port comes from the "safe" preference, defaulting to
				// NeuStringPostRequest.PORT, and is used for both http and https. A non-numeric
				// value makes parseInt throw, and the catch below turns that into a failure
				// string.
				preferences = SharedPreferencesUtils.getInstance(WaterPhotoActivity.this, "setService", 13);
				String safePort = preferences.getString("safe", NeuStringPostRequest.PORT);
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), Integer.parseInt(safePort)));
				schemeRegistry.register(new Scheme("https", new SslSocketFactory(), Integer.parseInt(safePort)));
				HttpParams httpParams = new DefaultHttpClient().getParams();
				ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
				// This client resolves connections through the registry above, unlike the default
				// client in PlainPostTask.
				HttpClient client = new DefaultHttpClient(cm,httpParams);
				HttpEntity httpentity = new UrlEncodedFormEntity(pairList, "utf-8");
				request.setEntity(httpentity);
				request.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
				HttpResponse response = client.execute(request);
				int code = response.getStatusLine().getStatusCode();
				if(code == HttpStatus.SC_OK){
					return EntityUtils.toString(response.getEntity());
				}else{
					// For example a 404 yields reason "code=404", shown as a toast. This method
					// never returns null, so the null branch in onPostExecute is not reached from
					// this task.
					return "{'success':'false','reason':'code="+code+"'}";
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "{'success':'false','reason':'" + e.getLocalizedMessage() + "'}";
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return "{'success':'false','reason':'" + e.getLocalizedMessage() + "'}";
			} catch (Exception e) {
				e.printStackTrace();
				return "{'success':'false','reason':'" + e.getLocalizedMessage() + "'}";
			}
		}
		@Override
		public void onPostExecute(String result) {
			try {
				// 获取请求结果
				if (result != null) {
					JSONObject object = new JSONObject(result);
					boolean success = object.getBoolean("success");
					if (success) {
						Intent intent = new Intent();
						WaterPhotoActivity.this.setResult(RESULT_OK, intent);
						WaterPhotoActivity.this.finish();
					} else {
						String reason = object.getString("reason");
						Toast.makeText(WaterPhotoActivity.this, reason, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(WaterPhotoActivity.this, "打卡失败，请重试！", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(WaterPhotoActivity.this, "打卡失败，请重试！", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Unless a success is closing the screen, the next confirm tap may retry at once.
			if(!isFinishing()) lastClickTime=0;
		}
	}
	// 对图片进行旋转
	public final void showRotatedPhoto(Bitmap bitmap) {

		// Position 0 turns the image the other way; any other value keeps 90.
		if (cameraPosition == 0) {
			rotation = -90;
		}
		Matrix matrix = new Matrix();
		matrix.preRotate(rotation);
		// A quarter turn swaps the dimensions, so a 1280x720 decode becomes 720x1280. The true
		// flag filters the result when it is resampled.
		Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		photoView.setImageBitmap(rotatedBmp);
	}
	/**
	 * 防止按钮重复点击
	 */
	public static synchronized boolean isRapidClick() {
		long currentTime = System.currentTimeMillis();
		// The window is 50,000 ms. A tap at t passes and stores t; a tap at t+10,000 is rejected;
		// a tap at t+50,000 passes again. Failure paths set lastClickTime to 0 to reopen it early.
		if (currentTime - lastClickTime < 50000) {
			return true;
		} else {
			lastClickTime = currentTime;
			return false;
		}
	}
	
	/**
	 * 将RelativeLayout转换成Bitmap
	 * @param relLayout
	 * @return
	 */
	public final Bitmap captureLayout(RelativeLayout relLayout) {
		// 打开图像缓存
		relLayout.setDrawingCacheEnabled(true);
		// 开启缓存
		relLayout.buildDrawingCache();
		// 获取缓存图像
		Bitmap bmp = Bitmap.createBitmap(relLayout.getDrawingCache(),
				0, 0, relLayout.getWidth(), relLayout.getHeight());
		// 销毁缓存信息
		relLayout.destroyDrawingCache();
		// The bitmap spans the layout's full measured size, photo plus both overlay pagers. The
		// confirm handler writes it over photoPath before the upload.
		return bmp;
	}
}
