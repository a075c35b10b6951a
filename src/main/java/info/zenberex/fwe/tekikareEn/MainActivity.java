/*
 * Shows one full-screen WebView with JavaScript on, the custom client, and a bridge the page sees
 * as "Android". It saves the WebView's user agent in preferences and then syncs sound files with
 * HTTPFileDownload. The game page is loaded only from the download's callback. The client's
 * headers map is one object shared by the bridge, the download and every page load, so an entry
 * put into it reaches all of them.
 */
package info.zenberex.fwe.tekikareEn;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * 起動画面：サウンドファイルを同期してからゲームページを開く
 */
public class MainActivity extends Activity {
    WebView mainWebView;
    CustomWebViewClient webViewClient = new CustomWebViewClient();
    CookieManager cookieManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cookieManager = CookieManager.getInstance();
        mainWebView = new WebView(this);
        setContentView(mainWebView);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.setWebViewClient(webViewClient);
        mainWebView.addJavascriptInterface(
                new JavaScriptInterface(this, mainWebView, webViewClient.headers), "Android");
        // Stored before the sync starts; the start test checks that the file-list request carries
        // this same User-Agent.
        getSharedPreferences("user_pref", MODE_PRIVATE).edit()
                .putString("USER-AGENT", mainWebView.getSettings().getUserAgentString())
                .apply();
        HTTPFileDownload download = new HTTPFileDownload(this);
        download.setOnCallBack(new HTTPFileDownload.CallBackTask() {
            @Override
            public void CallBack(Boolean result) {
                // The Boolean result is ignored, so the game page opens whether the sync succeeded
                // or failed.
                mainWebView.loadUrl(AppConst.getCurrentHost(), webViewClient.headers);
            }
        }, webViewClient.headers);
        download.execute(AppConst.getCurrentHost());
    }

    // 現在のホストに保存されたクッキー（なければ空文字）
    public String GetSavedCookie() {
        String cookie = cookieManager.getCookie(AppConst.getCurrentHost());
        // CookieManager gives null when the host has no cookie, and that null is turned into "".
        return cookie == null ? "" : cookie;
    }

    // ストリームの内容を文字列で返す
    public String ReadHTMLData(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in 1024-byte chunks until read returns -1, so the whole stream is held in memory.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) out.write(buffer, 0, length);
        // Decoding once at the end keeps multi-byte UTF-8 characters whole even when a chunk
        // boundary splits them.
        return out.toString("UTF-8");
    }
}
