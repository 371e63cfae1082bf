// Stand-in for Google Play Billing's PurchaseHistoryRecord: a purchase that the user once made,
// kept after it is consumed.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseHistoryRecord
{
	private final String productId;
	private final String purchaseToken;

	PurchaseHistoryRecord(Purchase purchase)
	{
		productId = purchase.getProducts().get(0);
		purchaseToken = purchase.getPurchaseToken();
	}

	public String getPurchaseToken()
	{
		return purchaseToken;
	}

	/** The record as the store's JSON. */
	public String getOriginalJson()
	{
		try
		{
			// Only these two fields, unlike Play Billing's fuller record.
			return new JSONObject().put("productId", productId).put("purchaseToken", purchaseToken).toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
