// Stand-in for the store app's in-app billing service (IInAppBillingService, version 3) that
// com.android.vending binds to. It answers as an unpaid store: products come from catalog.json, the
// buy intent opens a purchase screen that never takes payment, and nothing is ever owned.
package com.selterix.stub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends IInAppBillingService.Stub {

	/* Constants ======================================================================== */
	public static final String kCatalogResource = "/com/selterix/stub/catalog.json";
	public static final String kPurchaseAction = "com.android.vending.billing.PURCHASE";
	
	public static final int kResponse_OK = 0;
	public static final int kResponse_BillingUnavailable = 3;
	public static final int kResponse_ItemUnavailable = 4;
	public static final int kResponse_ItemNotOwned = 8;
	
	/* Variables ======================================================================== */
	protected final Context m_context;
	
	// Details JSON strings keyed by productId, in catalog order.
	protected final Map<String, String> m_catalog = new LinkedHashMap<String, String>();
	
	
	/* Constructor ====================================================================== */
	public BillingService(Context context) {
		m_context = context;
		
		try {
			JSONArray jCatalog = new JSONArray(readResource(kCatalogResource));
			for (int n = 0; n < jCatalog.length(); n++) {
				JSONObject jProduct = jCatalog.getJSONObject(n);
				m_catalog.put(jProduct.getString("productId"), jProduct.toString());
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + kCatalogResource, e);
		} catch (JSONException e) {
			throw new IllegalStateException("Cannot parse " + kCatalogResource, e);
		}
	}
	
	
	/* IInAppBillingService ============================================================= */
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// The store's service also answers OK for its later API versions; this one accepts only 3.
		return apiVersion == 3 ? kResponse_OK : kResponse_BillingUnavailable;
	}
	
	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		// The type argument is ignored, so a subs request gets in-app catalog entries too, where
		// the store answers only with items of the asked type.
		ArrayList<String> detailsList = new ArrayList<String>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus != null) {
			for (String sSku : skus) {
				String sDetails = m_catalog.get(sSku);
				if (sDetails != null) {
					detailsList.add(sDetails);
				}
			}
		}
		
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", kResponse_OK);
		result.putStringArrayList("DETAILS_LIST", detailsList);
		return result;
	}
	
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		if (!m_catalog.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", kResponse_ItemUnavailable);
			return result;
		}
		
		Intent purchaseScreen = new Intent(kPurchaseAction);
		purchaseScreen.putExtra("sku", sku);
		purchaseScreen.putExtra("developerPayload", developerPayload);
		
		result.putInt("RESPONSE_CODE", kResponse_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}
	
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", kResponse_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return result;
	}
	
	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return kResponse_ItemNotOwned;
	}
	
	
	/* Private Methods ================================================================== */
	private static String readResource(String sPath) throws IOException {
		InputStream in = BillingService.class.getResourceAsStream(sPath);
		if (in == null) {
			throw new IOException("Missing resource " + sPath);
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
