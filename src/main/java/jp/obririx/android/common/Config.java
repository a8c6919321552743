/*
 * Reads the app's version code and name from the package manager, and reads string or int values
 * from the application's manifest meta-data. Each lookup catches its errors and prints the stack
 * trace. The meta-data getters then return the value of their last successful call, or the initial
 * value, while the version getters return 0 or "". getDataLength reports the byte length of the
 * last string read.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class Config
{
	/* TAG名の設定 */
	private static String TAG = "Config";

	/**
	 * Kept across calls, so a failed lookup returns the previous result, or null if none has
	 * succeeded.
	 */
	private byte []m_ConfigData = null;
	private int m_DataLength = 0;
	/**
	 * Stays -1 until an int lookup succeeds.
	 */
	private int m_ConfigIntData = -1;

	public int getVersionCode(Activity activity)
	{

		// Stays 0 if the package is not found.
		int versionCode = 0;
		final Context context = activity.getApplicationContext();
		final PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try{
		    packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
		    versionCode = packageInfo.versionCode;
		}catch(PackageManager.NameNotFoundException e){
		    e.printStackTrace();
		}

		Log.d(TAG, "**** VersionCode：" + versionCode + " ****");

		return versionCode;
	}

	public String getVersionName(Activity activity)
	{

		String versionName = "";
		final Context context = activity.getApplicationContext();
		final PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try{
		    packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
		    versionName = packageInfo.versionName;
		}catch(PackageManager.NameNotFoundException e){
		    e.printStackTrace();
		}

		Log.d(TAG, "**** versionName：" + versionName + " ****");

		return versionName;
	}

	public byte[] getConfigData(Activity activity, String meta_data_key)
	{
		ApplicationInfo appInfo;
		try {
			appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA );
			Bundle metaData = appInfo.metaData;
			// A missing key makes getString return null, and the call then throws. The catch
			// leaves the old bytes in place. Found strings are encoded as US-ASCII.
			m_ConfigData = metaData.getString(meta_data_key).getBytes("US-ASCII");
			m_DataLength = m_ConfigData.length;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m_ConfigData;
	}

	public int getConfigIntData(Activity activity, String meta_data_key)
	{

		ApplicationInfo appInfo;
		try {
			appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA );
			Bundle metaData = appInfo.metaData;
			// Bundle.getInt gives 0 for a missing or non-int key, so 0 can stand for an absent
			// value.
			m_ConfigIntData = metaData.getInt(meta_data_key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m_ConfigIntData;
	}


	/**
	 * 0 until getConfigData first succeeds.
	 */
	public final int getDataLength() { return m_DataLength; }

}
