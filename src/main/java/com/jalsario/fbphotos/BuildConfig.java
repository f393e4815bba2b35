package com.jalsario.fbphotos;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
