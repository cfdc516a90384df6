/*
 * Drives GooglePlayActivity through Robolectric with a bound PayService and checks the result code
 * and extras it finishes with. Three cases are covered: an empty intent, an order whose purchase
 * is not paid, and an order paid through a stubbed store and verifier. pay binds the service
 * intent to a new PayService, builds the activity and idles the main looper until the activity
 * finishes or 100 rounds pass. IabHelper.STORE and PayService.VERIFIER are static hooks shared by
 * all tests. unpaid resets both after each test, and with them unset the order ends as not paid.
 */
package com.torrora.android.sdk.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.googleplay.utils.IabHelper;
import com.torrora.android.sdk.googleplay.utils.Inventory;
import com.torrora.android.sdk.googleplay.utils.Purchase;

import host.PayService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayActivityTest {
	@After
	public void unpaid() {
		// Both hooks are static, so a stub set by one test would otherwise reach the next one.
		IabHelper.STORE = null;
		PayService.VERIFIER = null;
	}

	/** Runs the pay screen for an order until it finishes. */
	private static GooglePlayActivity pay(Intent intent) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// Maps a bind intent for the app's own package to an in-process PayService, so the
		// activity's bindService connects without a real service lookup.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.torrora.service").setPackage(app.getPackageName()), new ComponentName(app.getPackageName(), "PayService"),
				new PayService());
		GooglePlayActivity activity = Robolectric.buildActivity(GooglePlayActivity.class, intent).setup().get();
		// Up to 100 rounds of 5 ms; if the flow never finishes, the activity comes back still
		// running and the result-code checks expose it.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return activity;
	}

	private static Intent order() {
		// The three extras the screen reads; with all of them left out, as in
		// invalidExtrasFailAtOnce, it finishes with 2002 at once.
		return new Intent().putExtra("orderInfo", new QGOrderInfo("order-7", "gem_pack", "x=1"))
				.putExtra("roleInfo", new QGRoleInfo("r1", "Ann"))
				.putExtra("gamePackageName", RuntimeEnvironment.getApplication().getPackageName());
	}

	@Test
	public void invalidExtrasFailAtOnce() throws Exception {
		ShadowActivity screen = shadowOf(pay(new Intent()));
		// 2002 is the failure result in these tests, against 2001 for the paid order.
		assertEquals(2002, screen.getResultCode());
		assertEquals("the data come from game is invalid.", screen.getResultIntent().getStringExtra("msg"));
	}

	@Test
	public void anUnpaidPurchaseFailsAndTheWaitingDialogIsGone() throws Exception {
		GooglePlayActivity activity = pay(order());
		assertTrue(activity.isFinishing());
		assertEquals(2002, shadowOf(activity).getResultCode());
		assertEquals("order-7", shadowOf(activity).getResultIntent().getStringExtra("orderId"));
		assertTrue(shadowOf(activity).getResultIntent().getStringExtra("msg").contains("not paid"));
		// The waiting dialog's fragment must be gone after a failed purchase as well.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("loading..."));
	}

	@Test
	public void aPaidPurchaseIsVerifiedConsumedAndReported() throws Exception {
		IabHelper.STORE = new IabHelper.Store() {
			@Override
			public Inventory owned() {
				return new Inventory();
			}

			@Override
			public Purchase buy(String sku, String developerPayload) {
				// The purchase JSON echoes the sku and the developer payload, with a fixed
				// signature.
				return new Purchase(sku, "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + developerPayload + "\"}", "sig-1");
			}
		};
		// The verifier's message is the signature followed by "@@@verified"; with this answer the
		// order ends with 2001, its orderId and its extraParams.
		PayService.VERIFIER = (json, signature) -> "{\"data\":{\"message\":\"" + signature + "@@@verified\"}}";
		GooglePlayActivity activity = pay(order());
		assertEquals(2001, shadowOf(activity).getResultCode());
		assertEquals("order-7", shadowOf(activity).getResultIntent().getStringExtra("orderId"));
		assertEquals("x=1", shadowOf(activity).getResultIntent().getStringExtra("extraParams"));
	}
}
