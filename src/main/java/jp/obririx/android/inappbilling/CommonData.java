/*
 * Application subclass that holds the last purchase data and signature. The purchase activity
 * stores them here before finishing so the code that launched it can read them; clearData resets
 * both.
 */
package jp.obririx.android.inappbilling;

import android.app.Application;

public class CommonData extends Application {
	
	/**
	 * Static, so the values are shared by every instance and outlive the activity that set them.
	 * Null means nothing is recorded.
	 */
	private static String mPurchaseData;
	private static String mDataSignature;
	
	public String getPurchaseData() {
		System.out.println("PurchaseData: " + mPurchaseData);
		return mPurchaseData;
	}

	public String getDataSignature() {
		System.out.println("DataSignature: " + mDataSignature);
		return mDataSignature;
	}
	
	public void setPurchaseData(final String data) {
		System.out.println("Set PurchaseData: " + data);
		mPurchaseData = data;
	}
	
	public void setDataSignature(final String data) {
		System.out.println("Set DataSignature: " + data);
		mDataSignature = data;
	}
	
	public void clearData() {
		mPurchaseData = null;
		mDataSignature = null;
		System.out.println("xxxxxxxxxxxxxxx Clear Data !!!!!!!!!!! xxxxxxxxxxxxxxxxx");
	}
}
