package cn.cyronex.iat.interaction.common;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.poi.Doc;
import cn.cyronex.iat.poi.Docx;
import cn.cyronex.iat.poi.Pdf;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 查看下发资料（doc、docx、pdf）：转换为html后在WebView中显示。文件为
 * userDataPath/courseId/lessonId/资料名，取自Course.current和Act.current
 */
public class ReaderActivity extends AppCompatActivity {

    private WebView webView;
    private View progressLayout;
    private Handler handler;
    // 转换输出目录，tmp0.html及图片
    private String outPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.reader_activity);
        getSupportActionBar().hide();
        IatApplication iApp = (IatApplication) getApplication();
        handler = new MyHandler(this);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.reader_wv);
        progressLayout = findViewById(R.id.reader_progress);
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient());

        if (Act.current == null || Course.current == null) {
            finish();
            return;
        }
        String name = Act.current.getContent().getData().getData();
        ((TextView) findViewById(R.id.reader_title)).setText(name);
        final String filePath = iApp.getUserDataPath() + "/" + Course.current.getCourseId() + "/"
                + Act.current.getLessonId() + "/" + name;
        outPath = iApp.getUserDataPath() + "/tmp";
        final String lower = name.toLowerCase();
        if (!new File(filePath).exists()) {
            Toast.makeText(this, "资料未下载，请检查网络连接,或稍后重试！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // xls、ppt（同步时xlsx、pptx被改名为此）等无法转换的文件交给其他应用打开
        if (!lower.endsWith(".doc") && !lower.endsWith(".docx") && !lower.endsWith(".pdf")) {
            FileDisplayActivity.show(this, filePath);
            finish();
            return;
        }
        progressLayout.setVisibility(View.VISIBLE);
        // 转换较慢，在子线程中进行，完成后通知handler
        new Thread() {
            @Override
            public void run() {
                if (lower.endsWith(".docx")) {
                    Docx.convert(filePath, outPath, handler);
                } else if (lower.endsWith(".doc")) {
                    Doc.convert(filePath, outPath, handler);
                } else {
                    Pdf.convert(filePath, outPath, handler);
                }
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * 1 转换结束：显示tmp0.html，没有生成则提示并退出
     */
    private class MyHandler extends Handler {
        private WeakReference<ReaderActivity> activityWeakReference;

        public MyHandler(ReaderActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReaderActivity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (msg.what == 1) {
                progressLayout.setVisibility(View.GONE);
                File html = new File(outPath + "/tmp0.html");
                if (html.exists() && html.length() > 0) {
                    webView.loadUrl("file://" + html.getAbsolutePath());
                } else {
                    Toast.makeText(ReaderActivity.this, "文件解析失败！", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }
}
