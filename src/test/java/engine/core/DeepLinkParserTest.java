/*
 * Feeds links to DeepLinkParser and checks the code and DeeplinkInfo given to the deep link
 * listener. It also checks the re-engagement event that a good link produces. parse() expects
 * exactly one callback during the call.
 */
package engine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import engine.config.SdkConfig;
import engine.model.DeeplinkInfo;
import testsupport.SdkTestBase;

public class DeepLinkParserTest extends SdkTestBase {

    private final List<Integer> codes = new ArrayList<>();
    private DeeplinkInfo info;

    private int parse(String link) {
        codes.clear();
        info = null;
        // Null is passed straight through instead of going to Uri.parse, so the parser sees a null
        // Uri.
        DeepLinkParser.getInstance().parseDeepLink(link == null ? null : Uri.parse(link));
        assertEquals(1, codes.size());
        return codes.get(0);
    }

    @After
    public void dropListener() {
        SdkCore.getInstance().setDeepLinkListener(null);
    }

    @Test
    public void goodLinkTellsListenerAndSendsReEngagement() throws Exception {
        SdkCore.getInstance().setDeepLinkListener((code, i) -> {
            codes.add(code);
            info = i;
        });
        startSdk(new SdkConfig());
        String link = "myapp://open?sedp_link=page1&turl_id=t42&se_from=urlscheme&campaign=c7";
        // A link with sedp_link, turl_id and se_from=urlscheme gives code 0, and its extra
        // campaign parameter ends up in customParams.
        assertEquals(0, parse(link));
        assertEquals("page1", info.sedpLink);
        assertEquals("t42", info.turlId);
        assertEquals("urlscheme", info.source);
        assertEquals("{campaign=c7}", info.customParams.toString());

        JSONObject event = null;
        long end = System.currentTimeMillis() + 20000;
        // The event goes out on a flush, so the loop flushes until one shows up.
        while (event == null && System.currentTimeMillis() < end) {
            EventDispatcher2.getInstance().flush();
            Thread.sleep(200);
            List<JSONObject> found = events("_appReEngagement");
            event = found.isEmpty() ? null : found.get(0);
        }
        JSONObject props = event.getJSONObject("properties");
        assertEquals("page1", props.getString("_sedp_link"));
        assertEquals("t42", props.getString("_turl_id"));
        // _deeplink_url is the whole link text as given.
        assertEquals(link, props.getString("_deeplink_url"));
        assertEquals("urlscheme", props.getString("_se_from"));
    }

    @Test
    public void badLinksGiveCodesWithoutInfo() {
        SdkCore.getInstance().setDeepLinkListener((code, i) -> {
            codes.add(code);
            info = i;
        });
        // Null and empty links give code 1.
        assertEquals(1, parse(null));
        assertEquals(1, parse(""));
        // Code 2 comes back for a link without se_from, an https link with se_from=links, a link
        // without turl_id, and se_from=mail.
        assertEquals(2, parse("myapp://open?sedp_link=p&turl_id=t"));
        assertEquals(2, parse("https://other.example/x?sedp_link=p&turl_id=t&se_from=links"));
        assertEquals(2, parse("myapp://open?sedp_link=p&se_from=urlscheme"));
        assertEquals(2, parse("myapp://open?sedp_link=p&turl_id=t&se_from=mail"));
        // parse() resets info on each call, so this checks that the last rejected link passed no
        // info.
        assertNull(info);
    }
}
