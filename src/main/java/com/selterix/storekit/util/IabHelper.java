/*
 * Drives the Play Store in-app billing service, version 3, for "inapp" items only. startSetup
 * binds the service and checks support on a worker thread; queryInventoryAsync and consumeAsync
 * make their remote calls on new threads and post results to the main thread through
 * m_mainHandler. launchPurchaseFlow asks for a buy intent on the calling thread and opens the
 * purchase screen, keeping its listener and request code until handleActivityResult matches them.
 * Purchases count only when their signature verifies against the RSA public key given to the
 * constructor. Setup must succeed before other calls, since they all use m_service; dispose
 * unbinds and drops any pending purchase.
 */
package com.selterix.storekit.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the device's in-app billing service (version 3) for one app, "inapp" items only.
 * Setup, inventory queries and consumes report to their listener on the main thread. A purchase
 * reports either at once from launchPurchaseFlow or later from handleActivityResult.
 */
public class IabHelper {

	/* Types ============================================================================ */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}
	
	public interface QueryInventoryFinishedListener {
		/**
		 * inventory is null when result is a failure.
		 */
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}
	
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
	
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
	
	/* Constants ======================================================================== */
	private static final String kLogTag = "IabHelper";
	
	/**
	 * Sent with every service call; startSetup confirms the service supports it.
	 */
	private static final int kApiVersion = 3;
	/**
	 * The only product type queried, bought and consumed; subscriptions are never requested.
	 */
	private static final String kItemType = "inapp";
	
	// Billing service response codes
	private static final int kResponse_OK = 0;
	/**
	 * Also used by startSetup when binding fails or the service connects without a binder.
	 */
	private static final int kResponse_BillingUnavailable = 3;
	
	// Helper error codes
	private static final int kError_RemoteException = -1001;
	private static final int kError_BadResponse = -1002;
	private static final int kError_VerificationFailed = -1003;
	private static final int kError_SendIntentFailed = -1004;
	/**
	 * The only public error code, so callers outside the package can tell a cancelled purchase
	 * from a failure.
	 */
	public static final int kError_UserCancelled = -1005;
	private static final int kError_UnknownPurchaseResponse = -1006;
	
	// Bundle and intent keys
	private static final String kKey_ResponseCode = "RESPONSE_CODE";
	/**
	 * Parallel lists in a getPurchases bundle: entry n of the signature list signs entry n of the
	 * data list.
	 */
	private static final String kKey_PurchaseDataList = "INAPP_PURCHASE_DATA_LIST";
	private static final String kKey_SignatureList = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Present while more owned items remain; queryPurchases keeps asking until it is empty or
	 * absent.
	 */
	private static final String kKey_ContinuationToken = "INAPP_CONTINUATION_TOKEN";
	private static final String kKey_PurchaseData = "INAPP_PURCHASE_DATA";
	private static final String kKey_Signature = "INAPP_DATA_SIGNATURE";
	
	/* Variables ======================================================================== */
	private final Context m_context;
	/**
	 * Base64 of an X.509-encoded RSA key; verifyPurchase decodes it again on each check.
	 */
	private final String m_sPublicKey;
	/**
	 * Lets worker threads hand listener calls back to the main thread.
	 */
	private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
	
	private boolean m_bDebugLog = false;
	
	private ServiceConnection m_serviceConn = null;
	/**
	 * True only when bindService succeeded; dispose unbinds only then, since unbinding a
	 * connection that was never bound throws.
	 */
	private boolean m_bBound = false;
	/**
	 * Set by the connection callbacks on the main thread and read by callers on other threads,
	 * hence volatile; null before connecting and after a disconnect or dispose.
	 */
	private volatile IInAppBillingService m_service = null;
	
	// The purchase waiting for handleActivityResult; m_purchaseListener is null when none is.
	private int m_nPurchaseRequestCode = 0;
	private OnIabPurchaseFinishedListener m_purchaseListener = null;
	
	
	/* Constructor ====================================================================== */
	public IabHelper(Context ctx, String base64PublicKey) {
		m_context = ctx;
		m_sPublicKey = base64PublicKey;
	}
	
	
	/* Public Methods =================================================================== */
	public void enableDebugLogging(boolean bEnable) {
		m_bDebugLog = bEnable;
	}
	
	/**
	 * The listener hears at once on the calling thread if binding fails; otherwise it hears on the
	 * main thread after the service connects and answers isBillingSupported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		
		m_serviceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// asInterface returns null for a null binder, which is reported just below.
				final IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				m_service = service;
				if (service == null) {
					listener.onIabSetupFinished(new IabResult(kResponse_BillingUnavailable, "Billing service connected without a binder."));
					return;
				}
				
				logDebug("Billing service connected.");
				// isBillingSupported is a remote call, so it runs off the main thread and its
				// answer goes back through postSetupFinished.
				new Thread(new Runnable() {
					@Override
					public void run() {
						IabResult result;
						try {
							int nResponse = service.isBillingSupported(kApiVersion, m_context.getPackageName(), kItemType);
							if (nResponse == kResponse_OK) {
								result = new IabResult(nResponse, "Setup successful.");
							} else {
								result = new IabResult(nResponse, "Billing v3 is not supported for in-app items.");
							}
						} catch (RemoteException e) {
							result = new IabResult(kError_RemoteException, "RemoteException while setting up in-app billing.");
						}
						postSetupFinished(listener, result);
					}
				}).start();
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				m_service = null;
			}
		};
		
		// setPackage makes the intent explicit, as bindService requires, and limits the binding to
		// the Play Store package.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		m_bBound = m_context.bindService(intent, m_serviceConn, Context.BIND_AUTO_CREATE);
		if (!m_bBound) {
			listener.onIabSetupFinished(new IabResult(kResponse_BillingUnavailable, "Billing service unavailable on device."));
		}
	}
	
	/**
	 * Passes no extra SKUs, so no details query runs even when querySkuDetails is true.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener);
	}
	
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Snapshot taken on the calling thread; a later disconnect does not change the service the
		// worker uses.
		final IInAppBillingService service = m_service;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(service, inventory);
					// Details are fetched only after owned items succeed, only when asked and only
					// for a non-empty list; otherwise the inventory holds purchases alone.
					if (result.isSuccess() && querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
						result = querySkuDetails(service, moreSkus, inventory);
					}
				} catch (RemoteException e) {
					result = new IabResult(kError_RemoteException, "RemoteException while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(kError_BadResponse, "Error parsing JSON response while refreshing inventory.");
				}
				
				final IabResult finalResult = result;
				// A failed query hands the listener null, never a partial inventory, even when
				// some purchases were added before the failure.
				final Inventory finalInventory = result.isSuccess() ? inventory : null;
				m_mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Failures before the screen opens report to the listener at once, with a null purchase;
	 * otherwise the listener waits for handleActivityResult with the same requestCode.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Launching purchase flow for " + sku);
		try {
			// extraData travels as the purchase's developer payload.
			Bundle buyBundle = m_service.getBuyIntent(kApiVersion, m_context.getPackageName(), sku, kItemType, extraData);
			int nResponse = getResponseCode(buyBundle);
			if (nResponse != kResponse_OK) {
				Log.e(kLogTag, "getBuyIntent failed for " + sku + ", response " + nResponse);
				listener.onIabPurchaseFinished(new IabResult(nResponse, "Unable to buy item."), null);
				return;
			}
			
			PendingIntent buyIntent = buyBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts, so a result arriving for requestCode finds them.
			m_nPurchaseRequestCode = requestCode;
			m_purchaseListener = listener;
			act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			// Cleared so a later result for the same code is not taken for this failed launch.
			m_purchaseListener = null;
			Log.e(kLogTag, "SendIntentException while launching purchase flow for " + sku);
			listener.onIabPurchaseFinished(new IabResult(kError_SendIntentFailed, "Failed to send intent."), null);
		} catch (RemoteException e) {
			Log.e(kLogTag, "RemoteException while launching purchase flow for " + sku);
			listener.onIabPurchaseFinished(new IabResult(kError_RemoteException, "Remote exception while starting purchase flow."), null);
		}
	}
	
	/**
	 * Returns false when requestCode is not the pending purchase's, so the caller handles it.
	 * Otherwise reports the purchase result to its listener and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_purchaseListener == null || requestCode != m_nPurchaseRequestCode) {
			return false;
		}
		
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		// Cleared before reporting, so each launched purchase reports at most once and the
		// listener may start another purchase.
		m_purchaseListener = null;
		
		// Backing out of the purchase screen may return no data at all.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(kError_UserCancelled, "User canceled."), null);
			return true;
		}
		
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(kError_BadResponse, "Null data in IAB activity result."), null);
			return true;
		}
		
		// getResponseCode treats missing extras as OK, so a RESULT_OK without a code goes on to
		// the purchase data checks.
		int nResponse = getResponseCode(data.getExtras());
		logDebug("Purchase result: resultCode " + resultCode + ", response " + nResponse);
		
		// Three outcomes: RESULT_OK with response 0 parses and verifies; RESULT_OK with, say,
		// response 7 reports IabResult(7) and no purchase; any other result code reports
		// kError_UnknownPurchaseResponse.
		if (resultCode == Activity.RESULT_OK && nResponse == kResponse_OK) {
			String sPurchaseData = data.getStringExtra(kKey_PurchaseData);
			String sSignature = data.getStringExtra(kKey_Signature);
			if (sPurchaseData == null || sSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(kError_BadResponse, "IAB returned null purchase data or signature."), null);
				return true;
			}
			
			Purchase purchase;
			try {
				// Parsed before verification so the SKU is available for the failure message.
				purchase = new Purchase(sPurchaseData, sSignature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(kError_BadResponse, "Failed to parse purchase data."), null);
				return true;
			}
			
			if (!verifyPurchase(sPurchaseData, sSignature)) {
				Log.e(kLogTag, "Purchase signature verification FAILED for sku " + purchase.getSku());
				// Unlike other failures, the unverified purchase is still passed along, with a
				// failure result; callers must check result before granting the item.
				listener.onIabPurchaseFinished(new IabResult(kError_VerificationFailed, "Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			
			listener.onIabPurchaseFinished(new IabResult(kResponse_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(nResponse, "Problem purchasing item."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(kError_UnknownPurchaseResponse, "Unknown purchase response."), null);
		}
		return true;
	}
	
	/**
	 * Consumes by the purchase's token on a worker thread and reports on the main thread, with the
	 * purchase first in the listener's arguments; the service is taken from m_service on the
	 * calling thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService service = m_service;
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					int nResponse = service.consumePurchase(kApiVersion, m_context.getPackageName(), purchase.getToken());
					if (nResponse == kResponse_OK) {
						result = new IabResult(nResponse, "Successful consume of sku " + purchase.getSku());
					} else {
						result = new IabResult(nResponse, "Error consuming sku " + purchase.getSku());
					}
				} catch (RemoteException e) {
					result = new IabResult(kError_RemoteException, "Remote exception while consuming sku " + purchase.getSku());
				}
				
				final IabResult finalResult = result;
				m_mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Unbinds only when bound. Afterwards m_service is null, so startSetup must run again before
	 * other calls, and a late purchase result makes handleActivityResult return false.
	 */
	public void dispose() {
		logDebug("Disposing.");
		if (m_bBound) {
			m_context.unbindService(m_serviceConn);
			m_bBound = false;
		}
		m_serviceConn = null;
		m_service = null;
		m_purchaseListener = null;
	}
	
	
	/* Private Methods ================================================================== */
	private void postSetupFinished(final OnIabSetupFinishedListener listener, final IabResult result) {
		m_mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}
	
	/**
	 * Adds every owned item whose signature verifies, following continuation tokens.
	 */
	private IabResult queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
		// A null token asks for the first page; each response's non-empty token asks for the next.
		String sContinuationToken = null;
		do {
			Bundle ownedItems = service.getPurchases(kApiVersion, m_context.getPackageName(), kItemType, sContinuationToken);
			int nResponse = getResponseCode(ownedItems);
			if (nResponse != kResponse_OK) {
				return new IabResult(nResponse, "Error refreshing inventory (querying owned items).");
			}
			
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(kKey_PurchaseDataList);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(kKey_SignatureList);
			// The lists must pair one to one; any missing list or length mismatch fails the whole
			// query.
			if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
				return new IabResult(kError_BadResponse, "Bad response while querying owned items.");
			}
			
			for (int n = 0; n < purchaseDataList.size(); n++) {
				String sPurchaseData = purchaseDataList.get(n);
				String sSignature = signatureList.get(n);
				// An item that fails verification is skipped with a warning instead of failing the
				// query.
				if (!verifyPurchase(sPurchaseData, sSignature)) {
					Log.w(kLogTag, "Purchase signature verification FAILED, not adding: " + sPurchaseData);
					continue;
				}
				// Inventory keys by SKU, so a later entry for the same SKU replaces an earlier
				// one; unparsable JSON throws and fails the whole query.
				inventory.addPurchase(new Purchase(sPurchaseData, sSignature));
			}
			
			sContinuationToken = ownedItems.getString(kKey_ContinuationToken);
		} while (!TextUtils.isEmpty(sContinuationToken));
		
		return new IabResult(kResponse_OK, "Inventory refresh successful.");
	}
	
	private IabResult querySkuDetails(IInAppBillingService service, List<String> skus, Inventory inventory) throws RemoteException, JSONException {
		Bundle querySkus = new Bundle();
		// Copied because putStringArrayList takes an ArrayList; all SKUs go in one request.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		
		Bundle skuDetails = service.getSkuDetails(kApiVersion, m_context.getPackageName(), kItemType, querySkus);
		int nResponse = getResponseCode(skuDetails);
		if (nResponse != kResponse_OK) {
			return new IabResult(nResponse, "Error refreshing inventory (querying prices of items).");
		}
		
		ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
		if (detailsList == null) {
			return new IabResult(kError_BadResponse, "Bad response while querying prices of items.");
		}
		
		for (String sDetails : detailsList) {
			// A malformed entry throws JSONException, which queryInventoryAsync reports as
			// kError_BadResponse with no inventory.
			inventory.addSkuDetails(new SkuDetails(sDetails));
		}
		return new IabResult(kResponse_OK, "Inventory refresh successful.");
	}
	
	/**
	 * RESPONSE_CODE may come as Integer or Long; a missing one (or a missing bundle) means OK.
	 */
	private static int getResponseCode(Bundle bundle) {
		Object response = bundle != null ? bundle.get(kKey_ResponseCode) : null;
		if (response == null) {
			return kResponse_OK;
		} else if (response instanceof Integer) {
			return (Integer) response;
		} else if (response instanceof Long) {
			// A Long is narrowed with intValue, so 7L becomes 7.
			return ((Long) response).intValue();
		}
		Log.e(kLogTag, "Unexpected type for RESPONSE_CODE: " + response.getClass().getName());
		// Any other type counts as a bad response rather than success.
		return kError_BadResponse;
	}
	
	/**
	 * True only when sSignature is a valid SHA1withRSA signature of sPurchaseData under the public
	 * key given to the constructor. Any failure along the way, including a missing key, is false.
	 */
	private boolean verifyPurchase(String sPurchaseData, String sSignature) {
		try {
			// Both Base64 strings use Base64.DEFAULT; an undecodable one throws
			// IllegalArgumentException and ends up as false below.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_sPublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON as received, so verification
			// must use that string, not a re-serialized object.
			verifier.update(sPurchaseData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(sSignature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(kLogTag, "Signature check failed: " + e);
			return false;
		}
	}
	
	private void logDebug(String sMessage) {
		if (m_bDebugLog) {
			Log.d(kLogTag, sMessage);
		}
	}
}
