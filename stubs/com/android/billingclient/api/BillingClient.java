// Stand-in for Google Play Billing's BillingClient: it passes each call to PlayStore, the
// stand-in for Google Play's billing service, and answers its listeners at once, but for a billing
// flow's outcome, which comes later on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public final class BillingClient
{
	private final PurchasesUpdatedListener purchasesUpdatedListener;

	private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener)
	{
		this.purchasesUpdatedListener = purchasesUpdatedListener;
	}

	/**
	 * The context is ignored here; the library's builder uses it to reach the billing service.
	 */
	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}

	/**
	 * Calls onBillingSetupFinished before returning, unlike the library, whose startConnection
	 * returns at once and answers the listener later.
	 */
	public void startConnection(BillingClientStateListener listener)
	{
		listener.onBillingSetupFinished(PlayStore.connect(listener));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
	{
		listener.onProductDetailsResponse(PlayStore.result(BillingResponseCode.OK, ""), PlayStore.find(params.products));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		return PlayStore.launch(params, purchasesUpdatedListener);
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
	{
		listener.onQueryPurchasesResponse(PlayStore.result(BillingResponseCode.OK, ""), PlayStore.owned(params.productType));
	}

	public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener)
	{
		listener.onPurchaseHistoryResponse(PlayStore.result(BillingResponseCode.OK, ""), PlayStore.history(params.productType));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
	{
		listener.onAcknowledgePurchaseResponse(PlayStore.acknowledge(params.purchaseToken));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
	{
		listener.onConsumeResponse(PlayStore.consume(params.purchaseToken), params.purchaseToken);
	}

	public static final class Builder
	{
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			this.listener = listener;
			return this;
		}

		/**
		 * Does nothing in this stub; in the library it enables pending purchases.
		 */
		public Builder enablePendingPurchases()
		{
			return this;
		}

		public BillingClient build()
		{
			return new BillingClient(listener);
		}
	}

	public static final class BillingResponseCode
	{
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int ERROR = 6;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class ProductType
	{
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}
}
