/*
 * Wraps an in-app billing helper in a singleton and reports each outcome to the caller as a JSON
 * string with a numeric "result" field. setMainActivity must be called before init, which builds
 * the IabHelper and moves the status from None to Initializing, then to Ready, or back to None if
 * setup fails. Each query, purchase and consume method posts an inventory query to the activity's
 * UI thread, then either answers from that callback or chains a second helper call. Each path
 * through these callbacks ends in exactly one onFinished call. handleActivityResult passes
 * activity results to the helper, and dispose tears the helper down and resets the status.
 */
package com.selterix.storekit;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.selterix.storekit.util.IabHelper;
import com.selterix.storekit.util.IabResult;
import com.selterix.storekit.util.Inventory;
import com.selterix.storekit.util.Purchase;
import com.selterix.storekit.util.SkuDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreKit {

	/* Types ============================================================================ */
	public interface IStoreKitFinishListener {
		/**
		 * Receives the JSON result string. It is null if building the JSON threw a JSONException.
		 */
		void onFinished(final String sResult);
	}
	
	/* Constants ======================================================================== */
	public static final String kLogTag = "StoreKit";
	
	/**
	 * Request code given to launchPurchaseFlow. The activity result carrying this code must reach
	 * handleActivityResult.
	 */
	public static final int kRequestCode_Purchase = 10001;
	
	/**
	 * Values written to the "result" field of every JSON reply: 0 for success, 1 for a general
	 * error.
	 */
	public static final int kResult_OK = 0;
	public static final int kResult_Error = 1;
	
	/**
	 * Purchase-specific outcomes: 101 when the user cancelled the purchase flow, 102 when consume
	 * finds no owned purchase for the id.
	 */
	public static final int kResult_Canceled = 101;
	public static final int kResult_NotExists = 102;
	
	/**
	 * Lifecycle values held in m_nStatus. Only init and dispose move them forward or back.
	 */
	public static final int kStatus_None = 0;
	public static final int kStatus_Initializing = 1;
	public static final int kStatus_Ready = 2;
	
	/* Variables ======================================================================== */
	private int m_nStatus = kStatus_None;
	/**
	 * Kept from the last init call and handed to the IabHelper constructor.
	 */
	private String m_sPublicKey = null;
	
	/**
	 * Null until init runs and again after dispose. Every query, purchase and consume path
	 * dereferences it without a check, so init must come first.
	 */
	private IabHelper m_helper = null;
	
	/**
	 * Supplied through setMainActivity. It is used to build the helper, to post work to the UI
	 * thread and to launch the purchase flow.
	 */
	private Activity m_mainActivity = null;
	
	
	/* Constructor ====================================================================== */
	private StoreKit() {
		
	}
	
	
	/* Public Methods =================================================================== */
	public int getStatus() { return m_nStatus; }
	
	/**
	 * Returns false without doing anything unless the status is None, so a second call while
	 * Initializing or Ready is refused. The listener later gets {"result":0}, or
	 * {"result":1,"errMsg":...} on setup failure.
	 */
	public boolean init(String publicKey, final IStoreKitFinishListener storeKitFinishListener) {

        // This dereferences m_mainActivity before any check, so setMainActivity must already have
        // been called.
        Log.d(kLogTag,
                "UnityPlayer.currentActivity.packageName = "
                        + m_mainActivity.getPackageName());

        if (m_nStatus != kStatus_None)
			return false;
		
		// Releases any leftover helper before a new one replaces it.
		dispose();
		
		// Setting Initializing before setup is what makes overlapping init calls return false.
		m_nStatus = kStatus_Initializing;
		
		m_sPublicKey = publicKey;
		
		m_helper = new IabHelper(m_mainActivity, m_sPublicKey);
		m_helper.enableDebugLogging(true);
		
		IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// On failure the status is reset to None, so init can be tried again.
				if (result.isFailure()) {
					Log.e(kLogTag, "onIabSetupFinished : " + result);
					m_nStatus = kStatus_None;
					
					String sJsonResult = null;
					try {
						JSONObject jResult = new JSONObject();
						jResult.put("result", kResult_Error);
						jResult.put("errMsg", result.toString());
						sJsonResult = jResult.toString();
					} catch (JSONException e) {
					}
					
					storeKitFinishListener.onFinished(sJsonResult);
					return;
				}
				
				Log.d(kLogTag, "onIabSetupFinished : Success");
				// The status becomes Ready only here, once setup reports success.
				m_nStatus = kStatus_Ready;
				
				String sJsonResult = null;
				try {
					JSONObject jResult = new JSONObject();
					jResult.put("result", kResult_OK);
					sJsonResult = jResult.toString();
				} catch (JSONException e) {
				}
				
				storeKitFinishListener.onFinished(sJsonResult);
			}
		};

		// Setup finishes asynchronously. The true returned below only means setup was started, and
		// the real outcome arrives through the listener.
		m_helper.startSetup(onIabSetupFinishedListener);
		return true;
	}
	
	/**
	 * Afterwards m_helper is null and the status is None until init builds a new one.
	 */
	public void dispose() {
		// The null guard makes repeated dispose calls harmless.
		if (m_helper != null) {
			m_helper.dispose();
			m_helper = null;
		}
		m_nStatus = kStatus_None;
	}
	
	/**
	 * productIds is a slash-separated list. For example, "gem_10/gem_50" queries two ids, and the
	 * reply holds one entry per id that has details, in request order.
	 */
	public void getProducts(String productIds, final IStoreKitFinishListener storeKitFinishListener) {
		// Set Product IDs
		final ArrayList<String> productIdList = new ArrayList<String>();
		if (productIds != null) {
			// String.split drops trailing empty strings, so "a/b/" yields just "a" and "b". A null
			// productIds gives an empty list.
			String[] ids = productIds.split("/");
			for (String id : ids) {
				productIdList.add(id);
			}
		}
		
		// Setup Callbacks
		final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					Log.e(kLogTag, "onQueryInventoryFinished : " + result.toString());
					String sJsonResult = null;
					try {
						JSONObject jResult = new JSONObject();
						jResult.put("result", kResult_Error);
						jResult.put("errMsg", result.toString());
						sJsonResult = jResult.toString();
					} catch (JSONException e) {
					}
					
					storeKitFinishListener.onFinished(sJsonResult);
					return;
				}
				
				Log.d(kLogTag, "onQueryInventoryFinished : Success.");
				
				String sResult = null;
				
				try {
					JSONObject jResult = new JSONObject();
					jResult.put("result", kResult_OK);
					
					JSONArray productArray = new JSONArray();
					for (String productId : productIdList) {
						SkuDetails skuDetails = inventory.getSkuDetails(productId);
						// Ids the store returned no details for are skipped silently, so
						// "products" can be shorter than the request or empty.
						if (skuDetails == null) {
							continue;
						}
						
						JSONObject jProduct = new JSONObject();
						jProduct.put("productId", skuDetails.getSku());
						jProduct.put("title", skuDetails.getTitle());
						jProduct.put("type", skuDetails.getType());
						jProduct.put("price", skuDetails.getPrice());
						// Price in micro-units of the currency. For example, 990000 corresponds to
						// 0.99.
						jProduct.put("priceAmountMicros", skuDetails.getPriceAmountMicros());
						jProduct.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
						productArray.put(jProduct);
						
						Log.d(kLogTag, skuDetails.toString());
					}
					
					jResult.put("products", productArray);
					sResult = jResult.toString();
				} catch (JSONException e) {
					sResult = null;
				}
				
				
				storeKitFinishListener.onFinished(sResult);
			}
		};
		
		// Query Inventory
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passes true together with the id list, and the callback then reads SkuDetails
				// for those ids. The query is posted to the UI thread.
				m_helper.queryInventoryAsync(true, productIdList, queryInventoryFinishedListener);
			}
		});
	}
	
	/**
	 * Reports whether the given id is owned. "purchase" holds purchaseData and signature when it
	 * is owned, or an empty string when it is not.
	 */
	public void getPurchase(final String sProductId, final IStoreKitFinishListener storeKitFinishListener) {
		final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					Log.e(kLogTag, "onQueryInventoryFinished : " + result.toString());
					String sJsonResult = null;
					try {
						JSONObject jResult = new JSONObject();
						jResult.put("result", kResult_Error);
						jResult.put("productId", sProductId);
						jResult.put("errMsg", result.toString());
						sJsonResult = jResult.toString();
					} catch (JSONException e) {
					}
					
					storeKitFinishListener.onFinished(sJsonResult);
					return;
				}
				
				Log.d(kLogTag, "onQueryInventoryFinished : Success.");
				
				// Looks up the purchase in the inventory from a query run without extra ids, which
				// is why getPurchase passes false.
				Purchase purchase = inventory.getPurchase(sProductId);
				
				String sResult = null;
				try {
					JSONObject jResult = new JSONObject();
					jResult.put("result", kResult_OK);
					jResult.put("productId", sProductId);
					if (purchase != null) {
						JSONObject jPurchasedResult = new JSONObject();
						jPurchasedResult.put("purchaseData", purchase.getOriginalJson());
						jPurchasedResult.put("signature", purchase.getSignature());
						
						jResult.put("purchase", jPurchasedResult);
					} else {
						// An empty string rather than a missing key, so callers can always read
						// "purchase".
						jResult.put("purchase", "");
					}
					sResult = jResult.toString();
				} catch (JSONException e) {
				}
				storeKitFinishListener.onFinished(sResult);
			}
		};
		
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_helper.queryInventoryAsync(false, queryInventoryFinishedListener);
			}
		});
	}
	
	/**
	 * Lists every purchase the inventory returned, each as the raw purchase JSON and its
	 * signature. An empty inventory gives "purchases":[] with result 0.
	 */
	public void getAllPurchases(final IStoreKitFinishListener storeKitFinishListener) {
		final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					Log.e(kLogTag, "onQueryInventoryFinished : " + result.toString());
					String sJsonResult = null;
					try {
						JSONObject jResult = new JSONObject();
						jResult.put("result", kResult_Error);
						jResult.put("errMsg", result.toString());
						sJsonResult = jResult.toString();
					} catch (JSONException e) {
					}
					
					storeKitFinishListener.onFinished(sJsonResult);
					return;
				}
				
				Log.d(kLogTag, "onQueryInventoryFinished : Success.");
				
				
				String sResult = null;
				try {
					JSONObject jResult = new JSONObject();
					jResult.put("result", kResult_OK);
					
					JSONArray purchaseArray = new JSONArray();
					for (Purchase purchase : inventory.getAllPurchases()) {
						
						JSONObject jPurchase = new JSONObject();
						jPurchase.put("purchaseData", purchase.getOriginalJson());
						jPurchase.put("signature", purchase.getSignature());
						purchaseArray.put(jPurchase);
					}
					jResult.put("purchases", purchaseArray);
					sResult = jResult.toString();
				} catch (JSONException e) {
					sResult = null;
				}
				storeKitFinishListener.onFinished(sResult);
			}
		};
		
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_helper.queryInventoryAsync(false, queryInventoryFinishedListener);
			}
		});
	}
	
	/**
	 * Runs in two stages. First it queries inventory with details for the single id, then from
	 * that callback it launches the purchase flow. The SkuDetails captured there are added to the
	 * success reply, and payload is passed through to launchPurchaseFlow.
	 */
	public void purchase(final String sProductId, final String payload, final IStoreKitFinishListener storeKitFinishListener) {
		// Set Product IDs
		final ArrayList<String> productIdList = new ArrayList<String>();
		productIdList.add(sProductId);
		
		// Setup Callbacks
		final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					JSONObject jResult = new JSONObject();
					
					String sJsonResult = null;
					try {
						jResult.put("result", kResult_Error);
						// Unlike the other failure replies, this one uses result.getMessage() for
						// errMsg rather than result.toString().
						jResult.put("errMsg", result.getMessage());
						
						sJsonResult = jResult.toString();
					} catch (JSONException e) {
					}
					
					storeKitFinishListener.onFinished(sJsonResult);
					return;
				}
				
				try {
					JSONObject jResult = new JSONObject();
					jResult.put("result", kResult_OK);
				} catch (JSONException e) {
					storeKitFinishListener.onFinished(null);
					return;
				}
				
				// Captured before the flow starts so the purchase-finished callback can add it to
				// the success JSON. It may be null if the store had no details for the id.
				final SkuDetails skuDetails = inventory.getSkuDetails(sProductId);
				
				final IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						String sJsonResult = null;
						if (result.isFailure()) {
							try {
								int nError = kResult_Error;
								// A user cancel is reported as 101 so the caller can tell it apart
								// from a real error, which stays 1.
								if (result.getResponse() == IabHelper.kError_UserCancelled) {
									nError = kResult_Canceled;
								}
								
								JSONObject jResult = new JSONObject();
								jResult.put("result", nError);
								jResult.put("productId", sProductId);
								jResult.put("errMsg", result.toString());
								// A failed flow may still carry a Purchase. Its data is included
								// when present.
								if (purchase != null) {
									jResult.put("purchaseData", purchase.getOriginalJson());
									jResult.put("signature", purchase.getSignature());
								}
								
								sJsonResult = jResult.toString();
							} catch (JSONException e) {
							}
							
							storeKitFinishListener.onFinished(sJsonResult);
							return;
						}
						
						
						try {
							JSONObject jResult = new JSONObject();
							jResult.put("result", kResult_OK);
							jResult.put("productId", sProductId);
							jResult.put("purchaseData", purchase.getOriginalJson());
							jResult.put("signature", purchase.getSignature());
							// No details for the product leaves "skuDetails" out.
							jResult.put("skuDetails", skuDetails == null ? null : skuDetails.toJsonString());
							sJsonResult = jResult.toString();
						} catch (JSONException e) {
						}
						storeKitFinishListener.onFinished(sJsonResult);

					}
				};
				
				Runnable purchaseRunnable = new Runnable() {
					@Override
					public void run() {
						// The result of this flow arrives only after the activity result is
						// forwarded through handleActivityResult with kRequestCode_Purchase.
						m_helper.launchPurchaseFlow(m_mainActivity, sProductId, kRequestCode_Purchase, onIabPurchaseFinishedListener, payload);
					}
				};
				// Posted to the UI thread again because this code runs inside the query callback.
				m_mainActivity.runOnUiThread(purchaseRunnable);
			}
		};
		
		// Query Inventory
		Runnable queryRunnable = new Runnable() {
			@Override
			public void run() {
				m_helper.queryInventoryAsync(true, productIdList, queryInventoryFinishedListener);
			}
		};
		m_mainActivity.runOnUiThread(queryRunnable);
	}
	
	/**
	 * Consumes an owned purchase in three steps. It queries inventory, replies 102 if the id is
	 * not owned, and otherwise calls consumeAsync and reports that call's outcome.
	 */
	public void consume(final String sProductId, final IStoreKitFinishListener storeKitFinishListener) {
		final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					Log.e(kLogTag, "onQueryInventoryFinished : " + result.toString());
					String sJsonResult = null;
					try {
						JSONObject jResult = new JSONObject();
						jResult.put("result", kResult_Error);
						jResult.put("productId", sProductId);
						jResult.put("errMsg", result.toString());
						sJsonResult = jResult.toString();
					} catch (JSONException e) {
					}
					
					storeKitFinishListener.onFinished(sJsonResult);
					return;
				}
				
				Log.d(kLogTag, "onQueryInventoryFinished : Success.");
				
				// Checking ownership first means consumeAsync is only ever given a non-null
				// Purchase.
				if (inventory.getPurchase(sProductId) == null) {
					String sJsonResult = null;
					try {
						JSONObject jResult = new JSONObject();
						jResult.put("result", kResult_NotExists);
						jResult.put("productId", sProductId);
						sJsonResult = jResult.toString();
					} catch (JSONException e) {
					}
					storeKitFinishListener.onFinished(sJsonResult);
					return;
				}
				
				final IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						if (result.isFailure()) {
							Log.e(kLogTag, "onConsumeFinished : " + result.toString());
							String sJsonResult = null;
							try {
								JSONObject jResult = new JSONObject();
								jResult.put("result", kResult_Error);
								jResult.put("productId", sProductId);
								jResult.put("errMsg", result.toString());
								sJsonResult = jResult.toString();
							} catch (JSONException e) {
							}
							
							storeKitFinishListener.onFinished(sJsonResult);
							return;
						}
						
						Log.d(kLogTag, "onConsumeFinished : Success.");
						
						String sResult = null;
						try {
							JSONObject jResult = new JSONObject();
							jResult.put("result", kResult_OK);
							jResult.put("productId", sProductId);
							sResult = jResult.toString();
						} catch (JSONException e) {
						}
						storeKitFinishListener.onFinished(sResult);
					}
				};
				
				// The inventory is looked up a second time here. It is the same inventory object
				// checked above.
				m_helper.consumeAsync(inventory.getPurchase(sProductId), onConsumeFinishedListener);
			}
		};
		
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_helper.queryInventoryAsync(false, queryInventoryFinishedListener);
			}
		});
	}
	
	/**
	 * Must be called before init and before any query, since both use this activity.
	 */
	public void setMainActivity(Activity activity) {
		m_mainActivity = activity;
	}
	
	/**
	 * Call this from the activity's result handler so the helper can complete a pending purchase
	 * flow. It returns false when no helper exists, for example before init or after dispose.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_helper == null) {
			return false;
		}
		
		// Pass on the activity result to the helper for handling
	    return m_helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	
	/* Singleton ======================================================================== */
	private static StoreKit s_instance = null;
	
	/**
	 * Created lazily on the first call. The private constructor makes this the only way to obtain
	 * a StoreKit.
	 */
	public static StoreKit getInstance() {
		if (s_instance == null) {
			s_instance = new StoreKit();
		}
		
		return s_instance;
	}
}
