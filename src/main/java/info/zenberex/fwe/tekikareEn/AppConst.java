/*
 * Holds the game server's base URL and two logging helpers that tag every message "tekikareEn".
 * The URL comes from a system property, with a localhost default.
 */
package info.zenberex.fwe.tekikareEn;

import android.util.Log;

/*
 * アプリ共通の設定とログ
 */
public class AppConst {
    private static final String TAG = "tekikareEn";

    // ゲームサーバーのベースURL（末尾は/）。ここではこのマシンを指す
    public static String getCurrentHost() {
        return System.getProperty("tekikareEn.host", "http://localhost/");
    }

    public static void showLog(String message) {
        Log.d(TAG, message);
    }

    public static void showError(String message) {
        Log.e(TAG, message);
    }
}
