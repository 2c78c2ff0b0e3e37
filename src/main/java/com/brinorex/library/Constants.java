package com.brinorex.library;

// Global Constants are managed here.
public class Constants {	
	public static final String TAG = "TAG";
	/**
	 * Stored as decimal strings by the global list preferences. THIRD is their default.
	 */
	public static final int THIRD = 0;
	public static final int ALL = 1;
	public static final int ACTIVE = 2;
}
