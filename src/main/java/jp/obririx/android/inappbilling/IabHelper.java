/*
 * Wraps the bound billing service. startSetup binds it, and launchPurchaseFlow, the queries and
 * consume then call mService, which is null until that connection arrives. A purchase spans two
 * calls that share mRequestCode and mPurchaseListener: launchPurchaseFlow stores them, and
 * handleActivityResult matches against them and clears the listener. Outcomes are reported as an
 * IabResult whose code is a service response (0 and up) or a negative helper code.
 */
package jp.obririx.android.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper over Google Play's in-app billing service (API version 3). Each purchase's signature is
 * checked with the public key given here; a purchase that fails the check is a failed purchase.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Helper codes run from -1001 down to -1007 with no gaps, and getResponseDesc relies on that
	 * to index HELPER_DESC.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * Entry n describes service response code n.
	 */
	private static final String[] RESPONSE_DESC = {
		"0:OK", "1:User Canceled", "2:Service Unavailable", "3:Billing Unavailable", "4:Item unavailable",
		"5:Developer Error", "6:Error", "7:Item Already Owned", "8:Item not owned"
	};
	/**
	 * Indexed by -1001 minus the code, so -1001 maps to entry 0 and -1007 to entry 6; the order
	 * must match the constants.
	 */
	private static final String[] HELPER_DESC = {
		"-1001:Remote exception", "-1002:Bad response received", "-1003:Purchase signature verification failed",
		"-1004:Send intent failed", "-1005:User cancelled", "-1006:Unknown purchase response", "-1007:Missing token"
	};

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	private Context mContext;
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	/**
	 * Null until the service connects, and again after it disconnects or dispose runs. The
	 * purchase, query and consume calls use it directly, so setup must have succeeded first.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Read from the service connection and from posted callbacks; once set, nothing clears it.
	 */
	private volatile boolean mDisposed = false;
	/**
	 * Together with mPurchaseListener, this identifies the one purchase awaiting its result; a
	 * non-null listener means a purchase is pending.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;
	private int mResponse;
	/**
	 * Holds the raw data and signature of the last verified purchase. Both are cleared when a
	 * purchase starts and set only on success in handleActivityResult.
	 */
	private String mPurchaseData;
	private String mDataSignature;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context rather than ctx, so bindService and unbindService use the
		// same context and no activity is held.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service and checks that it supports in-app items. The listener hears the
	 * outcome on the main thread, or at once when no billing service is installed.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Only the service reference is dropped; mServiceConn is kept so that dispose can
				// still unbind.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored, so the listener never hears
				// from a disposed helper.
				if (mDisposed) return;
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				// A RemoteException becomes -1001 instead of escaping, so the listener still gets
				// a result.
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The service is bound only if something answers the intent, and setPackage limits this to
		// the Play Store app.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		// mServiceConn is set only when binding succeeded, so dispose unbinds only a binding that
		// exists.
		if (services != null && !services.isEmpty() && mContext.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = conn;
			return;
		}
		// When no service is found or the bind fails, the result is reported at once with code 3
		// on the caller's thread.
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing service unavailable on device."));
	}

	public void dispose() {
		logDebug("Disposing.");
		// The flag is set before unbinding, so a connection or inventory callback that arrives
		// meanwhile is dropped.
		mDisposed = true;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// With the listener cleared, a later handleActivityResult returns false.
		mPurchaseListener = null;
	}

	/**
	 * Asks the billing service to buy sku. A non-zero response ends the purchase here (getResponse
	 * tells it, and the listener hears it at once); otherwise Google Play's purchase screen is started
	 * from act, and its answer comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Clearing these first means getPurchaseData returns null unless this purchase later
		// succeeds.
		mPurchaseData = null;
		mDataSignature = null;
		String message;
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A missing code reads as OK here, so such a bundle goes on to read the buy intent.
			mResponse = getResponseCode(buyIntentBundle);
			if (mResponse == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			message = "Unable to buy item";
		} catch (IntentSender.SendIntentException e) {
			mResponse = IABHELPER_SEND_INTENT_FAILED;
			message = "Failed to send intent.";
		} catch (RemoteException e) {
			mResponse = IABHELPER_REMOTE_EXCEPTION;
			message = "Remote exception while starting purchase flow";
		}
		// Every failure path clears the listener, so a stray activity result with this request
		// code is not taken for this purchase.
		mPurchaseListener = null;
		IabResult result = new IabResult(mResponse, message);
		logDebug(result.toString());
		listener.onIabPurchaseFinished(result, null);
	}

	public int getResponse() {
		return mResponse;
	}

	/**
	 * Hands Google Play's answer to a purchase started by launchPurchaseFlow to its listener.
	 * Returns false when the result is not for that purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result belongs to this helper only when the request code matches and a purchase is
		// pending; anything else returns false untouched.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before it runs, so a result delivered twice reaches it only
		// once.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode == Activity.RESULT_OK && getResponseCode(data.getExtras()) == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// An empty key, empty data or empty signature fails verification, which gives -1003
			// and no purchase.
			if (!verifyPurchase(purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData);
					// The data and signature are kept only after the JSON parses.
					mPurchaseData = purchaseData;
					mDataSignature = dataSignature;
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// RESULT_OK with a nonzero code passes the service's code through, for example 7 for
			// an item already owned.
			result = new IabResult(getResponseCode(data.getExtras()), "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public String getPurchaseData() {
		return mPurchaseData;
	}

	public String getDataSignature() {
		return mDataSignature;
	}

	/**
	 * Queries the owned purchases and, when asked, the details of moreSkus on a worker thread; the
	 * listener hears the outcome on the calling thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// The handler is created on the calling thread, which therefore needs a Looper, and the
		// result is posted back to that thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails, moreSkus);
				} catch (IabException ex) {
					result = ex.getResult();
				}
				final IabResult resultF = result;
				final Inventory invF = inv;
				handler.post(new Runnable() {
					public void run() {
						// A result that arrives after dispose is dropped; the worker thread itself
						// keeps running to the end.
						if (!mDisposed) {
							listener.onQueryInventoryFinished(resultF, invF);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Owned purchases are queried first. Details are fetched only when asked for and moreSkus is
	 * non-empty. Each failure is thrown as an IabException carrying the service code, -1001 or
	 * -1002.
	 */
	private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inv = new Inventory();
		try {
			int r = queryPurchases(inv);
			if (r != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(r, "Error refreshing inventory (querying owned items).");
			}
			if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
				r = querySkuDetails(inv, moreSkus);
				if (r != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(r, "Error refreshing inventory (querying prices of items).");
				}
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inv;
	}

	// Owned purchases whose signature does not verify are left out.
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		// Pages through the owned items. A null token asks for the first page, and each reply's
		// token asks for the next, until the token is empty or missing.
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			// A failed page returns its code at once. queryInventory then throws, so purchases
			// added from earlier pages are never seen.
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Both lists are required, and they are read pairwise: data entry i goes with
			// signature entry i.
			if (dataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
			for (int i = 0; i < dataList.size(); i++) {
				if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(dataList.get(i)));
				} else {
					Log.w(mDebugTag, "Owned purchase signature verification FAILED: " + dataList.get(i));
				}
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		// A missing list is a failure: the service's code is returned, or -1002 when the bundle
		// claims OK.
		if (detailsList == null) {
			int response = getResponseCode(skuDetails);
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : detailsList) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void consume(Purchase itemInfo) throws IabException {
		String token = itemInfo.getToken();
		// An empty token is rejected with -1007 before any service call.
		if (TextUtils.isEmpty(token)) {
			throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token: " + itemInfo);
		}
		int response;
		try {
			logDebug("Consuming sku: " + itemInfo.getSku());
			response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. " + itemInfo, e);
		}
		// A nonzero reply is thrown with its own code, for example 8 when the item is not owned.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
		}
	}

	/**
	 * Consumes on a worker thread and tells the listener from that thread, so a caller may wait for
	 * it on the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// The result starts as success, and an IabException from consume replaces it with
				// the exception's code and message.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				try {
					consume(purchase);
				} catch (IabException ex) {
					result = ex.getResult();
				}
				listener.onConsumeFinished(purchase, result);
			}
		}).start();
	}

	public static String getResponseDesc(int code) {
		// Example: -1003 gives index -1001 - (-1003) = 2, which is the verification message. 5
		// indexes RESPONSE_DESC directly, while 42 or -5 falls through to the generic text.
		if (code <= IABHELPER_REMOTE_EXCEPTION && code >= IABHELPER_MISSING_TOKEN) {
			return HELPER_DESC[IABHELPER_REMOTE_EXCEPTION - code];
		}
		if (code >= 0 && code < RESPONSE_DESC.length) {
			return RESPONSE_DESC[code];
		}
		return code + ":Unknown";
	}

	// The response code in a bundle from the service or its purchase screen; none means OK.
	private int getResponseCode(Bundle b) {
		// A null bundle and an absent key both read as OK.
		Object o = (b == null) ? null : b.get(RESPONSE_CODE);
		if (o == null) return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Integer) return ((Integer) o).intValue();
		// A code sent as a Long is narrowed to int; any other type is treated as a bad response.
		if (o instanceof Long) return (int) ((Long) o).longValue();
		return IABHELPER_BAD_RESPONSE;
	}

	private boolean verifyPurchase(String signedData, String signature) {
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
			return false;
		}
		try {
			// The key is decoded from base64 as an X.509-encoded RSA public key on each call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			// SHA1withRSA runs over the UTF-8 bytes of the exact purchase JSON, so the string must
			// be checked unaltered.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(mDebugTag, "Signature check failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
