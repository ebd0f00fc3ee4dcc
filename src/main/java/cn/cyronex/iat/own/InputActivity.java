/*
 * Lets the user change a nickname, a real name or a password on one screen, with the intent's
 * "state" extra choosing the mode and the form. Nickname and password changes are validated and
 * posted to the school server's updateInfo endpoint. The HTTP callbacks only post result codes to
 * MyHandler, and the handler then updates the local databases and the application state, shows a
 * toast and closes the screen. The real name is written only to the local student table, with no
 * request. onDestroy clears pending messages so no result is handled after the screen is gone.
 */
package cn.cyronex.iat.own;

import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class InputActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView inputName;
    private EditText nickorpwd; //原密码、昵称或姓名输入框
    private EditText newpwd;    //新密码输入框
    private EditText qrpwd;     //确认密码输入框
    /**
     * Set once in onCreate from the intent; "nickname" and "turename" pick those modes, and any
     * other value gives the password form.
     */
    private String state;    //修改密码或者昵称或者姓名的标志
    private IatApplication iApp;
    /**
     * Created in onCreate; network callbacks send it code 2, 5 or 3, so database writes and toasts
     * run in handleMessage rather than in the callback.
     */
    private Handler handler;

    /**
     * 修改密码
     */
    private void modifyPwd() {
        // Both edits post to the same updateInfo path on the host from getSchoolIp; only the keys
        // put in params decide what the server changes.
        String url = String.format("http://%s/student/updateInfo", iApp.getSchoolIp());
        HashMap<String,Object> params = new HashMap<>();
        params.put("oldPassword", nickorpwd.getText().toString());
        params.put("newPassword",newpwd.getText().toString());
        // Success sends code 2 and failure code 3; the response body is ignored, and the local
        // password copies change only once code 2 arrives.
        MyHttpUtils.getInstance().post(url, iApp, this, params, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onSuccess(String jsonArray) {
                handler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * 修改昵称
     */
    private void modifynickname() {
        String url = String.format("http://%s/student/updateInfo", iApp.getSchoolIp());
        HashMap<String,Object> params = new HashMap<>();
        params.put("nickname", nickorpwd.getText().toString());
        // Success sends code 5; failure shares code 3 with the password change, which is why its
        // toast names both causes.
        MyHttpUtils.getInstance().post(url, iApp, this, params, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onSuccess(String jsonArray) {
                handler.sendEmptyMessage(5);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.img_back:
                finish();
                break;

            case R.id.input_save:
                // The nickname path returns after starting the request, so the screen closes from
                // the handler on success rather than through the finish call below.
                if (state.equals("nickname")) {
                    String nickname = nickorpwd.getText().toString();
                    if (!Utils.isNoEmpty(nickname)) {
                        nickorpwd.setError("昵称不能为空!");
                        return;
                    } else if (Utils.isNoEmpty(nickname)) {
                        modifynickname();
                        return;
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put("nickname", nickorpwd.getText().toString());
                        iApp.getEachDBManager().updateTable("student", cv, null, null);
                        Toast.makeText(this, "修改成功！", Toast.LENGTH_SHORT).show();
                    }
                }else if (state.equals("turename")){
                    String nickname = nickorpwd.getText().toString();
                    if (!Utils.isNoEmpty(nickname)) {
                        nickorpwd.setError("姓名不能为空!");
                        return;
                    } else {
                        // The real name is saved only locally, and the null where clause updates
                        // every row of the student table.
                        ContentValues cv = new ContentValues();
                        cv.put("name", nickorpwd.getText().toString());
                        iApp.getEachDBManager().updateTable("student", cv, null, null);
                        Toast.makeText(this, "姓名修改成功", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Checks run in order and stop at the first problem: empty old password, empty
                    // new password, empty confirmation, then a mismatch. For example, new "abc"
                    // with confirm "abd" clears the confirm field and shows a toast, and no
                    // request is sent.
                    if (TextUtils.isEmpty(nickorpwd.getText().toString())) {
                        nickorpwd.setError("原密码不能为空!");
                        return;
                    } else if (TextUtils.isEmpty(newpwd.getText().toString())) {
                        newpwd.setError("新密码不能为空!");
                        return;
                    } else if (TextUtils.isEmpty(qrpwd.getText().toString())) {
                        qrpwd.setError("确认不能为空!");
                        return;
                    } else if (!newpwd.getText().toString().equals(qrpwd.getText().toString())) {
                        qrpwd.setText("");
                        Toast.makeText(this, "两次输入密码不一致！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    modifyPwd();
                    return;
                }
                // Reached only from the real-name branch, closing the screen right after the local
                // save.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.input_activity);
        getSupportActionBar().hide();
        iApp = (IatApplication)this.getApplication();
        handler = new MyHandler(this);
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.input_save).setOnClickListener(this);
        inputName = (TextView) findViewById(R.id.input_name);
        nickorpwd = (EditText) findViewById(R.id.nickorpwd);
        LinearLayout pwdlayout = (LinearLayout) findViewById(R.id.pwd_layout);
        newpwd = (EditText) findViewById(R.id.new_pwd);
        qrpwd = (EditText) findViewById(R.id.qr_pwd);

        // The extra must be present, since equals is called on it here and in onClick.
        state = this.getIntent().getStringExtra("state");

        if (state.equals("nickname")) {
            // Name modes hide pwd_layout, so only the single input is visible and used.
            nickorpwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            nickorpwd.setHint("请输入昵称");
            pwdlayout.setVisibility(View.GONE);
            inputName.setText("修改昵称");
        }else if (state.equals("turename")){
            nickorpwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            nickorpwd.setHint("请输入姓名");
            pwdlayout.setVisibility(View.GONE);
            inputName.setText("修改姓名");
        } else {
            // Password mode leaves pwd_layout visible so the new and confirm fields show, and it
            // keeps the input's existing input type.
            nickorpwd.setHint("请输入原密码");
            inputName.setText("修改密码");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending result message so none of them writes to the databases, shows a toast
        // or calls finish after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Holds the activity weakly and ignores messages once it has been collected; code 2 means the
     * password was changed, 5 the nickname, and 3 either request failed.
     */
    private class MyHandler extends Handler {
        private WeakReference<InputActivity> activityWeakReference;
        public MyHandler(InputActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            InputActivity activity = activityWeakReference.get();
            if (activity==null){
                return;
            }
            // The new password is stored in three places: the student row for the current id, the
            // application's last password, and the user table in the common database keyed by
            // student_id.
            if (msg.what == 2) { //修改密码成功时
                ContentValues cv = new ContentValues();
                cv.put("pwd", newpwd.getText().toString());
                iApp.getEachDBManager().updateTable("student", cv, "id = ?", new String[]{iApp.getLastStuId()});
                iApp.setLastStuPwd(newpwd.getText().toString());
                ContentValues cv2 = new ContentValues();
                cv2.put("student_pwd", newpwd.getText().toString());
                iApp.getComDBManager().updateTable("user", cv2, "student_id = ?",
                        new String[]{iApp.getLastStuId()});
                Toast.makeText(InputActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                InputActivity.this.finish();
            }
            // The nickname is updated both in the student row for the current id and in the
            // application's student object.
            if (msg.what == 5) { //修改昵称成功时
                ContentValues cv = new ContentValues();
                cv.put("nickname", nickorpwd.getText().toString());
                iApp.getEachDBManager().updateTable("student", cv, "id = ?", new String[]{iApp.getLastStuId()});
                iApp.getStudent().setNickname(nickorpwd.getText().toString());
                Toast.makeText(InputActivity.this, "昵称修改成功", Toast.LENGTH_SHORT).show();
                InputActivity.this.finish();
            }
            // On failure the screen stays open with the inputs as typed, so the user can correct
            // them and save again.
            if (msg.what == 3) {
                Toast.makeText(InputActivity.this, "修改失败,原密码或网络连接错误,或需到统一认证平台修改", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
