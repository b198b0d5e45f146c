/*
 * Robolectric tests for the PIN gate on LAN peers and for the URL guard that WebCastApi applies
 * before fetching, checked both directly and through its request handler.
 */
package cc.mimetix.cast.feature;

import static org.junit.Assert.*;

import android.content.Context;

import cc.mimetix.cast.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PIN rule for LAN peers, and the outbound guard in front of every fetch WebCastApi makes. */
@RunWith(RobolectricTestRunner.class)
public class SecurityWebCastTest {

    /**
     * With no PIN required every peer passes; once one is set, a wrong or empty PIN pairs nothing,
     * the right PIN pairs that address, its IPv4-mapped IPv6 form counts as the same peer, and a
     * neighbouring address stays refused.
     */
    @Test public void pinRuleAllowsAllWithoutPinAndOnlyPairedPeersWithOne() {
        Context ctx = RuntimeEnvironment.getApplication();
        Prefs.init(ctx);
        assertTrue(SecurityApi.allowed(ctx, "192.168.1.30"));
        Prefs.setRequirePin(true);
        Prefs.setPin("4821");
        assertFalse(SecurityApi.allowed(ctx, "192.168.1.30"));
        assertFalse(SecurityApi.givePin(ctx, "192.168.1.30", "1111"));
        assertFalse(SecurityApi.givePin(ctx, "192.168.1.30", ""));
        assertFalse(SecurityApi.allowed(ctx, "192.168.1.30"));
        assertTrue(SecurityApi.givePin(ctx, "192.168.1.30", "4821"));
        assertTrue(SecurityApi.allowed(ctx, "192.168.1.30"));
        assertTrue(SecurityApi.allowed(ctx, "::ffff:192.168.1.30"));
        assertFalse(SecurityApi.allowed(ctx, "192.168.1.31"));
        // Turns the requirement back off, to the state the test found at its start.
        Prefs.setRequirePin(false);
    }

    @Test public void outboundGuardPassesLanAndWebHostsAndRefusesThisMachineAndSpecialAddresses() {
        // An empty string means the URL may be fetched; any non-empty result is the refusal
        // reason.
        assertEquals("", WebCastApi.outboundGuard("http://192.168.1.20:9410"));
        assertEquals("", WebCastApi.outboundGuard("https://media.example/a/index.m3u8?sig=1"));
        // Covers missing input, non-http schemes, a URL with no host, loopback in several
        // spellings, the unspecified address, link-local and multicast addresses, and a host
        // containing a space.
        String[] bad = {null, "", "ftp://192.168.1.2/x", "javascript:alert(1)", "http://",
                "http://localhost:8099/", "http://127.0.0.1:8099/", "http://127.1/", "http://2130706433/",
                "http://[::1]/", "http://[::ffff:127.0.0.1]/", "http://0.0.0.0:8099/",
                "http://169.254.169.254/latest", "http://[fe80::1]/", "http://239.255.255.250:1900/",
                "http://a b/"};
        for (String u : bad) {
            String why = WebCastApi.outboundGuard(u);
            assertTrue(u + " should be refused", why.length() > 0);
        }
    }

    @Test public void checkAndResolveRefuseLoopbackWithoutConnecting() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String q = "url=" + java.net.URLEncoder.encode("http://127.0.0.1:8099/api/status", "UTF-8");
        for (String p : new String[]{"/api/f/web/check", "/api/f/web/resolve"}) {
            // Both routes must answer ok=false from the guard alone, so nothing is fetched from
            // the loopback target.
            JSONObject r = new JSONObject(WebCastApi.handle(ctx, "GET", p, q, null));
            assertFalse(r.getBoolean("ok"));
            assertTrue(r.getString("message"), r.getString("message").contains("不安全"));
        }
        // A path outside these routes gets null instead of a JSON reply.
        assertNull(WebCastApi.handle(ctx, "GET", "/api/f/webpage", "url=x", null));
    }
}
