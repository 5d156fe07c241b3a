/*
 * Lets the user set the server address, port, project path and an optional HTTPS port, all kept in
 * the "setService" store. onCreate loads the layout, initViews fills the fields from the store and
 * wires the HTTPS switch, and setListeners hooks up the back and save buttons. Saving checks and
 * writes the fields, resets "mobileversion" in the "yunPush" store to "0", then starts
 * VersionTask. The task builds the server URL from the saved values, asks for the app version and
 * stores the reply as "mobileversion". The safeChecked field is shared by the switch, the save
 * check and the task.
 */
package com.neusoft.hcm.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.neusoft.hcm.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
import org.json.JSONObject;

import com.neusoft.hcm.net.NeuStringPostRequest;
import com.neusoft.hcm.utils.SharedPreferencesUtils;
import unnamed.SslSocketFactory;

public class ConfigureSetActivity extends Activity implements View.OnClickListener{
	
	/**
	 * 保存按钮
	 */
	public Button saveButton;
	
	/**
	 * 返回按钮
	 */
	public Button backButton;
	
	/**
	 * IP地址输入框
	 */
	public EditText addressEdit;
	
	/**
	 * 端口号输入框
	 */
	public EditText portEdit;
	
	/**
	 * 项目路径输入框
	 */
	public EditText pathEdit;
	
	/**
	 * 安全端口号
	 */
	public EditText safeEdit;
	
	/**
	 * 是否启用https
	 */
	public boolean safeChecked = false;
	
	/**
	 * 安全端口输入布局
	 */
	public LinearLayout safePortLayout;
	
	/**
	 * 监听
	 */
	public final void setListeners(){
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}
	
