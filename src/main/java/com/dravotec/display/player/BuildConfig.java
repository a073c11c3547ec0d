package com.dravotec.display.player;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dravotec.display.player";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String DEFAULT_API_BASE_URL = "https://signage-host.example/backend/public/api/";
    public static final boolean LOCK_TASK_ENABLED = true;
    public static final String VERSION_NAME = "5.0";
    public static final int VERSION_CODE = 14;
}
