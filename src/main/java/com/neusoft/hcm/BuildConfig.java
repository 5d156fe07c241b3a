package com.neusoft.hcm;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  
}
