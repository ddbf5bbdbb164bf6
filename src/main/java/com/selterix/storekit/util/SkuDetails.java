/*
 * Parses one product description JSON once, at construction, into read-only fields and keeps the
 * raw string for toJsonString and toString. Inventory keys instances by their SKU, so the
 * productId field decides where each one is stored.
 */
package com.selterix.storekit.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the billing service describes it in a DETAILS_LIST entry.
 */
public class SkuDetails {

	/* Variables ======================================================================== */
	private final String m_sJson;
	
	private final String m_sSku;
	private final String m_sType;
	private final String m_sPrice;
	/**
	 * price_amount_micros is the price times 1,000,000, so 0.99 reads 990000; when absent, optLong
	 * gives 0.
	 */
	private final long m_nPriceAmountMicros;
	private final String m_sPriceCurrencyCode;
	private final String m_sTitle;
	
	
	/* Constructor ====================================================================== */
	public SkuDetails(String sJson) throws JSONException {
		m_sJson = sJson;
		
		// Invalid JSON throws JSONException, failing the whole inventory query; absent text fields
		// read as empty through optString.
		JSONObject jDetails = new JSONObject(sJson);
		m_sSku = jDetails.optString("productId");
		m_sType = jDetails.optString("type");
		m_sPrice = jDetails.optString("price");
		m_nPriceAmountMicros = jDetails.optLong("price_amount_micros");
		m_sPriceCurrencyCode = jDetails.optString("price_currency_code");
		m_sTitle = jDetails.optString("title");
	}
	
	
	/* Public Methods =================================================================== */
	public String getSku() { return m_sSku; }
	public String getType() { return m_sType; }
	public String getPrice() { return m_sPrice; }
	public long getPriceAmountMicros() { return m_nPriceAmountMicros; }
	public String getPriceCurrencyCode() { return m_sPriceCurrencyCode; }
	public String getTitle() { return m_sTitle; }
	
	/**
	 * The JSON string exactly as the billing service returned it.
	 */
	public String toJsonString() { return m_sJson; }
	
	@Override
	public String toString() {
		return "SkuDetails: " + m_sJson;
	}
}
