/*
 * Tests StoreKit against a BillingService bound through Robolectric, using purchase data signed
 * with RSA keys made once for the class. s_storeKeys matches the public key given to init, and
 * data signed with s_otherKeys is expected to be turned away. Each test resets the StoreKit
 * singleton by reflection, and ready then installs a service and waits for a successful init.
 * purchase waits for the IntentSender request behind the store's purchase screen. The result then
 * goes in through handleActivityResult or through the activity's onActivityResult.
 */
package com.gamepower7.flyon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selterix.storekit.StoreKit;
import com.selterix.stub.BillingService;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class StoreKitTest extends AppTest {
    private static final KeyPair s_storeKeys = generateKeys();
    private static final KeyPair s_otherKeys = generateKeys();
    /**
     * The X.509-encoded public key, in Base64 without line breaks, is the form init receives.
     */
    private static final String s_sPublicKey = Base64.encodeToString(s_storeKeys.getPublic().getEncoded(), Base64.NO_WRAP);

    private StoreKit m_storeKit;

    /** A store the test has paid at: it owns the purchases the test signs. */
    private static class PaidBillingService extends BillingService {
        /**
         * Keyed by purchase token "token-<sku>"; each value holds the purchase JSON and its
         * signature. LinkedHashMap keeps the order in which own was called.
         */
        final Map<String, String[]> m_owned = new LinkedHashMap<>();

        PaidBillingService(Context context) {
            super(context);
        }

        void own(String sSku, PrivateKey key) throws Exception {
            String sJson = purchaseJson(sSku);
            // The key matches the purchaseToken in purchaseJson, so consume finds the same entry.
            m_owned.put("token-" + sSku, new String[] { sJson, sign(sJson, key) });
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Appends to the two lists in the base bundle, so the base bundle must already hold
            // both lists.
            Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
            for (String[] purchase : m_owned.values()) {
                bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase[0]);
                bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(purchase[1]);
            }
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Removing an owned token returns 0. Tokens this store does not own fall back to the
            // base answer.
            return m_owned.remove(purchaseToken) != null ? 0 : super.consumePurchase(apiVersion, packageName, purchaseToken);
        }
    }

    @Before
    public void freshStoreKit() throws Exception {
        // Clears the private static s_instance so getInstance builds a new StoreKit for each test.
        Field instance = StoreKit.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        m_storeKit = StoreKit.getInstance();
        // This relies on JUnit running AppTest's @Before first, so m_activity is already built
        // here.
        m_storeKit.setMainActivity(m_activity);
    }

    @Test
    public void initSetsUpOnceAndCanBeRetriedWithoutAService() throws Exception {
        // Even with no service installed, init returns true, then reports result 1 with an errMsg.
        assertTrue(m_storeKit.init(s_sPublicKey, m_responses::add));
        JsonObject failed = next(5000);
        assertEquals(1, failed.get("result").getAsInt());
        assertTrue(failed.has("errMsg"));

        install(new BillingService(m_application));
        // Because the first init failed, init is accepted again once a service is installed.
        assertTrue(m_storeKit.init(s_sPublicKey, m_responses::add));
        assertEquals(0, next(5000).get("result").getAsInt());
        // Once set up, a further init returns false.
        assertFalse(m_storeKit.init(s_sPublicKey, m_responses::add));
    }

    @Test
    public void getProductsListsCatalogProductsOnly() throws Exception {
        ready(new BillingService(m_application));
        // Ids are separated by "/". gem_99 is not in the catalog and is left out, and the order of
        // the others is kept.
        m_storeKit.getProducts("gem_10/gem_50/gem_99", m_responses::add);
        JsonArray products = next(5000).getAsJsonArray("products");
        assertEquals(2, products.size());
        JsonObject gem10 = products.get(0).getAsJsonObject();
        assertEquals("gem_10", gem10.get("productId").getAsString());
        assertEquals("inapp", gem10.get("type").getAsString());
        assertEquals("$0.99", gem10.get("price").getAsString());
        // The price in micros is 0.99 × 1,000,000 = 990000.
        assertEquals(990000, gem10.get("priceAmountMicros").getAsLong());
        assertEquals("USD", gem10.get("priceCurrencyCode").getAsString());
        assertEquals("10 Gems", gem10.get("title").getAsString());
        assertEquals("gem_50", products.get(1).getAsJsonObject().get("productId").getAsString());
    }

    @Test
    public void unpaidStoreOwnsNothingAndTakesNoPayment() throws Exception {
        ready(new BillingService(m_application));
        m_storeKit.getPurchase("gem_10", m_responses::add);
        // When nothing is owned, purchase is an empty string.
        assertEquals("", next(5000).get("purchase").getAsString());
        m_storeKit.getAllPurchases(m_responses::add);
        assertEquals(0, next(5000).getAsJsonArray("purchases").size());
        m_storeKit.consume("gem_10", m_responses::add);
        JsonObject consumed = next(5000);
        // Consuming something not owned gives kResult_NotExists, and the reply repeats the
        // productId.
        assertEquals(StoreKit.kResult_NotExists, consumed.get("result").getAsInt());
        assertEquals("gem_10", consumed.get("productId").getAsString());

        purchase("gem_10");
        // handleActivityResult returns true for the purchase request code.
        assertTrue(m_storeKit.handleActivityResult(StoreKit.kRequestCode_Purchase, Activity.RESULT_CANCELED, null));
        assertEquals(StoreKit.kResult_Canceled, next(1000).get("result").getAsInt());
        purchase("gem_10");
        // RESULT_OK with empty data is reported as an error.
        m_storeKit.handleActivityResult(StoreKit.kRequestCode_Purchase, Activity.RESULT_OK, new Intent());
        assertEquals(StoreKit.kResult_Error, next(1000).get("result").getAsInt());
    }

    @Test
    public void paidStoreOwnsSignedPurchasesUntilConsumed() throws Exception {
        PaidBillingService store = new PaidBillingService(m_application);
        store.own("gem_10", s_storeKeys.getPrivate());
        // gem_50's signature comes from the wrong key.
        store.own("gem_50", s_otherKeys.getPrivate());
        ready(store);

        m_storeKit.getAllPurchases(m_responses::add);
        JsonArray purchases = next(5000).getAsJsonArray("purchases");
        // Only the purchase signed with the matching key is listed.
        assertEquals(1, purchases.size());
        assertEquals(store.m_owned.get("token-gem_10")[1], purchases.get(0).getAsJsonObject().get("signature").getAsString());
        m_storeKit.getPurchase("gem_10", m_responses::add);
        // purchaseData is the raw purchase JSON string.
        assertEquals(purchaseJson("gem_10"), next(5000).getAsJsonObject("purchase").get("purchaseData").getAsString());

        m_storeKit.consume("gem_10", m_responses::add);
        assertEquals(0, next(5000).get("result").getAsInt());
        m_storeKit.getPurchase("gem_10", m_responses::add);
        // Consume removed the token from m_owned, so the purchase is gone.
        assertEquals("", next(5000).get("purchase").getAsString());
    }

    @Test
    public void purchaseTakesOnlyAResultSignedByTheStore() throws Exception {
        ready(new BillingService(m_application));
        purchase("gem_10");
        // The result goes through the activity, so this also checks that the activity passes
        // purchase results to StoreKit.
        m_activity.onActivityResult(StoreKit.kRequestCode_Purchase, Activity.RESULT_OK, purchaseResult("gem_10", s_storeKeys.getPrivate()));
        JsonObject bought = next(1000);
        assertEquals(0, bought.get("result").getAsInt());
        assertEquals(purchaseJson("gem_10"), bought.get("purchaseData").getAsString());
        // skuDetails is a JSON string that holds the product's id.
        assertTrue(bought.get("skuDetails").getAsString().contains("\"productId\":\"gem_10\""));

        purchase("gem_10");
        m_activity.onActivityResult(StoreKit.kRequestCode_Purchase, Activity.RESULT_OK, purchaseResult("gem_10", s_otherKeys.getPrivate()));
        // Data signed with s_otherKeys is turned away with kResult_Error.
        assertEquals(StoreKit.kResult_Error, next(1000).get("result").getAsInt());
    }

    @Test
    public void disposeDropsTheHelperUntilInitAgain() throws Exception {
        ready(new BillingService(m_application));
        m_storeKit.dispose();
        // After dispose, StoreKit no longer claims the purchase request code.
        assertFalse(m_storeKit.handleActivityResult(StoreKit.kRequestCode_Purchase, Activity.RESULT_CANCELED, null));
        // A fresh init after dispose works again.
        ready(new BillingService(m_application));
        m_storeKit.getProducts("gem_10", m_responses::add);
        assertEquals(1, next(5000).getAsJsonArray("products").size());
    }

    private void install(BillingService service) {
        shadowOf(m_application).setComponentNameAndServiceForBindServiceForIntent(Example.kBillingIntent, new ComponentName("com.android.vending", "BillingService"), service);
    }

    private void ready(BillingService service) throws Exception {
        install(service);
        m_storeKit.init(s_sPublicKey, m_responses::add);
        // Precondition for what follows: init succeeded.
        assertEquals(0, next(5000).get("result").getAsInt());
    }

    /** Starts a purchase and checks that the store's purchase screen opened for it. */
    private void purchase(String sSku) throws Exception {
        // Compared by identity to spot the new IntentSender request that purchase makes.
        Object before = shadowOf(m_activity).getLastIntentSenderRequest();
        m_storeKit.purchase(sSku, "payload", m_responses::add);
        // Runs the looper in 20 ms steps until a new IntentSender request appears or 5 s pass.
        for (long lDeadline = System.currentTimeMillis() + 5000; shadowOf(m_activity).getLastIntentSenderRequest() == before && System.currentTimeMillis() < lDeadline; )
            next(20);
        // The store's purchase screen is also recorded as a started activity, with the sku as an
        // extra.
        Intent screen = nextScreen();
        assertEquals(BillingService.kPurchaseAction, screen.getAction());
        assertEquals(sSku, screen.getStringExtra("sku"));
    }

    private static Intent purchaseResult(String sSku, PrivateKey key) throws Exception {
        String sJson = purchaseJson(sSku);
        // The extras use the billing result keys, and RESPONSE_CODE 0 means success.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", sJson).putExtra("INAPP_DATA_SIGNATURE", sign(sJson, key));
    }

    private static String purchaseJson(String sSku) {
        return "{\"orderId\":\"order-" + sSku + "\",\"productId\":\"" + sSku + "\",\"purchaseToken\":\"token-" + sSku + "\"}";
    }

    private static String sign(String sData, PrivateKey key) throws Exception {
        // SHA1withRSA is the algorithm the tests show StoreKit accepting with s_storeKeys.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(sData.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // The checked exceptions are wrapped because this runs from static field initializers.
            throw new IllegalStateException(e);
        }
    }
}
