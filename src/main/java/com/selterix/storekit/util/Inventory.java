package com.selterix.storekit.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: owned purchases and product details, both keyed by SKU.
 */
public class Inventory {

	/* Variables ======================================================================== */
	private final Map<String, SkuDetails> m_skuDetailsMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> m_purchaseMap = new LinkedHashMap<String, Purchase>();
	
	
	/* Public Methods =================================================================== */
	/**
	 * Returns null when the query did not return details for sSku.
	 */
	public SkuDetails getSkuDetails(String sSku) {
		return m_skuDetailsMap.get(sSku);
	}
	
	/**
	 * Returns null when sSku is not owned.
	 */
	public Purchase getPurchase(String sSku) {
		return m_purchaseMap.get(sSku);
	}
	
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(m_purchaseMap.values());
	}
	
	
	/* Package Methods ================================================================== */
	void addSkuDetails(SkuDetails skuDetails) {
		m_skuDetailsMap.put(skuDetails.getSku(), skuDetails);
	}
	
	void addPurchase(Purchase purchase) {
		m_purchaseMap.put(purchase.getSku(), purchase);
	}
}
