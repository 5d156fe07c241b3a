/*
 * Shows a captured photo under a watermark of time, date, location and employee name. When the
 * user confirms, it burns the watermark into the photo file and uploads it. onCreate reads the
 * intent extras, binds the views and calls setupPhoto, which decodes and rotates the photo, wires
 * the cancel and sure buttons and fills the two single-page pagers. The sure handler is throttled
 * through the static lastClickTime, captures the watermark layout, saves it over photoPath, and
 * starts the plain or the HTTPS upload task depending on the stored "ischecked" preference. Both
 * tasks post the same seven form fields. On a successful JSON reply they return the server's file
 * id as "fileId" with RESULT_OK and close the screen; otherwise they show a toast and clear the
 * throttle.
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

import unnamed.BasePagerAdapter;
import unnamed.BitmapUtils;
import com.neusoft.hcm.net.NeuStringPostRequest;
import com.neusoft.hcm.utils.SharedPreferencesUtils;
import unnamed.SslSocketFactory;

public class TakeWaterPhotoActivity extends Activity implements View.OnClickListener {
	protected ImageView photoView;
	private PopupWindow window;
	protected ViewPager upPager;
	protected ViewPager downPager;
	protected RelativeLayout waterLayout;
	protected String location;
	protected String date;
	protected String time;
	protected String empName;
	protected TextView cancleView;
	protected TextView sureView;
	/**
	 * Both the decode source and the save target: the sure handler overwrites this file with the
	 * watermarked capture and only then reads it for upload.
	 */
	private String photoPath = "";
	private int cameraPosition;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Plus 90 degrees for any camera position except 0, for which showRotatedPhoto changes it to
	 * -90.
	 */
	private int rotation = 90;
	private List<View> upViews = new ArrayList<View>();
	private List<View> downViews = new ArrayList<View>();
	private String longitude;
	private String latitude;
	private String recordId;
	private String uploadUrl;
	private String deviceToken;
	private boolean isChecked = false;
	private SharedPreferences prefs;
	/**
	 * Static, so every instance of this screen shares one throttle; 0 means no accepted tap is
	 * pending.
	 */
	private static long lastClickTime;

	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_waterphoto);
		
		// The screen size must be read before setupPhoto, which passes it as the bounds for
		// decoding the photo.
		Display display = getWindowManager().getDefaultDisplay();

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
		
		recordId = intent.getStringExtra("id");
		
		deviceToken = intent.getStringExtra("deviceToken");
		
		// Cleared here because the static value may still hold a tap from an earlier instance,
		// which would otherwise block the first tap for up to 50 seconds.
		lastClickTime = 0;

		bindViews();

		setupPhoto();

	}

	private void bindViews() {
		photoView = (ImageView) findViewById(R.id.water_photo);
		downPager = (ViewPager) findViewById(R.id.viewPagerdown);
		upPager = (ViewPager) findViewById(R.id.viewPagerup);
		cancleView = (TextView) findViewById(R.id.cancle);
		sureView = (TextView) findViewById(R.id.sure);
		waterLayout = (RelativeLayout)findViewById(R.id.rl_water);
	}

	private void setupPhoto() {
		Intent intent = getIntent();
		// The default of 1 keeps the 90-degree rotation; only 0 switches showRotatedPhoto to -90.
		cameraPosition = intent.getIntExtra("cameraPosition", 1);
		photoPath = intent.getStringExtra("path");
		Bitmap waterBmp = BitmapUtils.decodeScaledBitmap(photoPath, screenWidth, screenHeight);
		showRotatedPhoto(waterBmp);

		cancleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TakeWaterPhotoActivity.this.finish();
			}
		});

		sureView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// 防止连续点击
				if (isRepeatClick()) {
					return;
				}

				// The capture covers the whole watermark layout, photo plus both pager overlays,
				// and it overwrites the file at photoPath. The file is therefore read only after a
				// save returns 1, so the upload carries the watermarked image. Any other return
				// value uploads nothing and clears the throttle for the next tap.
				Bitmap drawedBitmap = captureLayout(waterLayout);
				if(BitmapUtils.saveBitmap(photoPath, drawedBitmap) == 1){
					String photoCode = null;
					try{
						File photoFile = new File(photoPath);  
						byte[] photoData = readFileBytes(photoFile);
						// ISO-8859-1 maps each byte 0 to 255 to one char of the same value, so the
						// bytes pass through a String without loss; for example, byte 0xFF becomes
						// char U+00FF. If reading fails, photoCode stays null and the upload still
						// starts.
						photoCode = new String(photoData,"ISO-8859-1");
					}catch(FileNotFoundException e){
						e.printStackTrace();
					}catch(Exception e){
						e.printStackTrace();
					}
					
					//check service
					prefs = SharedPreferencesUtils.getInstance(TakeWaterPhotoActivity.this, "setService", 13);
					isChecked = prefs.getBoolean("ischecked", false);

					if (isChecked) {
						// The arguments are positional: doInBackground takes index 0 as the URL
						// and 1 to 7 as restId, longitude, latitude, id, address, token and photo,
						// so this order must match both tasks.
						new SslUploadTask().execute(uploadUrl, "saveTakePicture", longitude, latitude, recordId, location,
								deviceToken, photoCode);
					} else {
						new PlainUploadTask().execute(uploadUrl, "saveTakePicture", longitude, latitude, recordId, location,
								deviceToken, photoCode);
					}
				}else{
					lastClickTime = 0;
				}
				
			}
		});

		setupPagers();
	}
	

	/**
	 * Example: a tap accepted at t=1000 sets lastClickTime to 1000; a tap at t=30000 differs by
	 * 29000 and is ignored; a tap at t=52000 is accepted and becomes the new lastClickTime.
	 */
	private static synchronized boolean isRepeatClick( ) {    
        long currentTime = System.currentTimeMillis();      
        // A second tap on "sure" within 50000 ms (50 s) of the last accepted one is ignored, unless
        // that upload already failed: onPostExecute then clears lastClickTime.
        if(currentTime-lastClickTime < 50000) {
            return true;    
        }
        lastClickTime = currentTime;     
        return false;    
    }

	/**
	 * The adapters serve views straight from upViews and downViews, so both lists must be filled
	 * before setAdapter; each list gets one page here.
	 */
	protected void setupPagers() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewUp = inflater.inflate(R.layout.water_camera_page_up, null);
		View viewDown = inflater.inflate(R.layout.water_camera_page_down, null);

		TextView textViewTime = (TextView) viewUp.findViewById(R.id.tv_time);
		TextView textViewDate = (TextView) viewUp.findViewById(R.id.tv_date);
		textViewTime.setText(this.time);
		textViewDate.setText(date);

		TextView textViewLocation = (TextView) viewDown.findViewById(R.id.tv_location);
		textViewLocation.setText(location);
		TextView textViewEmpName = (TextView) viewDown.findViewById(R.id.tv_empname);
		textViewEmpName.setText(empName);

		upViews.add(viewUp);
		downViews.add(viewDown);

		upPager.setAdapter(new UpPagerAdapter());
		downPager.setAdapter(new DownPagerAdapter());
	}

	/**
	 * The rotation swaps the dimensions; for example, an 800x600 decode becomes a 600x800 bitmap,
	 * which replaces the local reference before it is shown.
	 */
	private void showRotatedPhoto(Bitmap bitmap) {
		// rotate
		if (cameraPosition == 0) {
			rotation = -90;
		}

		Matrix matrix = new Matrix();
		matrix.preRotate(rotation);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		photoView.setImageBitmap(bitmap);
	}
	
	// convert file to bytes
	public static byte[] readFileBytes(File file)throws Exception {
		
	        // Reads in chunks of up to 1024 bytes until read returns -1; for example, a 2500-byte
	        // file may arrive as 1024, 1024 and 452 bytes. Only numBytesRead bytes of each chunk
	        // are written, so a short last read adds no stale bytes.
	        InputStream input = new FileInputStream(file);
	        ByteArrayOutputStream output = new ByteArrayOutputStream();  
	        byte[] buf=new byte[1024];  
	        int numBytesRead;  
	        while((numBytesRead=input.read(buf))!= -1){  
	            output.write(buf,0,numBytesRead);  
	        }
	        input.close();
		    return output.toByteArray();

	}

	/**
	 * Serves the single top overlay page. Views are created once in setupPagers and only attached
	 * and detached here, so isViewFromObject compares by identity with the view that
	 * instantiateItem returned.
	 */
	class UpPagerAdapter extends BasePagerAdapter {

		@Override
		public int getCount() {
			return upViews.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(upViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(upViews.get(position));
			return upViews.get(position);
		}

	}

	/**
	 * Same scheme as UpPagerAdapter, for the bottom overlay that holds the location and employee
	 * name.
	 */
	class DownPagerAdapter extends BasePagerAdapter {

		@Override
		public int getCount() {
			return downViews.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(downViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(downViews.get(position));
			return downViews.get(position);
		}

	}
	
	/**
	 * Renders the layout through its drawing cache, so the bitmap holds what is drawn now, photo
	 * plus overlays, at the layout's on-screen size. The copy must be made before
	 * destroyDrawingCache frees the cached bitmap.
	 */
	private Bitmap captureLayout(RelativeLayout waterLayout){
		waterLayout.setDrawingCacheEnabled(true);
		waterLayout.buildDrawingCache();
		Bitmap photoWithWaterBit = Bitmap.createBitmap(waterLayout.getDrawingCache(), 0, 0, waterLayout.getWidth(),
				waterLayout.getHeight());
		waterLayout.destroyDrawingCache();
		return photoWithWaterBit;
	}


	//上传服务器InnerClass按普通方式
	private class PlainUploadTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			// The positions of params are fixed by the caller in the sure handler.
			String httpUrl = params[0];
			HttpPost httpPost = new HttpPost(httpUrl);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("restId", params[1]));
			nvps.add(new BasicNameValuePair("longitude", params[2]));
			nvps.add(new BasicNameValuePair("latitude", params[3]));
			nvps.add(new BasicNameValuePair("id", params[4]));
			nvps.add(new BasicNameValuePair("address", params[5]));
			nvps.add(new BasicNameValuePair("token", params[6]));
			nvps.add(new BasicNameValuePair("photo", params[7]));
			String resultStr = null;
			try {
				//创建HttpCilent
				HttpClient httpClient = new DefaultHttpClient();
				// The UTF-8 form encoding percent-encodes each char of photo; for example, char
				// U+00FF from byte 0xFF is sent as %C3%BF, so the receiver must decode UTF-8 and
				// then take each char as one byte.
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
                httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				// response
				HttpResponse response = httpClient.execute(httpPost);

				// Any status other than 200 leaves resultStr null, which onPostExecute reports
				// with the generic retry toast. SslUploadTask instead builds a failure reply that
				// carries the code.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					resultStr = EntityUtils.toString(response.getEntity());
				}
			} catch (UnsupportedEncodingException e) {
				// The failure reply uses single quotes and the string 'false'. The lenient
				// org.json parser accepts both, and getBoolean turns "false" into false. A message
				// that itself holds a single quote cannot be parsed, and then the retry toast is
				// shown.
				resultStr = "{'success':'false','reason':'" + e.getLocalizedMessage() + "'}";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				resultStr = "{'success':'false','reason':'" + e.getLocalizedMessage() + "'}";
				e.printStackTrace();
			} catch (Exception e) {
				resultStr = "{'success':'false','reason':'" + e.getLocalizedMessage() + "'}";
				e.printStackTrace();
			}
			return resultStr;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread. getBoolean accepts a JSON boolean or the strings "true" and
			// "false". A reply without "success", or a successful one without "result", throws
			// JSONException and shows the retry toast; other exceptions are only logged.
			try {
				if (result != null) {
					//判断是否是json格式
					JSONObject mainObj = new JSONObject(result);
					boolean success = mainObj.getBoolean("success");
					if (success) {
						// The server's "result" value is passed back to the calling activity as
						// the fileId extra.
						String strId = mainObj.getString("result");
						Intent intent = new Intent();
						intent.putExtra("fileId", strId);
						TakeWaterPhotoActivity.this.setResult(RESULT_OK, intent);
						TakeWaterPhotoActivity.this.finish();
					} else {
						String strReason = mainObj.getString("reason");
						Toast.makeText(TakeWaterPhotoActivity.this, strReason, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(TakeWaterPhotoActivity.this, "打卡失败，请重试！", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(TakeWaterPhotoActivity.this, "打卡失败，请重试！", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Unless a success is closing the screen, the next tap on "sure" may retry at once.
			if (!isFinishing()) lastClickTime = 0;
			
		}
      
	}
	
	//上传服务器InnerClass按HTTPS方式
	private class SslUploadTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			String httpUrl = params[0];
			HttpPost httpPost = new HttpPost(httpUrl);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("restId", params[1]));
			nvps.add(new BasicNameValuePair("longitude", params[2]));
			nvps.add(new BasicNameValuePair("latitude", params[3]));
			nvps.add(new BasicNameValuePair("id", params[4]));
			nvps.add(new BasicNameValuePair("address", params[5]));
			nvps.add(new BasicNameValuePair("token", params[6]));
			nvps.add(new BasicNameValuePair("photo", params[7]));	
			
			String ret_str = null;
			try {
				// The port comes from the "safe" preference, defaulting to
				// NeuStringPostRequest.PORT. A non-numeric value makes parseInt throw, and the
				// general catch turns that into a failure reply.
				prefs = SharedPreferencesUtils.getInstance(TakeWaterPhotoActivity.this, "setService", 13);
				// To enable HTTPS for connecting server.
				String safePort = prefs.getString(
						"safe",
						NeuStringPostRequest.PORT);
				
				// Both schemes get the same port, which serves as the default when the URL names
				// none; for example, with "8443" an https URL without a port connects to 8443. The
				// https scheme uses the SslSocketFactory class imported above.
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), Integer.parseInt(safePort)));
				schemeRegistry.register(new Scheme("https",
						new SslSocketFactory(), Integer.parseInt(safePort)));

				// The default params are taken from a separate client so that the thread-safe
				// connection manager and the client that executes the post share one parameter
				// set.
				HttpParams httpParams = new DefaultHttpClient().getParams();
				ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
						httpParams, schemeRegistry);
				HttpClient httpClient = new DefaultHttpClient(cm, httpParams);
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				// response
				HttpResponse response = httpClient.execute(httpPost);
				int statuscode = response.getStatusLine().getStatusCode();
				if (statuscode == HttpStatus.SC_OK) {
					ret_str = EntityUtils.toString(response.getEntity());
				} else {
					// Example: a 500 reply yields the reason "code=500", which onPostExecute shows
					// as the toast text.
					ret_str = "{'success':'false','reason':'code=" + statuscode + "'}";
				}
			} catch (UnsupportedEncodingException e) {
				ret_str = "{'success':'false','reason':'" + e.getLocalizedMessage() + "'}";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				ret_str = "{'success':'false','reason':'" + e.getLocalizedMessage() + "'}";
				e.printStackTrace();
			} catch (Exception e) {
				ret_str = "{'success':'false','reason':'" + e.getLocalizedMessage() + "'}";
				e.printStackTrace();
			}
			return ret_str;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null) {
					//判断是否是json格式
					JSONObject mainObj = new JSONObject(result);
					// Same handling as PlainUploadTask.onPostExecute: a failure reply built in
					// doInBackground reaches the reason toast, while a malformed body falls
					// through to the retry toast.
					boolean success = mainObj.getBoolean("success");
					if (success) {
						String strId = mainObj.getString("result");
						Intent intent = new Intent();
						intent.putExtra("fileId", strId);
						TakeWaterPhotoActivity.this.setResult(RESULT_OK, intent);
						TakeWaterPhotoActivity.this.finish();
					} else {
						String strReason = mainObj.getString("reason");
						Toast.makeText(TakeWaterPhotoActivity.this, strReason, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(TakeWaterPhotoActivity.this, "打卡失败，请重试！", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(TakeWaterPhotoActivity.this, "打卡失败，请重试！", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Unless a success is closing the screen, the next tap on "sure" may retry at once.
			if (!isFinishing()) lastClickTime = 0;
			
		}
    	
    }


	@Override
	public void onClick(View v) {
		// window stays null until a popup is assigned, and the check lets this listener run
		// without one.
		if (window != null && window.isShowing()) {
			window.dismiss();
		}
	}

}
