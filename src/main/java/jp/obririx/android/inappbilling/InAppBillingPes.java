/*
 * Drives in-app billing through IabHelper without an activity of its own. queryInventory sets up a
 * helper and fetches prices and owned purchases. requestBilling does the same, then launches the
 * purchase flow for one product, and the consume methods act on the resulting Purchase objects.
 * Every step is asynchronous, so callers poll the int flags, which are 1 while work is pending and
 * 0 once a listener finishes. The helper is static and exposed through getIabHelperInstance so the
 * host activity can pass its RC_REQUEST result to handleActivityResult.
 */
package jp.obririx.android.inappbilling;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InAppBillingPes {

	private static final int EXEC_DELEY_TIME = 3000;
	private static final int RC_REQUEST = 11655037;
	private static final String IS_FAILURE = "FAILURE";
	private String ERROR_STRING = "";
	private String mTag = "InAppBillingPes";

	/**
	 * Fragment d of s_XdataArray goes into slot s_Number[d] of the assembled key. The table must
	 * therefore be a permutation of 0..7 with the same length as the fragment array.
	 */
	private static final int[] s_Number = new int[]{3, 0, 4, 7, 5, 1, 6, 2};
	private static final String s_Acode = new String("i");
	private static String[] s_XdataArray = new String[] { 
		"keqh0O6787bDgBY1RqCWv0occGQw73TUuJz/4jEGMCQf973uyGl", 
		"M7373B73jANBgkqhk105G9w0BAQEFAAOCAQ8AM7373BCgKCAQEAr2PVS", 
		"jRh6alfQYGaE105f0uWHL13Z/ww7wgu1R57q0GW1nZWUUwq7sSB", 
		"EX9CtS+fQg8105eMjFD54gsgjEZv2eFcZQYHZ73QclrMFQ73DAQAB", 
		"gB1NyTorT0dzCS1SKU3QlY9DUfgD8Z273cUUHSf3wTnxAXUXWZ", 
		"WOG6/1N31AmMzucUCYqfEvEPDlx1Z105Yg3+TqzBNfr8bRe73xtq", 
		"7HenxK105tYpDee4zQA0xXxSueraPpMycwrf3fWXQNrAVZsTOJ/", 
		"ru9a8F7gM2F8fbto/XwOKZQuqy18H9sx4C+vuXDRbc1737t73P6" 
	};
	private static IabHelper mHelper = null;
	private ArrayList<String>mSkuList;
	private String[] mPriceArray;
	private String mPriceSymbol;
	private String mPriceCurrencyCode;
	private String mProductId;
	private String mPurchaseData;
	private String mDataSignature;
	private Purchase mPurchaseObj;
	private List<Purchase> mOwnedPurchases;
	private int mProcessCount;
	private int mOnConsume;
	private int mOnOwnedProductConsume;
	private int mOnQueryInventory;
	
	/**
	 * Handles the inventory reply. On failure the shared helper is disposed and cleared, so later
	 * calls see null. When a product id is set (the requestBilling path), the first success
	 * launches the purchase, and mProcessCount stops a repeat callback from launching it again.
	 * Otherwise prices are read in mSkuList order.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				if (mHelper != null) {
					mHelper.dispose();
					mHelper = null;
				}
				mPriceSymbol = ERROR_STRING;
				mOnQueryInventory = 0;
			} else {
				if (mProductId != null) {
					mProcessCount++;
					if (mProcessCount == 1) {
						requestBillingExec();
					}
				} else if (inventory != null) {
					final int skuCount = mSkuList.size();
					if (skuCount > 0) {
						// Allocated only when absent; a later query writes into the existing
						// array.
						if (mPriceArray == null) {
							mPriceArray = new String[skuCount];
						}
					} else {
						mPriceArray = null;
					}
					if (mPriceArray != null) {
						String skuId = null;
						SkuDetails ski = null;
						for (int i = 0; i < skuCount; i++) {
							skuId = mSkuList.get(i);
							ski = inventory.getSkuDetails(skuId);
							if (ski != null) {
								mPriceArray[i] = ski.getPrice();
							}
						}
						if (mPriceArray[0] != null) {
							// Removes digits and commas to leave the currency text. For example,
							// "¥1,200" gives "¥", while "$0.99" gives "$." because the decimal
							// point is kept.
							mPriceSymbol = mPriceArray[0].replaceAll("[0-9,]+", "");
						}
						// ski holds the details of the last SKU in the loop, so the currency code
						// comes from that entry. If that entry had no details, the previous code
						// is kept.
						if (ski != null) {
							mPriceCurrencyCode = ski.getPriceCurrencyCode();
						}
					}
					Log.d(mTag, "InAppBillengPes **** PriceSymbol:" + mPriceSymbol + "(" + mPriceArray[0] + "), CurrencyCode:" + mPriceCurrencyCode + " ****");
					// Kept for consumeOwnedPurchaseItem and getOwnedPurchasesCount.
					mOwnedPurchases = inventory.getAllPurchases();
					int ownedPurchasesSize = 0;
					if (mOwnedPurchases != null) {
						ownedPurchasesSize = mOwnedPurchases.size();
						for (Purchase p : mOwnedPurchases) {
							Log.d(mTag, "Owned Purchase **** " + p + " ****");
						}
					}
					Log.d(mTag, "Owned Purchase Size **** " + ownedPurchasesSize + " ****");
				}
				// Cleared on both success paths, including the purchase path where the purchase
				// flow is still running.
				mOnQueryInventory = 0;
			}
		}
	};
	/**
	 * Records the purchase outcome for polling. Failure stores IS_FAILURE in mPurchaseData.
	 * Success copies the data and signature from the helper and keeps the Purchase for
	 * consumePurchaseItem. mPurchaseObj is cleared first so an earlier purchase is never consumed
	 * after a failed one.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			mPurchaseObj = null;
			// With the helper gone, nothing is recorded and mPurchaseData stays null as
			// requestBillingExec left it.
			if (mHelper == null) return;
			if (result.isFailure()) {
				mPurchaseData = IS_FAILURE;
			} else {	
				mPurchaseData = mHelper.getPurchaseData();
				mDataSignature = mHelper.getDataSignature();
				mPurchaseObj = purchase;
				Log.d(mTag, "**** 007:" + mProductId + " ****");
			}
		}
	};
	/**
	 * Serves both single and owned-purchase consumption. Success clears mProductId, and mOnConsume
	 * drops to 0 either way, which is what pollers and consumeOwnedPurchaseItem wait for.
	 */
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isFailure()) {
				String res = null;
				if (result != null) {
					// Uses the helper's text for the response code when a helper exists, and the
					// result's own string otherwise.
					if (mHelper != null) {
						res = IabHelper.getResponseDesc(result.getResponse());
					} else {
						res = result.toString();
					}
				}
				Log.d(mTag, "**** 012:" + mProductId + " consume Failure: " + res + " ****");
			} else {
				Log.d(mTag, "**** 013:" + mProductId + " consume Completed !! ****");
				mProductId = null;
			}
			mOnConsume = 0;
		}
	};
	private Activity mActivity = null;

	/**
	 * Because mHelper is static, clearing it here also drops the helper used by any other
	 * instance.
	 */
	public InAppBillingPes() {
		mHelper = null;
		mSkuList = null;
		mPriceArray = null;
		mPriceSymbol = null;
		mOwnedPurchases = null;
		mProcessCount = 0;
		mOnConsume = 0;
		mOnOwnedProductConsume = 0;
		mOnQueryInventory = 0;
	}
	
	/**
	 * Appends, so duplicates are kept and the call order sets the order of getPrice()'s entries.
	 * Call it before queryInventory, which passes the list to the query.
	 */
	public final void setProductId(final String productId) {
		if (mSkuList == null) {
			mSkuList = new ArrayList<String>();
		}
		mSkuList.add(productId); 
	}
	
	public final void queryInventory(Activity context) {
		queryInventory(context, null);
	}
	
	/**
	 * Shared by both public entry points. A null productId means a price and inventory query only;
	 * a non-null one makes the inventory listener start a purchase. Per-run state is reset and
	 * mOnQueryInventory set to 1 before the asynchronous setup begins.
	 */
	private final void queryInventory(Activity context, final String productId) {
		Log.d(mTag, "InAppBillengPes **** 001 ****");
		
		mActivity = context;
		mPriceSymbol = null;
		mProductId = productId;
		mOwnedPurchases = null;
		mProcessCount = 0;
		mOnQueryInventory = 1;
		// A new helper is made on every call, replacing the static one, with the key built by
		// makeKey.
		mHelper = new IabHelper(context, makeKey());
		
		
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				
				// When setup fails, no query starts and mOnQueryInventory is left at 1.
				if ((mHelper != null) && (!result.isFailure())) {
					mHelper.queryInventoryAsync(true, mSkuList, mGotInventoryListener);
				}
			}
		});
	}
	
	public String getPriceSymbol() {
		return mPriceSymbol;
	}
	
	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}

	/**
	 * Returns the internal array itself. It is null until a query with SKUs completes, and an
	 * entry is null when its SKU had no details.
	 */
	public final String[] getPrice() {
		return mPriceArray;
	}
		
	/**
	 * The purchase itself is launched later by the inventory listener. Callers poll
	 * getPurchaseData for the outcome.
	 */
	public void requestBilling(Activity context, String productId) {
		queryInventory(context, productId);
	}
	
	private void requestBillingExec() {
		if (mHelper == null) {
			Log.d(mTag, "**** 002:" + mProductId + " BillingExec Error!! ****");
			return;
		}
		Log.d(mTag, "**** 002:" + mProductId + " ****");

		mOnConsume = 0;
		// Cleared before launching so a poller sees null until the purchase listener writes data
		// or IS_FAILURE.
		mPurchaseData = null;
		mDataSignature = null;

		// A fresh random payload for each launch, passed as the purchase's developer payload.
		UUID payload = UUID.randomUUID();
		mHelper.launchPurchaseFlow(mActivity, mProductId, RC_REQUEST, mPurchaseFinishedListener, payload.toString());
		Log.d(mTag, "**** 003:" + mProductId + " ****");
		int res = mHelper.getResponse();
		
		if (res != 0) {
			Log.d(mTag, "**** 004:" + mProductId + " Purchase Finished ****");
			return;
		}
	}

	/**
	 * Static so the host activity can forward onActivityResult with getRequestCode(). It is null
	 * before any query and after a failed one.
	 */
	public static final IabHelper getIabHelperInstance() {
		return mHelper;
	}
	

	/**
	 * Needs a successful purchase since the last launch. mOnConsume is set to 1 before
	 * consumeAsync is posted to the UI thread and stays 1 until the consume listener clears it.
	 */
	public final void consumePurchaseItem(Activity actList) {
		if (mHelper == null) return;
		if (mPurchaseObj == null) return;
		if (actList == null) return;
		Log.d(mTag, "**** 009 ****");
		Log.d(mTag, "**** 010:" + mPurchaseObj + " ****");
		mOnConsume = 1;
		actList.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.consumeAsync(mPurchaseObj, mConsumeFinishedListener);
			}
		});
	}
	
	/**
	 * Consumes every purchase from the last inventory query, one at a time on the UI thread. Each
	 * consume waits for mOnConsume to drop to 0 before the next starts, and mOnOwnedProductConsume
	 * stays 1 until the loop ends.
	 */
	public final void consumeOwnedPurchaseItem(Activity actList) {
		if (mHelper == null) return;
		if (mOwnedPurchases == null) return;
		if (actList == null) return;
		mOnOwnedProductConsume = 1;
		actList.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Purchase p : mOwnedPurchases) {
					Log.d(mTag, "**** 015:" + p + " ****");
					mOnConsume = 1;
					mHelper.consumeAsync(p, mConsumeFinishedListener);
					while (mOnConsume == 1);
				}
				mOnOwnedProductConsume = 0;
			}
		});
		
	}

	/**
	 * Null while pending, IS_FAILURE after a failed purchase, and otherwise the helper's purchase
	 * data.
	 */
	public final String getPurchaseData() {
		Log.d(mTag, "PurchaseData: " + mPurchaseData);
		return mPurchaseData;
	}

	public final String getDataSignature() {
		Log.d(mTag, "DataSignature: " + mDataSignature);
		return mDataSignature;
	}
	
	public final int getOnConsume() {
		Log.d(mTag, "**** 011:" + mOnConsume + " ****");
		return mOnConsume;
	}

	public final int getOnOwnedProductConsume() {
		Log.d(mTag, "**** 012:" + mOnOwnedProductConsume + " ****");
		return mOnOwnedProductConsume;
	}

	public final int getOnQueryInventory() {
		Log.d(mTag, "**** 013:" + mOnQueryInventory + " ****");
		return mOnQueryInventory;
	}

	public final int getOwnedPurchasesCount() {
		int ownedPurchasesSize = 0;
		if (mOwnedPurchases != null) {
			ownedPurchasesSize = mOwnedPurchases.size();
		}
		return ownedPurchasesSize;
	}

	public static final int getRequestCode() {
		return RC_REQUEST;
	}

	// Reassembles the key from the shuffled fragments in s_XdataArray.
	private final String makeKey() {
		String publicKey = null;
		final int listCount = s_Number.length;
		try {
			String[] ldata = new String[listCount];
			for(int d = 0; d < listCount; d++){
				// Bytes of the lower- and upper-case forms of s_Acode. The decimal text of each
				// byte in the fragment is replaced by its letter through replaceAll: lower case
				// for index 0, upper case after.
				byte bb[] = (s_Acode + s_Acode.toUpperCase()).getBytes("US-ASCII");
				final int loopCount = bb.length;
				String data = s_XdataArray[d];
				for (int i = 0; i < loopCount; i++) {
					String bbstr = "" + bb[i];
					if (i == 0) {
						data = data.replaceAll(bbstr, s_Acode);
					} else {
						data = data.replaceAll(bbstr, s_Acode.toUpperCase());
					}
				}
				ldata[s_Number[d]] = data;
			}
			publicKey = "";
			for (int i = 0; i < listCount; i++) {
				publicKey += ldata[i];
			}
		} catch (Exception e) {
			e.printStackTrace();
			publicKey = null;
		}
 		return publicKey;
	}
}
