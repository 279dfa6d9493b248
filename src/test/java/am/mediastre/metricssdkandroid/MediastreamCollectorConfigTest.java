/*
 * Checks how MediastreamCollectorConfig is built from a JSON object, a content id and a live flag.
 * It covers which ids and player type the config reads and which missing values it refuses with an
 * IllegalArgumentException, in what order. It also checks the query string the config builds for a
 * start request.
 */
package am.mediastre.metricssdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediastreamCollectorConfigTest {

    @Test
    public void readsTheIdsAndThePlayerTypeFromJson() throws Exception {
        // The parser accepts the single-quoted values and unquoted keys used in these test
        // strings.
        MediastreamCollectorConfig config = new MediastreamCollectorConfig(new JSONObject(
                "{MDSTRMUID:'u',MDSTRMSID:'s',MDSTRMPID:'p',account:'a',player:{type:'audio'}}"),
                "content", null);

        assertEquals("u", config.getMDSTRMUID());
        assertEquals("s", config.getMDSTRMSID());
        assertEquals("p", config.getMDSTRMPID());
        assertEquals("a", config.getAccount());
        assertEquals("content", config.getId());
        assertEquals("audio", config.getContentType());
        // The live flag was passed as null, and it reads back as false.
        assertFalse(config.getLive());
    }

    @Test
    public void refusesEachMissingRequiredValueInOrder() throws Exception {
        JSONObject json = new JSONObject();
        String[][] steps = {{"MDSTRMUID", "MDSTRMUID can't be null"}, {"MDSTRMSID", "MDSTRMSID can't be null"},
                {"MDSTRMPID", "MDSTRMPID can't be null"}, {"account", "Account can't be null"}};
        // Each step expects the message for the first missing key and then adds that key. So the
        // refusals must come in this order: the three ids, then the account, then the id argument.
        for (String[] step : steps) {
            assertRefused(json, "content", step[1]);
            json.put(step[0], "x");
        }
        assertRefused(json, null, "Id can't be null");

        // A player object without a type is refused. Removing the player object altogether is
        // accepted and leaves the content type null.
        json.put("player", new JSONObject());
        assertRefused(json, "content", "Type can't be null");

        json.remove("player");
        assertNull(new MediastreamCollectorConfig(json, "content", true).getContentType());
    }

    @Test
    public void startQueryStringKeepsTheKeyOrderAndSkipsNulls() throws Exception {
        MediastreamCollectorConfig config = new MediastreamCollectorConfig(new JSONObject(
                "{MDSTRMUID:'u',MDSTRMSID:'s',MDSTRMPID:'p',account:'a'}"), "content", false);
        config.setDistributorId("d");
        config.setStart("10");
        config.setAccessToken("t");
        config.setAppName("app");

        // The setters run in a different order from the string, which starts with pid, sid and
        // uid. It ends with proto, at and dnt, which no setter here gives.
        assertEquals("?pid=p&sid=s&uid=u&an=app&access_token=t&start=10&ds=d&proto=https&at=android-app&dnt=true",
                config.getStartQueryString());
    }

    /**
     * Passes only when the constructor throws IllegalArgumentException with exactly this message.
     * If a config gets built instead, the test fails and reports the JSON that was accepted.
     */
    private static void assertRefused(JSONObject json, String id, String message) {
        try {
            new MediastreamCollectorConfig(json, id, false);
            fail("accepted " + json);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
