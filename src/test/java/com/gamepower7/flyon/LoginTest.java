/*
 * Tests both login commands by playing the sign-in screen each one opens. login sends the command,
 * checks the screen's action, returns the given result code and data, and reads the reply. A good
 * result gives result 0 with the ids from the data. RESULT_CANCELED gives 2 with "user canceled.".
 * RESULT_OK with an error extra gives 1 with that text.
 */
package com.gamepower7.flyon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void facebookLoginAnswersWhatTheSignInScreenReturns() throws Exception {
        // The extras use the names the sign-in screen is expected to return.
        JsonObject response = login("LoginWithFacebook", "com.facebook.LOGIN", Activity.RESULT_OK, new Intent().putExtra("application_id", "app-1").putExtra("user_id", "user-1"));
        assertEquals(0, response.get("result").getAsInt());
        assertEquals("app-1", response.get("facebookAppId").getAsString());
        assertEquals("user-1", response.get("facebookUserId").getAsString());

        assertCanceled(login("LoginWithFacebook", "com.facebook.LOGIN", Activity.RESULT_CANCELED, null));
        // A result of OK still fails when the data carries error.
        assertError("network down", login("LoginWithFacebook", "com.facebook.LOGIN", Activity.RESULT_OK, new Intent().putExtra("error", "network down")));
    }

    @Test
    public void googleLoginAnswersWhatTheSignInScreenReturns() throws Exception {
        String sAction = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
        JsonObject response = login("LoginWithGoogle", sAction, Activity.RESULT_OK, new Intent().putExtra("id", "g-1"));
        assertEquals(0, response.get("result").getAsInt());
        assertEquals("g-1", response.get("googleUserId").getAsString());

        assertCanceled(login("LoginWithGoogle", sAction, Activity.RESULT_CANCELED, null));
        assertError("network down", login("LoginWithGoogle", sAction, Activity.RESULT_OK, new Intent().putExtra("error", "network down")));
    }

    private JsonObject login(String sCommand, String sScreenAction, int nResultCode, Intent data) throws Exception {
        send(sCommand, "{}");
        // No reply comes while the sign-in screen is still open.
        assertNull(next(100));
        assertEquals(sScreenAction, nextScreen().getAction());
        answer(nResultCode, data);
        // The reply is expected within 1 s of the screen being answered.
        return next(1000);
    }

    private static void assertCanceled(JsonObject response) {
        assertEquals(2, response.get("result").getAsInt());
        assertEquals("user canceled.", response.get("errMsg").getAsString());
    }

    private static void assertError(String sMessage, JsonObject response) {
        assertEquals(1, response.get("result").getAsInt());
        assertTrue(response.get("errMsg").getAsString().contains(sMessage));
    }
}
