/*
 * Base for the app's Robolectric tests. Before each test it builds MainActivity from a plain
 * intent, and subclasses drive it through ApiClient commands whose string replies collect in one
 * shared queue. Replies can depend on work posted to the main looper, so next runs that looper
 * between short polls on the test thread. nextScreen and answer read, and reply to, the activities
 * the app started, as Robolectric's shadows record them. The expected order is send, then next or
 * nextScreen, then answer for a screen opened for a result.
 */
package com.gamepower7.flyon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selterix.api.ApiClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts MainActivity as the game does and plays the game's part: commands, screens, answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Every send adds to this one queue and nothing clears it, so a late or extra reply from one
     * step is what the next call to next returns.
     */
    protected final BlockingQueue<String> m_responses = new LinkedBlockingQueue<>();
    protected final Application m_application = RuntimeEnvironment.getApplication();
    protected MainActivity m_activity;

    @Before
    public void startApp() {
        // The intent has no action or data. Subclasses call open again to rebuild the activity,
        // which replaces m_activity.
        open(new Intent(m_application, MainActivity.class));
    }

    protected void open(Intent intent) {
        // setup drives the activity through create, start and resume, so the app's start-up work
        // has run before the test goes on.
        m_activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected JsonObject run(String sCommand, String sContent) throws InterruptedException {
        send(sCommand, sContent);
        // Waits up to 5 s. On a timeout the result is null, and a caller that reads a field from
        // it fails with a NullPointerException.
        return next(5000);
    }

    protected void send(String sCommand, String sContent) {
        // The callback may run on any thread. LinkedBlockingQueue lets it add without extra
        // locking.
        ApiClient.getInstance().run(sCommand, sContent, m_responses::add);
    }

    /** The next response, running the main looper while waiting; null when none came in time. */
    protected JsonObject next(long lMillis) throws InterruptedException {
        long lDeadline = System.currentTimeMillis() + lMillis;
        String sResponse = null;
        while (sResponse == null && System.currentTimeMillis() < lDeadline) {
            // Runs the tasks queued on the main looper, so callbacks the app posted there can
            // deliver their replies.
            shadowOf(Looper.getMainLooper()).idle();
            // Each round waits at most 20 ms. For example, 100 ms gives about five rounds of idle
            // and poll.
            sResponse = m_responses.poll(20, TimeUnit.MILLISECONDS);
        }
        // A last idle lets work queued alongside the reply run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // The reply must be a JSON object; any other JSON value makes getAsJsonObject throw.
        return sResponse == null ? null : JsonParser.parseString(sResponse).getAsJsonObject();
    }

    /** The next screen the app opened, or null. */
    protected Intent nextScreen() {
        shadowOf(Looper.getMainLooper()).idle();
        // This removes the intent from Robolectric's record, so each started screen is returned
        // only once.
        return shadowOf(m_application).getNextStartedActivity();
    }

    /** The user returns from the last screen opened for a result. */
    protected void answer(int nResultCode, Intent data) {
        // Precondition: a screen was started for a result. Otherwise request is null and
        // request.intent throws.
        ShadowActivity.IntentForResult request = shadowOf(m_activity).getNextStartedActivityForResult();
        // receiveResult routes the result to the activity's onActivityResult with the request code
        // of that start.
        shadowOf(m_activity).receiveResult(request.intent, nResultCode, data);
    }
}
