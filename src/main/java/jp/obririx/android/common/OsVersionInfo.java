/*
 * Returns the device's Android release string, refreshing the cached field on each call.
 */
package jp.obririx.android.common;

import android.os.Build;

public class OsVersionInfo {
	private static String m_OsVersion = "unknown";

	public static String getOsVersion() {
		m_OsVersion = Build.VERSION.RELEASE;
		return m_OsVersion;
	}
}
