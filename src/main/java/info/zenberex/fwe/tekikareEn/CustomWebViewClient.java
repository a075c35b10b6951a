/*
 * Makes the WebView reopen each followed link itself, sending the shared extra headers. After a
 * page finishes, it copies that URL's cookies into a name-to-value map. MainActivity passes this
 * same headers map to the JavaScript bridge and to the file sync.
 */
package info.zenberex.fwe.tekikareEn;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/*
 * 追加ヘッダー付きでページを開き、読み込んだページのクッキーを保持する
 */
public class CustomWebViewClient extends WebViewClient {
    public HashMap<String, String> headers = new HashMap<String, String>(); // 追加ヘッダー
    public HashMap<String, String> cookies = new HashMap<String, String>(); // クッキー名 → 値

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url, headers);
        // Returning true cancels the WebView's own load, since loadUrl above has already started
        // one with the headers.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie == null) return;
        for (String pair : cookie.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            // Pairs without "=" are skipped, and the limit of 2 keeps "=" inside values: "a=b=c"
            // stores a as "b=c". A repeated name overwrites the earlier value.
            if (nameValue.length == 2) cookies.put(nameValue[0], nameValue[1]);
        }
    }
}
