/*
 * Tests in-app billing against BillingServiceStandIn. Before each test, its static paid state is
 * cleared, two JPY products are given, its binder is registered for the billing bind intent, and
 * the game is started. The tests drive InAppBillingPes and BillingStart, whose answers arrive
 * asynchronously, and idleUntil polls for them. An unpaid purchase fails without any buy intent. A
 * purchase signed with a key generated in the test goes through the buy flow, but it is rejected
 * and not counted as owned.
 */
package jp.obririx.android.inappbilling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import com.android.vending.billing.BillingServiceStandIn;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.Callable;
import jp.obririx.UEFAFLICK.NativeLibLoader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	static final String GOLD1 = "jp.obririx.pess.gold.001", GOLD14 = "jp.obririx.pess.gold.014";
	NativeLibLoader game;

	// The host's part: Google Play's billing service is installed and binds to the stand-in.
	@Before
	public void setUp() {
		BillingServiceStandIn.setPaid(null, null);
		BillingServiceStandIn.putProduct(GOLD1, "\u00a51,200", "JPY");
		BillingServiceStandIn.putProduct(GOLD14, "\u00a5120", "JPY");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "Billing"),
				Robolectric.setupService(BillingServiceStandIn.class).onBind(null));
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, new ResolveInfo());
		game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
	}

	/**
	 * Polls up to 1000 times, 5 ms apart, idling the main looper each round so that posted
	 * callbacks run. It returns quietly on timeout, leaving the next assertion to report the
	 * failure.
	 */
	static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void gameQueriesPricesAndUnpaidPurchaseFails() throws Exception {
		InAppBillingPes billing = new InAppBillingPes();
		billing.setProductId(GOLD1);
		billing.setProductId(GOLD14);
		billing.queryInventory(game);
		// 1 while the query is pending; it drops to 0 once the answer has been handled.
		assertEquals(1, billing.getOnQueryInventory());
		idleUntil(() -> billing.getOnQueryInventory() == 0);
		assertEquals(0, billing.getOnQueryInventory());
		// Prices come back in the order the products were set, and the symbol is the leading
		// character of the price.
		assertArrayEquals(new String[] {"\u00a51,200", "\u00a5120"}, billing.getPrice());
		assertEquals("\u00a5", billing.getPriceSymbol());
		assertEquals("JPY", billing.getPriceCurrencyCode());
		assertEquals(0, billing.getOwnedPurchasesCount());
		// With nothing owned, consuming does nothing and the counter stays 0.
		billing.consumeOwnedPurchaseItem(game);
		assertEquals(0, billing.getOnOwnedProductConsume());

		billing.requestBilling(game, GOLD1);
		idleUntil(() -> billing.getOnQueryInventory() == 0);
		assertEquals("FAILURE", billing.getPurchaseData());
		assertNull(billing.getDataSignature());
		assertNull(shadowOf(game).getLastIntentSenderRequest());
		billing.consumePurchaseItem(game);
		assertEquals(0, billing.getOnConsume());
	}

	@Test
	public void billingScreenUnpaidFinishesWithoutPurchaseData() throws Exception {
		CommonData data = (CommonData) game.getApplicationContext();
		data.setPurchaseData("old");
		// The stored purchase data is cleared before InAppBillingPesActivity is started for a
		// result with request code 1.
		new BillingStart().startBillingActivity(game, GOLD14);
		assertNull(data.getPurchaseData());
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(InAppBillingPesActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);

		Activity screen = Robolectric.buildActivity(InAppBillingPesActivity.class, started.intent).setup().get();
		// The screen finishes by itself when the purchase is not paid, leaving no purchase data.
		idleUntil(() -> screen.isFinishing());
		assertTrue(screen.isFinishing());
		assertNull(data.getPurchaseData());
	}

	// Paid, but signed with a key that is not the app's: the purchase fails and is not owned.
	@Test
	public void purchaseWithForeignSignatureFails() throws Exception {
		KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
		keys.initialize(1024);
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.generateKeyPair().getPrivate());
		String json = "{\"productId\":\"" + GOLD1 + "\",\"purchaseToken\":\"t1\"}";
		signer.update(json.getBytes("UTF-8"));
		BillingServiceStandIn.setPaid(json, Base64.getEncoder().encodeToString(signer.sign()));

		InAppBillingPes billing = new InAppBillingPes();
		billing.setProductId(GOLD1);
		billing.requestBilling(game, GOLD1);
		idleUntil(() -> billing.getOnQueryInventory() == 0);
		IntentSenderRequest buy = shadowOf(game).getLastIntentSenderRequest();
		assertEquals(InAppBillingPes.getRequestCode(), buy.requestCode);
		assertNull(billing.getPurchaseData());
		// Sending starts the answer activity, and its intent is fed back to the game as the result
		// of the buy request.
		buy.send();
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(json, answer.getStringExtra("INAPP_PURCHASE_DATA"));
		shadowOf(game).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, answer);
		// The signature does not verify against the app's key, so the result is "FAILURE" and no
		// signature is kept.
		assertEquals("FAILURE", billing.getPurchaseData());
		assertNull(billing.getDataSignature());

		billing.queryInventory(game);
		idleUntil(() -> billing.getOnQueryInventory() == 0);
		assertEquals(0, billing.getOwnedPurchasesCount());
	}
}
