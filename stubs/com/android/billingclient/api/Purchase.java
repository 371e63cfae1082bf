// Stand-in for Google Play Billing's Purchase: one product that the user bought and owns.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase
{
	final String productType;
	private final String productId;
	private final String purchaseToken;
	boolean acknowledged;

	Purchase(String productId, String productType, String purchaseToken)
	{
		this.productId = productId;
		this.productType = productType;
		this.purchaseToken = purchaseToken;
	}

	public List<String> getProducts()
	{
		return Collections.singletonList(productId);
	}

	public String getPurchaseToken()
	{
		return purchaseToken;
	}

	public boolean isAcknowledged()
	{
		return acknowledged;
	}

	/** The store's flow completes every purchase that it makes. */
	public int getPurchaseState()
	{
		return PurchaseState.PURCHASED;
	}

	public static final class PurchaseState
	{
		public static final int PURCHASED = 1;
	}
}
