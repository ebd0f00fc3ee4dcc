/*
 * Hosts the app's main screen: it asks for storage, camera, audio and phone-state permissions,
 * then sets up the data folder, four tab fragments switched by a bottom radio group, a background
 * SyncThread and a shared thread pool. Once set up, it runs a low-disk check on the pool and, when
 * a network is up, fetches version info. Both report back through a handler on the main thread,
 * which shows a toast or an update dialog. The update dialog lists newer release notes and
 * downloads an APK that is installed only when its signer matches. EventBus events toggle the
 * community tab, pause or wake the sync thread, and raise a login-expired dialog.
 */
package cn.cyronex.iat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.bean.UpdateInfo;
import cn.cyronex.iat.community.GroupFragment;
import cn.cyronex.iat.community.utils.CommunityEvent;
import cn.cyronex.iat.interaction.past.PastFragment;
import cn.cyronex.iat.interaction.present.PresentFragment;
import cn.cyronex.iat.interaction.utils.SyncThread;
import cn.cyronex.iat.own.MemberFragment;
import cn.cyronex.iat.utils.ChangeEvent;
import cn.cyronex.iat.utils.DataChangeEvent;
import cn.cyronex.iat.utils.DownLoadManager;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.UpdatInfoParser;
import cn.cyronex.iat.utils.Utils;
import cn.cyronex.iat.utils.WifiReceiver;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity {
    /* ===========================================
     *             成员变量
     =========================================== */
    private IatApplication iApp;
    /**
     * Set from Utils.getDataPath in initView, and must be set before init creates the folder and
     * passes it to DataModule.
     */
    private String rootPath;                //程序根目录
    /**
     * Static so other classes can reach it. Each init replaces it with a new started thread. A
     * restart destroys the old activity after the new one started, so onDestroy stops only its own
     * thread and clears the slot only while it still holds that one.
     */
    public static SyncThread thread;    //异步线程
    /**
     * Stays null until init runs, so onDestroy has nothing to interrupt when permissions were
     * never granted.
     */
    private SyncThread ownThread;
    private ConnectivityManager manager;

    /* ===========================================
     * Fragment 相关属性
     =========================================== */
    private FragmentManager fragmentManager;

    /**
     * Tab indexes; their values 0 to 3 are the case labels footInit matches against curIndex.
     */
    private int PRESENT = 0;
    private int PAST = 1;
    private int GROUP = 2;
    private int MEMBER = 3;
    /**
     * Tab the radio listener last showed. initView resets it to PRESENT before footInit reads it,
     * so footInit checks nav_present at start.
     */
    private int curIndex = PRESENT;

    /**
     * Static cached pool, created by the first initView and kept across activity instances;
     * checkDisk submits to it and skips the check while it is null.
     */
    public static ExecutorService executorService;
    private RadioGroup footNavigation = null;

    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
     * the first press always show it.
     */
    private long firstTime = 0;

    /**
     * Network change receiver set in initView; stays null if initView never ran, which onDestroy
     * checks before unregistering.
     */
    private WifiReceiver myReceiver;

    //启动更新
    private UpdatInfoParser updatInfoParser;
    private Dialog dialog;
    /**
     * Created in onCreate before any setup, since checkDisk and the update check post messages -1
     * and 2 to it from background threads.
     */
    private Handler msgHandler;

    /**
     * Permission warning dialog, used only on API levels below 23.
     */
    private Dialog ddialog;


    /**
     * 检测磁盘空间
     */
    private void checkDisk() {
        // Measures free space off the main thread and posts -1 when 200 MB or less remain.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                long availtotal = 0;
                // Mounted external storage is measured; otherwise the internal data partition is
                // measured.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    File path = Environment.getExternalStorageDirectory();
                    StatFs stat = new StatFs(path.getPath());
                    long blockSize = stat.getBlockSizeLong();
                    long availableBlocks = stat.getAvailableBlocksLong();
                    // Free space in whole megabytes: 51200 free blocks of 4096 bytes give
                    // 209715200 bytes, which divides down to 200.
                    availtotal = availableBlocks * blockSize / 1024 / 1024;
                } else {
                    File root = Environment.getDataDirectory();
                    StatFs sf = new StatFs(root.getPath());
                    long blockSize = sf.getBlockSizeLong();
                    long availCount = sf.getAvailableBlocksLong();
                    availtotal = availCount * blockSize / 1024 / 1024;
                }
                // The comparison includes exactly 200 MB, so that case also raises the low-space
                // toast.
                if (availtotal <= 200) {
                    msgHandler.sendEmptyMessage(-1);
                }
            }
        };
        // initView creates the pool before init calls here, so in normal flow the check runs.
        if (executorService != null) {
            executorService.execute(runnable);
        }
    }

    /**
     * 检测网络
     */
    private boolean checkNetworkState() {
        //获取ConnectivityManager对象
        manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        //去进行判断网络是否连接
        if (manager.getActiveNetworkInfo() != null) {
            // True only when an active network exists and reports itself available; with no active
            // network this returns false below.
            return manager.getActiveNetworkInfo().isAvailable();
        }

        return false;
    }

    private void footInit() {
        // Selects the radio button for curIndex before the listener is attached, so this initial
        // check does not run a fragment transaction.
        switch (curIndex) {
            case 0: {
                footNavigation.check(R.id.nav_present);
                break;
            }
            case 1: {
                footNavigation.check(R.id.nav_past);
                break;
            }
            case 2: {
                footNavigation.check(R.id.nav_group);
                break;
            }
            case 3: {
                footNavigation.check(R.id.nav_member);
                break;
            }
        }

        // Each checked tab hides the other three fragments and shows its own in one transaction.
        // It relies on the static current fields that init assigns, so init must run first.
        footNavigation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                switch (checkedId) {
                    case R.id.nav_past: {
                        fragmentTransaction.hide(PresentFragment.current)
                                .hide(MemberFragment.current)
                                .hide(GroupFragment.current)
                                .show(PastFragment.current)
                                .commit();
                        curIndex = PAST;
                        break;
                    }
                    case R.id.nav_group: {
                        fragmentTransaction.hide(PresentFragment.current)
                                .hide(MemberFragment.current)
                                .show(GroupFragment.current)
                                .hide(PastFragment.current)
                                .commit();
                        curIndex = GROUP;
                        break;
                    }
                    case R.id.nav_member: {
                        fragmentTransaction.hide(PresentFragment.current)
                                .hide(PastFragment.current)
                                .hide(GroupFragment.current)
                                .show(MemberFragment.current)
                                .commit();
                        curIndex = MEMBER;
                        break;
                    }
                    // Any id other than the three above, including nav_present, shows the present
                    // tab.
                    default: {
                        fragmentTransaction.hide(PastFragment.current)
                                .hide(MemberFragment.current)
                                .hide(GroupFragment.current)
                                .show(PresentFragment.current)
                                .commit();
                        curIndex = PRESENT;
                        break;
                    }
                }
            }
        });

    }

    /*获得当前的版本号*/
    private String getVersionName() throws PackageManager.NameNotFoundException {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是你当前类的包名，0表示不附加额外标志
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
                0);
        // The installed package's versionName; update() expects it in four dotted numeric parts.
        String version = packInfo.versionName;
        return version;
    }

    private void init(Bundle savedInstanceState) {
        // The data folder is created before DataModule is initialised with it.
        Utils.makeDir(rootPath);
        DataModule.init(rootPath, iApp, this, 1);
        fragmentManager = getSupportFragmentManager();
        // Fragment 为空时初始化
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A fresh start adds all four fragments under fixed tags with only the present one
        // visible. After a restore, the fragment manager has already re-added them, so they are
        // only looked up by those tags.
        if (savedInstanceState == null) {
            PresentFragment.current = new PresentFragment();
            PastFragment.current = new PastFragment();
            GroupFragment.current = new GroupFragment();
            MemberFragment.current = MemberFragment.newInstance();
            fragmentTransaction
                    .add(R.id.container, PresentFragment.current, "present")
                    .add(R.id.container, PastFragment.current, "past")
                    .add(R.id.container, GroupFragment.current, "group")
                    .add(R.id.container, MemberFragment.current, "member")
                    .show(PresentFragment.current)
                    .hide(PastFragment.current)
                    .hide(GroupFragment.current)
                    .hide(MemberFragment.current)
                    .commitAllowingStateLoss();
        } else {
            //Fragment已经被创建，只要通过Tag找回并根据情况是否要显示它
            PresentFragment.current = (PresentFragment) fragmentManager.findFragmentByTag("present");
            PastFragment.current = (PastFragment) fragmentManager.findFragmentByTag("past");
            GroupFragment.current = (GroupFragment) fragmentManager.findFragmentByTag("group");
            MemberFragment.current = (MemberFragment) fragmentManager.findFragmentByTag("member");
        }
        //启动异步线程
        thread = ownThread = new SyncThread(iApp, this);
        thread.start();
        // Runs after the pool exists and reports a low-space result through msgHandler.
        checkDisk();
    }

    private void initView(Bundle savedInstanceState) {
        // Registers the @Subscribe methods below; onDestroy unregisters them.
        EventBus.getDefault().register(this);

        registerReceiver();
        // iApp must be set before init, which passes it to DataModule and SyncThread.
        iApp = (IatApplication) getApplication();
        getWindow().setBackgroundDrawable(null);
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        curIndex = PRESENT;
        rootPath = Utils.getDataPath(this);
        footNavigation = findViewById(R.id.foot_navigation);
        // A failure in init or footInit is only printed, so the update check below still runs.
        try {
            init(savedInstanceState);
            footInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The update check starts only when a network is available at this moment.
        if (checkNetworkState()) {
            //检测升级
            String path = getResources().getString(R.string.version_url);
            // onFailed is empty, so a failed request shows no prompt.
            MyHttpUtils.getInstance().checkUpdate(path, new MyHttpUtils.OnUpdateListener() {
                @Override
                public void onFailed() {

                }

                @Override
                public void onSuccess(InputStream inputStream) {
                    try {
                        updatInfoParser = new UpdatInfoParser();
                        // Parses the response into the highest version name, per-version notes and
                        // a download URL, which showUpdateDialog and downloadUpdate read later.
                        updatInfoParser.getUpdataInfo(inputStream);
                        //  判断是否有更新
                        if (update(updatInfoParser.getMaxName(),
                                getVersionName())) {
                            // Posts 2 so showUpdateDialog runs on the main thread. A parse error,
                            // a malformed version name or a failed version lookup lands in the
                            // catch and shows nothing.
                            msgHandler.sendEmptyMessage(2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void registerReceiver() {
        //监听网络连接变化
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Kept in a field so onDestroy can unregister it.
        myReceiver = new WifiReceiver();
        //注册广播接收器
        registerReceiver(myReceiver, intentFilter);
    }


    //逐段比较四段式版本号，新版本更高时返回true
    private boolean update(String new_vername, String now_vername) {
        // Parts 0 to 3 of each name are compared as integers. A name with fewer than four parts
        // throws ArrayIndexOutOfBoundsException, and a part that is not a number throws
        // NumberFormatException.
        String[] new_vername_lst = new_vername.split("\\.");
        String[] now_vername_lst = now_vername.split("\\.");

        return (Integer.parseInt(new_vername_lst[0]) > Integer.parseInt(now_vername_lst[0])
                ||
                (Integer.parseInt(new_vername_lst[0]) == Integer.parseInt(now_vername_lst[0]) &&
                        (Integer.parseInt(new_vername_lst[1]) > Integer.parseInt(now_vername_lst[1])
                                ||
                                (Integer.parseInt(new_vername_lst[1]) == Integer.parseInt(now_vername_lst[1])
                                        &&
                                        (Integer.parseInt(new_vername_lst[2]) > Integer.parseInt(now_vername_lst[2])
                                                ||
                                                (Integer.parseInt(new_vername_lst[2]) == Integer.parseInt(now_vername_lst[2]) &&
                                                        Integer.parseInt(new_vername_lst[3]) > Integer.parseInt(now_vername_lst[3])))))));
    }


    /**
     * Accepts a downloaded APK only when it declares this app's package name and its signature set
     * equals the installed one. An unreadable archive, an empty signature list or a failed lookup
     * of this app returns false.
     */
    private boolean hasSameSigner(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            Signature[] installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Compared as sets, so signature order does not matter, but every signature must
            // appear on both sides.
            return installed != null && installed.length > 0
                    && new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected void installApk(File file) {
        Uri uri = null;
        // From API 24 on, the file is shared through a content URI under the FileProvider
        // authority; older versions pass a plain file URI.
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, "cn.cyronex.iat.FileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(
                Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the installer read the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");

        startActivity(intent);
    }

    /**
     * Builds a full-screen dialog showing the current and newest versions and the notes for every
     * version newer than the installed one.
     */
    protected void showUpdateDialog() {
        try {
            dialog = new Dialog(this, R.style.Dialog_FS);

            View view = LayoutInflater.from(this).inflate(R.layout.update_dialog, null);
            TextView ziliaoTv = view.findViewById(R.id.ziliao);
            TextView currTv = view.findViewById(R.id.curr);
            TextView curr2Tv = view.findViewById(R.id.curr2);
            currTv.setText("当前版本:" + getVersionName());
            curr2Tv.setText("最新版本:" + updatInfoParser.getMaxName());
            ListView contentListView = view.findViewById(R.id.content_listview);
            // The parser's own list is sorted and trimmed in place below. Message 2 is posted only
            // after a successful parse, so the list is filled by then.
            List<UpdateInfo> updateInfos = updatInfoParser.getUpdateInfos();

            // Sorts ascending by code, so notes appear oldest first.
            Collections.sort(updateInfos, new Comparator<UpdateInfo>() {
                @Override
                public int compare(UpdateInfo updateInfo, UpdateInfo t1) {
                    if (updateInfo.getCode() > t1.getCode()) {
                        return 1;
                    } else if (updateInfo.getCode() == t1.getCode()) {
                        return 0;
                    }
                    return -1;
                }
            });
            // Code of the installed version. It stays 1 when the current version name is not in
            // the list, so every entry above code 1 is shown.
            int reCode = 1;
            for (int i = 0; i < updateInfos.size(); i++) {
                UpdateInfo updateInfo = updateInfos.get(i);
                if (updateInfo.getVersionName().equals(getVersionName())) {
                    reCode = updateInfo.getCode();
                    break;
                }
            }
            for (int i = 0; i < updateInfos.size(); i++) {
                // Drops entries at or below the installed code, and i-- rechecks the same index
                // after removal shifts the next entry into it. For example, codes 3, 5 and 7 with
                // installed code 5 leave only 7.
                if (updateInfos.get(i).getCode() <= reCode) {
                    updateInfos.remove(i);
                    i--;
                }
            }

            // Flattens the entries to one row per line: a version header followed by that
            // version's notes.
            List<String> contents = new ArrayList<>();
            for (int i = 0; i < updateInfos.size(); i++) {
                contents.add("版本:" + updateInfos.get(i).getVersionName() + ":");
                contents.addAll(updateInfos.get(i).getContents());
            }
            contentListView.setAdapter(new ContentListAdapter(this, contents));

            TextView closeTv = view.findViewById(R.id.close);
            // The left button cancels and the right one starts the download. Only cancel dismisses
            // the dialog, so it stays open behind the progress dialog.
            ziliaoTv.setText("取消");
            closeTv.setText("确定");
            ziliaoTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            closeTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadUpdate();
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
     * Shows a non-cancelable horizontal progress dialog and downloads on a new thread, which
     * passes that dialog to DownLoadManager.
     */
    protected void downloadUpdate() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("正在下载更新");
        progressDialog.show();

        new Thread() {
            public void run() {
                try {
                    // Downloads from the URL the update parser read.
                    File file = DownLoadManager.getFileFromServer(
                            updatInfoParser.getUrl(), progressDialog, MainActivity.this);
                    // Waits one second before checking the downloaded file.
                    sleep(1000);
                    // Installation starts only for a non-null file that passes hasSameSigner;
                    // otherwise the progress dialog just closes.
                    if (file != null && hasSameSigner(file)) {
                        installApk(file);
                    }
                    progressDialog.dismiss(); // 结束掉进度条对话框

                } catch (Exception e) {
                    // The progress dialog also closes when the download or the check throws.
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }
        }.start();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main_activity);
        getSupportActionBar().hide();

        // Created before either branch below can start work that posts to it.
        msgHandler = new MyHandler(this);

        // Below API 23, permissions are granted at install time, so a missing storage grant can
        // only be reported. Both dialog buttons close the activity.
        if (Build.VERSION.SDK_INT < 23) {
            PackageManager pm = getPackageManager();

            // Manifest here resolves to android.Manifest through the explicit import, which
            // shadows this package's own Manifest class. A result of 0 is PERMISSION_GRANTED.
            int permission = pm.checkPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    "cn.cyronex.iat");
            if (permission != 0) {
                ddialog = new Dialog(this, R.style.Dialog_FS);
                View view = LayoutInflater.from(this).inflate(R.layout.lesson_detailed_dialog, null);
                TextView ziliaoTv = view.findViewById(R.id.ziliao);
                TextView subNameTv = view.findViewById(R.id.sub_name);
                TextView classRoomTv = view.findViewById(R.id.class_room);
                TextView teaNameTv = view.findViewById(R.id.tea_name);
                TextView closeTv = view.findViewById(R.id.close);
                subNameTv.setText("没有文件读写权限");
                classRoomTv.setText("数据文件存储失败，请尝试在手机应用权限管理中打开权限");
                teaNameTv.setVisibility(View.GONE);
                ziliaoTv.setText("取消");
                closeTv.setText("确定");
                ziliaoTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ddialog.dismiss();
                        finish();
                    }
                });
                closeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ddialog.dismiss();
                        finish();
                    }
                });
                ddialog.setContentView(view);
                ddialog.setCanceledOnTouchOutside(true);
                ddialog.show();
            } else {
                initView(savedInstanceState);
            }
        } else {
            //判断是否已经赋予权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                //如果没有授予权限就请求权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE}, 1);
            } else {
                // Setup runs here only when all four permissions are already held. Otherwise the
                // request above uses code 1, and setup continues in onRequestPermissionsResult.
                initView(savedInstanceState);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when initView never ran because a permission was missing.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
        EventBus.getDefault().unregister(this);
        // Drops pending -1 and 2 messages, so no toast or update dialog is raised for a destroyed
        // activity.
        msgHandler.removeCallbacksAndMessages(null);
        if (ownThread != null) {
            ownThread.interrupt();
            if (thread == ownThread) thread = null;
        }
    }

    /**
     * Runs on the main thread. Data 1 syncs the community tab with the app's community flag and
     * shows the tab only for value 1; other data values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CommunityEvent event) {
        switch (event.getData()) {
            case 1: {
                if (iApp.getCommunity() == 1) {
                    findViewById(R.id.nav_group).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.nav_group).setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * With no thread mode given, EventBus runs this on the posting thread. State 10 wakes one
     * thread waiting on the sync thread's monitor. State 0 makes the posting thread wait on that
     * monitor for up to 10 seconds or until a notify.
     */
    @Subscribe
    public void onEventMainThread(ChangeEvent event) {
        if (event.getState() == 10) {
            if (thread != null) {
                synchronized (thread) {
                    thread.notify();
                }
            }
        } else if (event.getState() == 0) {
            try {
                synchronized (thread) {
                    thread.wait(10000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private Dialog edialog;

    @Subscribe
    public void onEventMainThread(DataChangeEvent event) {
        if (event.getDataState() == 8) {
            if ((edialog != null && edialog.isShowing()) || iApp.isBgLesson()) {
                return;
            }
            edialog = new Dialog(this, R.style.Dialog_FS);
            View view = LayoutInflater.from(this).inflate(R.layout.lesson_detailed_dialog, null);
            TextView ziliaoTv = view.findViewById(R.id.ziliao);
            TextView subNameTv = view.findViewById(R.id.sub_name);
            TextView classRoomTv = view.findViewById(R.id.class_room);
            TextView teaNameTv = view.findViewById(R.id.tea_name);
            TextView closeTv = view.findViewById(R.id.close);
            subNameTv.setText("登录提示");
            classRoomTv.setText("服务器验证失败,请到登录界面重新验证");
            teaNameTv.setVisibility(View.GONE);
            ziliaoTv.setText("取消");
            ziliaoTv.setVisibility(View.GONE);
            closeTv.setText("确定");
            // Confirm marks the last student as not last logged in and clears the stored id,
            // password, session and logs. It then opens LoginActivity in a fresh task that clears
            // this one.
            closeTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContentValues values = new ContentValues();
                    values.put("isLastLogin", 0);
                    iApp.getComDBManager()
                            .updateTable("user", values, "student_id = ?", new String[]{iApp.getLastStuId()});
                    iApp.setLastStuId("");
                    iApp.setLastStuPwd("");
                    iApp.setmSession("");
                    iApp.getLogs().clear();

                    Intent intent = new Intent(MainActivity.this, LoginActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    edialog.dismiss();
                }
            });
            // Makes the dialog a system alert window only below API 26, and from API 23 on only
            // when overlay permission is granted.
            if (Build.VERSION.SDK_INT < 26 && (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this))) {
                edialog.getWindow().setType((WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
            }
            edialog.setContentView(view);
            edialog.setCanceledOnTouchOutside(true);
            edialog.setCancelable(true);
            edialog.show();

        }
        if (event.getDataState() == 9) {

            if (edialog != null && edialog.isShowing()) {
                edialog.dismiss();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back must be pressed twice within 2000 ms to finish. For example, presses at 10000 and
        // 11500 ms are 1500 ms apart and finish the activity, while a gap over 2000 ms shows the
        // toast again and restarts the window.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > 2000) {
                Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT)
                        .show();
                firstTime = secondTime;// 更新firstTime
                return true;
            } else {
                finish();
            }
        }
        // Other keys, and the back press that finishes, fall through to the default handling.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Created on the main thread in onCreate, so background posts are handled there: -1 shows the
     * low-disk toast and 2 opens the update dialog. Messages that arrive after the activity has
     * been collected are dropped.
     */
    private class MyHandler extends Handler {

        private WeakReference<MainActivity> activityWeakReference;

        public MyHandler(MainActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity mActivity = activityWeakReference.get();
            if (mActivity == null) {
                return;
            }
            if (msg.what == -1) {
                Toast.makeText(MainActivity.this, "磁盘剩余空间不足，请及时清理！", Toast.LENGTH_SHORT).show();
            }

            if (msg.what == 2) {
                showUpdateDialog();
            }

        }
    }


    /**
     * Setup continues only for request code 1 when all four permissions come back granted in the
     * order requested. Any denial or mismatch finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (permissions.length >= 4 && grantResults.length >= 4
                    && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && permissions[1].equals(Manifest.permission.CAMERA) && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && permissions[2].equals(Manifest.permission.RECORD_AUDIO) && grantResults[2] == PackageManager.PERMISSION_GRANTED
                    && permissions[3].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                initView(null);
            } else {
                finish();
            }
        }
    }

    /**
     * Shows one text row per string in the list it holds, which is the same list instance passed
     * in.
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

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            String myObject = contents.get(position);

            // A row view is inflated only when none is recycled; its holder is stored as the tag
            // and reused afterwards.
            if (view == null) {
                view = LayoutInflater.from(context).
                        inflate(R.layout.update_item, null, false);
                ViewHolder holder = new ViewHolder(view);
                view.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) view.getTag();

            holder.markTv.setText(myObject);

            return view;
        }

        /**
         * ButterKnife fills markTv from item_tv when the holder is built.
         */
        class ViewHolder {
            @InjectView(R.id.item_tv)
            TextView markTv;

            ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // iApp stays null until initView runs, so the community tab stays hidden while permissions
        // are pending.
        if (iApp != null && iApp.getCommunity() == 1) {
            findViewById(R.id.nav_group).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.nav_group).setVisibility(View.GONE);
        }
    }
}
