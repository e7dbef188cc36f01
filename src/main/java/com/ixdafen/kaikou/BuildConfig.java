package com.ixdafen.kaikou;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.ixdafen.kaikou";
    public static final String API_BASE = "https://ime-api.example/voice-ime";
    public static final String STATS_BASE = "";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "1.0.5";
}
