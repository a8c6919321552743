/*
 * Forwards a named event with two string parameters to AdXConnect, using the activity's
 * application context.
 */
package jp.obririx.android.common;

import android.app.Activity;

import com.AdX.tag.AdXConnect;

public class Tracking {
	
	private static String NO_STR ="";
	private static String TAG ="Tracking";
	
	public final void sendEvent(Activity activity, String eventname , String eventparam1, String eventparam2){
		String param1 ="";
		String param2 ="";
		
		// A null event name sends nothing. A null parameter is replaced by NO_STR, so the SDK
		// never receives a null.
		if(eventname == null) {
			return;
		}
		else{
			if(eventparam1 == null){
				param1 = Tracking.NO_STR;
			}
			else{
				param1 = eventparam1;
			}

			if (eventparam2 == null){
				param2 = Tracking.NO_STR;
			}
			else{
				param2 = eventparam2;
			}
		}
		AdXConnect.getAdXConnectEventInstance(activity.getApplicationContext(), eventname, param1, param2);
	}
}
