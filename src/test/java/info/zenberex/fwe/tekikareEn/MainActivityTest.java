/*
 * Checks the start sequence. The first request is the file list, sent with the stored user agent
 * and the extra header. Each of the three sound files is saved with its served body. The game page
 * then opens with the same header.
 */
package info.zenberex.fwe.tekikareEn;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startSyncsSoundFilesThenOpensGamePage() throws Exception {
        // Mode 0 is MODE_PRIVATE, the mode MainActivity saved with.
        String userAgent = activity.getSharedPreferences("user_pref", 0).getString("USER-AGENT", null);
        RecordedRequest list = startRequests.get(0);
        assertEquals(FILE_LIST, list.getPath());
        assertEquals(userAgent, list.getHeader("User-Agent"));
        assertEquals("tekikare", list.getHeader("X-Game-Client"));
        System.out.println("fetched " + list.getPath() + " as " + userAgent);
        for (String name : new String[] {"bgm.mp3", "se.mp3", "voice.mp3"}) {
            try (FileInputStream in = activity.openFileInput(name)) {
                assertEquals(name + "@1", activity.ReadHTMLData(in));
            }
            System.out.println("saved " + name);
        }
        // One list request plus one download for each of the three files.
        assertEquals(4, startRequests.size());
        assertEquals("tekikare", webView.getLastAdditionalHttpHeaders().get("X-Game-Client"));
        System.out.println("opened " + webView.getLastLoadedUrl() + " with " + webView.getLastAdditionalHttpHeaders());
    }
}
