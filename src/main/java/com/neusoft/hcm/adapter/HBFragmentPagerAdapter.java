package com.neusoft.hcm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class HBFragmentPagerAdapter extends FragmentPagerAdapter {

	 private ArrayList<Fragment> fragmentsList;
	 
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
	  return super.getItemPosition(object);
	 }
}
