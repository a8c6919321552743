/*
 * Starts the purchase activity for one product. It first clears the purchase result held by the
 * application object, then launches InAppBillingPesActivity with the product id as the "productId"
 * extra and request code 1.
 */
package jp.obririx.android.inappbilling;

import android.app.Activity;
import android.content.Intent;

public class BillingStart {
	
	public final void startBillingActivity(Activity actParent, final String productId) {
		if (actParent != null) {
			// The cast requires the app's Application class to be CommonData, or it throws
			// ClassCastException.
			CommonData da = (CommonData) actParent.getApplicationContext();
			da.clearData();
			System.out.println("**** Start Activity 000  (Java) **** " + productId);
			Intent intent = null;
	        intent = new Intent(actParent.getApplicationContext(), InAppBillingPesActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("productId", productId);
			actParent.startActivityForResult(intent, 1);
			System.out.println("**** Return Activity 111  (Java) **** " + productId);
		}	
	}

}
