// Stand-in for Google Play Billing's ProductDetails: one product of the store's listing
// (catalogue.json beside this file), with its subscription offers or its one-time price.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails
{
	final String productType;
	private final String productId;
	private final List<SubscriptionOfferDetails> subscriptionOfferDetails;
	private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

	ProductDetails(JSONObject listing) throws JSONException
	{
		productId = listing.getString("productId");
		productType = listing.getString("type");
		if (BillingClient.ProductType.SUBS.equals(productType))
		{
			subscriptionOfferDetails = new ArrayList<>();
			JSONArray offers = listing.getJSONArray("offers");
			for (int i = 0; i < offers.length(); i++)
			{
				subscriptionOfferDetails.add(new SubscriptionOfferDetails(productId, offers.getJSONObject(i)));
			}
			oneTimePurchaseOfferDetails = null;
		}
		else
		{
			subscriptionOfferDetails = null;
			oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(listing);
		}
	}

	public String getProductId()
	{
		return productId;
	}

	/** The offers of a subscription; null for an in-app product. */
	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
	{
		return subscriptionOfferDetails;
	}

	/** The price of an in-app product; null for a subscription. */
	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
	{
		return oneTimePurchaseOfferDetails;
	}

	/** A price in micros of its currency, as the listing gives it. */
	static class Price
	{
		private final long priceAmountMicros;
		private final String priceCurrencyCode;

		Price(JSONObject listing) throws JSONException
		{
			priceAmountMicros = listing.getLong("micros");
			priceCurrencyCode = listing.getString("currency");
		}

		public long getPriceAmountMicros()
		{
			return priceAmountMicros;
		}

		public String getPriceCurrencyCode()
		{
			return priceCurrencyCode;
		}
	}

	public static final class OneTimePurchaseOfferDetails extends Price
	{
		OneTimePurchaseOfferDetails(JSONObject listing) throws JSONException
		{
			super(listing);
		}
	}

	/** A base plan, or an offer on it; a base plan alone has no offer ID. */
	public static final class SubscriptionOfferDetails
	{
		private final String basePlanId;
		private final String offerId;
		private final String offerToken;
		private final PricingPhases pricingPhases;

		SubscriptionOfferDetails(String productId, JSONObject listing) throws JSONException
		{
			basePlanId = listing.getString("basePlanId");
			offerId = listing.has("offerId") ? listing.getString("offerId") : null;
			// The token is built from the IDs, so a base plan's ends in a colon; Play Billing's
			// token is an opaque string from the store.
			offerToken = productId + ":" + basePlanId + ":" + (offerId == null ? "" : offerId);
			pricingPhases = new PricingPhases(listing.getJSONArray("phases"));
		}

		public String getBasePlanId()
		{
			return basePlanId;
		}

		public String getOfferId()
		{
			return offerId;
		}

		public String getOfferToken()
		{
			return offerToken;
		}

		public PricingPhases getPricingPhases()
		{
			return pricingPhases;
		}
	}

	public static final class PricingPhases
	{
		private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

		PricingPhases(JSONArray phases) throws JSONException
		{
			for (int i = 0; i < phases.length(); i++)
			{
				pricingPhaseList.add(new PricingPhase(phases.getJSONObject(i)));
			}
		}

		public List<PricingPhase> getPricingPhaseList()
		{
			return pricingPhaseList;
		}
	}

	public static final class PricingPhase extends Price
	{
		PricingPhase(JSONObject listing) throws JSONException
		{
			super(listing);
		}
	}
}
