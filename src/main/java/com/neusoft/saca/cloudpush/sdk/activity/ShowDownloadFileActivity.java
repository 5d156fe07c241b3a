/*
 * Shows a pushed item after reading remotepath, localfile and messagetype from the intent extras.
 * It sets a status text by type. It then opens an existing local file in the viewer suited to its
 * type, or opens a web link URL in BrowserWebActivity, or otherwise starts a DownloadTask for the
 * remote path.
 */
package com.neusoft.saca.cloudpush.sdk.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import unnamed.FileOpener;
import unnamed.DownloadTask;
import unnamed.MessageType;
import unnamed.ResourceHelper;
import unnamed.UrlUtils;

/**
 * 下载文件的界面
 * 
 */
public class ShowDownloadFileActivity extends BaseActivity {
	public MessageType messageType=MessageType.NOTIFICATION;//文件类型
	public String localWebFile=null;//网页文件地址
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getIdentifier(this.getApplication(), "layout", "activity_show_file"));
		ProgressBar loadingBar = (ProgressBar) findViewById(ResourceHelper.getIdentifier(this.getApplication(), "id", "progressBar"));
		TextView textView =(TextView) findViewById(ResourceHelper.getIdentifier(this.getApplication(), "id", "textView"));
		String remotepath = this.getIntent().getExtras().getString("remotepath");
		String localPath = this.getIntent().getExtras().getString("localfile");
		// A missing messagetype extra falls back to the NOTIFICATION code.
		messageType=MessageType.fromCode(this.getIntent().getExtras().getInt("messagetype", MessageType.NOTIFICATION.code));
		switch (messageType) {
		case FILE:
			textView.setText(ResourceHelper.getIdentifier(this.getApplication(), "string", "downloading_show_file"));
			break;
		case WEBLINK:
			textView.setText(ResourceHelper.getIdentifier(this.getApplication(), "string", "downloading_show_webfile"));
			// For a web link, localfile may itself be a URL; then localWebFile is read, and a
			// non-null localWebFile keeps the local-file branch below from running.
			if(UrlUtils.isValidUrl(localPath)){
				localWebFile=this.getIntent().getExtras().getString("localfile_web");
			}
			break;
		// VIDEO sets its text and falls through to default, which only breaks.
		case VIDEO:
			textView.setText(ResourceHelper.getIdentifier(this.getApplication(), "string", "downloading_show_video"));
		default:
			break;
		}
		File file=new File(localPath);
		// Example: an IMAGE whose file exists goes to ShowPhotoViewPagerActivity; a NOTIFICATION
		// whose file exists matches no case, so nothing opens and the activity stays.
		if (localPath != null &&  file.exists()&&localWebFile==null) {// 文件明显在本地
			
			switch (messageType) {
			case IMAGE:
				Intent viewPagerIntent = new Intent(this, ShowPhotoViewPagerActivity.class);
				viewPagerIntent.putExtra("localfile",localPath);
				viewPagerIntent.putExtra("remotepath", remotepath);
				startActivity(viewPagerIntent);
				finish();
				break;
			case FILE:
				FileOpener.openFile(file, this);
				finish();
				break;
			case WEBLINK:
				Intent scanIntent = new Intent(this,BrowserWebActivity.class);
				scanIntent.putExtra("weburl", "file://"+localPath);
				startActivity(scanIntent);
				finish();
				break;
			case VIDEO:
				Intent playIntent = new Intent(Intent.ACTION_VIEW);
				// The MIME type is always video/mp4, whatever the file's extension.
				playIntent.setDataAndType(Uri.fromFile(file), "video/mp4");
				startActivity(playIntent);
				finish();
				break;
			default:
				break;
			}
			

		} else if (MessageType.WEBLINK.equals(messageType)&&UrlUtils.isValidUrl(localPath)) {
			Intent scanIntent = new Intent(this,BrowserWebActivity.class);
			scanIntent.putExtra("weburl", localPath);
			startActivity(scanIntent);
			finish();
		}else{
			// 自动下载文件到本地
			new DownloadTask(getApplicationContext(), null, remotepath, localPath).execute();
		}
		
	}

}
