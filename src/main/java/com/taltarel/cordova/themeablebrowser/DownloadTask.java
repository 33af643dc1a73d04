/*
 * Downloads one URL on a background thread into the app's external Downloads directory and reports
 * the saved file or the failure to a listener. doInBackground runs downloadFile on the first
 * parameter. Any exception is stored and the task cancels itself, so onCancelled, not
 * onPostExecute, delivers the failure. The request carries the WebView cookie for the URL, and the
 * file name comes from Content-Disposition. That name must resolve inside the download directory
 * before the body is streamed to disk. setListener has to be called before the task finishes, or
 * the result reaches no one.
 */
package com.taltarel.cordova.themeablebrowser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadTask extends AsyncTask<String, Void, File> {

    private Exception exception;
    private Listener listener;

    private Context con;

    interface Listener {
        void onFailure(Exception e);

        void onSuccess(File file);
    }

    DownloadTask(Context con) {
        this.con = con;
    }

    @Override
    protected File doInBackground(String... params) {
        File result = null;
        try {
            result = downloadFile(params[0]);
        } catch (Exception e) {
            exception = e;
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
            // listener gets onFailure rather than onSuccess with a null file.
            cancel(true);
        }
        return result;
    }

    @Override
    protected void onPostExecute(File result) {
        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    @Override
    protected void onCancelled() {
        if(exception!= null && listener != null){
            listener.onFailure(exception);
        }
        exception = null;
    }

    private File downloadFile(String strUri) {
        // URL設定
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) (new URL(strUri)).openConnection();
            // Cookieの追加
            String cookie = CookieManager.getInstance().getCookie(strUri);
            connection.addRequestProperty("Cookie", cookie);

            connection.connect();

            int statuscode = connection.getResponseCode();
            // Any status other than 200 fails the download, including redirects and partial
            // content.
            if (statuscode != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("HTTPステータスが正常でない。STATUS->" + statuscode);
            }
            // ファイル名の取得
            String contentDispositionStr = connection.getHeaderField("Content-Disposition");
            Log.d("Content-Disposition", contentDispositionStr);
            // filename*=UTF-8''形式、引用符付き、引用符なしの順に照合する正規表現
            Pattern ptn1 = Pattern.compile(".*filename\\s*\\*=\\s*UTF-8''(.+).*");
            Pattern ptn2 = Pattern.compile(".*filename\\s*=\\s*\"(.+)\".*");
            Pattern ptn3 = Pattern.compile(".*filename\\s*=\\s*(.+).*");
            Matcher matcher1 = ptn1.matcher(contentDispositionStr);
            Matcher matcher2 = ptn2.matcher(contentDispositionStr);
            Matcher matcher3 = ptn3.matcher(contentDispositionStr);
            // The patterns are tried from most to least specific. For `filename="a b.pdf"` the
            // loose third pattern would keep the quotes, so the quoted form must be checked before
            // it.
            String fileName = "";
            // マッチング
            if (matcher1.matches()) {
                fileName = matcher1.group(1);
            } else if (matcher2.matches()) {
                fileName = matcher2.group(1);
            } else if (matcher3.matches()) {
                fileName = matcher3.group(1);
            } else {
                throw new RuntimeException("ファイル名取得に失敗");
            }
            // This percent-decodes the name, so `a%20b.txt` becomes `a b.txt`. A `+` also becomes
            // a space.
            fileName = URLDecoder.decode(fileName, "UTF-8");
            File downloadDir = con.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadDir, fileName);
            // Comparing canonical paths rejects names such as `../x` that resolve outside the
            // directory. If no external directory exists, the working directory is used as the
            // base.
            String basePath = (downloadDir != null ? downloadDir : new File(".")).getCanonicalPath();
            if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new RuntimeException("ファイル名が不正。NAME->" + fileName);
            }

            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 10 * 1024)) {
                // Append is false, so an existing file with the same name is overwritten.
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, false), 10 * 1024)) {
                    byte[] buffer = new byte[10 * 1024];
                    int readByte;
                    while ((readByte = in.read(buffer)) != -1) {
                        out.write(buffer, 0, readByte);
                    }
                    out.flush();
                }
            }
            return file;
        } catch (Exception e) {
            // Every failure is wrapped here, so doInBackground can catch it and report it through
            // onFailure.
            throw new RuntimeException("ファイルダウンロードでエラー", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

}
