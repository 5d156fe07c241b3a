/*
 * Titled grid of app shortcuts for one group. createSection must be called before the view shows
 * anything, because it stores the group's JSON list and server settings and then inflates the
 * layout. The adapter shows each entry's "name" and loads its "icon" over http. A tap builds the
 * entry's "url" with the current access token, opens HcmWebViewForX5 and finishes the hosting
 * Activity. Server values come from the "setService" preferences and are read once per
 * createSection.
 */
package com.neusoft.hcm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.neusoft.hcm.R;
import com.neusoft.hcm.activity.HcmWebViewForX5;
import com.neusoft.hcm.net.ImageCacheManager;
import com.neusoft.hcm.net.NeuStringPostRequest;
import com.neusoft.hcm.utils.SharedPreferencesUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionView extends RelativeLayout {
    private TextView mTitleText = null;
    private String strServiceAddress;
    private String strServicePort;
    private String strServicePath;
    private String strServiceSafe;
    private boolean safeChecked;
    private CustormGridView mGridView;
    private JSONArray mDataArray;
    private View mParentView;
    private String mTitleName = "";

    public SectionView(Context context) {
        super(context);
    }

    public SectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The parent view's context is used for preferences, inflation and starting activities; it
     * must be an Activity, because the click handler casts it to one.
     */
    public void createSection(Context context ,JSONArray strJsonArray , View parentView,String strTitle) {
        mParentView = parentView;
        mTitleName = strTitle;
        mDataArray = strJsonArray;
        SharedPreferences morePreferences = SharedPreferencesUtils.getInstance(mParentView.getContext(),"setService" , 13);
        strServiceAddress = morePreferences.getString("address", NeuStringPostRequest.HTTPUTL);
        strServicePort = morePreferences.getString("port", NeuStringPostRequest.PORT);
        strServicePath = morePreferences.getString("path", NeuStringPostRequest.PORT);
        strServiceSafe = morePreferences.getString("safe", NeuStringPostRequest.PORT);
        // "ischecked" switches tapped links to https on the "safe" port, while icons always use
        // http on the plain port.
        safeChecked = morePreferences.getBoolean("ischecked", false);
        initView();
    }

    private void initView() {
        GridAdapter mGridAdapter = new GridAdapter(mParentView.getContext());
        
        LayoutInflater mLayoutInflater =LayoutInflater.from(mParentView.getContext());
        // Inflates into this view, so the later findViewById calls search the section's own
        // children.
        mLayoutInflater.inflate(R.layout.section_item, this);
        mTitleText = (TextView) findViewById(R.id.sectionTitle);
        mTitleText.setText(mTitleName);

        mGridView = (CustormGridView) findViewById(R.id.sectionContent);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(mGridViewListener);
    }
    AdapterView.OnItemClickListener mGridViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            try {
                // The grid position is used directly as the index into mDataArray, matching the
                // adapter.
                JSONObject jsonObject = (JSONObject) mDataArray.get(position);
                
                String url = jsonObject.getString("url");
                // 有占位符时截去占位符部分，改为拼接当前的 access token
                int braceIndex = url.indexOf("{");
                // Everything from the first "{" on is replaced by the access token. For example,
                // "/mobile/app.do?token={t}" becomes "/mobile/app.do?token=" plus the token. A URL
                // with no brace is used unchanged.
                String resultUrl = braceIndex < 0 ? url : url.substring(0, braceIndex) + NeuStringPostRequest.getAccessToken();
                
                // 启用https时经安全端口打开，令牌不走明文
                String prefix = safeChecked ? "https://" + strServiceAddress + ":" + strServiceSafe : "http://" + strServiceAddress + ":" + strServicePort;
                url = prefix + resultUrl;
                // An empty path adds no extra segment.
                if(!"".equals(strServicePath)){
                	url = prefix + "/" + strServicePath + resultUrl;
                }
                Intent intent = new Intent();
				intent.setClass(mParentView.getContext(), HcmWebViewForX5.class);
				intent.putExtra("url", url);
				intent.putExtra("name", jsonObject.getString("name"));
				// The hosting Activity is finished right after the web view screen starts.
				mParentView.getContext().startActivity(intent);
				((Activity)(mParentView.getContext())).finish();
				
            } catch (JSONException e) {
                // On a missing "url" or "name", nothing is opened and the error is only printed.
                e.printStackTrace();
            }
        }
    };

    /**
     * Reads mDataArray directly; getItem and getItemId are not used for lookup, so clicks rely on
     * the position alone.
     */
    class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private Context mContext;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            mContext = context;
        }

        @Override
        public int getCount() {
            return mDataArray.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder mViewHolder;
                // A new row is inflated only when none is recycled; otherwise its holder comes
                // from the tag.
                if (convertView == null) {
                    mViewHolder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.grid_item, null);
                    mViewHolder.mImageView = (NetworkImageView)convertView.findViewById(R.id.btn);
                    mViewHolder.mImageText = (TextView) convertView.findViewById(R.id.btnText);
                    convertView.setTag(mViewHolder);
                } else {
                    mViewHolder = (ViewHolder) convertView.getTag();
                }
                JSONObject jsonObject;
                jsonObject = (JSONObject) mDataArray.get(position);
                mViewHolder.mImageText.setText(jsonObject.getString("name"));
                String strImgPath = "";
                mViewHolder.mImageView.setDefaultImageResId(R.drawable.loading1);
                // The same loading1 drawable serves as both the placeholder and the error image.
                mViewHolder.mImageView.setErrorImageResId(R.drawable.loading1);
                strImgPath = "http://" + strServiceAddress + ":" + strServicePort + jsonObject.getString("icon");
                if(!"".equals(strServicePath)){
                	strImgPath = "http://" + strServiceAddress + ":" + strServicePort + "/" + strServicePath + jsonObject.getString("icon");
                }
                // Loads through the shared ImageLoader from ImageCacheManager, replacing any URL a
                // recycled row showed before.
                mViewHolder.mImageView.setImageUrl(strImgPath, ImageCacheManager.getInstance().getImageLoader());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Kept in each row's tag so child views are looked up only when the row is inflated.
     */
    public static class ViewHolder {
        public NetworkImageView mImageView;
        public TextView mImageText;
    }

    class OnImageClickListener implements android.view.View.OnClickListener {
        private int position;

        public OnImageClickListener(int i, String strName) {
            this.position = i;
        }

        @Override
        public void onClick(View v) {
            
        }
    }
}
