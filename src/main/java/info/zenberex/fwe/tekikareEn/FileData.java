/*
 * One entry of the server's file list, with fields named as its JSON keys.
 */
package info.zenberex.fwe.tekikareEn;

/*
 * ファイルリストの1件（サーバーのJSONから）
 */
public class FileData {
    String filename;
    String size; // バイト数（文字列）
    String last_modified;
    String download; // ダウンロードURL
}
