/*
 * Reads productId, price and price_currency_code from the JSON, and missing fields become empty
 * strings through optString. Malformed JSON throws JSONException from the constructor, which
 * querySkuDetails passes on.
 */
package jp.obririx.android.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one product, parsed from the billing service's JSON.
 */
public class SkuDetails {

	private String mSku;
	private String mPrice;
	private String mPriceCurrencyCode;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mPriceCurrencyCode = o.optString("price_currency_code");
	}

	String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}
}
