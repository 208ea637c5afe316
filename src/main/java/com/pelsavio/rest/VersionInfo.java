/*
 * Supplies static version strings built from VERSION_NO and BUILD_NO.
 */
package com.pelsavio.rest;

import android.util.Log;

public class VersionInfo {
	
	public static final String VERSION_NO="2.0.1009";
	public static final String BUILD_NO="9999"; 
	
	public static String getVerString()
	{
		return VERSION_NO;
	}
	
	public static String getFullVerString()
	{
		return VERSION_NO+"."+BUILD_NO;
	}

	public static String getVerStringForAU()
	{
		Log.d("version", "VERSION_NO= "+VERSION_NO);
		// Keeps only the first two dot-separated parts: 2.0.1009 splits into 2, 0 and 1009, so the
		// method returns 2.0. gerVerStringForTracker does the same.
		String[] ver=VERSION_NO.split("\\.");
		return ver[0]+"."+ver[1];
	}
	
	
	public static String gerVerStringForTracker(){
	
			Log.d("version", "VERSION_NO= " + VERSION_NO);
		String[] ver=VERSION_NO.split("\\.");
			return ver[0]+"."+ver[1];
	
	
	}
	
	
	
}
