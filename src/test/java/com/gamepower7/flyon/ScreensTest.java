/*
 * Checks which screens two commands open. nextScreen reads the started activities, and next
 * confirms the commands send no reply.
 */
package com.gamepower7.flyon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;

public class ScreensTest extends AppTest {

    @Test
    public void offerWallOpensOnlyAfterFyberInit() throws Exception {
        send("FyberOfferWall", "{}");
        // Before the init command, the offer-wall command opens nothing.
        assertNull(nextScreen());

        send("FyberInit", "{\"uid\":\"u1\",\"withSecurityToken\":\"t\"}");
        send("FyberOfferWall", "{}");
        // The uid given to init comes back as the screen's userId extra.
        assertEquals("u1", nextScreen().getStringExtra("userId"));
        assertNull(next(100));
    }

    @Test
    public void helpShiftOpensTheFaqsByProcessType() throws Exception {
        // Process types 1 and 2 both open section 12.
        for (int nType = 1; nType <= 2; nType++) {
            send("HelpShift", "{\"processType\":" + nType + ",\"accountHeroId\":\"77\",\"serverId\":\"2\"}");
            assertEquals("12", nextScreen().getStringExtra("section"));
        }
        send("HelpShift", "{\"processType\":3,\"accountHeroId\":\"77\",\"serverId\":\"2\"}");
        Intent faqs = nextScreen();
        // Type 3 opens the FAQ screen with no section, passing the ids in a config map as strings.
        assertNull(faqs.getStringExtra("section"));
        Map<?, ?> config = (Map<?, ?>) faqs.getSerializableExtra("config");
        assertEquals("77", config.get("accountHeroId"));
        assertEquals("2", config.get("serverId"));

        send("HelpShift", "{\"processType\":4,\"accountHeroId\":\"77\",\"serverId\":\"2\"}");
        // Type 4 opens nothing and sends no reply.
        assertNull(nextScreen());
        assertNull(next(100));
    }
}
