package com.velmerex.consumption;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.velmerex.consumption";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "flavorBase";
	public static final int VERSION_CODE = 250601;
	public static final String VERSION_NAME = "3.55";
}
