/*
 * Keeps the raw JSON for toString and reads productId and purchaseToken from it. optString gives
 * an empty string for a missing field, so getToken may be empty but not null.
 */
package jp.obririx.android.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, parsed from the purchase data the billing service signed.
 */
public class Purchase {

	private String mSku;
	private String mToken;
	private String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	String getSku() {
		return mSku;
	}

	String getToken() {
		return mToken;
	}

	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
