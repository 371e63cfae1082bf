package com.taltatia.mortar;

import android.app.Activity;
import android.icu.text.NumberFormat;
import android.icu.util.Currency;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBilling
{
	private static final String KLASS = "GooglePlayBilling";
	private static final String	TAG		= "GooglePlayBilling";
	private static final String PREFIX = "GPB";

	/// <summary> The Android activity where this class is used. </summary>
	private static Activity s_activity;

	/// <summary> The main client wrapper interacting with the Google Play Billing API. </summary>
	private static BillingClient s_client;

	/// <summary> The current connection state between this application and Play services. </summary>
	private static boolean s_connection;

	/// <summary> A callback invoked each time connection state changes. </summary>
	private static BillingClientStateListener s_connectionListener;

	/// <summary> A callback invoked each time a query products call finishes. </summary>
	private static ProductDetailsResponseListener s_productsListener;

	/// <summary> A callback invoked each time a query record call finishes. </summary>
	private static PurchaseHistoryResponseListener s_recordsListener;

	/// <summary> A callback invoked each time a query purchases call finishes. </summary>
	private static PurchasesResponseListener s_purchasesQueriedListener;

	/// <summary> A callback invoked each time a new purchase/update pushed. </summary>
	private static PurchasesUpdatedListener s_purchasesUpdatedListener;

	/// <summary> A callback invoked each time a product verification call finishes. </summary>
	private static AcknowledgePurchaseResponseListener s_acknowledgeListener;

	/// <summary> A callback invoked each time a product consumption call finishes. </summary>
	private static ConsumeResponseListener s_consumeListener;

	/// <summary> Most recent in-app product details queried or pushed. </summary>
	private static ProductDetails[] s_productsIAP;

	/// <summary> Most recent subscription product details queried or pushed. </summary>
	private static ProductDetails[] s_products;

	/// <summary> Most recent in-app purchases queried or pushed. </summary>
	private static Purchase[] s_purchasesIAP;

	/// <summary> Most recent subscription purchases queried or pushed. </summary>
	private static Purchase[] s_purchases;

	/// <summary> Most recent purchase records queried or pushed. </summary>
	private static PurchaseHistoryRecord[] s_records;

	/// <summary> Most recent billing result fetched or pushed. </summary>
	private static BillingResult s_result;

	/// <summary>
	///	Refers to a static native C++ method based on its target.
	///	@note This declaration is not accessible to Java/C# users.
	/// </summary>
	private static native void NativeJavaToCpp(long address, String target, Object object);

	/// <summary>
	///	Refers to a static native C++ method based on its target.
	///	@note This declaration is not accessible to Java/C# users.
	/// </summary>
	private static void NativeJavaToCpp(long address, Object object)
	{
		// JNI-style class name, e.g. "java.lang.String" becomes "java/lang/String", so the native
		// side receives the runtime class of object rather than the declared type.
		String target = object.getClass().getName().replace('.', '/');
		NativeJavaToCpp(address, target, object);
	}

	// Native callbacks declared for the C++ layer.
	private static native void NativeOnAcknowledge(int responseCode);

	private static native void NativeOnConnect(int responseCode);

	private static native void NativeOnConsume(int responseCode, String token);

	private static native void NativeOnDisconnect();

	private static native void NativeOnInitialize(boolean success);

	private static native void NativeOnLaunchBilling(int responseCode);

	private static native void NativeOnQueryProducts(String id, String plan, String offer, String price, float amount);

	private static native void NativeOnQueryProductsBegin();

	private static native void NativeOnQueryProductsEnd(int responseCode);

	private static native void NativeOnQueryPurchases(boolean acknowledged, String token, String productID, int type);

	private static native void NativeOnQueryPurchasesBegin();

	private static native void NativeOnQueryPurchasesEnd(int responseCode);

	private static native void NativeOnQueryRecords(String token, String productID);

	private static native void NativeOnQueryRecordsBegin();

	private static native void NativeOnQueryRecordsEnd(int responseCode);

	private static native void NativeOnUpdatePurchases(boolean acknowledged, String token, String productID);

	private static native void NativeOnUpdatePurchasesBegin();

	private static native void NativeOnUpdatePurchasesEnd(int responseCode);

	/**
	 * Formats one pair of <c>(currency, amount)</c> by considering the locale of its user device.
	 */
	public static String FormatPrice(String currency, float amount)
	{
		NumberFormat	formatter;

		// Uses the device's default locale for grouping, decimal mark and symbol placement.
		// setCurrency only swaps which currency is shown, so the same amount reads differently per
		// device.
		formatter = NumberFormat.getCurrencyInstance();
		// Currency.getInstance requires a valid ISO 4217 code and throws IllegalArgumentException
		// otherwise; callers here do not catch that.
		formatter.setCurrency(Currency.getInstance(currency));

		return formatter.format(amount);
	}

	/**
	 * Sets myself with the activity.
	 * @param activity An Android activity to store to this instance.
	 * @return true if the activity argument is valid and not null; otherwise, false.
	 */
	public static boolean SetActivity(Activity activity)
	{
		// A null activity leaves any previously stored activity in place.
		if (activity == null)
		{
			Log.d(TAG, "[ERROR] " + PREFIX + ":          The activity being set is \"null\"");
			return false;
		}
		else
		{
			s_activity = activity;
			return true;
		}
	}

	private static void PlatformOnInitialize(boolean value)
	{
		// Unity receives the result as the literal string "true" or "false" on the GameObject
		// "taltatiaPlusSystem".
		UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnInit", value ? "true" : "false");
	}

	/**
	 * Copies the success of initializing this class to the Unity application.
	 */
	private static void OnInitialize(boolean success)
	{
		String	traceMessage;

		traceMessage = GetTraceSignature("OnInitialize", success);
		LogTraceEnter(traceMessage);
		PlatformOnInitialize(success);
		LogTraceExit(traceMessage);
	}

	/** A flag indicating if the method <see cref="Initialize"/> has succeeded or not. */
	public static boolean IsInitialized()
	{
		// Initialized means every listener plus the client exists. Connection state is tracked
		// separately by IsConnected.
		return
			s_connectionListener != null &&
			s_productsListener != null &&
			s_recordsListener != null &&
			s_purchasesQueriedListener != null &&
			s_purchasesUpdatedListener != null &&
			s_acknowledgeListener != null &&
			s_consumeListener != null &&
			s_client != null;
	}

	/**
	 * Initializes specific listeners, Google Play Billing client and any necessary properties.
	 * @see Connect()
	 * @see QueryProducts(string, string, string, string)
	 * @return true if initialization succeeds; otherwise false.
	 */
	public static boolean Initialize()
	{
		String	signature;
		boolean	success;

		signature = GetTraceSignature("Initialize");
		LogTraceEnter(signature);

		// Listeners are created before the client because the client builder takes
		// s_purchasesUpdatedListener. Each step runs only if all earlier ones succeeded, so the
		// first failure stops the chain.
		success = InitializeBillingClientStateListener();
		if (success)
		{
			success = InitializeProductDetailsResponseListener();
		}
		if (success)
		{
			success = InitializePurchaseHistoryResponseListener();
		}
		if (success)
		{
			success = InitializePurchasesResponseListener();
		}
		if (success)
		{
			success = InitializePurchasesUpdatedListener();
		}
		if (success)
		{
			success = InitializeAcknowledgePurchaseResponseListener();
		}
		if (success)
		{
			success = InitializeConsumeResponseListener();
		}
		if (success)
		{
			success = InitializeBillingClient();
		}
		if (success)
		{
			success = IsInitialized();
		}

		// Unity is told the outcome on both success and failure, so it always gets exactly one
		// OnInit per Initialize call.
		OnInitialize(success);
		LogTraceExit(signature);

		return success;
	}

	/** Prepares an instance of <see cref="BillingClientStateListener"/>. */
	private static boolean InitializeBillingClientStateListener()
	{
		// An existing listener is kept, so calling Initialize again is cheap and does not reset
		// connection state.
		if (s_connectionListener != null) { return true; }

		try
		{
			// Starts disconnected. Only OnConnect with an OK result sets this to true.
			s_connection = false;
			s_connectionListener = new BillingClientStateListener()
			{
				public void onBillingSetupFinished(BillingResult result)
				{
					OnConnect(result);
				}

				public void onBillingServiceDisconnected()
				{
					OnDisconnect();
				}
			};
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot create new BillingClientStateListener", e);
			return false;
		}

		return true;
	}

	/** Prepares an instance of <see cref="ProductDetailsResponseListener"/>. */
	private static boolean InitializeProductDetailsResponseListener()
	{
		if (s_productsListener != null) { return true; }

		try
		{
			s_products = null;
			// This listener handles only the second, subscription stage of QueryProducts. The
			// in-app stage uses its own anonymous listener.
			s_productsListener = GooglePlayBilling::OnQueryProducts;
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot create new ProductDetailsResponseListener", e);
			return false;
		}

		return true;
	}

	/** Prepares an instance of <see cref="PurchaseHistoryResponseListener"/>. */
	private static boolean InitializePurchaseHistoryResponseListener()
	{
		if (s_recordsListener != null) { return true; }

		try
		{
			s_records = null;
			s_recordsListener = GooglePlayBilling::OnQueryRecords;
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot create new PurchaseHistoryResponseListener", e);
			return false;
		}

		return true;
	}

	/** Prepares an instance of <see cref="PurchasesResponseListener"/>. */
	private static boolean InitializePurchasesResponseListener()
	{
		if (s_purchasesQueriedListener != null) { return true; }

		try
		{
			s_purchases = null;
			// false marks a query response, which replaces s_purchases rather than appending to
			// it.
			s_purchasesQueriedListener = (result, purchases) -> OnPurchase(result, purchases, false);
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot create new PurchasesResponseListener", e);
			return false;
		}

		return true;
	}

	/** Prepares an instance of <see cref="PurchasesUpdatedListener"/>. */
	private static boolean InitializePurchasesUpdatedListener()
	{
		if (s_purchasesUpdatedListener != null) { return true; }

		try
		{
			s_purchases = null;
			// true marks a pushed update, which OnPurchase appends to s_purchases.
			s_purchasesUpdatedListener = (result, purchases) -> OnPurchase(result, purchases, true);
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot create new PurchasesUpdatedListener", e);
			return false;
		}

		return true;
	}

	/** Prepares an instance of <see cref="AcknowledgePurchaseResponseListener"/>. */
	private static boolean InitializeAcknowledgePurchaseResponseListener()
	{
		if (s_acknowledgeListener != null) { return true; }

		try
		{
			s_acknowledgeListener = result -> OnAcknowledge(result);
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot create new AcknowledgePurchaseResponseListener", e);
			return false;
		}

		return true;
	}

	/** Prepares an instance of <see cref="ConsumeResponseListener"/>. */
	private static boolean InitializeConsumeResponseListener()
	{
		if (s_consumeListener != null) { return true; }

		try
		{
			s_consumeListener = (result, token) -> OnConsume(result, token);
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot create new ConsumeResponseListener", e);
			return false;
		}

		return true;
	}

	/** Prepares an instance of <see cref="BillingClient"/>. */
	private static boolean InitializeBillingClient()
	{
		if (s_client != null) { return true; }

		try
		{
			// SetActivity must have been called first. With no activity, the resulting exception
			// is caught and initialization reports false. Only the application context is kept by
			// the client.
			s_client = BillingClient.newBuilder(s_activity.getApplicationContext())
				.setListener(s_purchasesUpdatedListener).enablePendingPurchases().build();
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot create new BillingClient", e);
			return false;
		}

		return true;
	}

	/**
	 * Copies last message in <see cref="BillingClientStateListener.OnBillingSetupFinished"/>.
	 * @param result The certain result received each time the state is changed by an asynchronous
	 * connection request.
	 */
	private static void OnConnect(BillingResult result)
	{
		String traceMessage = GetTraceSignature("OnConnect", result);
		LogTraceEnter(traceMessage);

		s_result = result;
		// Connected only on an OK response. Any other code, including a retryable one, counts as
		// disconnected.
		s_connection = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);

		PlatformOnConnect(result);

		LogTraceExit(traceMessage);
	}

	/**
	 * Copies empty message to <see cref="BillingClientStateListener.OnBillingServiceDisconnected"/>
	 * callback.
	 */
	private static void OnDisconnect()
	{
		String traceMessage = GetTraceSignature("OnDisconnect");
		LogTraceEnter(traceMessage);

		// After a disconnect, queries and launches may fail until Connect is called again. Nothing
		// here reconnects automatically.
		s_connection = false;

		PlatformOnDisconnect();

		LogTraceExit(traceMessage);
	}

	/**
	 * Indicates current connection status between your application and Google Play.
	 * @return true if your application is connected to Google Play; otherwise false.
	 * @see Connect()
	 */
	public static boolean IsConnected()
	{
		// False before Initialize, even if s_connection were somehow true.
		return s_connectionListener != null && s_connection == true;
	}

	private static void PlatformOnConnect(BillingResult result)
	{
		Log.d(TAG, "[DEBUG] " + PREFIX + ":       == Calling UnityPlayer.UnitySendMessage(\"OnConnect\", bool)");
		UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnConnect", (result.getResponseCode() == BillingClient.BillingResponseCode.OK) ? "true" : "false");
	}

	private static void PlatformOnDisconnect()
	{
		UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnDisconnect", "");
	}

	/**
	 * Attempts to connect your Android Play billing client to Google Play.
	 * @return true if connection request is dispatched; otherwise, false.
	 * @see Initialize()
	 * @see IsConnected()
	 */
	public static boolean Connect()
	{
		String signature;
		boolean success;

		signature = GetTraceSignature("Connect");
		LogTraceEnter(signature);

		try
		{
			// Asynchronous: true means only that the request was dispatched. The outcome arrives
			// later through OnConnect or OnDisconnect. If Initialize has not run, s_client is null
			// and this returns false.
			s_client.startConnection(s_connectionListener);
			success = true;
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot call BillingClient.startConnection", e);
			success = false;
		}

		LogTraceExit(signature);
		return success;
	}

	private static void PlatformOnQueryProducts(BillingResult result, ProductDetails[] products)
	{
		try
		{
			JSONObject response = new JSONObject();
			// success reflects only the subscription query result; in-app entries are appended
			// regardless.
			response.put("success", (result.getResponseCode() == BillingClient.BillingResponseCode.OK));

			JSONArray productsArray = new JSONArray();
			for(ProductDetails product : products)
			{
				JSONObject productObject = new JSONObject();
				productObject.put("id", product.getProductId());

				JSONArray offersArray = new JSONArray();
				// One entry per subscription offer, including base plans with no offer (their "id"
				// is then absent or null).
				for(ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails())
				{
					long amount = 0;
					String currency = "";
					// Takes the first phase with a nonzero price, so a free-trial phase is skipped
					// and the first paid phase is reported. If every phase is free, amount stays 0
					// and currency stays empty.
					for (ProductDetails.PricingPhase pricingPhase : offer.getPricingPhases().getPricingPhaseList())
					{
						if (pricingPhase.getPriceAmountMicros() > 0)
						{
							currency = pricingPhase.getPriceCurrencyCode();
							amount = pricingPhase.getPriceAmountMicros();
							break;
						}
					}

					JSONObject offerObject = new JSONObject();
					offerObject.put("plan", offer.getBasePlanId());
					offerObject.put("id", offer.getOfferId());
					offerObject.put("token", offer.getOfferToken());
					// Micros to whole units, e.g. 4990000 becomes 4.99. A float is used, so large
					// amounts can lose precision.
					float priceToUseAmount = (float)(amount / 1e6);
					String priceToUse = FormatPrice(currency, priceToUseAmount);
					offerObject.put("price", priceToUse);
					offerObject.put("currency", currency);
					offerObject.put("amount", priceToUseAmount);


					offersArray.put(offerObject);
				}

				productObject.put("offers", offersArray);

				productsArray.put(productObject);
			}

			// in-app details are missing when the in-app query itself failed
			if (s_productsIAP != null)
			{
				for(ProductDetails product : s_productsIAP)
				{
					// In-app products carry a single one-time offer, so they have no "offers"
					// array and their price fields sit directly on the product.
					long amount = product.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
					String price = FormatPrice(product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(), (float)(product.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1e6));
					String currency = product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

					JSONObject productObject = new JSONObject();
					productObject.put("id", product.getProductId());
					productObject.put("price", price);
					productObject.put("currency", currency);
					// Same micros conversion as for subscriptions, e.g. 990000 becomes 0.99.
					productObject.put("amount", (float)(amount / 1e6));

					productsArray.put(productObject);
				}
			}

			response.put("products", productsArray);
			// Unity receives subscription products first, followed by any in-app products, all in
			// one "products" array.
			UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnQueryProducts", response.toString());
		}
		catch (JSONException e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot serialize product details", e);
			UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnQueryProducts", "{ \"success\": false }");
		}
	}

	private static void OnQueryProducts(BillingResult result, List<ProductDetails> products)
	{
		String signature = GetTraceSignature("OnQueryProductsSubs", result, products);
		LogTraceEnter(signature);

		s_result = result;
		// Null is stored as an empty array so that HasQueriedProducts turns true even after a
		// failed query.
		if (products == null)
		{
			Log.w(TAG, "[WARN ] " + PREFIX + ":          No (subs) products queried!");
			s_products = new ProductDetails[0];
		}
		else
		{
			Log.d(TAG, String.format("[DEBUG] " + PREFIX + ":          %d (subs) products(s) queried!", products.size()));
			s_products = new ProductDetails[products.size()];
			s_products = products.toArray(s_products);
		}

		PlatformOnQueryProducts(result, s_products);

		LogTraceExit(signature);
	}

	/**
	 * Indicates at least one attempt of querying purchase products has been completed successfully.
	 * @return true if this class has recorded at least a query purchase products; otherwise, false.
	 * @note Non-null <c>s_products</c>, in this case, does not guarantee it is non-empty.
	 * @see QueryProducts(string, string, string, string)
	 */
	public static boolean HasQueriedProducts()
	{
		// False while a query is in flight, because QueryProducts clears s_products before sending
		// the subscription stage.
		return s_productsListener != null && s_products != null;
	}

	/**
	 * Requests detailed information for specific product models recognized by the application.
	 * @param subscriptionID Product ID of your subscription.
	 * @param subscriptionType Product type used when querying the subscription.
	 * @param inAppProductID1 Product ID of your first in-app purchase.
	 * @param inAppProductID2 Product ID of your second in-app purchase.
	 * @return true if the request is sent; otherwise false.
	 */
	public static boolean QueryProducts(String subscriptionID, String subscriptionType, String inAppProductID1, String inAppProductID2)
	{
		boolean	success	=	true;
		String	signature = GetTraceSignature("QueryProducts", subscriptionID, subscriptionType, inAppProductID1, inAppProductID2);
		LogTraceEnter(signature);
		try
		{
			// Querying is two-stage: both in-app IDs first, then the subscription in the callback.
			// A null ID is rejected by the list helper, and that is caught here as a false return.
			List<QueryProductDetailsParams.Product> products = ListOfTwoHelper.of(
					QueryProductDetailsParams.Product.newBuilder().setProductId(inAppProductID1).setProductType(BillingClient.ProductType.INAPP).build(),
					QueryProductDetailsParams.Product.newBuilder().setProductId(inAppProductID2).setProductType(BillingClient.ProductType.INAPP).build()
			);
			QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();
			s_client.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
				public void onProductDetailsResponse(BillingResult result, List<ProductDetails> iapProducts) {
					String signature = GetTraceSignature("OnQueryProductsIAP", subscriptionID, subscriptionType, inAppProductID1);
					LogTraceEnter(signature);

					// A non-OK in-app result skips the subscription stage and reports failure with
					// no subscriptions. s_productsIAP then keeps whatever earlier value it had.
					if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

						try {
							// copy in-app product details
							if (iapProducts == null) {
								Log.w(TAG, "[WARN ] " + PREFIX + ":          No (in-app) products queried!");

								s_productsIAP = new ProductDetails[0];
							} else {
								Log.d(TAG, String.format("[DEBUG] " + PREFIX + ":          %d (in-app) products queried!", iapProducts.size()));

								s_productsIAP = new ProductDetails[iapProducts.size()];
								s_productsIAP = iapProducts.toArray(s_productsIAP);
							}

							// prepare places to wait until new query finishes
							List<QueryProductDetailsParams.Product> products = ProductListHelper.of(
									QueryProductDetailsParams.Product.newBuilder().setProductId(subscriptionID).setProductType(subscriptionType).build()
							);
							QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();

							// prepare to send query
							s_products = null;
							// s_products stays null until this listener fires, so
							// HasQueriedProducts reads false in between.
							s_client.queryProductDetailsAsync(queryProductDetailsParams, s_productsListener);
						} catch (Throwable e) {
							Log.e(TAG, "[ERROR] " + PREFIX + ": cannot call BillingClient.queryProductDetailsAsync", e);

							// A failure to send the second stage still produces exactly one
							// OnQueryProducts message for Unity, with an ERROR code.
							OnQueryProducts(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null);
						}
					} else {
						OnQueryProducts(result, null);
					}
					LogTraceExit(signature);
				}
			});
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot call BillingClient.queryProductDetailsAsync", e);
			success = false;
		}
		LogTraceExit(signature);
		// true means only that the in-app stage was dispatched. The final result always arrives
		// through OnQueryProducts.
		return success;
	}

	private static void PlatformOnQueryRecords(BillingResult result, PurchaseHistoryRecord[] records)
	{
		try
		{
			JSONObject response = new JSONObject();
			response.put("success", (result.getResponseCode() == BillingClient.BillingResponseCode.OK));

			JSONArray recordsArray = new JSONArray();
			// records is never null here, because OnQueryRecords substitutes an empty array.
			for(PurchaseHistoryRecord record : records)
			{
				JSONObject recordObject = new JSONObject();
				recordObject.put("token", record.getPurchaseToken());

				try
				{
					// productId is read from the raw purchase JSON. If that parse fails, the
					// record is still sent, with only its token.
					JSONObject original = new JSONObject(record.getOriginalJson());
					recordObject.put("productId", original.getString("productId"));
				}
				catch (JSONException e)
				{
					Log.e(TAG, "[ERROR] " + PREFIX + ": cannot deserialize original record", e);
				}

				recordsArray.put(recordObject);
			}

			response.put("records", recordsArray);
			UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnQueryRecords", response.toString());
		}
		catch (JSONException e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot serialize records", e);
			UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnQueryRecords", "{ \"success\": false }");
		}
	}

	/**
	 * Checks the finishing order of querying purchase history records.
	 * @param result Non-null instance of <see cref="BillingResult"/> that wrapping necessary states,
	 * descriptions, and response code from Play product back-end.
	 * @param records A list containing productId-purchaseToken pairs fetched from Google Play.
	 */
	private static void OnQueryRecords(BillingResult result, List<PurchaseHistoryRecord> records)
	{
		String signature = GetTraceSignature("OnQueryRecords", result, records);
		LogTraceEnter(signature);

		// Null is stored as an empty array, so HasQueriedRecords turns true even on failure.
		// Unlike the other handlers, s_result is not updated here.
		if (records == null)
		{
			Log.w(TAG, "[WARN ] " + PREFIX + ":          No records queried!");
			s_records = new PurchaseHistoryRecord[0];
		}
		else
		{
			Log.d(TAG, String.format("[DEBUG] " + PREFIX + ":          %d records(s) queried!", records.size()));
			s_records = new PurchaseHistoryRecord[records.size()];
			s_records = records.toArray(s_records);
		}

		PlatformOnQueryRecords(result, s_records);

		LogTraceExit(signature);
	}

	/**
	 * Indicates at least one attempt of querying purchase history records has been completed
	 * successfully.
	 * @return true if this class has recorded at least a query purchase history records; otherwise,
	 * false.
	 * @note Non-null <c>s_records</c>, in this case, does not guarantee it is non-empty.
	 * @see QueryRecords(string)
	 */
	public static boolean HasQueriedRecords()
	{
		return s_recordsListener != null && s_records != null;
	}

	/**
	 * Lists all purchase history records made by the user associated with this device.
	 * @param typeValue	One of the pre-defined product type recognized by Google Play, specifically,
	 * "subs" for subscriptions and "inapp" for in-app items.
	 * @return true if the request is sent; otherwise, false.
	 *
	 * @const	BillingClient.ProductType.SUBS		// static final String
	 * @const	BillingClient.ProductType.INAPP		// static final String
	 */
	public static boolean QueryRecords(String typeValue)
	{
		boolean success;
		String	signature = GetTraceSignature("QueryRecords", typeValue);
		LogTraceEnter(signature);
		try
		{
			// prepare object to wait until new query finishes
			QueryPurchaseHistoryParams	parameters =
				QueryPurchaseHistoryParams.newBuilder().setProductType(typeValue).build();

			// prepare to send query
			s_records = null;
			s_client.queryPurchaseHistoryAsync(parameters, s_recordsListener);
			success = true;
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot call BillingClient.queryPurchaseHistoryAsync", e);
			success = false;
		}
		LogTraceExit(signature);
		return success;
	}

	private static void PlatformOnQueryPurchases(BillingResult result, Purchase[] purchases, Purchase[] iapPurchases)
	{
		try
		{
			JSONObject response = new JSONObject();
			// This message carries the numeric response code under "result". Only the
			// serialization fallback uses a "success" key.
			response.put("result", result.getResponseCode());

			JSONArray purchasesArray = new JSONArray();
			if (purchases != null)
			{
				for (Purchase purchase : purchases)
				{
					JSONObject purchaseObject = new JSONObject();
					purchaseObject.put("acknowledged", purchase.isAcknowledged());
					purchaseObject.put("token", purchase.getPurchaseToken());
					// type 0 marks purchases from the typeValue query; type 1 below marks in-app
					// purchases.
					purchaseObject.put("type", 0);
					// Only the first product of a purchase is reported. A multi-product purchase
					// shows just that one.
					String productId = purchase.getProducts().get(0);
					purchaseObject.put("product_id", productId);
					purchasesArray.put(purchaseObject);
				}
			}
			if (iapPurchases != null)
			{
				for(Purchase purchase : iapPurchases)
				{
					// Only completed in-app purchases are reported, so pending ones are skipped
					// until they later arrive as an update. The typeValue list above is not
					// filtered this way.
					if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
					{
						continue;
					}

					JSONObject purchaseObject = new JSONObject();

					purchaseObject.put("acknowledged", purchase.isAcknowledged());
					purchaseObject.put("token", purchase.getPurchaseToken());
					purchaseObject.put("type", 1);
					String productId = purchase.getProducts().get(0);
					purchaseObject.put("product_id", productId);
					purchasesArray.put(purchaseObject);
				}
			}

			response.put("purchases", purchasesArray);
			UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnQueryPurchases", response.toString());
		}
		catch (JSONException e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot serialize purchases", e);
			UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnQueryPurchases", "{ \"success\": false }");
		}
	}

	private static void PlatformOnUpdatePurchases(BillingResult result, Purchase[] purchases)
	{
		try
		{
			// purchases is never null here, because OnPurchase substitutes an empty array.
			Log.d(TAG, String.format("[DEBUG] " + PREFIX + ":          %d purchase(s) updated", purchases.length));

			JSONObject response = new JSONObject();
			response.put("result", result.getResponseCode());

			JSONArray purchasesArray = new JSONArray();
			for (Purchase purchase : purchases)
			{
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
				{
					continue;
				}

				JSONObject purchaseObject = new JSONObject();

				purchaseObject.put("acknowledged", purchase.isAcknowledged());
				purchaseObject.put("token", purchase.getPurchaseToken());
				String productId = purchase.getProducts().get(0);
				purchaseObject.put("product_id", productId);
				purchasesArray.put(purchaseObject);
			}

			response.put("purchases", purchasesArray);
			UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnUpdatePurchases", response.toString());
		}
		catch (JSONException e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot serialize purchases", e);
			UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnUpdatePurchases", "{ \"success\": false }");
		}
	}

	/**
	 * Copies latest message in <see cref="PurchasesResponseListener.OnQueryPurchasesResponse"/>.
	 * @param result The certain result received when the purchases are queried.
	 * @param list A list of fetched purchases of a specific product type.
	 */
	private static void OnPurchase(BillingResult result, List<Purchase> list, boolean isUpdate)
	{
		String signature = GetTraceSignature("OnPurchase", result, list, isUpdate);
		LogTraceEnter(signature);

		// Updates accumulate: each push is appended to s_purchases and the whole list is resent,
		// so Unity may see the same token more than once. A later QueryPurchases response replaces
		// the list.
		if (isUpdate)
		{
			if (list == null)
			{
				Log.w(TAG, "[WARN ] " + PREFIX + ":          No updates queried!");
				// A null push keeps earlier accumulated purchases rather than wiping them.
				if (s_purchases == null) {
					s_purchases = new Purchase[0];
				}
			}
			else
			{
				Log.d(TAG, String.format("[DEBUG] " + PREFIX + ":          %d update(s) queried!", list.size()));
				if (s_purchases == null)
				{
					s_purchases = new Purchase[list.size()];
					s_purchases = list.toArray(s_purchases);
				}
				else
				{
					Purchase[] moreArray = new Purchase[list.size()];
					moreArray = list.toArray(moreArray);
					Purchase[] combined = Arrays.copyOf(s_purchases, s_purchases.length + moreArray.length);
					System.arraycopy(moreArray, 0, combined, s_purchases.length, moreArray.length);
					s_purchases = combined;
				}
			}

			PlatformOnUpdatePurchases(result, s_purchases);
		}
		else
		{
			// A query response replaces s_purchases outright; null becomes an empty array.
			if (list == null)
			{
				Log.w(TAG, "[WARN ] " + PREFIX + ":          No purchases queried!");
				s_purchases = new Purchase[0];
			}
			else
			{
				Log.d(TAG, String.format("[TRACE] " + PREFIX + ":          %d purchase(s) queried!", list.size()));
				s_purchases = new Purchase[list.size()];
				s_purchases = list.toArray(s_purchases);
			}

			// s_purchasesIAP comes from the first stage of QueryPurchases and may be null, in
			// which case in-app purchases are omitted.
			PlatformOnQueryPurchases(result, s_purchases, s_purchasesIAP);
		}

		LogTraceExit(signature);
	}

	/**
	 * Indicates at least one attempt of querying purchases has been completed successfully.
	 * @return true if this class has recorded at least a query purchases request; otherwise, false.
	 * @note Non-null <c>s_purchases</c>, in this case, does not guarantee it is non-empty.
	 * @see QueryPurchases(string)
	 */
	public static boolean HasQueriedPurchases()
	{
		return s_purchasesQueriedListener != null && s_purchases != null;
	}

	/**
	 * Lists all purchase records made by the user associated with this Android device.
	 * @param typeValue	One of the pre-defined product type recognized by Google Play, specifically,
	 * "subs" for subscriptions and "inapp" for in-app items.
	 * @return true if this class has sent the request successfully; otherwise, false.
	 *
	 * @const	BillingClient.ProductType.SUBS		// static final String
	 * @const	BillingClient.ProductType.INAPP		// static final String
	 */
	public static boolean QueryPurchases(String typeValue)
	{
		boolean success;
		String	signature = GetTraceSignature("QueryPurchases", typeValue);
		LogTraceEnter(signature);
		try
		{
			// prepare object to wait until new query finishes
			QueryPurchasesParams	parameters =
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

			// prepare to send query
			s_purchasesIAP = null;
			s_client.queryPurchasesAsync(parameters, new PurchasesResponseListener()
			{
				public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases)
				{
					if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
					{
						try
						{
							// A null list leaves s_purchasesIAP null, so the combined message
							// carries no in-app entries.
							if (purchases != null)
							{
								s_purchasesIAP = new Purchase[purchases.size()];
								s_purchasesIAP = purchases.toArray(s_purchasesIAP);
							}

							// prepare object to wait until new query finishes
							QueryPurchasesParams subsParameters = QueryPurchasesParams.newBuilder().setProductType(typeValue).build();

							// prepare to send query
							s_purchases = null;
							s_client.queryPurchasesAsync(subsParameters, s_purchasesQueriedListener);
						}
						catch (Throwable e)
						{
							Log.e(TAG, "[ERROR] " + PREFIX + ": cannot call BillingClient.queryPurchasesAsync", e);
							// Any failure in either stage still yields one OnQueryPurchases
							// message, with an ERROR code.
							OnPurchase(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null, false);
						}
					}
					else
					{
						Log.e(TAG, "[ERROR] " + PREFIX + ": cannot call BillingClient.queryPurchasesAsync");
						OnPurchase(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null, false);
					}
				}
			});
			// true means only that the first stage was dispatched.
			success = true;
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot call BillingClient.queryPurchasesAsync", e);
			success = false;
		}
		LogTraceExit(signature);
		return success;
	}

	/**
	 * Purchase given product ID from Google Play via a billing flow.
	 * <p>
	 * If a customer decides to buy from your application, this method simply calls the built-in UI
	 * showing a product catalog of your product, prompting the current user for required response
	 * based on the type of transaction.
	 * </p>
	 * @param productID Your product ID to be matched with the product ID of last query.
	 * @see QueryProducts(string, string, string, string)
	 * @return the billing response code if the billing flow is launched; otherwise -4.
	 */
	public static int LaunchBillingByProductIdAndOfferId(String productID, String planID, String offerID)
	{
		// Arguments are passed in a different order: offerID becomes the offer attribute and
		// planID goes last. A non-null planID selects lookup by plan and offer ID.
		return LaunchBillingByProductIdAndOfferAttribute(productID, offerID, planID);
	}

	public static int LaunchBillingByProductIdAndOfferToken(String productID, String offerToken)
	{
		// A null planID selects lookup by offer token.
		return LaunchBillingByProductIdAndOfferAttribute(productID, offerToken, null);
	}

	private static int LaunchBillingByProductIdAndOfferAttribute(String productID, String offerAttrib, String planID)
	{
		boolean	success;
		int		value;

		// -4 is returned whenever no billing flow is launched, e.g. the product or offer is not
		// found or an exception is thrown.
		value	= -4;
		success	= false;
		try
		{
			ProductDetails			product;
			ProductDetails.SubscriptionOfferDetails		offer;
			// Looks only at subscription products from the last query. If no query has finished,
			// s_products is null and the exception is caught, returning -4.
			if ((success = ((product = FindProductById(s_products, productID)) != null)) == false)
			{
				Log.w(TAG, String.format("[WARN ] " + PREFIX + ": Could not find a matching product of %d: %s", s_products.length, productID));
			}
			offer	= null;
			ProductDetails.SubscriptionOfferDetails[]	offers = null;
			if (success)
			{
				List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = product.getSubscriptionOfferDetails();
				// Subscription products have the offer list.
				if (offerDetailsList == null)
				{
					offers = new ProductDetails.SubscriptionOfferDetails[0];
				}
				else
				{
					offers = offerDetailsList.toArray(new ProductDetails.SubscriptionOfferDetails[0]);
				}
			}
			if (success && (planID == null))
			{
				if ((success = ((offer = FindOfferByToken(offers, offerAttrib)) != null)) == false)
				{
					Log.w(TAG, String.format("[WARN ] " + PREFIX + ": Could not find a matching offer out of %d (token): %s", offers.length, offerAttrib));
				}
			}
			else if (success)
			{
				if ((success = ((offer = FindOfferById(offers, planID, offerAttrib)) != null)) == false)
				{
					Log.w(TAG, String.format("[WARN ] " + PREFIX + ": Could not find a matching offer out of %d (id): %s", offers.length, offerAttrib));
				}
			}
			if (success)
			{
				Log.d(TAG, String.format("[DEBUG] " + PREFIX + ":          Launching billing for %s:%s:%s (%s)", product.getProductId(), offer.getBasePlanId(), offer.getOfferId(), offer.getOfferToken()));
				// Once the flow has been launched, the real billing response code is returned,
				// which may itself be non-OK.
				value	= LaunchBillingByProductDetailsAndOfferToken(product, offer.getOfferToken());
				success	= value == BillingClient.BillingResponseCode.OK;
			}
		}
		catch (Throwable e)
		{
			Log.e(TAG, String.format("[ERROR] " + PREFIX + ": error while searching for a matching product & offer & plan: %s & %s & %s", productID, offerAttrib, planID), e);
			success	= false;
		}
		if (!success)
		{
			Log.w(TAG, "[WARN ] " + PREFIX + ": Billing flow did not succeed!");
		}
		return value;
	}

	private static int LaunchBillingByProductDetailsAndOfferToken(ProductDetails product, String offerToken)
	{
		List<BillingFlowParams.ProductDetailsParams> products = SingleItemListHelper.of(
			BillingFlowParams
				.ProductDetailsParams.newBuilder()
				.setProductDetails(product)
				.setOfferToken(offerToken)
				.build()
		);
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(products)
				.build();

		// The purchase outcome itself arrives later through s_purchasesUpdatedListener. This
		// result covers only whether the flow could start.
		s_result = s_client.launchBillingFlow(s_activity, flowParams);

		// copy result to external world
		OnLaunchBilling(s_result);
		return s_result.getResponseCode();
	}

	/**
	 * Purchase given in-app product ID from Google Play via a billing flow.
	 * @param productID Your in-app product ID to be matched with the product ID of last query.
	 * @return the billing response code if the billing flow is launched; otherwise -4.
	 */
	public static int LaunchBillingIAP(String productID)
	{
		boolean	success;
		int		value;

		value	= -4;
		success	= false;
		try
		{
			ProductDetails	product;
			// Looks only at in-app products from the last QueryProducts. A null s_productsIAP is
			// caught as an exception and returns -4.
			if ((success = ((product = FindProductById(s_productsIAP, productID)) != null)) == false)
			{
				Log.w(TAG, String.format("[WARN ] " + PREFIX + ": Could not find a matching product of %d: %s", s_productsIAP.length, productID));
			}
			if (success)
			{
				List<BillingFlowParams.ProductDetailsParams> products = SingleItemListHelper.of(
					BillingFlowParams
						.ProductDetailsParams.newBuilder()
						.setProductDetails(product)
						.build()
				);
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(products)
						.build();

				BillingResult result = s_client.launchBillingFlow(s_activity, flowParams);

				// copy result to external world
				OnLaunchBilling(result);
				value	= result.getResponseCode();
				success	= value == BillingClient.BillingResponseCode.OK;
				Log.d(TAG, String.format("[DEBUG] " + PREFIX + ": OnLaunchBilling %s:%d", result.getDebugMessage(), result.getResponseCode()));
			}
		}
		catch (Throwable e)
		{
			Log.e(TAG, String.format("[ERROR] " + PREFIX + ": error while searching for a matching product & offer & plan: %s", productID), e);
			success	= false;
		}
		if (!success)
		{
			Log.w(TAG, "[WARN ] " + PREFIX + ": Billing flow did not succeed!");
		}
		return value;
	}

	private static void PlatformOnLaunchBilling(BillingResult result)
	{
		String resultString = (result.getResponseCode() == BillingClient.BillingResponseCode.OK) ? "true" : "false";
		UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnLaunchBilling", resultString);
	}

	/** Copies latest message in <see cref="BillingResult"/> to myself. */
	private static void OnLaunchBilling(BillingResult result)
	{
		String signature = GetTraceSignature("OnLaunchBilling", result);
		LogTraceEnter(signature);

		s_result = result;

		PlatformOnLaunchBilling(result);
		LogTraceExit(signature);
	}

	public static void testConsumePurchase(String purchaseToken)
	{
		s_client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), new ConsumeResponseListener()
		{
			public void onConsumeResponse(BillingResult result, String purchaseToken)
			{
				Log.i("onConsumeResponse", "Consumed!");
			}
		});
	}

	/**
	 * Sends the response mapping a token to its acknowledgement listener.
	 * @param token Related token to this acknowledgement.
	*/
	public static boolean Acknowledge(String token)
	{
		boolean success;

		try
		{
			AcknowledgePurchaseParams parameters = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(token).build();
			// true means only that the request was sent. The result arrives via OnAcknowledge.
			s_client.acknowledgePurchase(parameters, s_acknowledgeListener);
			success = true;
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot call BillingClient.acknowledgePurchase", e);
			success = false;
		}

		return success;
	}

	// invoked by callback
	private static void OnAcknowledge(BillingResult result)
	{
		String signature = GetTraceSignature("OnAcknowledge", result);
		LogTraceEnter(signature);

		s_result = result;

		PlatformOnAcknowledge(result);

		LogTraceExit(signature);
	}

	private static void PlatformOnAcknowledge(BillingResult result)
	{
		try
		{
			JSONObject response = new JSONObject();
			response.put("success", (result.getResponseCode() == BillingClient.BillingResponseCode.OK));

			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
			{
				Log.w(TAG, String.format("[WARN ] " + PREFIX + ": Acknowledge failed with code %d", result.getResponseCode()));
			}

			UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnAcknowledge", response.toString());
		}
		catch (JSONException e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot serialize billing result", e);
			UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "OnAcknowledge", "{ \"success\": false }");
		}
	}

	/**
	 * Sends the response mapping a token to its consumption listener.
	 * @param token Related token to this consumption.
	*/
	public static boolean Consume(String token)
	{
		boolean success;

		try
		{
			ConsumeParams parameters = ConsumeParams.newBuilder().setPurchaseToken(token).build();
			// true means only that the request was sent. The result arrives via OnConsume.
			s_client.consumeAsync(parameters, s_consumeListener);
			success = true;
		}
		catch (Throwable e)
		{
			Log.e(TAG, "[ERROR] " + PREFIX + ": cannot call BillingClient.consumeAsync", e);
			success = false;
		}

		return success;
	}

	// invoked by callback
	private static void OnConsume(BillingResult result, String token)
	{
		String signature = GetTraceSignature("OnConsume", result, token);
		LogTraceEnter(signature);

		s_result = result;

		PlatformOnConsume(result, token);

		LogTraceExit(signature);
	}

	/**
	 * Consumption results are logged and stored in s_result but not forwarded to Unity.
	 */
	private static void PlatformOnConsume(BillingResult result, String token)
	{
	}

	private static String GetTraceSignature(String method, Object... arguments)
	{
		return GetTraceSignatureWithClass(KLASS, method, arguments);
	}

	private static String GetTraceSignature(String method)
	{
		return GetTraceSignatureWithClass(KLASS, method);
	}

	private static String GetTraceSignatureWithClass(String klass, String method)
	{
		return String.format("%s.%s()", klass, method);
	}

	private static String GetTraceSignatureWithClass(String klass, String method, Object... arguments)
	{
		// Trace text lists only argument type names, never their values, e.g.
		// "GooglePlayBilling.OnConsume(BillingResult, String)".
		Collection<String> types = new ArrayList<String>(arguments.length);
		for (Object argument : arguments)
		{
			if (argument == null)
			{
				types.add("<null>");
			}
			else
			{
				types.add(argument.getClass().getSimpleName());
			}
		}
		
		return String.format("%s.%s(%s)", klass, method, String.join(", ", types));
	}

	private static void LogTraceEnter(String signature)
	{
		Log.d(TAG, String.format("[TRACE] %s:       >> %s", PREFIX, signature));
	}

	private static void LogTraceExit(String signature)
	{
		Log.d(TAG, String.format("[TRACE] %s:       << %s", PREFIX, signature));
	}

	/**
	 * Returns the first product whose ID matches, or null if none does. A null array throws.
	 */
	private static ProductDetails FindProductById(final ProductDetails[] products, final String productID)
	{
		for (final ProductDetails product : products)
		{
			if (product.getProductId().equals(productID))
			{
				return product;
			}
		}
		return null;
	}

	private static ProductDetails.SubscriptionOfferDetails FindOfferById(final ProductDetails.SubscriptionOfferDetails[] offers, final String planID, final String offerID)
	{
		String	signature;
		ProductDetails.SubscriptionOfferDetails	selected;

		signature	= GetTraceSignature("FindOfferById", offers, planID, offerID);
		LogTraceEnter(signature);
		selected	= null;
		for (ProductDetails.SubscriptionOfferDetails current : offers)
		{
			String	currentPlan;
			String	currentOffer;
			Log.d(TAG, String.format("[DEBUG] " + PREFIX + ":          Evaluating offer %s:%s (%s)", current.getBasePlanId(), current.getOfferId(), current.getOfferToken()));
			// The first offer on the matching base plan whose offer ID matches wins. An empty
			// offerID selects the plain base plan, whose offer ID is null.
			if ((selected == null) && planID.equals(currentPlan = current.getBasePlanId()))
			{
				currentOffer	= current.getOfferId();
				if (offerID.equals(currentOffer))
				{
					selected		= current;
				}
				else if (offerID.equals("") && (currentOffer == null))
				{
					selected		= current;
				}
			}
		}
		LogTraceExit(signature);

		return selected;
	}

	private static ProductDetails.SubscriptionOfferDetails FindOfferByToken(final ProductDetails.SubscriptionOfferDetails[] offers, final String token)
	{
		String	signature;
		ProductDetails.SubscriptionOfferDetails	selected;
		selected	= null;
		signature	= GetTraceSignature("FindOfferByToken", offers, token);
		LogTraceEnter(signature);
		for (ProductDetails.SubscriptionOfferDetails current : offers)
		{
			Log.d(TAG, String.format("[DEBUG] " + PREFIX + ":          Evaluating offer %s:%s (%s)", current.getBasePlanId(), current.getOfferId(), current.getOfferToken()));
			// The first offer with an exactly equal token wins. A null token throws, which the
			// caller catches.
			if ((selected == null) && token.equals(current.getOfferToken()))
			{
				selected	= current;
			}
		}
		LogTraceExit(signature);
		return selected;
	}
}
