/*
 * Gives page JavaScript in a WebView two ways to send form posts through OkHttp instead of the
 * page itself. submit loads the HTML reply into the activity's main WebView under the request URL;
 * post turns the reply into a JavaScript value bound to a caller-named variable and then runs
 * caller-supplied success, failure and completion script strings. Both resolve host-less URLs
 * against AppConst.getCurrentHost, copy headers from the activity's webViewClient, send
 * asynchronously and hop back to the UI thread with runOnUiThread before touching a WebView.
 * Cookies set by replies are captured by UserCookieJar into webViewClient.cookies, which post
 * reads to build its Cookie header on later calls.
 */
package info.zenberex.fwe.tekikareEn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JavaScriptInterface {
    /**
     * Must be a MainActivity; both bridge methods and UserCookieJar cast it.
     */
    public Context context;
    /**
     * Overwritten with webViewClient.headers at the start of each call, before it is read.
     */
    private HashMap<String, String> extraHeaders;
    private SharedPreferences pref;
    private WebView webView;
    public JavaScriptInterface(Context context, WebView webView, HashMap<String, String> extraHeaders) {
        this.context = context;
        this.webView = webView;
        this.extraHeaders = extraHeaders;
        // Source of the USER-AGENT value sent with every request.
        pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }
    /**
     * Annotated methods are callable from page JavaScript; the WebView calls them off the UI
     * thread, which is why WebView work is posted back with runOnUiThread.
     */
    @JavascriptInterface
    public void submit(
            String url, // URL
            String param // フォームのパラメータ
    ) {
        try {
            String tempUrl;
            // Host-less paths such as "/game/x" resolve to an empty host and take the else branch,
            // while "//host/x" or a full URL keeps its own host and is used unchanged.
            URL checked_url = new URL(new URL("http:"), url); // スキームのない相対パスはホストなしで読む
            if (checked_url.getHost().length() > 0) tempUrl = url;
            else {
                // Prefixed by plain string concatenation, so the path is sent exactly as given
                // after the current host.
                tempUrl = AppConst.getCurrentHost() + url;
                checked_url = new URL(tempUrl);
            }
            final MainActivity mActivity = (MainActivity)context;
            // リクエストを作る
            Request.Builder builder = new Request.Builder();
            builder.url(tempUrl);
            // 追加ヘッダーを設定
            extraHeaders = mActivity.webViewClient.headers;
            for ( Map.Entry<String, String> entry : extraHeaders.entrySet() ) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
            // This Cookie header comes from the activity's saved cookie string, whereas post
            // builds its own from webViewClient.cookies.
            builder.addHeader("Cookie", mActivity.GetSavedCookie()); //クッキ
            builder.addHeader("User-Agent", pref.getString("USER-AGENT",null));
            builder.post(RequestBody.create(
                    MediaType.parse("application/x-www-form-urlencoded")
                    , param));
            // okhttpインスタンス生成
            OkHttpClient.Builder cl_builder = new OkHttpClient.Builder();
            // クッキー設定
            CookieManager manager = new CookieManager();
            manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            // The jar adds no cookies of its own, so only the explicit header goes out; cookies in
            // the reply are copied back into the activity.
            cl_builder.cookieJar(new UserCookieJar(manager, this));
            OkHttpClient client = cl_builder.build();
            // enqueue returns at once and the callbacks run on an OkHttp worker thread, so
            // failures here are only shown and the page is never told.
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppConst.showError("Exception　" + e.toString());
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // Read on the worker thread because string() blocks; only the finished
                        // text is passed to the UI thread.
                        final String result = response.body().string();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Using the request URL as base makes relative links in the reply
                                // resolve against it.
                                mActivity.mainWebView.loadDataWithBaseURL(
                                        tempUrl, result, "text/html", "utf-8", "");
                            }
                        });
                    }
                    else response.close();
                }
            });
        }
        catch (MalformedURLException e) {
            AppConst.showError("MalformedURLException　" + e.toString());
        }
        catch (Exception e) {
            AppConst.showError("Exception　" + e.toString());
        }
    }
    /**
     * Results reach the page only by running the given script strings, so return_value must be a
     * valid variable name and success, failed and complete valid statements.
     */
    @JavascriptInterface
    public void post(
            String url, // URL
            String param, // パラメータ
            String return_value, //　返値
            String success, // 通信成功時処理
            String failed,  // 通信失敗時処理
            String complete  // 完了時処理
    ) {
        AppConst.showLog("post\n" +
                "url: " + url + "\n" +
                "param: " + param + "\n" +
                "return_value: " + return_value + "\n" +
                "success: " + success + "\n" +
                " failed: " + failed + "\n" +
                "complete: " + complete);
        // 通信失敗時処理と完了時処理
        final Runnable failed_script = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + failed + "\n" + complete, null);
            }
        };
        try {
            String tempUrl;
            URL checked_url = new URL(new URL("http:"), url); // スキームのない相対パスはホストなしで読む
            if (checked_url.getHost().length() > 0) tempUrl = url;
            else {
                tempUrl = AppConst.getCurrentHost() + url;
                checked_url = new URL(tempUrl);
            }
            final MainActivity mActivity = (MainActivity)context;
            // リクエストを作る
            Request.Builder builder = new Request.Builder();
            builder.url(tempUrl);
            // 追加ヘッダーを設定
            extraHeaders = mActivity.webViewClient.headers;
            for ( Map.Entry<String, String> entry : extraHeaders.entrySet() ) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
            // クッキーをセット
            HashMap<String, String> cookie = mActivity.webViewClient.cookies;
            StringBuilder cookie_string = new StringBuilder();
            for (Map.Entry<String,String> entry : cookie.entrySet()) {
                cookie_string.append(entry.getKey() + "=" + entry.getValue() +";");
                // Only a parameter that is exactly "fuel_csrf_token=" with an empty value gets
                // filled in, e.g. "a=1&fuel_csrf_token=" with cookie "abc" becomes
                // "a=1&fuel_csrf_token=abc"; a parameter that already has a value is left alone.
                if (entry.getKey().equals("fuel_csrf_token")) {
                    boolean param_flag = false;
                    String[] param_split = param.split("&");
                    for(String check_param : param_split) {
                        if (check_param.equals("fuel_csrf_token=")) param_flag = true;
                    }
                    if (param_flag)
                        param = param.replace("fuel_csrf_token=",
                                entry.getKey() + "=" + entry.getValue());
                }
            }
            builder.addHeader("Cookie", cookie_string.toString()); //クッキ
            builder.addHeader("User-Agent", pref.getString("USER-AGENT",null));
            builder.post(RequestBody.create(
                    MediaType.parse("application/x-www-form-urlencoded")
                    , param));
            // okhttpインスタンス生成
            OkHttpClient.Builder cl_builder = new OkHttpClient.Builder();
            // クッキー設定
            CookieManager manager = new CookieManager();
            manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            cl_builder.cookieJar(new UserCookieJar(manager, this));
            OkHttpClient client = cl_builder.build();
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppConst.showError("Exception　" + e.toString());
                    mActivity.runOnUiThread(failed_script);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        AppConst.showLog(result);
                        // Replies not starting like XML or JSON become one double-quoted
                        // JavaScript string with double quotes turned into single quotes and
                        // newlines dropped, e.g. say "hi" becomes "say 'hi'"; JSON passes through
                        // unchanged as a literal.
                        if (! (result.startsWith("<?xml version")
                                || result.startsWith("{")
                                || result.startsWith("[")) )
                            result = "\"" + result.replaceAll("\"", "'").replaceAll("\n", "") + "\"";
                        else if (result.startsWith("<?xml version")) {
                            // Flattens XML into a single-quoted object literal: every tag except
                            // one named xml becomes a key and its text the value, so
                            // <xml><a>12</a><b>x</b></xml> gives {'a' : 12, 'b' : 'x', }, whose
                            // trailing comma JavaScript accepts.
                            try {
                                XmlPullParser parser = Xml.newPullParser();
                                parser.setInput(new StringReader(result));
                                StringBuilder buffer = new StringBuilder();
                                boolean no_text_flag = true;
                                int eventType = parser.getEventType();
                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    if (eventType == XmlPullParser.START_DOCUMENT) {
                                        buffer.append("{");
                                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                                        buffer.append("}");
                                    } else if (eventType == XmlPullParser.START_TAG) {
                                        if (! parser.getName().equals("xml")) {
                                            buffer.append("'" + parser.getName() + "' : ");
                                        }
                                    } else if (eventType == XmlPullParser.END_TAG) {
                                        if (! parser.getName().equals("xml")) {
                                            // Elements with no text still get a value, e.g. <c/>
                                            // adds 'c' : '', so the literal stays well formed.
                                            if (no_text_flag) buffer.append("'', ");
                                            else buffer.append(", ");
                                            no_text_flag = true;
                                        }
                                    } else if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                                        // Digits-only text is emitted unquoted as a number; text
                                        // like "-5" or "1.5" is quoted as a string.
                                        Pattern number_pattern = Pattern.compile("^[0-9]*$");
                                        Matcher number_matcher = number_pattern.matcher(parser.getText());
                                        if (number_matcher.find()) {
                                            buffer.append(parser.getText());
                                        } else {
                                            // Backslashes are escaped first so the backslashes
                                            // added for quotes and newlines are not doubled.
                                            buffer.append("'" + parser.getText().replace("\\", "\\\\")
                                                    .replace("'", "\\'").replace("\n", "\\n") + "'");
                                        }
                                        no_text_flag = false;
                                    }
                                    eventType = parser.next();
                                }
                                buffer.append("}");
                                result = new String(buffer);
                            }
                            catch (XmlPullParserException e) {
                                AppConst.showError("XmlPullParserException　" + e.toString());
                                // On a parse error only the error is shown; neither the success
                                // nor the failure script runs.
                                return;
                            }
                            catch (Exception e){
                                AppConst.showError("Exception　" + e.toString());
                                return;
                            }
                        }
                        // With return_value "res" the page runs "var res = {'a' : 12, };" followed
                        // by the success and completion scripts.
                        final String return_script = "var " + return_value + " = "
                                + result + ";\n" + success + "\n" + complete ;
                        AppConst.showLog(return_script);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A javascript: URL runs the script in the current page instead of
                                // navigating away.
                                webView.loadUrl("javascript:" + return_script, null);
                            }
                        });
                    }
                    else {
                        response.close();
                        // Non-2xx replies close the body and run the failure and completion
                        // scripts.
                        mActivity.runOnUiThread(failed_script);
                    }
                }
            });
        }
        catch (MalformedURLException e) {
            AppConst.showError("MalformedURLException　" + e.toString());
            // Errors raised before the request is queued run the failure script directly on the
            // calling thread.
            failed_script.run();
        }
        catch (Exception e) {
            AppConst.showError("Exception　" + e.toString());
            failed_script.run();
        }
    }


    /**
     * Sends no stored cookies and copies every cookie from a reply into the activity.
     */
    public class UserCookieJar implements CookieJar {
        JavaScriptInterface jsInterface;

        public UserCookieJar(CookieManager manager, JavaScriptInterface jsInterface) {
            this.jsInterface = jsInterface;
        }

        //Cookieを読み出す
        @Override
        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
            // Empty, so requests carry cookies only through the explicit Cookie header each method
            // sets.
            return new ArrayList<Cookie>();
        }

        //Cookieを保存
        @Override
        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookieList) {
            if (httpUrl == null || cookieList == null) return;
            MainActivity mainActivity = (MainActivity) jsInterface.context;
            HashMap<String, String> cookies = mainActivity.webViewClient.cookies;
            // A missing map is created and assigned back below, so later post calls see it; a
            // cookie with an existing name overwrites the old value.
            if (cookies == null) cookies = new HashMap<String, String>();
            for (Cookie cookie : cookieList) {
                cookies.put(cookie.name(), cookie.value());
                // Also stored in the activity's cookie manager under the current host, whichever
                // host sent the reply.
                mainActivity.cookieManager.setCookie(AppConst.getCurrentHost(), cookie.name() + "=" + cookie.value() + ";");
            }
            mainActivity.webViewClient.cookies = cookies;

        }
    }
}
