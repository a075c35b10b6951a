/*
 * Downloads a server-listed set of files into the app's private storage on a background thread,
 * re-fetching only entries that are new or changed. It fetches a JSON file list from the base URL
 * in params[0], compares it with the list saved under "SOUNDFILE_BACKUP" in shared preferences,
 * deletes local files the server no longer lists unchanged, and downloads the rest while a
 * horizontal progress dialog counts bytes. setOnCallBack must be called before execute, because
 * doInBackground iterates the header map and onPostExecute calls the callback. The saved list is
 * rewritten after pruning and after each finished file, so a failed file is fetched again on the
 * next run.
 */
package info.zenberex.fwe.tekikareEn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * サーバーからファイルをダウンロード
 *  引数は[0]=サーバーのベースURL
 */
final public class HTTPFileDownload extends AsyncTask<String, Integer, Boolean> {
    /**
     * Receives the task result in onPostExecute; set through setOnCallBack.
     */
    private CallBackTask callbacktask;
    /**
     * Added to the file-list request only, not to the individual file downloads.
     */
    private Map<String, String> extraHeaders;
    MainActivity activity = null;
    ProgressDialog mProgress = null;

    // コンストラクタ
    public HTTPFileDownload(Activity mainactivity) {
        // The cast means any Activity other than MainActivity throws ClassCastException here; its
        // preferences, private file storage and ReadHTMLData are all used later.
        activity = (MainActivity)mainactivity;
    }

    @Override
    protected void onPreExecute() {
        // Built once per task instance; the determinate horizontal style is what lets setMax and
        // incrementProgressBy show bytes received.
        if (mProgress == null) {
            mProgress = new ProgressDialog(activity);
            mProgress.setMessage("Now Loading...");
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setIndeterminate(false);
        }
        mProgress.show();
    }

    @Override
    protected Boolean doInBackground( String... params ) {
        String filelist = "";
        HttpURLConnection con = null;
        Gson jsonHelper = new Gson();
        SharedPreferences pref
                = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        try {
            URL url = new URL( params[0] + "game/manageapi/filelist" );
            con = (HttpURLConnection)url.openConnection();
            for ( String key : extraHeaders.keySet() ) {
                con.addRequestProperty(key, extraHeaders.get(key));
            }
            con.setRequestProperty("User-Agent", pref.getString("USER-AGENT",null));
            con.connect();
            // A non-200 reply or an IOException leaves filelist empty, which ends the task below
            // with true.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                filelist = activity.ReadHTMLData(is);
            }
        }
        catch(IOException e ) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // An empty list is treated as nothing to do rather than as a failure, as is unparsable
        // JSON just after.
        if (filelist.length() == 0) {
            AppConst.showLog("ファイルリストが空です");
            return true;
        }
        AppConst.showLog( "FileList: " + filelist );
        Type type = new TypeToken<ArrayList<FileData>>(){}.getType();
        List<FileData> list = DataConvertByJson( filelist );
        if (list == null) {
            AppConst.showLog("ファイルリストJSON変換エラー");
            return true;
        }
        int dl_size = 0;
        // Each size is a decimal string; the total is the expected byte count before subtracting
        // files already held.
        for (FileData fdata : list ) dl_size += Integer.parseInt(fdata.size); // 全ファイルのサイズ加算
        // A separate copy, so list keeps the full server list for the final save while entries are
        // removed from download_list.
        List<FileData> download_list = new ArrayList<>(list); // ファイルリストをコピー
        // すでに保存済みのファイルと比べる
        List<FileData> backup_list
                = jsonHelper.fromJson(pref.getString("SOUNDFILE_BACKUP", null), type);
        if (backup_list != null) {
            Iterator<FileData> itr = backup_list.iterator();
            while (itr.hasNext()) {
                FileData backup_data = itr.next();
                boolean delete_flag = true;
                for (int i = 0; i < download_list.size(); i++) {
                    FileData list_data = download_list.get(i);
                    // A stored entry counts as current only when both filename and last_modified
                    // match; e.g. server sizes 100 and 200 with the first unchanged leave dl_size
                    // at 200 and one file to fetch.
                    if (backup_data.filename.equals(list_data.filename) && backup_data.last_modified.equals(list_data.last_modified)) {
                        download_list.remove(list_data);
                        dl_size -= Integer.parseInt(list_data.size);
                        delete_flag = false;
                    }
                }
                // Entries with no match, whether removed or changed on the server, lose their
                // local file and their record, so a changed file is deleted here and downloaded
                // again below.
                if (delete_flag) { // データが見つからなかったファイルは削除
                    activity.deleteFile(backup_data.filename);
                    itr.remove();
                }
            }
        }
        else {
            backup_list = new ArrayList<FileData>();
        }
        // 古いデータを削除完了、一旦backup_listを保存
        SharedPreferences.Editor editor = pref.edit();
        // Saving the pruned list now keeps the record in step with the deleted files even if a
        // later download fails.
        editor.putString("SOUNDFILE_BACKUP", jsonHelper.toJson(backup_list));
        editor.apply();

