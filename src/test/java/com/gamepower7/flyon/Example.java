/*
 * Runs a text script of steps against the app, either from the command line or under JUnit, and
 * prints everything it sees. main passes the script path through a system property that play
 * reads, because JUnitCore gives no other way to hand the test an argument. After each line,
 * settle runs the main looper, prints replies and started screens, and records the latest request
 * for a result. m_requestIntent and m_nRequestCode carry that request from settle to the answer
 * line that follows. The activity is rebuilt on each open step, and StoreKit is pointed at it
 * every time.
 */
package com.gamepower7.flyon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.selterix.api.ApiClient;
import com.selterix.stub.BillingService;
import com.selterix.stub.InviteServer;
import com.selterix.storekit.StoreKit;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the game's part under Robolectric: starts MainActivity with the billing stand-in as the
 * device's billing service and the invite server running, then runs each line of a text file and
 * prints what comes back and every screen the app opened:
 * <pre>
 *   Command {json}             through ApiClient; {authUrl} stands for the invite server's address
 *   StoreKit method args...    init key, getProducts ids, getPurchase id, getAllPurchases,
 *                              purchase id payload, consume id, dispose
 *   answer grant|deny          the user's answer to the permission request
 *   answer ok {extras}|cancel  the user's return from the screen the app opened for a result
 *   open link                  the app opened again through a link
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The intent the app binds with to reach billing. It is public so StoreKitTest registers the
     * same binding.
     */
    public static final Intent kBillingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

    private final BlockingQueue<String> m_responses = new LinkedBlockingQueue<>();
    private final Application m_application = RuntimeEnvironment.getApplication();
    private MainActivity m_activity;
    /**
     * The intent of the last screen opened for a result. It is null when the last request came
     * through an IntentSender.
     */
    private Intent m_requestIntent;
    /**
     * Stays -1 until settle has seen any request for a result.
     */
    private int m_nRequestCode = -1;
    /**
     * Compared by identity to notice when a new IntentSender request has been made.
     */
    private ShadowActivity.IntentSenderRequest m_lastIntentSenderRequest;

    public static void main(String[] args) {
        // Same as surefire's argLine; must be set before the Robolectric runner is created.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The default script path is relative to the working directory.
        System.setProperty("example.file", args.length > 0 ? args[0] : "src/test/resources/sample.txt");
        // Runs this class's single test, play, inside this JVM.
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The exit code is 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // Any bind to kBillingIntent now reaches this BillingService, through Robolectric's
        // binding table.
        shadowOf(m_application).setComponentNameAndServiceForBindServiceForIntent(kBillingIntent, new ComponentName("com.android.vending", "BillingService"), new BillingService(m_application));
        // Port 0 lets the system pick a free port; getUrl reports the address actually bound.
        InviteServer server = InviteServer.start(0);
        // A null link still gives a VIEW intent, just one without data.
        open(null);
        for (String sLine : Files.readAllLines(Paths.get(System.getProperty("example.file")))) {
            // Blank lines and lines starting with # are skipped.
            if (sLine.isBlank() || sLine.startsWith("#"))
                continue;
            System.out.println("> " + sLine);
            // The URL is put in before splitting, so it becomes part of a word rather than
            // breaking the line apart.
            String sStep = sLine.replace("{authUrl}", server.getUrl());
            String[] words = sStep.split(" ");
            // sRest is everything after the first word and one space. For example, Logging
            // {"content":"hi"} gives {"content":"hi"}, and a line with one word gives {}.
            String sRest = words.length > 1 ? sStep.substring(words[0].length() + 1) : "{}";
            switch (words[0]) {
                case "StoreKit": storeKit(words); break;
                // For answer ok {"a":1}, words[1] is ok and sRest is ok {"a":1}. Cutting off "ok"
                // and trimming leaves {"a":1}.
                case "answer": answer(words[1], sRest.substring(words[1].length()).trim()); break;
                case "open": open(Uri.parse(words[1])); break;
                // Any other first word is sent as an ApiClient command, with sRest as its content.
                default: ApiClient.getInstance().run(words[0], sRest, m_responses::add);
            }
            // Settling after each line means a line's replies and screens print before the next
            // line runs.
            settle();
        }
        server.stop();
    }

    private void open(Uri link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, link, m_application, MainActivity.class);
        m_activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // StoreKit must use the new activity, so purchase screens start from it and their results
        // come back to it.
        StoreKit.getInstance().setMainActivity(m_activity);
    }

    private void storeKit(String[] words) {
        StoreKit storeKit = StoreKit.getInstance();
        StoreKit.IStoreKitFinishListener listener = m_responses::add;
        switch (words[1]) {
            // init's boolean return is printed here; its completion arrives later on the listener.
            case "init": System.out.println("  init returned " + storeKit.init(words[2], listener)); break;
            case "getProducts": storeKit.getProducts(words[2], listener); break;
            case "getPurchase": storeKit.getPurchase(words[2], listener); break;
            case "getAllPurchases": storeKit.getAllPurchases(listener); break;
            // The payload is optional and defaults to "". A missing id in words[2] throws
            // ArrayIndexOutOfBoundsException.
            case "purchase": storeKit.purchase(words[2], words.length > 3 ? words[3] : "", listener); break;
            case "consume": storeKit.consume(words[2], listener); break;
            case "dispose": storeKit.dispose(); break;
            default: System.out.println("  no such StoreKit method");
        }
    }

    private void answer(String sAnswer, String sExtras) {
        int nResultCode = Activity.RESULT_OK;
        Intent data = new Intent();
        switch (sAnswer) {
            case "grant":
            case "deny":
                // Precondition: the last request for a result was the permission request. Its
                // names are read so the reply matches exactly what was asked.
                String[] permissions = m_requestIntent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[permissions.length];
                // Every permission gets the same result.
                Arrays.fill(results, sAnswer.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // A grant is also recorded on the shadow application, so later permission checks
                // see it as granted.
                if (sAnswer.equals("grant"))
                    shadowOf(m_application).grantPermissions(permissions);
                data.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                break;
            case "ok":
                // A number value is put as an int, so 1.5 becomes 1. Any other primitive is put as
                // a string. An object or array value throws.
                for (Map.Entry<String, JsonElement> extra : JsonParser.parseString(sExtras.isEmpty() ? "{}" : sExtras).getAsJsonObject().entrySet()) {
                    if (extra.getValue().getAsJsonPrimitive().isNumber())
                        data.putExtra(extra.getKey(), extra.getValue().getAsInt());
                    else
                        data.putExtra(extra.getKey(), extra.getValue().getAsString());
                }
                break;
            default:
                // Any other word, such as cancel, returns RESULT_CANCELED with null data.
                nResultCode = Activity.RESULT_CANCELED;
                data = null;
        }
        // A screen started through an IntentSender has no request intent to answer.
        if (m_requestIntent != null)
            shadowOf(m_activity).receiveResult(m_requestIntent, nResultCode, data);
        else
            m_activity.onActivityResult(m_nRequestCode, nResultCode, data);
    }

    /** Waits up to 2 s for the line's effects, then prints the responses and the screens opened. */
    private void settle() throws InterruptedException {
        // A line gets at most 2 s to produce output.
        long lDeadline = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < lDeadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean bSeen = false;
            String sResponse = m_responses.poll(20, TimeUnit.MILLISECONDS);
            // The first poll waits up to 20 ms; the loop then drains whatever else is queued
            // without waiting.
            for (; sResponse != null; sResponse = m_responses.poll()) {
                System.out.println("  " + sResponse);
                bSeen = true;
            }
            ShadowActivity.IntentForResult forResult;
            // All pending requests are drained, and only the last one is kept for answer.
            while ((forResult = shadowOf(m_activity).getNextStartedActivityForResult()) != null) {
                m_requestIntent = forResult.intent;
                m_nRequestCode = forResult.requestCode;
            }
            // A new IntentSender request clears m_requestIntent, so answer falls back to calling
            // onActivityResult with this request code.
            if (shadowOf(m_activity).getLastIntentSenderRequest() != m_lastIntentSenderRequest) {
                m_lastIntentSenderRequest = shadowOf(m_activity).getLastIntentSenderRequest();
                m_requestIntent = null;
                m_nRequestCode = m_lastIntentSenderRequest.requestCode;
            }
            Intent intent;
            // Started screens are printed and removed, so each one prints once.
            while ((intent = shadowOf(m_application).getNextStartedActivity()) != null) {
                System.out.println("  screen: " + describe(intent));
                bSeen = true;
            }
            if (bSeen)
                lDeadline = Math.min(lDeadline, System.currentTimeMillis() + 200);
        }
    }

    private static String describe(Intent intent) {
        // String.valueOf prints "null" for an intent without an action.
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null)
            sb.append(' ').append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Sorting the keys keeps the printed output the same from run to run.
            for (String sKey : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(sKey);
                // A nested Intent, such as a chooser's target, is described recursively in
                // brackets. String arrays go through Arrays.toString, and any other value uses its
                // toString.
                sb.append(' ').append(sKey).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value instanceof String[] ? Arrays.toString((String[]) value) : value);
            }
        }
        return sb.toString();
    }
}
