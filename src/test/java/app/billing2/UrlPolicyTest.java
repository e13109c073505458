/*
 * Pins the URL rules of UrlPolicy. normalizeUrl maps anything it cannot accept to the dashboard
 * and rewrites accepted links onto the two https site bases. isAllowedUrl admits only exact-host
 * https links without user info.
 */
package app.billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    static final String DASH = "https://learnsite.example/dashboard";

    @Test
    public void normalizeMapsLinksOntoTheSiteBases() {
        assertEquals(DASH, UrlPolicy.normalizeUrl(null));
        assertEquals(DASH, UrlPolicy.normalizeUrl("  "));
        assertEquals(DASH, UrlPolicy.normalizeUrl("ftp://learnsite.example/a"));
        assertEquals(DASH, UrlPolicy.normalizeUrl("https://learnsite.example/a b"));
        // The app scheme's host becomes the first path segment; with an empty host the path goes
        // under the dashboard and keeps its fragment.
        assertEquals("https://learnsite.example/play/3", UrlPolicy.normalizeUrl("learnsite://play/3"));
        assertEquals(DASH + "/profile#top", UrlPolicy.normalizeUrl("learnsite:///profile#top"));
        // The input is trimmed, http becomes https and the host is lowercased. User info and port
        // are dropped, while the encoded path and query are kept.
        assertEquals("https://learnstudio.example/x%20y?q=1", UrlPolicy.normalizeUrl(" http://u@LearnStudio.example:8080/x%20y?q=1 "));
        assertEquals("https://learnsite.example/", UrlPolicy.normalizeUrl("https://learnsite.example"));
    }

    @Test
    public void onlyHttpsOnOwnHostsWithoutUserInfoIsAllowed() {
        assertTrue(UrlPolicy.isAllowedUrl(" https://LEARNSITE.example/x "));
        assertFalse(UrlPolicy.isAllowedUrl("http://learnsite.example/x"));
        assertFalse(UrlPolicy.isAllowedUrl("https://a@learnsite.example/x"));
        assertFalse(UrlPolicy.isAllowedUrl("https://sub.learnsite.example/x"));
        assertFalse(UrlPolicy.isAllowedUrl("https://learnsite.example/a b"));
        assertFalse(UrlPolicy.isAllowedUrl(null));
    }
}
