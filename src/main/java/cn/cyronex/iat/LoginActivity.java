package cn.cyronex.iat;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.utils.ComDBManager;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 登录：学校服务器地址、学号、密码。成功后保存登录信息，重新初始化数据并回到主界面
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private IatApplication iApp;
    private EditText ipEdit;
    private EditText idEdit;
    private EditText pwdEdit;
    private TextView loginBtn;
    private ProgressBar progressBar;
    private Handler handler;

    // 正在登录的地址、学号、密码
    private String address;
    private String stuId;
    private String stuPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.login_activity);
        getSupportActionBar().hide();
        iApp = (IatApplication) getApplication();
        handler = new MyHandler(this);
        // 进程重启后直接回到此界面时，全局数据库尚未打开
        if (iApp.getComDBManager() == null) {
            Utils.makeDir(Utils.getDataPath(this));
            DataModule.init(Utils.getDataPath(this), iApp, this, 0);
        }

        findViewById(R.id.img_back).setOnClickListener(this);
        ipEdit = (EditText) findViewById(R.id.login_ip);
        idEdit = (EditText) findViewById(R.id.login_id);
        pwdEdit = (EditText) findViewById(R.id.login_pwd);
        loginBtn = (TextView) findViewById(R.id.login_submit);
        progressBar = (ProgressBar) findViewById(R.id.login_progress);
        loginBtn.setOnClickListener(this);

        // 上次保存的学校服务器地址
        if (Utils.isNoEmpty(iApp.getSchoolIp())) {
            ipEdit.setText(iApp.getSchoolIp());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.login_submit:
                login();
                break;
        }
    }

    private void login() {
        String ip = ipEdit.getText().toString().trim();
        if (ip.startsWith("http://")) {
            ip = ip.substring("http://".length());
        }
        if (ip.endsWith("/")) {
            ip = ip.substring(0, ip.length() - 1);
        }
        String id = idEdit.getText().toString().trim();
        // The password is not trimmed, so leading and trailing spaces count as typed.
        String pwd = pwdEdit.getText().toString();
        if (!Utils.isNoEmpty(ip)) {
            Toast.makeText(this, "学校服务器地址不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Utils.isNoEmpty(id)) {
            Toast.makeText(this, "学号不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Utils.isNoEmpty(pwd)) {
            Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        address = ip;
        stuId = id;
        stuPwd = pwd;
        // Disabling the button keeps a second tap from starting another request that would
        // overwrite the fields above. It is enabled again only on failure, because success leaves
        // this screen.
        loginBtn.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        String url = String.format("http://%s/student/login", address);
        HashMap<String, Object> params = new HashMap<>();
        params.put("studentNo", stuId);
        params.put("password", stuPwd);
        // Both callbacks only send messages, so the UI work runs on the thread that created
        // handler in onCreate, whatever thread the callback arrives on.
        MyHttpUtils.getInstance().post(url, iApp, this, params, new MyHttpUtils.OnListener() {
            @Override
            public void onSuccess(String s) {
                Message msg = handler.obtainMessage(0);
                msg.obj = s;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailed() {
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * 保存登录信息：user表中本学号为上次登录，其他学号取消；sysconfig记录学校服务器地址；建立学号目录
     */
    private void saveLogin(String body) {
        String rootPath = Utils.getDataPath(this);
        ComDBManager comDB = iApp.getComDBManager();
        ContentValues others = new ContentValues();
        others.put("isLastLogin", 0);
        // A null where clause resets isLastLogin on every row of user before this student's row is
        // written with 1.
        comDB.updateTable("user", others, null, null);
        ContentValues user = new ContentValues();
        user.put("student_id", stuId);
        user.put("student_pwd", stuPwd);
        user.put("isLastLogin", 1);
        comDB.rawInsert("user", user, "student_id = ?", new String[]{stuId});
        ContentValues sys = new ContentValues();
        sys.put("school_ip", address);
        comDB.rawInsert("sysconfig", sys, null, null);
        // Each student gets their own directory under the data root.
        Utils.makeDir(rootPath + "/" + stuId);

        iApp.setSchoolIp(address);
        iApp.setLastStuId(stuId);
        iApp.setLastStuPwd(stuPwd);
        // 按新的登录重新打开数据库（与主界面启动时相同）
        DataModule.init(rootPath, iApp, this, 1);
        try {
            DataModule.instance.updateStudent(body, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages so a late login result does not run saveLogin after the screen is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 0 登录成功（obj为返回内容），1 登录失败
     */
    private class MyHandler extends Handler {
        private WeakReference<LoginActivity> activityWeakReference;

        public MyHandler(LoginActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Returns early once the activity has been collected; otherwise it works on the
            // enclosing activity's fields.
            LoginActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 0) {
                saveLogin((String) msg.obj);
            } else if (msg.what == 1) {
                loginBtn.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, "登录失败，学号或密码错误，或网络连接失败！", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