        AppConst.showLog("ダウンロードサイズ： " + dl_size);
        // Returns before setMax, so the dialog never gets a maximum when nothing is new.
        if (dl_size == 0) return true;
        mProgress.setMax(dl_size);
        // ダウンロードするファイルがある場合のみ
        boolean result = true;
        for (FileData filedata : download_list) {
            try {
                URL dlurl = new URL( filedata.download );
                HttpURLConnection dlcon = (HttpURLConnection) dlurl.openConnection();
                dlcon.connect();
                if(dlcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = dlcon.getInputStream();
                    DataInputStream dataInput = new DataInputStream(is);
                    FileOutputStream os = activity.openFileOutput(filedata.filename, Context.MODE_PRIVATE);
                    DataOutputStream dataOut = new DataOutputStream(os);
                    int readBytes = 0;
                    byte[] buffer = new byte[1024];
                    while ((readBytes = dataInput.read(buffer)) != -1) {
                        // Each chunk of up to 1024 bytes is published so onProgressUpdate adds its
                        // length on the UI thread.
                        publishProgress(readBytes);
                        dataOut.write(buffer, 0, readBytes);
                    }
                    dataInput.close();
                    os.close();
                    is.close();
                    // Recording each file right after it is written means finished files are kept
                    // even if a later one fails.
                    backup_list.add(filedata);
                    String backup_text = jsonHelper.toJson(backup_list); // ダウンロード済みリストを保存
                    editor.putString("SOUNDFILE_BACKUP", backup_text);
                    editor.apply();
                }
                else result = false; // 取得できなかったファイルは次回また取得する
            }  catch (IOException e) {
                AppConst.showLog("ダウンロードエラー: " + filedata.filename);
                e.printStackTrace();
                result = false;
            }
        }
        if (result) {
            // On full success the saved record becomes the server list exactly as fetched.
            editor.putString("SOUNDFILE_BACKUP", jsonHelper.toJson(list));
            editor.apply();
        }
        return result;
    }

    /**
     * Parses a JSON array into FileData objects, returning null on a syntax or parse error, which
     * doInBackground treats as nothing to do.
     */
    List<FileData> DataConvertByJson( String data ) {
        Gson jsonHelper = new Gson();
        List<FileData> list = null;
        Type type = new TypeToken<ArrayList<FileData>>(){}.getType();
        try {
            list = jsonHelper.fromJson(data, type);
        }
        catch(JsonSyntaxException e){
            AppConst.showLog( "Json Convert Error: JsonSyntaxException");
            return null;
        }
        catch(JsonParseException e){
            AppConst.showLog( "Json Convert Error: JsonParseException");
            return null;
        }
        return list;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        mProgress.incrementProgressBy(progress[0]);
    }

    @Override
    protected void onPostExecute( Boolean result ) {
        if (mProgress != null) {
            mProgress.dismiss();
        }
        // The result is true when nothing needed fetching or every download succeeded, false when
        // any file failed.
        callbacktask.CallBack(result);
    }

    /**
     * Both values are read by the running task, so this belongs before execute.
     */
    public void setOnCallBack(CallBackTask cb, Map<String, String> headers ){
        callbacktask = cb;
        extraHeaders = headers;
    }

    // コールバック用クラス
    public static class CallBackTask {
        /**
         * Default does nothing; callers subclass and override it to receive the result on the UI
         * thread.
         */
        public void CallBack( Boolean result ) {
        }
    }
}
