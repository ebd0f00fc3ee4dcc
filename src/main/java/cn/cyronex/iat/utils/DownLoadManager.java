/*
 * Downloads a file over HTTP into the app data directory as updata.apk and reports byte progress
 * to a ProgressDialog. It proceeds only when external storage reports MEDIA_MOUNTED; otherwise it
 * returns null without connecting. Each stream and the connection are closed in finally blocks, so
 * a failure mid-download still releases them while the IOException propagates.
 */
package cn.cyronex.iat.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadManager {
    /**
     * 下载文件到数据目录并更新进度对话框，存储不可用时返回null
     */
    public static File getFileFromServer(String url, ProgressDialog pd, Context con) throws IOException {
        // 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            URL myURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
            try {
                // Five-second connect timeout. getContentLength returns -1 when the server sends
                // no length, and that value then becomes the dialog maximum.
                conn.setConnectTimeout(5 * 1000);
                // 获取到文件的大小
                pd.setMax(conn.getContentLength());
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                try {
                    // The file name is fixed in the data directory, so each download overwrites
                    // the previous file.
                    File file = new File(Utils.getDataPath(con), "updata.apk");
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[1024];
                        int len;
                        int total = 0;
                        while ((len = bis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            // Running byte count: after three full 1024-byte reads, the dialog
                            // shows 3072.
                            total += len;
                            // 获取当前下载量
                            pd.setProgress(total);
                        }
                    } finally {
                        fos.close();
                    }
                    return file;
                } finally {
                    bis.close();
                    is.close();
                }
            } finally {
                conn.disconnect();
            }
        } else return null;
    }
}
