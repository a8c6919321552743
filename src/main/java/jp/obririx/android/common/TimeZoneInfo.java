/*
 * Returns the ID of the default time zone, rereading it on each call.
 */
package jp.obririx.android.common;

import java.util.TimeZone;

public class TimeZoneInfo {
	private static String m_TimeZone = "unknown";

	public static String getTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		m_TimeZone = tz.getID();
		return m_TimeZone;
	}
}
