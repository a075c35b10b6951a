/*
 * Drives the bridge the page sees as "Android" and reads the results from the server's recorded
 * requests and the WebView shadow. submit posts a form and loads the reply HTML under the request
 * URL. post sends a request and answers the page by loading a javascript: URL. That URL assigns
 * the reply to a named variable and runs the success or failed script, followed by the complete
 * script.
 */
package info.zenberex.fwe.tekikareEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

public class JavaScriptInterfaceTest extends AppTestBase {
    private JavaScriptInterface bridge() {
        // The object MainActivity registered, so it holds the client's shared headers map.
        return (JavaScriptInterface) webView.getJavascriptInterface("Android");
    }

    @Test
    public void submitPostsFormToRelativePathAndLoadsReturnedHtml() throws Exception {
        activity.cookieManager.setCookie(host, "sid=abc");
        replies.put("/game/form", new MockResponse().setBody("<html>next</html>"));
        // A path with no scheme is resolved against the host, as the baseUrl check below shows.
        bridge().submit("game/form", "a=1&b=2");
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("a=1&b=2", request.getBody().readUtf8());
        assertEquals("tekikare", request.getHeader("X-Game-Client"));
        assertTrue(request.getHeader("Cookie").contains("sid=abc"));
        // The bridge sends the same User-Agent the start sync used.
        assertEquals(startRequests.get(0).getHeader("User-Agent"), request.getHeader("User-Agent"));
        waitFor(() -> webView.getLastLoadDataWithBaseURL() != null);
        LoadDataWithBaseURL loaded = webView.getLastLoadDataWithBaseURL();
        // Loading the reply under the request URL lets relative links in it resolve against that
        // page.
        assertEquals(host + "game/form", loaded.baseUrl);
        assertEquals("<html>next</html>", loaded.data);
    }

    @Test
    public void replyCookieIsKeptAndSentWithNextSubmit() throws Exception {
        replies.put("/game/login", new MockResponse().addHeader("Set-Cookie", "sid=xyz; Path=/"));
        bridge().submit(host + "game/login", "id=1");
        // The saved cookie is the last thing set, so once it shows up the cookies map has been
        // filled too.
        waitFor(() -> activity.GetSavedCookie().contains("sid=xyz")); // the jar's last step
        assertEquals("xyz", activity.webViewClient.cookies.get("sid"));
        server.takeRequest();
        bridge().submit(host + "game/login", "id=1");
        assertTrue(server.takeRequest().getHeader("Cookie").contains("sid=xyz"));
    }

    @Test
    public void postRepliesBecomeTheNamedVariableThenSuccessAndCompleteRun() throws Exception {
        // Each row pairs a reply body with the JavaScript value it must become. Plain text is
        // wrapped in double quotes, with inner double quotes turned to single and the trailing
        // newline dropped. JSON passes through unchanged. A flat XML document becomes an object
        // literal of its child elements, with numbers unquoted and each entry followed by ", ".
        // Whitespace between elements is ignored, and quotes, backslashes and newlines in text are
        // escaped.
        String[][] replyAndValue = {
            {"hello \"you\"\n", "\"hello 'you'\""},
            {"{\"hp\":10}", "{\"hp\":10}"},
            {"<?xml version=\"1.0\"?><xml><hp>10</hp><name>kai</name></xml>", "{'hp' : 10, 'name' : 'kai', }"},
            {"<?xml version=\"1.0\"?>\n<xml>\n  <name>kai's\\\nway</name>\n</xml>", "{'name' : 'kai\\'s\\\\\\nway', }"},
        };
        for (String[] pair : replyAndValue) {
            replies.put("/game/ajax", new MockResponse().setBody(pair[0]));
            bridge().post(host + "game/ajax", "x=1", "res", "ok();", "ng();", "done();");
            // The assignment, success script and complete script are joined by newlines in that
            // order.
            waitFor(() -> ("javascript:var res = " + pair[1] + ";\nok();\ndone();").equals(webView.getLastLoadedUrl()));
        }
    }

    @Test
    public void postToRelativePathFillsEmptyCsrfTokenFromItsCookie() throws Exception {
        // The token exists only in the client's cookies map, not in the cookie jar.
        activity.webViewClient.cookies.put("fuel_csrf_token", "tok");
        replies.put("/game/ajax", new MockResponse().setBody("ok"));
        bridge().post("game/ajax", "fuel_csrf_token=&x=1", "res", "", "", "");
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("fuel_csrf_token=tok&x=1", request.getBody().readUtf8());
        // The Cookie header holds only the token, written as "name=value;".
        assertEquals("fuel_csrf_token=tok;", request.getHeader("Cookie"));
    }

    @Test
    public void postToMalformedUrlOrFailingServerRunsFailedAndComplete() throws Exception {
        replies.put("/game/down", new MockResponse().setResponseCode(500));
        replies.put("/game/cut", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        String[] urls = {"bad://x", host + "game/down", host + "game/cut"};
        for (int i = 0; i < urls.length; i++) {
            // The index makes each wait match only its own run; otherwise the previous run's
            // loaded URL would already satisfy it.
            String failed = "ng(" + i + ");";
            bridge().post(urls[i], "x=1", "res", "ok();", failed, "done();");
            // On failure the variable is not assigned and the success script is not run.
            waitFor(() -> ("javascript:" + failed + "\ndone();").equals(webView.getLastLoadedUrl()));
        }
    }
}
