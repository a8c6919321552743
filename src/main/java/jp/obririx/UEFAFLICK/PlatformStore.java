/*
 * Opens the app's store listing through OpenURL using the package name of the Context stored by
 * setContext, which must be set first; both methods open the same address.
 */
package jp.obririx.UEFAFLICK;

import android.content.Context;

import jp.obririx.android.common.OpenURL;

public class PlatformStore {
    private static Context s_context;
    
    public static void setContext(Context context){
    	s_context = context;
    }

    public static void openMyStore(){
    	OpenURL.open("market://details?id=" + s_context.getPackageName());
    }

    public static void openReview(){
    	OpenURL.open("market://details?id=" + s_context.getPackageName());
    }
}
