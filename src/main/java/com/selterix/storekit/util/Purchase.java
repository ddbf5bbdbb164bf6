/*
 * Keeps the purchase JSON and its signature as received and reads productId as the SKU and
 * purchaseToken as the token once, at construction. Inventory keys purchases by SKU, and IabHelper
 * consumes by token.
 */
package com.selterix.storekit.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item: the purchase JSON the billing service returned and the signature over it.
 */
public class Purchase {

	/* Variables ======================================================================== */
	private final String m_sOriginalJson;
	private final String m_sSignature;
	
	private final String m_sSku;
	private final String m_sToken;
	
	
	/* Constructor ====================================================================== */
	public Purchase(String sJson, String sSignature) throws JSONException {
		m_sOriginalJson = sJson;
		m_sSignature = sSignature;
		
		// Invalid JSON throws JSONException; a missing field becomes an empty string through
		// optString.
		JSONObject jPurchase = new JSONObject(sJson);
		m_sSku = jPurchase.optString("productId");
		m_sToken = jPurchase.optString("purchaseToken");
	}
	
	
	/* Public Methods =================================================================== */
	public String getOriginalJson() { return m_sOriginalJson; }
	public String getSignature() { return m_sSignature; }
	public String getSku() { return m_sSku; }
	public String getToken() { return m_sToken; }
}
