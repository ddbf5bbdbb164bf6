/*
 * Checks the replies of the simple ApiClient commands, each against a freshly started
 * MainActivity. Every test sends JSON content and reads the parsed reply, where result 0 means
 * success and 1 means an error. The permission tests show a command that waits for the user: no
 * reply comes until answer returns the outcome of the permission screen the app opened.
 */
package com.gamepower7.flyon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;

import java.util.Locale;

import org.junit.Test;

public class CommandsTest extends AppTest {

    @Test
    public void authServerInfoAnswersPlatformValuesAndSettings() throws Exception {
        // The platform id, exChange and moneyType are checked against fixed values. The settings
        // are compared with the app's resources, so changing those resources does not break this
        // test.
        JsonObject response = run("AuthServerInfo", "{}");
        assertEquals(0, response.get("result").getAsInt());
        assertEquals(1, response.get("platformId").getAsInt());
        assertEquals(m_activity.getString(R.string.gateServerApiUrl), response.get("gateServerApiUrl").getAsString());
        assertEquals(m_activity.getString(R.string.assetBundlePath), response.get("assetBundlePath").getAsString());
        assertEquals(m_activity.getResources().getInteger(R.integer.serviceCode), response.get("serviceCode").getAsInt());
        assertEquals(m_activity.getResources().getInteger(R.integer.serviceMode), response.get("serviceMode").getAsInt());
        assertFalse(response.get("exChange").getAsBoolean());
        assertEquals(3, response.get("moneyType").getAsInt());
    }

    @Test
    public void systemLanguageAnswersTheDefaultLocale() throws Exception {
        // The JVM default locale is saved here and restored in finally, so later tests do not run
        // in Korean.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.KOREA);
        try {
            JsonObject response = run("SystemLanguage", "{}");
            assertEquals(m_activity.getResources().getInteger(R.integer.serviceCode), response.get("serviceCode").getAsInt());
            // The reply carries the language code alone ("ko") and, under values, the
            // Locale.toString form ("ko_KR").
            assertEquals("ko", response.get("SystemLanguage").getAsString());
            assertEquals("ko_KR", response.get("values").getAsString());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void clipboardCopiesTheCoupon() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The reply key is spelled "isTextCapy", exactly as the app sends it.
        assertTrue(run("Clipboard", "{\"couponText\":\"ABC-123\"}").get("isTextCapy").getAsBoolean());
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // An empty coupon counts as not copied.
        assertFalse(run("Clipboard", "{\"couponText\":\"\"}").get("isTextCapy").getAsBoolean());
    }

    @Test
    public void sendTrackingNeedsAToken() throws Exception {
        assertEquals(0, run("SendTracking", "{\"locationId\":\"title\",\"token\":\"t1\",\"value\":\"1\"}").get("result").getAsInt());
        // An empty token gives result 1, with an errMsg that names the field in single quotes. A
        // null value is not what fails.
        JsonObject response = run("SendTracking", "{\"locationId\":\"title\",\"token\":\"\",\"value\":null}");
        assertEquals(1, response.get("result").getAsInt());
        assertTrue(response.get("errMsg").getAsString().contains("'token'"));
    }

    @Test
    public void loggingAnswersAtOnceAndNeedsContent() throws Exception {
        assertEquals(0, run("Logging", "{\"content\":\"hello\"}").get("result").getAsInt());
        // Leaving out content gives result 1 instead of no reply.
        assertEquals(1, run("Logging", "{}").get("result").getAsInt());
    }

    @Test
    public void unknownCommandsAndBadJsonAnswerErrors() throws Exception {
        assertEquals(1, run("NoSuch", "{}").get("result").getAsInt());
        // Truncated JSON, the literal null and a number where a string belongs each give result 1,
        // not a missing reply.
        assertEquals(1, run("Clipboard", "{\"couponText\":").get("result").getAsInt());
        assertEquals(1, run("Clipboard", "null").get("result").getAsInt());
        assertEquals(1, run("Clipboard", "{\"couponText\":5}").get("result").getAsInt());
    }

    @Test
    public void accessAuthorityAnswersAtOnceWhenGranted() throws Exception {
        // Once the permission is granted, no request screen opens and both commands answer at
        // once, with checkpermission as the string "true".
        shadowOf(m_application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("true", run("AccessAuthority", "{}").get("checkpermission").getAsString());
        assertEquals("true", run("AccessAuthorityRetry", "{}").get("checkpermission").getAsString());
    }

    @Test
    public void accessAuthorityAsksAndAnswersTheUsersChoice() throws Exception {
        send("AccessAuthority", "{}");
        // No reply comes while the permission request is still open.
        assertNull(next(200));
        // The user denies, and the reply carries "false".
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("false", next(1000).get("checkpermission").getAsString());

        send("AccessAuthorityRetry", "{}");
        assertNull(next(200));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("true", next(1000).get("checkpermission").getAsString());
        // After the granted reply nothing more arrives, so a retry answers only once.
        assertNull(next(200));
    }

    private void answerPermission(int nResult) {
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // Builds the result a permission request returns: the asked names, plus one result per
        // name in the same order.
        answer(Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { nResult }));
    }
}
