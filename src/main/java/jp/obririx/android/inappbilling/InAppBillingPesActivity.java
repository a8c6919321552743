/*
 * Activity that performs one purchase for the product id passed in its intent. onCreate sets up
 * IabHelper with a fixed key and queries a fixed SKU list, and the first inventory reply launches
 * the purchase flow. The Play result comes back through onActivityResult into the helper. The
 * purchase listener then calls consume() and finishActivity, which copies the helper's purchase
 * data and signature into CommonData before finishing.
 */
package jp.obririx.android.inappbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.UUID;

public class InAppBillingPesActivity extends Activity {
	
	private static final int EXEC_DELEY_TIME = 3000;
	private static final int RC_REQUEST = 10000;

	private Handler handler = new Handler();   
	
	private Runnable runnable;
	
	private IabHelper mHelper;
	private String mProductId;
	private int mProcessCount;
	
	private static InAppBillingPesActivity me = null;
	
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			System.out.println("**** 004:" + mProductId + " ****");
			// Counts inventory replies so only the first one launches the purchase. The count runs
			// before the helper and result checks, so a failed query still starts the purchase.
			mProcessCount++;
			if (mProcessCount == 1) {
				requestBilling();
			}
			
			if (mHelper == null) return;
			if (result.isFailure()) {

			} else {
			}
		}
	};
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A failed purchase stores nothing and leaves the activity open.
			if (mHelper == null) return;
			if (result.isFailure()) {
			} else {	
				System.out.println("**** 007:" + mProductId + " ****");
				try {
					// A consume error is swallowed; finishActivity still runs, so the data is
					// still handed back.
					mHelper.consume(purchase);
				} catch(IabException ex) {
				}
				finishActivity();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		mProcessCount = 0;
		mProductId = getIntent().getStringExtra("productId");
		System.out.println("**** 001:" + mProductId + " ****");
		
		String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuA335iEiFPVge6dY9so16JLABtHYatJ4bmjXnsGANAH6so3GMxB5KiUuVV8/11mz+gT1saW5gS3Mb6fXc8JWZeSSJH+6AZu+YXivlT7Xfx+0ijL3MDpci+1FAYQTnGgMngAtE9tg5jmXRjwasY7VzhOp5zLVQJ3bpwBttCDVOm3WexrxwT+Szy7TOytTKGz7Qf/untHWpyy61SLbVZiY+HIJuP21zXyaOazf+yzSvZ4LijKF81cXSct59AX+8mbi8ViOIhZP/cgG+TP0Cns05b43Es2kz2LMbY/n+jdylpvCTvPn9lioipSDWgdlEm9fogUUSQsnsqnrDw5fSduI2wIDAQAB";
		mHelper = new IabHelper(this, publicKey);
		
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				
				if ((mHelper != null) && (!result.isFailure())) {
					ArrayList<String>skuList = new ArrayList<String>();
					skuList.add("jp.obririx.pess.gold.001");
					skuList.add("jp.obririx.pess.gold.014");
					skuList.add("jp.obririx.pess.gold.166");
					skuList.add("jp.obririx.pess.gold.030");
					skuList.add("jp.obririx.pess.gold.005");
					skuList.add("jp.obririx.pess.gold.051");
					
					
					mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("**** 005: requestCode: " + requestCode + " , resultCode: " + resultCode + " ****");
		if (mHelper == null) return;
		// Lets the helper claim the result for RC_REQUEST; only results it does not claim go to
		// the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			System.out.println("**** 006:" + mProductId + " ****");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulled after dispose so listener callbacks that arrive late return early on their
		// mHelper checks.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	protected void requestBilling() {
		System.out.println("**** 002:" + mProductId + " ****");

		UUID payload = UUID.randomUUID();
		mHelper.launchPurchaseFlow(this, mProductId, RC_REQUEST, mPurchaseFinishedListener, payload.toString());

		
		System.out.println("**** 003:" + mProductId + " ****");
		int res = mHelper.getResponse();
		
		// A non-zero response right after launch ends the activity at once, handing back whatever
		// data the helper holds.
		if (res != 0) {
			finishActivity();
		}
	}

	private final void finishActivity() {
		String purchaseData = mHelper.getPurchaseData();
		String dataSignature = mHelper.getDataSignature();
		// The same CommonData that BillingStart cleared before launching, so its caller reads
		// these values after this activity finishes.
		CommonData da = (CommonData) getApplicationContext();
		da.setPurchaseData(purchaseData);
		da.setDataSignature(dataSignature);
		finish();
	}
}
