// Stand-in for Google Play's billing service, which BillingClient talks to: the store's listing,
// read from catalogue.json beside this file, and the purchases of this device's user. It answers
// unpaid: a billing flow ends cancelled unless a test's own call to setPaying says otherwise.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class PlayStore
{
	private static List<ProductDetails> s_catalogue;
	private static final List<Purchase> s_owned = new ArrayList<>();
	private static final List<Purchase> s_history = new ArrayList<>();
	private static final List<BillingClientStateListener> s_connections = new ArrayList<>();
	private static boolean s_paying;

	private PlayStore()
	{
	}

	/** Whether the next billing flows end paid; false unless a test says so. */
	public static void setPaying(boolean paying)
	{
		s_paying = paying;
	}

	/** Google Play's billing service goes away: every connected client hears of it. */
	public static void loseService()
	{
		for (BillingClientStateListener listener : new ArrayList<>(s_connections))
		{
			listener.onBillingServiceDisconnected();
		}
		s_connections.clear();
	}

	static BillingResult result(int responseCode, String debugMessage)
	{
		return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
	}

	static BillingResult connect(BillingClientStateListener listener)
	{
		// Every connection succeeds here; the real service may answer another code.
		s_connections.add(listener);
		return result(BillingClient.BillingResponseCode.OK, "");
	}

	/** The listed products whose ID and type match one asked about; unlisted ones are absent. */
	static List<ProductDetails> find(List<QueryProductDetailsParams.Product> asked)
	{
		List<ProductDetails> found = new ArrayList<>();
		for (QueryProductDetailsParams.Product product : asked)
		{
			ProductDetails listed = find(product.productId, product.productType);
			if (listed != null)
			{
				found.add(listed);
			}
		}
		return found;
	}

	private static ProductDetails find(String productId, String productType)
	{
		for (ProductDetails listed : catalogue())
		{
			if (listed.getProductId().equals(productId) && listed.productType.equals(productType))
			{
				return listed;
			}
		}
		return null;
	}

	private static List<ProductDetails> catalogue()
	{
		if (s_catalogue == null)
		{
			try (InputStream in = PlayStore.class.getResourceAsStream("catalogue.json"))
			{
				JSONArray listing = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("products");
				List<ProductDetails> catalogue = new ArrayList<>();
				for (int i = 0; i < listing.length(); i++)
				{
					catalogue.add(new ProductDetails(listing.getJSONObject(i)));
				}
				s_catalogue = catalogue;
			}
			catch (IOException | JSONException e)
			{
				throw new IllegalStateException("cannot read the store's catalogue", e);
			}
		}
		return s_catalogue;
	}

	/**
	 * Starts the flow for a listed product. Its outcome reaches the listener afterwards, on the
	 * main thread, as the user leaves the store's screen.
	 */
	static BillingResult launch(BillingFlowParams params, PurchasesUpdatedListener listener)
	{
		// The offer token is ignored here; the real flow buys the offer it names.
		ProductDetails chosen = params.products.get(0).productDetails;
		ProductDetails product = find(chosen.getProductId(), chosen.productType);
		if (product == null)
		{
			return result(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "product is not listed");
		}
		boolean paid = s_paying;
		new Handler(Looper.getMainLooper()).post(() ->
		{
			if (!paid)
			{
				listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED, "the user did not pay"), null);
				return;
			}
			Purchase purchase = new Purchase(product.getProductId(), product.productType, UUID.randomUUID().toString());
			s_owned.add(purchase);
			s_history.add(purchase);
			listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase));
		});
		return result(BillingClient.BillingResponseCode.OK, "");
	}

	static List<Purchase> owned(String productType)
	{
		return ofType(s_owned, productType);
	}

	/** Every purchase of the type that the user made, consumed ones too. */
	static List<PurchaseHistoryRecord> history(String productType)
	{
		// The library's history gives only the latest purchase per product; this keeps every one.
		List<PurchaseHistoryRecord> records = new ArrayList<>();
		for (Purchase purchase : ofType(s_history, productType))
		{
			records.add(new PurchaseHistoryRecord(purchase));
		}
		return records;
	}

	private static List<Purchase> ofType(List<Purchase> purchases, String productType)
	{
		List<Purchase> found = new ArrayList<>();
		for (Purchase purchase : purchases)
		{
			if (purchase.productType.equals(productType))
			{
				found.add(purchase);
			}
		}
		return found;
	}

	private static Purchase ownedByToken(String purchaseToken)
	{
		for (Purchase purchase : s_owned)
		{
			if (purchase.getPurchaseToken().equals(purchaseToken))
			{
				return purchase;
			}
		}
		return null;
	}

	static BillingResult acknowledge(String purchaseToken)
	{
		Purchase purchase = ownedByToken(purchaseToken);
		if (purchase == null)
		{
			return result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "no such purchase is owned");
		}
		purchase.acknowledged = true;
		return result(BillingClient.BillingResponseCode.OK, "");
	}

	static BillingResult consume(String purchaseToken)
	{
		Purchase purchase = ownedByToken(purchaseToken);
		if (purchase == null)
		{
			return result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "no such purchase is owned");
		}
		s_owned.remove(purchase);
		return result(BillingClient.BillingResponseCode.OK, "");
	}
}