	/**
	 * 控件初始化
	 */
	public final void initViews(){
		backButton = (Button) findViewById(R.id.btn_back);
		saveButton = (Button) findViewById(R.id.btn_save);
		
		//获取存储
		SharedPreferences preferences = SharedPreferencesUtils.getInstance(ConfigureSetActivity.this, "setService", 13);
		String address = preferences.getString("address", NeuStringPostRequest.HTTPUTL);
		String port = preferences.getString("port", NeuStringPostRequest.PORT);
		String safe = preferences.getString("safe", NeuStringPostRequest.PORT);
		String path = preferences.getString("path", NeuStringPostRequest.PORT);
		// safeChecked starts from the stored flag, so the save check and the visible layout agree
		// before the switch is touched.
		safeChecked = preferences.getBoolean("ischecked", false);
		
		//存储取出内容显示
		addressEdit = (EditText)findViewById(R.id.editAddress);
		portEdit = (EditText)findViewById(R.id.editPort);
		pathEdit = (EditText)findViewById(R.id.editPath);
		safeEdit = (EditText)findViewById(R.id.editSafe);
		
		safePortLayout = (LinearLayout)findViewById(R.id.safeport);
		
		Switch safeSwitch = (Switch) findViewById(R.id.safeSwitch);
		safeSwitch.setChecked(safeChecked);
		// The listener is attached after setChecked, so the initial state does not fire it; the
		// visibility for that state is set further down instead.
		safeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				safeChecked = isChecked;
				//显示安全端口输入框
				if(safeChecked)
					safePortLayout.setVisibility(View.VISIBLE);
				else
					safePortLayout.setVisibility(View.GONE);
			}
		});
				
		addressEdit.setText(address);
		
		//配置人员选择https
		if(safeChecked){
			safePortLayout.setVisibility(View.VISIBLE);
		}else{
			safePortLayout.setVisibility(View.GONE);
			// With HTTPS off, the stored secure port is hidden and shown as empty, so saving
			// without turning the switch on writes an empty "safe" value.
			safe = "";
		}
		safeEdit.setText(safe);
		portEdit.setText(port);
		pathEdit.setText(path);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		initViews();
		setListeners();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save:
			String address = addressEdit.getText().toString().replaceAll(" ", "");
			String port = portEdit.getText().toString().replaceAll(" ", "");
			String safePort = safeEdit.getText().toString().replaceAll(" ", "");
			// These checks run on the text with spaces stripped, as it is saved, so an address of
			// only spaces is refused.
			if("".equals(address)){
				Toast.makeText(ConfigureSetActivity.this, "请输入有效服务器地址！"+address, Toast.LENGTH_SHORT).show();
				return;
			}
			if("".equals(port)){
				Toast.makeText(ConfigureSetActivity.this, "请输入有效服务器端口号！", Toast.LENGTH_SHORT).show();
				return;
			}
			if(safeChecked && "".equals(safePort)){
				Toast.makeText(ConfigureSetActivity.this, "请输入有效服务器安全端口！", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(address.startsWith("http")){
				Toast.makeText(ConfigureSetActivity.this, "请输入有效服务器地址,无需输入“http://” !", Toast.LENGTH_SHORT).show();
				return;
			}
			// The path is optional; an empty path is saved and then left out of every URL built
			// from it.
			SharedPreferences.Editor editor = SharedPreferencesUtils.getSharePreferencesEditor();
			editor.putString("address", address);
			editor.putString("port", port);
			editor.putString("path", pathEdit.getText().toString().replaceAll(" ", ""));
			editor.putString("safe", safePort);
			editor.putBoolean("ischecked", safeChecked);
			
			// Setting "mobileversion" to "0" before the lookup drops the value from the previous
			// server; VersionTask later overwrites it with the server's version or with an empty
			// string.
			SharedPreferencesUtils.getInstance(ConfigureSetActivity.this, "yunPush", 21).edit().putString("mobileversion", "0").commit();
			editor.commit();
			Toast.makeText(ConfigureSetActivity.this, "服务器设置成功！", Toast.LENGTH_SHORT).show();
			
			// finish() does not cancel the task, and its result is still written through this
			// activity as context.
			new VersionTask().execute();
			
			finish();
			break;
		}
	}
	
	/**
	 * 查询APP版本号
	 * 
	 */
	public class VersionTask extends AsyncTask<String, Void, String>{
		
		@Override
		public String doInBackground(String... params) {
			SharedPreferences preferences = SharedPreferencesUtils.getInstance(ConfigureSetActivity.this, "setService", 13);
			   String ipAddress = preferences.getString("address", NeuStringPostRequest.HTTPUTL);
			   String netPort = preferences.getString("port", NeuStringPostRequest.PORT);
			   String safe = preferences.getString("safe", NeuStringPostRequest.PORT);
			   String projectPath = preferences.getString("path", NeuStringPostRequest.PORT);
			   // Re-reads the saved flag into the shared safeChecked field, so the URL and client
			   // choice follow what was stored, not the current switch state.
			   safeChecked = preferences.getBoolean("ischecked", false);
				String prefix="";//请求地址
				if(safeChecked){
					prefix = "https://"+ipAddress+":"+safe;
					if(!"".equals(projectPath)){
						prefix = prefix +"/"+ projectPath;
					}
				}else{
					prefix = "http://"+ipAddress;
					if(!"".equals(netPort)){
						prefix = prefix +":"+ netPort;
					}
					if(!"".equals(projectPath)){
						prefix = prefix +"/"+ projectPath;
					}
				}
			   String url=prefix+"/mobApp/getVersion.do";//请求路径
		       HttpPost httpRequest =new HttpPost(url);//创建 HttpPost 对象
		       
		       List<BasicNameValuePair> formParams = new ArrayList<BasicNameValuePair>();
			  try {
				  
					 HttpClient httpclient;
			         // For HTTPS the client gets its own scheme registry, with both schemes mapped
			         // to the secure port and https using SslSocketFactory. Integer.valueOf throws
			         // on a non-numeric port; the last catch logs it, and the task then returns
			         // null.
			         if(safeChecked){
			        	 SchemeRegistry schemeRegistry = new SchemeRegistry();
			        	 schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),Integer.valueOf(safe)));
			        	 schemeRegistry.register(new Scheme("https", new SslSocketFactory(), Integer.valueOf(safe)));
			        	 HttpParams httpParams = new DefaultHttpClient().getParams();
			        	 ThreadSafeClientConnManager ccm =  new ThreadSafeClientConnManager(httpParams, schemeRegistry);
			        	 httpclient = new DefaultHttpClient(ccm, httpParams);
			         }else{
			        		 httpclient = new DefaultHttpClient();
			         }
					//设置传  entity
				   httpRequest.setEntity(new UrlEncodedFormEntity(formParams,"utf-8"));
				   
				   //设置请求内容类型及UTF-8编码
				   httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"); 
				   
				   //发出HTTP request
				   HttpResponse httpResponse=httpclient.execute(httpRequest);//执行
				
				//若状态码为200 ok 取出返回结果
				if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					//取出响应字符串
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					httpclient.getConnectionManager().shutdown();
					return strResult;
				}
				// Any status other than 200 also shuts the connection manager down and falls
				// through to return null.
				httpclient.getConnectionManager().shutdown();
			 } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// null means the version is unknown: there was no reply body, the status was not 200,
			// or an exception was thrown.
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			// The reply must be JSON with a "version" string. A parse error or missing key is
			// logged and leaves "mobileversion" at the "0" written on save, while a null result
			// stores an empty string instead.
			if(result!=null){
				try {
					JSONObject json = new JSONObject(result);
					String version = json.getString("version");
					SharedPreferencesUtils.getInstance(ConfigureSetActivity.this, "yunPush", 21);
					SharedPreferences.Editor editor = SharedPreferencesUtils.getSharePreferencesEditor();
					editor.putString("mobileversion",version);
					editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				SharedPreferencesUtils.getInstance(ConfigureSetActivity.this, "yunPush", 21);
				SharedPreferences.Editor editor = SharedPreferencesUtils.getSharePreferencesEditor();
				editor.putString("mobileversion","");
				editor.commit();
			}
		}
	}
}
