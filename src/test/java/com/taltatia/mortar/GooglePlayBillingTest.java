/*
 * Exercises GooglePlayBilling against PlayStore, which lists products from a catalogue and keeps
 * the user's owned purchases and purchase history in static lists. Results are read back from the
 * messages UnityPlayer captured for taltatiaPlusSystem. Most tests run connectAndQueryProducts
 * first, so that launches can name products from the query. A billing flow's outcome is posted to
 * the main looper, so tests idle it before reading OnUpdatePurchases. Helpers look purchases up by
 * token or take the last entry rather than assume an index.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest
{
	private Activity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Cleared so that lastMessage sees only this test's messages.
		UnityPlayer.messages.clear();
	}

	@After
	public void tearDown()
	{
		// PlayStore keeps paying in a static field; resetting it keeps a paid flow from reaching a
		// later test that expects the store to cancel.
		PlayStore.setPaying(false);
	}

	/** The last message that Unity got for the method, or null. */
	private static String lastMessage(String method)
	{
		// Every message is walked and found is overwritten on each match, so the latest one wins;
		// message[2] is the payload, for example "true" for OnInit.
		String found = null;
		for (String[] message : UnityPlayer.messages)
		{
			if (message[0].equals("taltatiaPlusSystem") && message[1].equals(method))
			{
				found = message[2];
			}
		}
		return found;
	}

	private void connectAndQueryProducts()
	{
		GooglePlayBilling.SetActivity(activity);
		GooglePlayBilling.Initialize();
		GooglePlayBilling.Connect();
		// Later tests expect three products back from this query, premium first and coins_large
		// third.
		assertTrue(GooglePlayBilling.QueryProducts("premium", "subs", "coins_small", "coins_large"));
	}

	/** Buys the in-app product in a paid flow; returns the new purchase's token. */
	private String buy(String productID) throws Exception
	{
		connectAndQueryProducts();
		// Without this, PlayStore posts a cancelled outcome and no purchase is made.
		PlayStore.setPaying(true);
		assertEquals(0, GooglePlayBilling.LaunchBillingIAP(productID));
		// Runs the outcome that PlayStore posted to the main looper; until then OnUpdatePurchases
		// has not been sent.
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject update = new JSONObject(lastMessage("OnUpdatePurchases"));
		assertEquals(0, update.getInt("result"));
		JSONArray purchases = update.getJSONArray("purchases");
		// The new purchase is taken from the end of the list.
		JSONObject purchase = purchases.getJSONObject(purchases.length() - 1);
		assertEquals(productID, purchase.getString("product_id"));
		return purchase.getString("token");
	}

	/** The purchase with the token in the last OnQueryPurchases message, or null. */
	private static JSONObject queriedPurchase(String token) throws Exception
	{
		// Expects a successful OnQueryPurchases message to have been sent before this is called.
		JSONObject response = new JSONObject(lastMessage("OnQueryPurchases"));
		assertEquals(0, response.getInt("result"));
		JSONArray purchases = response.getJSONArray("purchases");
		for (int i = 0; i < purchases.length(); i++)
		{
			if (purchases.getJSONObject(i).getString("token").equals(token))
			{
				return purchases.getJSONObject(i);
			}
		}
		// Null when no owned purchase has the token, as after a consume.
		return null;
	}

	@Test
	public void formatsPriceInTheDeviceLocale()
	{
		Locale locale = Locale.getDefault();
		try
		{
			Locale.setDefault(Locale.US);
			// The US locale puts the euro sign before the amount.
			assertEquals("€4.49", GooglePlayBilling.FormatPrice("EUR", 4.49f));
			Locale.setDefault(Locale.GERMANY);
			// German formatting puts the sign after the amount with a no-break space; the space is
			// swapped for a plain one so the expected string can be typed.
			assertEquals("4,49 €", GooglePlayBilling.FormatPrice("EUR", 4.49f).replace('\u00a0', ' '));
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	public void initializesWithTheActivity()
	{
		assertFalse(GooglePlayBilling.SetActivity(null));
		assertTrue(GooglePlayBilling.SetActivity(activity));
		assertTrue(GooglePlayBilling.Initialize());
		assertTrue(GooglePlayBilling.IsInitialized());
		assertEquals("true", lastMessage("OnInit"));
	}

	@Test
	public void connectsAndHearsALostService()
	{
		GooglePlayBilling.SetActivity(activity);
		GooglePlayBilling.Initialize();
		assertTrue(GooglePlayBilling.Connect());
		assertEquals("true", lastMessage("OnConnect"));
		assertTrue(GooglePlayBilling.IsConnected());

		PlayStore.loseService();
		// OnDisconnect carries an empty payload; loseService calls every listener that
		// startConnection registered.
		assertEquals("", lastMessage("OnDisconnect"));
		assertFalse(GooglePlayBilling.IsConnected());
	}

	@Test
	public void queriesSubscriptionOffersAndInAppPrices() throws Exception
	{
		Locale locale = Locale.getDefault();
		// The US locale is fixed so the prices format as $4.99 and €4.49. They are formatted
		// during the query, so the locale can be restored before the checks.
		Locale.setDefault(Locale.US);
		try
		{
			connectAndQueryProducts();
		}
		finally
		{
			Locale.setDefault(locale);
		}
		assertTrue(GooglePlayBilling.HasQueriedProducts());
		JSONObject response = new JSONObject(lastMessage("OnQueryProducts"));
		assertTrue(response.getBoolean("success"));
		JSONArray products = response.getJSONArray("products");
		// Three products, although four strings were passed.
		assertEquals(3, products.length());

		JSONObject subscription = products.getJSONObject(0);
		assertEquals("premium", subscription.getString("id"));
		JSONArray offers = subscription.getJSONArray("offers");
		assertEquals(2, offers.length());
		assertEquals("monthly", offers.getJSONObject(0).getString("plan"));
		// The base plan's offer carries no id; only the free-week offer does.
		assertFalse(offers.getJSONObject(0).has("id"));
		JSONObject trial = offers.getJSONObject(1);
		assertEquals("free-week", trial.getString("id"));
		// the free first phase is skipped: the paid phase's price is reported
		assertEquals("$4.99", trial.getString("price"));
		assertEquals("USD", trial.getString("currency"));
		assertEquals(4.99, trial.getDouble("amount"), 1e-6);

		JSONObject coins = products.getJSONObject(2);
		assertEquals("coins_large", coins.getString("id"));
		assertEquals("€4.49", coins.getString("price"));
		assertEquals("EUR", coins.getString("currency"));
	}

	@Test
	public void subscribesByOfferIdAndByOfferToken() throws Exception
	{
		connectAndQueryProducts();
		GooglePlayBilling.QueryPurchases("subs");
		// The free-week offer's token, used below to launch by token.
		String token = new JSONObject(lastMessage("OnQueryProducts")).getJSONArray("products")
			.getJSONObject(0).getJSONArray("offers").getJSONObject(1).getString("token");

		assertEquals(0, GooglePlayBilling.LaunchBillingByProductIdAndOfferId("premium", "monthly", "free-week"));
		assertEquals("true", lastMessage("OnLaunchBilling"));
		// No outcome yet: PlayStore posted it to the main looper, which has not been idled.
		assertNull(lastMessage("OnUpdatePurchases"));
		shadowOf(Looper.getMainLooper()).idle();
		// the store answers unpaid: cancelled, and nothing is bought
		JSONObject update = new JSONObject(lastMessage("OnUpdatePurchases"));
		// 1 is BillingResponseCode.USER_CANCELED; the store answers unpaid because setPaying was
		// not called in this test.
		assertEquals(1, update.getInt("result"));
		assertEquals(0, update.getJSONArray("purchases").length());

		// Cleared so that the OnLaunchBilling check below can match only the launch by token.
		UnityPlayer.messages.clear();
		assertEquals(0, GooglePlayBilling.LaunchBillingByProductIdAndOfferToken("premium", token));
		assertEquals("true", lastMessage("OnLaunchBilling"));
	}

	@Test
	public void buysAnInAppProduct() throws Exception
	{
		buy("coins_small");
		assertEquals("true", lastMessage("OnLaunchBilling"));
	}

	@Test
	public void queriesOwnedPurchases() throws Exception
	{
		String token = buy("coins_small");
		assertTrue(GooglePlayBilling.QueryPurchases("subs"));
		assertTrue(GooglePlayBilling.HasQueriedPurchases());
		JSONObject purchase = queriedPurchase(token);
		assertEquals(1, purchase.getInt("type"));
		assertEquals("coins_small", purchase.getString("product_id"));
		// A new purchase starts unacknowledged; acknowledgesAnOwnedPurchaseOnly checks that
		// Acknowledge sets it.
		assertFalse(purchase.getBoolean("acknowledged"));
	}

	@Test
	public void queriesRecordsEvenOfConsumedPurchases() throws Exception
	{
		String token = buy("coins_large");
		// Consuming removes the purchase from PlayStore's owned list but not from its history, so
		// the record query must still find it.
		GooglePlayBilling.Consume(token);
		assertTrue(GooglePlayBilling.QueryRecords("inapp"));
		assertTrue(GooglePlayBilling.HasQueriedRecords());
		JSONObject response = new JSONObject(lastMessage("OnQueryRecords"));
		assertTrue(response.getBoolean("success"));
		JSONArray records = response.getJSONArray("records");
		// PlayStore appends to its history, so the last record is the purchase just made.
		JSONObject record = records.getJSONObject(records.length() - 1);
		assertEquals(token, record.getString("token"));
		assertEquals("coins_large", record.getString("productId"));
	}

	@Test
	public void acknowledgesAnOwnedPurchaseOnly() throws Exception
	{
		String token = buy("coins_small");
		assertTrue(GooglePlayBilling.Acknowledge(token));
		assertTrue(new JSONObject(lastMessage("OnAcknowledge")).getBoolean("success"));
		GooglePlayBilling.QueryPurchases("subs");
		assertTrue(queriedPurchase(token).getBoolean("acknowledged"));

		// Acknowledge still returns true for a token that is not owned; the failure shows only as
		// success false in OnAcknowledge, after ITEM_NOT_OWNED.
		assertTrue(GooglePlayBilling.Acknowledge("unknown-token"));
		assertFalse(new JSONObject(lastMessage("OnAcknowledge")).getBoolean("success"));
	}

	@Test
	public void consumesPurchases() throws Exception
	{
		String token = buy("coins_small");
		// Two separate purchases, so one goes through Consume and the other through
		// testConsumePurchase.
		String tested = buy("coins_small");
		assertTrue(GooglePlayBilling.Consume(token));
		GooglePlayBilling.testConsumePurchase(tested);
		GooglePlayBilling.QueryPurchases("subs");
		assertNull(queriedPurchase(token));
		assertNull(queriedPurchase(tested));
	}

	@Test
	public void unknownProductOrOfferLaunchesNoFlow()
	{
		connectAndQueryProducts();
		UnityPlayer.messages.clear();
		// Each unknown product, offer id or offer token is expected to give -4, and none sends
		// OnLaunchBilling.
		assertEquals(-4, GooglePlayBilling.LaunchBillingIAP("unknown"));
		assertEquals(-4, GooglePlayBilling.LaunchBillingByProductIdAndOfferId("unknown", "monthly", ""));
		assertEquals(-4, GooglePlayBilling.LaunchBillingByProductIdAndOfferId("premium", "monthly", "unknown"));
		assertEquals(-4, GooglePlayBilling.LaunchBillingByProductIdAndOfferToken("premium", "unknown"));
		assertNull(lastMessage("OnLaunchBilling"));
	}

	@Test
	public void emptyOfferIdPicksTheBasePlan()
	{
		connectAndQueryProducts();
		ShadowLog.clear();
		// An empty offer id is expected to choose the plan's base offer, which the log shows as a
		// null offer id.
		assertEquals(0, GooglePlayBilling.LaunchBillingByProductIdAndOfferId("premium", "monthly", ""));
		assertTrue(ShadowLog.getLogsForTag("GooglePlayBilling").stream()
			.anyMatch(log -> log.msg.contains("Launching billing for premium:monthly:null")));
	}

	@Test
	public void nullProductIdFailsTheQuery()
	{
		connectAndQueryProducts();
		// A null product ID makes QueryProducts return false.
		assertFalse(GooglePlayBilling.QueryProducts("premium", "subs", null, "coins_large"));
	}
}
