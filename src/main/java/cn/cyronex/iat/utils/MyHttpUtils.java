package cn.cyronex.iat.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.interaction.bean.Content;
import cn.cyronex.iat.interaction.common.ProgressCallBack;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求：会话cookie、返回码（0成功，-9重新登录）、文件上传下载
 */
public class MyHttpUtils {

    public interface OnListener {
        void onSuccess(String s);

        void onFailed();
    }

    public interface OnUpdateListener {
        void onSuccess(InputStream is);

        void onFailed();
    }

    public interface OnListener3 {
        void onFailed(int code);

        void onSuccess(String session);
    }

    private static MyHttpUtils instance;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized MyHttpUtils getInstance() {
        if (instance == null)
            instance = new MyHttpUtils();
        return instance;
    }

    // 传入界面时回调在主线程
    public void get(String url, IatApplication iApp, Activity act, OnListener l) {
        request(new Request.Builder().url(url), iApp, act == null ? l : onMain(l), true);
    }

    // File值作为multipart文件上传，否则普通表单
    public void post(String url, IatApplication iApp, Activity act, Map<String, ?> params, OnListener l) {
        request(new Request.Builder().url(url).post(body(params)), iApp, act == null ? l : onMain(l), true);
    }

    // 用保存的学号密码重新登录，更新会话：-1网络错误，-2学号或密码错误
    public void onlyLogin(final IatApplication iApp, Activity act, final OnListener3 l) {
        Map<String, String> params = new HashMap<>();
        params.put("studentNo", iApp.getLastStuId());
        params.put("password", iApp.getLastStuPwd());
        final Request request = withSession(new Request.Builder()
                .url(String.format("http://%s/student/login", iApp.getSchoolIp())).post(body(params)), iApp);
        new Thread() {
            @Override
            public void run() {
                String body = call(request, iApp);
                if (body == null)
                    l.onFailed(-1);
                else if (code(body) == 0)
                    l.onSuccess(iApp.getmSession());
                else
                    l.onFailed(-2);
            }
        }.start();
    }

    public void checkUpdate(final String url, final OnUpdateListener l) {
        new Thread() {
            @Override
            public void run() {
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful()) {
                        l.onFailed();
                        return;
                    }
                    l.onSuccess(response.body().byteStream());
                } catch (IOException e) {
                    l.onFailed();
                }
            }
        }.start();
    }

    // 下载资源文件，回调在主线程
    public void downFile(String resId, File file, Content content, IatApplication iApp, ProgressCallBack cb, final OnListener l) {
        String url = String.format("http://%s/control/control/img?dataResourceId=%s", iApp.getSchoolIp(), resId);
        download(url, file, content, iApp, cb, onMain(l));
    }

    private OnListener onMain(final OnListener l) {
        return new OnListener() {
            @Override
            public void onSuccess(final String s) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onSuccess(s);
                    }
                });
            }

            @Override
            public void onFailed() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onFailed();
                    }
                });
            }
        };
    }

    public void downChatFile(String chatId, File file, IatApplication iApp, OnListener l) {
        download(String.format("http://%s/control/control/chatFile?chatId=%s", iApp.getSchoolIp(), chatId), file, null, iApp, null, l);
    }

    // 从教师机下载文件，不带会话
    public void downClazzFile(String url, File file, Content content, IatApplication iApp, ProgressCallBack cb, OnListener l) {
        download(url, file, content, iApp, cb, l);
    }

    private RequestBody body(Map<String, ?> params) {
        boolean multipart = false;
        for (Object value : params.values())
            multipart |= value instanceof File;
        if (!multipart) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, ?> e : params.entrySet())
                form.add(e.getKey(), String.valueOf(e.getValue()));
            return form.build();
        }
        MultipartBody.Builder parts = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, ?> e : params.entrySet()) {
            if (e.getValue() instanceof File) {
                File f = (File) e.getValue();
                parts.addFormDataPart(e.getKey(), f.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), f));
            } else
                parts.addFormDataPart(e.getKey(), String.valueOf(e.getValue()));
        }
        return parts.build();
    }

    private Request withSession(Request.Builder builder, IatApplication iApp) {
        builder.header("X-Requested-With", "XMLHttpRequest").header("Charset", "UTF-8");
        if (iApp != null && Utils.isNoEmpty(iApp.getmSession()))
            builder.header("Cookie", iApp.getmSession());
        return builder.build();
    }

    // 同步执行请求，保存服务器下发的会话；失败返回null
    private String call(Request request, IatApplication iApp) {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful())
                return null;
            List<String> cookies = response.headers("Set-Cookie");
            if (!cookies.isEmpty() && iApp != null)
                iApp.setmSession(cookies.get(0).split(";")[0]);
            return response.body().string();
        } catch (IOException e) {
            return null;
        }
    }

    private static int code(String body) {
        try {
            return new JSONObject(body).optInt("code", -1);
        } catch (JSONException e) {
            return -1;
        }
    }

    private void request(final Request.Builder builder, final IatApplication iApp, final OnListener l, final boolean relogin) {
        final Request request = withSession(builder, iApp);
        new Thread() {
            @Override
            public void run() {
                String body = call(request, iApp);
                int code = body == null ? -1 : code(body);
                if (code == 0) {
                    l.onSuccess(body);
                } else if (code == -9 && relogin) {
                    // 会话失效：重新登录后重发一次
                    onlyLogin(iApp, null, new OnListener3() {
                        @Override
                        public void onFailed(int code) {
                            l.onFailed();
                        }

                        @Override
                        public void onSuccess(String session) {
                            request(builder, iApp, l, false);
                        }
                    });
                } else {
                    l.onFailed();
                }
            }
        }.start();
    }

    private void download(final String url, final File file, final Content content, final IatApplication iApp,
                          final ProgressCallBack cb, final OnListener l) {
        final Request request = withSession(new Request.Builder().url(url), iApp);
        if (content != null)
            content.setDown(true);
        new Thread() {
            @Override
            public void run() {
                File tmp = new File(file.getPath() + ".tmp");
                boolean ok = false;
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        long total = response.body().contentLength();
                        if (content != null && iApp != null && total > 0)
                            content.setLen(iApp.getEachDBManager(), total);
                        if (file.getParentFile() != null)
                            file.getParentFile().mkdirs();
                        InputStream in = response.body().byteStream();
                        try (FileOutputStream out = new FileOutputStream(tmp)) {
                            byte[] buf = new byte[8192];
                            long done = 0;
                            int n;
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                                done += n;
                                if (cb != null && total > 0)
                                    cb.onProgress((int) (done * 100 / total));
                            }
                        }
                        ok = tmp.renameTo(file);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (content != null)
                    content.setDown(false);
                if (ok) {
                    l.onSuccess(file.getPath());
                } else {
                    tmp.delete();
                    l.onFailed();
                }
            }
        }.start();
    }
}
