/*
 * Checks that a link passed to the client loads with the extra header, and that a finished page's
 * cookie reaches the client's cookies map.
 */
package info.zenberex.fwe.tekikareEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CustomWebViewClientTest extends AppTestBase {
    @Test
    public void opensPageWithExtraHeadersAndKeepsItsCookies() throws Exception {
        String page = host + "game/top";
        activity.cookieManager.setCookie(page, "fuel_csrf_token=tok");
        webView.performSuccessfulPageLoadClientCallbacks();
        // True means the client took the load over itself.
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(activity.mainWebView, page));
        assertEquals(page, webView.getLastLoadedUrl());
        assertEquals("tekikare", webView.getLastAdditionalHttpHeaders().get("X-Game-Client"));
        // Polled, because the cookie map fills only once the page-finished callback has run.
        waitFor(() -> "tok".equals(activity.webViewClient.cookies.get("fuel_csrf_token")));
    }
}
