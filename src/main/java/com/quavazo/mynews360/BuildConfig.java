package com.quavazo.mynews360;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.miningjournal.allaccess";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "MiningJournal";
  public static final int VERSION_CODE = 120;
  public static final String VERSION_NAME = "1.17.10";
}
