/*
 * Opens a URI with an ACTION_VIEW intent through the context stored by setContext, which must be
 * called first. Any exception from startActivity is only printed.
 */
package jp.obririx.android.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OpenURL {
	private static Context s_context = null;

	public static void setContext(Context context) {
		s_context = context;
	}

	public static void open(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		try {
			s_context.startActivity(intent);
		} catch (Exception e) {
			System.out.println("Failed to open URI: " + uri);
		}
	}
}
