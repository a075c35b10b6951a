/*
 * Runs the sound sync again after the start run has saved bgm, se and voice at last_modified "1",
 * and checks what a later run requests and keeps. Changed entries are fetched, unchanged ones are
 * skipped, and unlisted local files are deleted. An empty or non-JSON list ends true with nothing
 * fetched. A refused or cut download ends false and is requested again on the next run.
 */
package info.zenberex.fwe.tekikareEn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;

public class HTTPFileDownloadTest extends AppTestBase {
    private Boolean result;

    // A later run of the sync, as the start runs it; returns the paths it fetched.
    private List<String> syncAgain() throws Exception {
        // Reset so waitFor sees this run's callback and not a value left by a previous run.
        result = null;
        HTTPFileDownload download = new HTTPFileDownload(activity);
        // The callback and shared headers are set up as in MainActivity, so this run sends what
        // the start run sent.
        download.setOnCallBack(new HTTPFileDownload.CallBackTask() {
            @Override
            public void CallBack(Boolean done) {
                result = done;
            }
        }, activity.webViewClient.headers);
        download.execute(host);
        waitFor(() -> result != null);
        List<String> paths = new ArrayList<>();
        for (RecordedRequest request : takeAll()) paths.add(request.getPath());
        return paths;
    }

    @Test
    public void laterRunFetchesChangedSkipsUnchangedDeletesUnlisted() throws Exception {
        // Compared with the start list, bgm moves to "2", se stays "1" and voice is dropped, so
        // only the list and bgm should be requested.
        serveFiles("bgm.mp3", "2", "se.mp3", "1");
        assertEquals(Arrays.asList(FILE_LIST, "/sound/bgm.mp3"), syncAgain());
        assertTrue(result);
        String[] files = activity.fileList();
        Arrays.sort(files);
        assertArrayEquals(new String[] {"bgm.mp3", "se.mp3"}, files);
        // The new body shows the old bgm.mp3 was replaced, not kept.
        assertEquals("bgm.mp3@2", activity.ReadHTMLData(activity.openFileInput("bgm.mp3")));
    }

    @Test
    public void emptyOrNonJsonListEndsTrueWithNothingFetched() throws Exception {
        // An empty body and an HTML page are both read as having no list.
        for (String list : new String[] {"", "<html>maintenance</html>"}) {
            replies.put(FILE_LIST, new MockResponse().setBody(list));
            assertEquals(Arrays.asList(FILE_LIST), syncAgain());
            assertTrue(result);
        }
    }

    @Test
    public void refusedOrCutDownloadEndsFalseAndIsFetchedAgain() throws Exception {
        serveFiles("bgm.mp3", "2");
        for (MockResponse reply : new MockResponse[] {new MockResponse().setResponseCode(404),
                new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)}) {
            replies.put("/sound/bgm.mp3", reply);
            // On the second pass this shows that the file refused by the 404 was not recorded as
            // saved and is requested again.
            assertTrue(syncAgain().contains("/sound/bgm.mp3"));
            assertFalse(result);
        }
    }
}
