/*
 * Reports whether a package with the given name is installed, treating any exception from
 * getApplicationInfo, such as NameNotFoundException, as not installed.
 */
package com.taltatia;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class NfxJavaUtils 
{
	public static boolean isAppInstalled(String uri) 
	{
		PackageManager pm = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();
	    boolean appInstalled = false;
	    try {
	        pm.getApplicationInfo(uri, 0);
	        appInstalled = true;
	    }
	    catch (Exception e) {
	        appInstalled = false;
	    }
	    return appInstalled;
	}
}
