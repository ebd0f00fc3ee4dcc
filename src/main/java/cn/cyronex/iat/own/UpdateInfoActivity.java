/*
 * Settings screen whose onClick routes each tapped row to a sub-screen, a logout dialog or an
 * update check. The update check runs through MyHttpUtils, parses the response into
 * updatInfoParser, and posts message codes to MyHandler, which shows toasts or opens the update
 * dialog on the main thread. showUpdateDialog lists the release notes newer than the installed
 * version through ContentListAdapter. Its confirm button calls startDownload, which fetches the
 * APK on MainActivity.executorService and opens it with an ACTION_VIEW intent. updatInfoParser is
 * shared state, and a successful check must fill it before the dialog or the download reads it.
 */
package cn.cyronex.iat.own;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.LogListActivity;
import cn.cyronex.iat.LoginActivity;
import cn.cyronex.iat.MainActivity;
import cn.cyronex.iat.R;
import cn.cyronex.iat.bean.UpdateInfo;
import cn.cyronex.iat.interaction.past.SyncActivity;
import cn.cyronex.iat.utils.DownLoadManager;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.UpdatInfoParser;
import cn.cyronex.iat.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 设置界面
 **/

public class UpdateInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout setPwd;
    private IatApplication iApp;
    /**
     * Created in onCreate as a MyHandler on the main looper. Background callbacks post codes 1,
     * -1, 2 and 3 through it, and onDestroy clears its queue.
     */
    private Handler handler;
    /**
     * dialog holds the update dialog and edialog holds the logout dialog; the click listeners read
     * these fields to dismiss them.
     */
    private Dialog dialog,edialog;
    /**
     * Set only by a successful update check in onClick. showUpdateDialog and startDownload read
     * it, so both assume a check has already run.
     */
    private UpdatInfoParser updatInfoParser;
    private UpdateInfo info;
    /**
     * Download progress dialog. DownLoadManager receives it to report progress, and it is
     * dismissed either after the install intent starts or by message -1.
     */
    private ProgressDialog pd;

    /**
     * Returns true only when an active network exists and reports itself available; with no active
     * network it returns false.
     */
    private boolean checkNetworkState() {
        boolean flag = false;
        //得到网络连接信息
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        //去进行判断网络是否连接
        if (manager.getActiveNetworkInfo() != null) {
            flag = manager.getActiveNetworkInfo().isAvailable();
        }
        return flag;
    }

    /**
     * Returns the installed versionName of this package; flag 0 requests no extra package details.
     * NameNotFoundException propagates to callers, which catch it.
     */
    private String getVersionName() throws PackageManager.NameNotFoundException {
        //getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        return packageInfo.versionName;
    }

    private boolean update(String newVersion, String local) {
        String[] numArr = newVersion.split("\\.");
        String[] localArr = local.split("\\.");

        return Integer.parseInt(numArr[0]) > Integer.parseInt(localArr[0]) ||
                Integer.parseInt(numArr[0]) == Integer.parseInt(localArr[0]) &&
                        (Integer.parseInt(numArr[1]) > Integer.parseInt(localArr[1]) ||
                        Integer.parseInt(numArr[1]) == Integer.parseInt(localArr[1]) &&
                                (Integer.parseInt(numArr[2]) > Integer.parseInt(localArr[2]) ||
                        Integer.parseInt(numArr[2]) == Integer.parseInt(localArr[2]) && Integer.parseInt(numArr[3]) > Integer.parseInt(localArr[3])));
    }

    /**
     * Asks the system to open the file as an APK through ACTION_VIEW with a file Uri.
     */
    protected void installApk(File file) {
        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Builds the update dialog from updatInfoParser. Any exception, including a failed
     * version-name lookup, is printed and the dialog is never shown.
     */
    protected void showUpdateDialog() {
        try {
            dialog = new Dialog(this, R.style.Dialog_FS);
            View view = LayoutInflater.from(this).inflate(R.layout.update_dialog, null);
            TextView mCancel = (TextView) view.findViewById(R.id.ziliao);
            TextView mConfirm = (TextView) view.findViewById(R.id.curr);
            TextView myVersion = (TextView) view.findViewById(R.id.curr2);
            mConfirm.setText("当前版本:" + getVersionName());
            myVersion.setText("最新版本:" + updatInfoParser.getMaxName());
            ListView contentView = (ListView) view.findViewById(R.id.content_listview);
            List<UpdateInfo> list = updatInfoParser.getUpdateInfos();
            // Sorts the entries by code in ascending order, so the notes run from older to newer
            // releases.
            Collections.sort(list, new Comparator<UpdateInfo>() {
                @Override
                public int compare(UpdateInfo lhs, UpdateInfo rhs) {
                    if (lhs.getCode() > rhs.getCode()) {
                        return 1;
                    } else if (lhs.getCode() == rhs.getCode()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            // Holds the code of the installed version, found by matching versionName in the list.
            // If no entry matches it stays 1, so every entry with a code above 1 is shown.
            int localVersion = 1;
            for (int i = 0; i < list.size(); i++) {
                UpdateInfo updateInfo = list.get(i);
                if (updateInfo.getVersionName().equals(getVersionName())) {
                    localVersion = updateInfo.getCode();
                    break;
                }
            }
            // Drops entries at or below the installed code. The i-- after each removal re-checks
            // the element that slid into index i. Example: codes [3,4,5] with local 4 remove 3,
            // then 4 at the same index, leaving [5].
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getCode() <= localVersion) {
                    list.remove(i);
                    i--;
                }
            }
            // Flattens the remaining releases into one list: a header line for each version
            // followed by its content lines, in code order.
            List<String> contentList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                contentList.add("版本:" + list.get(i).getVersionName() + ":");
                contentList.addAll(list.get(i).getContents());
            }
            ContentListAdapter adapter = new ContentListAdapter(this, contentList);
            contentView.setAdapter(adapter);
            TextView mStillCancel = (TextView) view.findViewById(R.id.close);
            mCancel.setText("取消");
            mStillCancel.setText("确定");
            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The confirm button starts the download and leaves the update dialog open.
            mStillCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownload();
                }
            });

            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a horizontal progress dialog that the user cannot cancel, then downloads and installs
     * on the shared executor. A failure in the download, the one-second pause or the install sends
     * -1, and the handler for -1 dismisses pd.
     */
    protected void startDownload() {
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        pd.setMessage("正在下载更新");
        pd.show();
        Runnable thread = new Runnable() {
            @Override
            public void run() {
                try {
                    File file = DownLoadManager.getFileFromServer(updatInfoParser.getUrl(), pd, UpdateInfoActivity.this);
                    Thread.sleep(1000);
                    installApk(file);
                    pd.dismiss();
                } catch (Exception e) {
                    handler.sendEmptyMessage(-1);
                }
            }
        };

        // The task runs only if MainActivity has created its executor; otherwise nothing is queued
        // and the progress dialog stays up.
        if (MainActivity.executorService != null) {
            MainActivity.executorService.execute(thread);
        }
    }

    /**
     * Turns background message codes into UI actions on the main thread: 1 means the check failed,
     * -1 the download failed, 2 a newer version was found, and 3 the app is already current.
     * Messages are ignored once the weak reference is empty.
     */
    private class MyHandler extends Handler {
        private WeakReference<UpdateInfoActivity> activityWeakReference;

        public MyHandler(UpdateInfoActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UpdateInfoActivity activity = activityWeakReference.get();
            if (activity == null) return;
            if (msg.what == 1) {
                Toast.makeText(UpdateInfoActivity.this, "检查更新失败，请稍后重试！", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == -1) {
                Toast.makeText(UpdateInfoActivity.this, "更新失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                if (pd != null) {
                    pd.dismiss();
                }
            }
            if (msg.what == 2) {
                showUpdateDialog();
            }
            if (msg.what == 3) {
                Toast.makeText(UpdateInfoActivity.this, "当前已是最新版本！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Dispatches on the tapped view id. Branches that open a screen or a dialog return early.
     * Branches that reach break have set toastMsg, which is shown once after the switch. Unknown
     * ids return without a toast.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        String toastMsg="";
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                return;
            case R.id.set_nickname:
                // Editing is allowed only if a data folder named after the last student id exists
                // under the app data path.
                if(new File(Utils.getDataPath(UpdateInfoActivity.this)+"/"+iApp.getLastStuId()).exists()) {
                    intent =new Intent(UpdateInfoActivity.this,InputActivity.class);
                    intent.putExtra("state","nickname");
                    startActivity(intent);
                    return;
                }else{
                    toastMsg="未登录过教室服务器,不能修改!";
                }
                break;
            case R.id.set_pwd:
                if(new File(Utils.getDataPath(UpdateInfoActivity.this)+"/"+iApp.getLastStuId()).exists()) {
                    intent =new Intent(UpdateInfoActivity.this,InputActivity.class);
                    // Passes state "pwd" when a school IP is set and "turename" otherwise, which
                    // is the same condition onCreate uses to relabel this row.
                    String state=iApp.getSchoolIp()!=null&&!TextUtils.isEmpty(iApp.getSchoolIp())?"pwd": "turename";
                    intent.putExtra("state",state);
                    startActivity(intent);
                    return;
                }else{
                    toastMsg="未登录过教室服务器,不能修改!";
                }
                break;
            case R.id.sync:
                // Sync and the log list both require a non-empty school IP; without one the user
                // sees this toast instead.
                if(!Utils.isNoEmpty(iApp.getSchoolIp())) {
                    toastMsg = "学校尚未安装《互动课堂校园版云服务器》该功能暂时不能使用，请待系统升级后重试!";
                }
                else{
                    Intent intent2=new Intent(this, SyncActivity.class);  //创建Intent
                    startActivity(intent2);
                    return;
                }
                break;
            case R.id.exit:
                // Builds the logout confirmation from the lesson-detail dialog layout and hides
                // its teacher line.
                edialog = new Dialog(this, R.style.Dialog_FS);

                View view = LayoutInflater.from(this).inflate(R.layout.lesson_detailed_dialog, null);
                TextView cacel2 = (TextView) view.findViewById(R.id.ziliao);
                TextView exitName = (TextView) view.findViewById(R.id.sub_name);
                TextView exitIntr = (TextView) view.findViewById(R.id.class_room);
                TextView exitTUser = (TextView) view.findViewById(R.id.tea_name);
                TextView confirm2 = (TextView) view.findViewById(R.id.close);

                exitName.setText("退出登录");
                exitIntr.setText("退出后不会删除资料，下次登录依然可以使用");
                exitTUser.setVisibility(View.GONE);
                cacel2.setText("取消");
                confirm2.setText("确定");

                cacel2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edialog.dismiss();
                    }
                });

                confirm2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears isLastLogin in the user table for the current student. This must
                        // run before the id is cleared below, because the query reads
                        // getLastStuId().
                        ContentValues values=new ContentValues();
                        values.put("isLastLogin", 0);
                        iApp.getComDBManager().updateTable("user",values,"student_id = ?",new String[]{iApp.getLastStuId()});
                        // Sends a logout request to the school server. Both callbacks are empty,
                        // and the method continues without waiting for the result.
                        String logoutUrl = String.format("http://%s/student/studentLoginOut", iApp.getSchoolIp());

                        MyHttpUtils.getInstance().get(logoutUrl, iApp, UpdateInfoActivity.this, new MyHttpUtils.OnListener() {
                            @Override
                            public void onSuccess(String result) {
                            }

                            @Override
                            public void onFailed() {

                            }
                        });
                        iApp.setLastStuId("");
                        iApp.setLastStuPwd("");
                        iApp.setmSession("");
                        // NEW_TASK combined with CLEAR_TASK removes the existing task's
                        // activities, so Back cannot return to the logged-out screens.
                        Intent intent=new Intent(UpdateInfoActivity.this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        edialog.dismiss();
                        UpdateInfoActivity.this.finish();
                    }
                });

                edialog.setContentView(view);
                edialog.setCanceledOnTouchOutside(true);
                edialog.show();
                return;
            case R.id.about:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                return;
            // Callback paths: a parse or version-compare exception sends 1, a newer maximum
            // version sends 2, an equal or older one sends 3, and a request failure sends 1.
            case R.id.update:
                Toast.makeText(UpdateInfoActivity.this, "开始检查新版本！", Toast.LENGTH_SHORT).show();
                if (checkNetworkState()) {
                    String url = getResources().getString(R.string.version_url);
                    MyHttpUtils.getInstance().checkUpdate(url, new MyHttpUtils.OnUpdateListener() {
                        @Override
                        public void onSuccess(InputStream is) {
                            try {
                                updatInfoParser = new UpdatInfoParser();
                                updatInfoParser.getUpdataInfo(is);
                                String version = getVersionName();
                                if (update(updatInfoParser.getMaxName(), version)) {
                                    handler.sendEmptyMessage(2);
                                } else {
                                    handler.sendEmptyMessage(3);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(1);
                            }
                        }

                        @Override
                        public void onFailed() {
                            handler.sendEmptyMessage(1);
                        }
                    });
                    return;
                } else {
                    toastMsg="请检查网络连接！";
                }
                break;
            case R.id.log:
                if(!Utils.isNoEmpty(iApp.getSchoolIp())) {
                    toastMsg = "学校尚未安装《互动课堂校园版云服务器》该功能暂时不能使用，请待系统升级后重试!";
                }
                else{
                    intent=new Intent(this, LogListActivity.class);
                    startActivity(intent);
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only through break branches, each of which has set toastMsg.
        Toast.makeText(UpdateInfoActivity.this,toastMsg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Wires every settings row to onClick and creates the handler before any click can post to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.update_info_activity);
        getSupportActionBar().hide();
        iApp = (IatApplication) getApplication();
        handler = new MyHandler(UpdateInfoActivity.this);

        findViewById(R.id.img_back).setOnClickListener(this);

        findViewById(R.id.set_nickname).setOnClickListener(this);
        setPwd=(LinearLayout)findViewById(R.id.set_pwd);
        setPwd.setOnClickListener(this);

        findViewById(R.id.exit).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.sync).setOnClickListener(this);
        findViewById(R.id.update).setOnClickListener(this);
        findViewById(R.id.log).setOnClickListener(this);

        // Without a school IP, the password row is relabelled for editing the name; its first
        // child must be a TextView for this cast to work.
        if(!Utils.isNoEmpty(iApp.getSchoolIp())) {
            TextView tvTurn = (TextView) setPwd.getChildAt(0);
            tvTurn.setText("修改姓名");
        }
    }

    /**
     * Drops pending messages so that no toast or dialog is posted after the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Feeds the flattened release-note lines into the dialog's ListView, one line per row.
     */
    public class ContentListAdapter extends BaseAdapter {
        private Context context;
        private List<String> contents;

        public ContentListAdapter(Context context, List<String> contents) {
            this.context = context;
            this.contents = contents;
        }

        @Override
        public int getCount() {
            return contents.size();
        }

        @Override
        public Object getItem(int position) {
            return contents.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles row views: a new row is inflated once and its ViewHolder stored as the tag, and
         * later reuses read the holder back from the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //得到文本信息
            String isMark = contents.get(position);
            ViewHolder holder;
            //初始化视图
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.update_item, null, false);
                //得到VIewHolder，存放控件
                holder = new ViewHolder(convertView);
                //设置tag为VIewHolder
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.itemText.setText(isMark);
            return convertView;
        }

        /**
         * Caches the row's TextView, bound through ButterKnife, so getView avoids a view lookup on
         * every reuse.
         */
        class ViewHolder {
            @InjectView(R.id.item_tv) TextView itemText;

            ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }
}
