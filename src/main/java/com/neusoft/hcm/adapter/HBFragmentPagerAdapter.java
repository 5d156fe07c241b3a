/*
 * Pager adapter over a replaceable list of fragments. Returning POSITION_NONE makes the pager drop
 * and re-request every page after notifyDataSetChanged. destroyItem then removes fragments whose
 * position has changed, so that getItem can add them again at the new index.
 */
package com.neusoft.hcm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class HBFragmentPagerAdapter extends FragmentPagerAdapter {

	 private ArrayList<Fragment> fragmentsList;
	 
	 /**
	  * This constructor leaves the list null, so setFragmentItem must be called before the pager
	  * asks for getCount.
	  */
	 public HBFragmentPagerAdapter(FragmentManager fm) {
	 super(fm);
	 }
	 
	 public HBFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentsList){
	 super(fm);
	 this.fragmentsList = fragmentsList;
	 }
	 
	 public void setFragmentItem(ArrayList<Fragment> fragments) {
         this.fragmentsList = fragments;
         notifyDataSetChanged();
    }
	 
	 public void addItem(int position,Fragment fragment) {
		 // Inserts into the caller's list in place, which shifts every later page by one.
		 this.fragmentsList.add(position,fragment);
	     notifyDataSetChanged();
    }
	 @Override
	 public Fragment getItem(int position) {
	  return position > fragmentsList.size() ? null : fragmentsList.get(position);
	 }

	 @Override
	 public int getCount() {
	  return fragmentsList.size();
	 }
	 
	 @Override
	 public int getItemPosition(Object object) {
	  return POSITION_NONE;
	 }

	 /** 页面按位置缓存：位置已变的页面移除，由getItem按新位置重新添加 */
	 @Override
	 public void destroyItem(ViewGroup container, int position, Object object) {
	  if (fragmentsList.indexOf(object) == position) {
	   super.destroyItem(container, position, object);
	  } else {
	   FragmentManager fm = ((Fragment) object).getFragmentManager();
	   fm.beginTransaction().remove((Fragment) object).commit();
	   fm.executePendingTransactions();
	  }
	 }
}
