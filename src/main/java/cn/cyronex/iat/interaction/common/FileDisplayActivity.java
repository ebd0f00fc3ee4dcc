/*
 * Opens a document in another app. show() starts this screen with a path extra. onCreate works out
 * a display name; for an http(s) URL it either reuses a file already in the download directory or
 * fetches it on a background thread through LoadFileApi, which sends progress, completion or
 * failure to MyHandler. A local path is opened directly if the file exists. openFile builds a
 * FileProvider content URI with a MIME type taken from the extension and sends ACTION_VIEW. The
 * file field is set in onCreate before downFile or openFile reads it.
 */
package cn.cyronex.iat.interaction.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 用其他应用打开office文件（xlsx、pptx等）。网络地址先下载到本地再打开
 */
public class FileDisplayActivity extends AppCompatActivity {

    private TextView nameText;
    private TextView stateText;
    private TextView openBtn;
    private ProgressBar progressBar;
    private Handler handler;
    private File file;

    public static void show(Context context, String path) {
        Intent intent = new Intent(context, FileDisplayActivity.class);
        intent.putExtra("path", path);
        // Starting an activity from a non-activity context needs NEW_TASK, or startActivity
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.file_display_activity);
        getSupportActionBar().hide();
        handler = new MyHandler(this);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nameText = (TextView) findViewById(R.id.file_name);
        stateText = (TextView) findViewById(R.id.file_state);
        openBtn = (TextView) findViewById(R.id.file_open);
        progressBar = (ProgressBar) findViewById(R.id.file_progress);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFile();
            }
        });

        String path = getIntent().getStringExtra("path");
        // Without a path extra there is nothing to show, so the screen closes.
        if (path == null) {
            finish();
            return;
        }
        TLog.d("FileDisplayActivity path: " + path);
        String name = path.substring(path.lastIndexOf('/') + 1);
        boolean remote = path.startsWith("http://") || path.startsWith("https://");
        if (remote) {
            if (name.contains("?")) {
                name = name.substring(0, name.indexOf('?'));
            }
            name = Uri.decode(name);
            // 只取文件名，不能跳出下载目录
            if (name.contains("/") || name.equals(".") || name.equals("..") || name.trim().isEmpty()) {
                name = "file";
            }
        }
        nameText.setText(name);
        if (remote) {
            IatApplication iApp = (IatApplication) getApplication();
            // Uses the per-user data path when one is set, otherwise the app's data root.
            String dir = (Utils.isNoEmpty(iApp.getUserDataPath()) ? iApp.getUserDataPath() : Utils.getDataPath(this)) + "/download";
            Utils.makeDir(dir);
            file = new File(dir + "/" + name);
            // An earlier download with the same name is opened without fetching again.
            if (file.exists()) {
                openFile();
            } else {
                downFile(path);
            }
        } else {
            file = new File(path);
            if (file.exists()) {
                openFile();
            } else {
                stateText.setText("文件不存在！");
            }
        }
    }

    /**
     * 通过LoadFileApi下载，进度、完成、失败交给handler
     */
    private void downFile(final String url) {
        stateText.setText("正在下载...");
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        // HttpUrl.parse returns null for a string it cannot parse; that is reported as a download
        // failure.
        HttpUrl base = HttpUrl.parse(url);
        if (base == null) {
            handler.sendEmptyMessage(3);
            return;
        }
        // Retrofit needs a base URL that ends in "/", and resolve("/") gives the server root. The
        // full URL is still passed to loadPdfFile below.
        final LoadFileApi api = new Retrofit.Builder()
                .baseUrl(base.resolve("/"))
                .build()
                .create(LoadFileApi.class);
        final ProgressCallBack callBack = new ProgressCallBack() {
            @Override
            public void onProgress(int progress) {
                // Called from the download thread; the percentage travels in arg1 to the handler's
                // thread.
                handler.obtainMessage(1, progress, 0).sendToTarget();
            }
        };
        new Thread() {
            @Override
            public void run() {
                // The download goes to a .tmp file and is renamed only once complete. A broken
                // download never gets the final name, which onCreate would treat as a finished
                // file.
                File tmp = new File(file.getPath() + ".tmp");
                try {
                    // execute() blocks until the response arrives, which is why this runs on its
                    // own thread.
                    Response<ResponseBody> response = api.loadPdfFile(url).execute();
                    if (!response.isSuccessful() || response.body() == null) {
                        TLog.e("loadPdfFile failed: " + response.code());
                        handler.sendEmptyMessage(3);
                        return;
                    }
                    ResponseBody body = response.body();
                    long total = body.contentLength();
                    InputStream in = body.byteStream();
                    try {
                        FileOutputStream out = new FileOutputStream(tmp);
                        try {
                            byte[] buf = new byte[8192];
                            long done = 0;
                            int last = -1;
                            int n;
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                                done += n;
                                // 百分比变化时才通知
                                if (total > 0 && (int) (done * 100 / total) != last) {
                                    last = (int) (done * 100 / total);
                                    callBack.onProgress(last);
                                }
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                    // A failed rename is reported the same way as a failed download.
                    if (tmp.renameTo(file)) {
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                } catch (Exception e) {
                    TLog.e("loadPdfFile error: " + e.getMessage());
                    // Removes the partial temp file so it does not remain after an error.
                    tmp.delete();
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    private static String mimeType(String name) {
        // lastIndexOf gives -1 when there is no dot, so the whole name is used as the extension.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type != null) {
            return type;
        }
        switch (ext) {
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "pptx":
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls":
                return "application/vnd.ms-excel";
            case "ppt":
                return "application/vnd.ms-powerpoint";
            case "doc":
                return "application/msword";
            case "pdf":
                return "application/pdf";
            default:
                return "*/*";
        }
    }

    /**
     * 交给能打开此类型文件的应用，没有则提示
     */
    private void openFile() {
        // The button is shown so the user can open the file again later.
        openBtn.setVisibility(View.VISIBLE);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // The authority must match the provider declared for the app; a file outside the
            // provider's paths makes this throw IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, "cn.cyronex.iat.FileProvider", file);
            intent.setDataAndType(uri, mimeType(file.getName()));
            // Gives the receiving app read access to this one URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (IllegalArgumentException e) {
            // 文件不在FileProvider的目录中
            TLog.e("getUriForFile: " + e.getMessage());
            stateText.setText("无法打开此文件");
            return;
        }
        // Checks for a handling app first. The catch below still covers an app that disappears
        // between this check and startActivity.
        if (intent.resolveActivity(getPackageManager()) == null) {
            stateText.setText("无法打开此文件");
            return;
        }
        try {
            stateText.setText("");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            stateText.setText("无法打开此文件");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued progress and result messages so none reach the views after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 1 下载进度（arg1），2 下载完成，3 下载失败
     */
    private class MyHandler extends Handler {
        private WeakReference<FileDisplayActivity> activityWeakReference;

        public MyHandler(FileDisplayActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FileDisplayActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            // arg1 holds the percentage from 0 to 100 sent by the download thread.
            if (msg.what == 1) {
                progressBar.setProgress(msg.arg1);
            } else if (msg.what == 2) {
                progressBar.setVisibility(View.GONE);
                openFile();
            } else if (msg.what == 3) {
                progressBar.setVisibility(View.GONE);
                stateText.setText("文件下载失败，请检查网络连接！");
            }
        }
    }
}
