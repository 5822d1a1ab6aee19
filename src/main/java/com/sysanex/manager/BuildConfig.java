package com.sysanex.manager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
