/*
 * Schedules and cancels local notifications through static methods that share a Context stored by
 * setContext, which must run first or each call fails on the null field. create packs the code and
 * texts into a broadcast for LocalNotificationReceiver and arms an alarm at an absolute Unix time
 * in seconds. createRelative turns an offset from now into that time.
 */
package jp.obririx.UEFAFLICK;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class LocalNotification {

    private static Context s_context;
    
    public static void setContext(Context context){
    	s_context = context;
    }
    
    public static void create(int code, long unixTime, String ticker, String title, String text){
    	System.out.println("called LocalNotification create ");
        Intent intent = new Intent(s_context, LocalNotificationReceiver.class);
        intent.putExtra("code", code);
        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("text", text);

        // Using the code as the request code with FLAG_CANCEL_CURRENT makes a second create with
        // the same code replace the earlier pending alarm.
        PendingIntent sender = PendingIntent.getBroadcast(s_context, code, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) s_context.getSystemService(Context.ALARM_SERVICE);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
        	// Seconds become milliseconds here; setExact exists only from KitKat on, where plain
        	// set may be deferred.
        	am.set(AlarmManager.RTC_WAKEUP, unixTime * 1000, sender);
        }else{
        	am.setExact(AlarmManager.RTC_WAKEUP, unixTime * 1000, sender);
        }
    }
    
    public static void createRelative(int code, int relativeSec, String ticker, String title, String text){
    	Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, relativeSec);
        LocalNotification.create(code, cal.getTimeInMillis() / 1000, ticker, title, text);
    }

    public static void cancel(int code) {
        // Removes a posted notification with this id; an alarm already armed by create stays
        // armed.
        NotificationManager nm = (NotificationManager)s_context.getSystemService(Context.NOTIFICATION_SERVICE); 
        nm.cancel(code);
    }
    
    public static void cancelAll() {
        NotificationManager nm = (NotificationManager)s_context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

}
