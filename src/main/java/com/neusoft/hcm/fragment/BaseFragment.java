/*
 * Fragment that builds a vertical list of app sections from a JSON array of groups. setJson must
 * be called before the view is created, because onCreateView loops over the count stored there.
 * Each group gets a gray spacer followed by a SectionView built from its "name" and "appList".
 */
package com.neusoft.hcm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.neusoft.hcm.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按分组填充应用区块
 * 
 */
public class BaseFragment extends Fragment {

    private LinearLayout mLayout;
    private JSONArray strJson = null;
    private int jsonsize = 0;
    private int mId = -1;
    public void setJson(JSONArray strJson,int mId) {
        this.mId = mId;
        this.strJson = strJson;
        // The length is cached here, so later changes to the array are not seen; a null array
        // throws at this line.
        this.jsonsize = strJson.length();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // 实例化布局文件
        View mView = inflater.inflate(R.layout.activity_base, null);
        mLayout = (LinearLayout) mView.findViewById(R.id.scrollview_content);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = (int)getResources().getDimension(R.dimen.dimen20);

        // Without setJson, jsonsize stays 0 and an empty layout is returned.
        for (int i = 0; i < jsonsize; i++) {
            JSONObject group;
            try {
                View lineView = new View(mView.getContext());
                lineView.setBackgroundColor(getResources().getColor(R.color.app_gray));
                
                lineView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.dimen20)));
                mLayout.addView(lineView);
                
                group = (JSONObject) strJson.get(i);

                SectionView section = new SectionView(mView.getContext());
                section.createSection(mView.getContext(),group.getJSONArray("appList"),mView, group.getString("name"));
                mLayout.addView(section);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mView;
    }
}
