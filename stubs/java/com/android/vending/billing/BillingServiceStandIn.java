/*
 * Plain stand-in for Google Play's in-app billing service (com.android.vending, API version 3).
 * Nothing is paid here: no purchase is owned and a purchase request answers 1 (user canceled) with
 * no buy intent, unless a test's own call to setPaid gives a purchase (its data and signature, made
 * by the test) as paid. Product details come from the catalogue a run or test gives (putProduct).
 * The host hands this service's binder to the app (Robolectric's bind registration).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillingServiceStandIn extends Service {

	private static final Map<String, String> sCatalogue = new HashMap<String, String>();
	private static String sPaidData;
	private static String sPaidSignature;
	private static boolean sOwned;

	/** Adds a product to the catalogue (or replaces it). */
	public static synchronized void putProduct(String sku, String price, String currencyCode) {
		try {
			sCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
					.put("price", price).put("price_currency_code", currencyCode).toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The next request for the purchase's productId is paid with this data and signature, and the
	 * purchase is owned from then until consumed. Null clears it.
	 */
	public static synchronized void setPaid(String purchaseData, String signature) {
		sPaidData = purchaseData;
		sPaidSignature = signature;
		sOwned = false;
	}

	private static String field(String json, String name) {
		try {
			return new JSONObject(json).optString(name);
		} catch (JSONException e) {
			return "";
		}
	}

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return (apiVersion == 3 && "inapp".equals(type)) ? 0 : 3;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			synchronized (BillingServiceStandIn.class) {
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					if (sCatalogue.containsKey(sku)) details.add(sCatalogue.get(sku));
				}
			}
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		// The buy intent carries what Google Play's purchase screen answers once paid.
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle b = new Bundle();
			synchronized (BillingServiceStandIn.class) {
				if (sPaidData == null || sOwned || !sku.equals(field(sPaidData, "productId"))) {
					b.putInt("RESPONSE_CODE", sOwned ? 7 : 1);
					return b;
				}
				sOwned = true;
				Intent answer = new Intent().putExtra("RESPONSE_CODE", 0)
						.putExtra("INAPP_PURCHASE_DATA", sPaidData).putExtra("INAPP_DATA_SIGNATURE", sPaidSignature);
				b.putInt("RESPONSE_CODE", 0);
				b.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, answer,
						PendingIntent.FLAG_IMMUTABLE));
			}
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (BillingServiceStandIn.class) {
				if (sOwned) {
					skus.add(field(sPaidData, "productId"));
					data.add(sPaidData);
					signatures.add(sPaidSignature);
				}
			}
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (BillingServiceStandIn.class) {
				if (!sOwned || !purchaseToken.equals(field(sPaidData, "purchaseToken"))) return 8;
				setPaid(null, null);
				return 0;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
