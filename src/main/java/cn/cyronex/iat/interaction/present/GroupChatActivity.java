/*
 * Runs a group chat screen for the current lesson activity. MsgAdapter lists Act.current's
 * messages, older rows are paged in from the clazzmsg table on pull-down, and new text, image and
 * voice messages are sent as GROUP_CHAT socket events through PersentLessonActivity.client with
 * payload type "1", "2" or "3". Voice is recorded while a finger is held on the record area,
 * tracked by onTouchEvent with flag (1 idle, 2 recording), SoundMeter and a 60-second
 * CountDownTimer that sends on its own when time runs out. Images come from the camera into a
 * shared tmp1.jpg or from ImagePicker, then doFile Base64-encodes and sends them on
 * MainActivity.executorService. GroupEvent posts on EventBus refresh the list or hide the input
 * bar, and background work reports back through MyHandler codes 0, 1 and 2.
 */
package cn.cyronex.iat.interaction.present;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.MainActivity;
import cn.cyronex.iat.R;
import cn.cyronex.iat.bean.BubbleImageView;
import cn.cyronex.iat.community.utils.CommonsUtils;
import cn.cyronex.iat.community.utils.MediaManager;
import cn.cyronex.iat.community.utils.SoundMeter;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.ClazzMsg;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.bean.Persent;
import cn.cyronex.iat.interaction.bean.PublishSelectClazzWindow;
import cn.cyronex.iat.interaction.common.ImageViewActivity;
import cn.cyronex.iat.interaction.utils.GroupEvent;
import cn.cyronex.iat.interaction.utils.ImageCompereUtils;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.haibuzou.library.PullToRefreshBase;
import com.haibuzou.library.PullToRefreshListView;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.linchaolong.android.imagepicker.ImagePicker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatActivity extends AppCompatActivity {

    @InjectView(R.id.img_back)
    ImageView backImage;

    @InjectView(R.id.chat_listView)
    PullToRefreshListView chatListView;

    @InjectView(R.id.yuyinwenben_qiehuan)
    ImageView voiceTextToggle;

    @InjectView(R.id.msg_edittext)
    EditText msgEditText;

    @InjectView(R.id.msg_send)
    Button sendButton;

    @InjectView(R.id.choosepic)
    ImageView choosePicButton;

    @InjectView(R.id.luyin_btn)
    TextView recordButton;

    @InjectView(R.id.msg_layout)
    LinearLayout msgLayout;

    @InjectView(R.id.imageView1)
    ImageView voiceImage;

    @InjectView(R.id.voice_rcd_hint_rcding)
    RelativeLayout voiceRecordHintLayout;

    @InjectView(R.id.rcChat_popup)
    LinearLayout recordPopupLayout;

    @InjectView(R.id.shanghua)
    TextView hintLabel;

    @InjectView(R.id.imageView2)
    ImageView hintImage;

    @InjectView(R.id.shanghua2)
    TextView voiceHintText;

    @InjectView(R.id.cancel_short)
    RelativeLayout cancelShortLayout;

    @InjectView(R.id.team_name)
    TextView teamNameText;

    @InjectView(R.id.send_layout)
    LinearLayout sendLayout;

    /**
     * True while voice mode is on, which shows recordButton and hides the text input. onTouchEvent
     * hands every event straight to super when this is false, so no recording can start in text
     * mode.
     */
    private boolean btnVocie = false;

    /**
     * The ListView inside chatListView, fetched in initView after the adapter is set. All
     * selection and visible-position queries go through it.
     */
    private ListView refreshableView;
    /**
     * Wall-clock milliseconds at press and at release. Their difference, in whole seconds, decides
     * whether a recording is too short to send.
     */
    private long startVoiceT, endVoiceT;
    /**
     * File name of the current recording, "<startMillis>.amr", relative to the user data path.
     * onFinish, the release branch and onEvent with data 3 all rebuild the file from this name.
     */
    private String voiceName;
    private Dialog edialog;
    /**
     * Directory <userData>/tmp1. It holds the single tmp1.jpg used by both the camera and the
     * gallery paths, so each new image overwrites the previous one.
     */
    private String tmpImgPath;
    private Handler handler;
    private IatApplication iApp;
    private ImagePicker imagePicker;
    private MsgAdapter adapter;
    private PublishSelectClazzWindow menuWindow;

    /**
     * Static reference to the live screen, set in onCreate and cleared in onDestroy. It is null
     * whenever no instance exists.
     */
    public static GroupChatActivity instance;

    /**
     * Main-thread handler for the amplitude poll and the short-recording hint. It is separate from
     * handler (MyHandler), whose pending messages onDestroy clears.
     */
    private Handler mHandler = new Handler();

    /**
     * Recording state: 1 means idle and 2 means recording. ACTION_DOWN starts a recording only
     * from 1. Release, cancel and onDestroy act only from 2, so one recording cannot be started
     * twice.
     */
    private int flag = 1;
    /**
     * True while the list is scrolled to within two rows of its end. onEvent scrolls to the newest
     * row only then, so a user reading older rows keeps their place.
     */
    private boolean isbottom = true;

    /**
     * Milliseconds between amplitude reads, which gives about three icon updates per second.
     */
    private static final int POLL_INTERVAL = 300;

    /**
     * Calls stop(). stop() removes this task together with mPollTask, so neither can run after a
     * recording ends.
     */
    private Runnable mSleepTask = new Runnable() {
        @Override
        public void run() {

            stop();
        }
    };

    /**
     * Reads the amplitude, updates the level icon and reposts itself. It keeps running until
     * stop() removes it, so every start() must be matched by a stop().
     */
    private Runnable mPollTask = new Runnable() {
        @Override
        public void run() {

            double amp = mSensor.getAmplitude();
            updateDisplay(amp);
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);

        }
    };


    /**
     * Built in onCreate with the user data path. start(name) begins recording under that name, and
     * stop() ends it.
     */
    private SoundMeter mSensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_group);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Fields must be injected before initView and the timer callbacks touch them; until then
        // every view field is null.
        ButterKnife.inject(this);
        // Registers for GroupEvent. The matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        iApp = (IatApplication) getApplication();
        getSupportActionBar().hide();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Receives result codes from the pull-down page loader and from head image downloads.
        handler = new MyHandler(this);
        instance = this;
        // Cropping is off, so the gallery callback gets the picked image as is. onActivityResult
        // forwards every result to the picker first.
        imagePicker = new ImagePicker();
        imagePicker.setCropImage(false);
        // Per-course, per-lesson chat directory where images, voice files and head images are
        // looked up by message data. It is created up front so downloads into it have a parent.
        // Lesson.current must already be set.
        file = new File(iApp.getUserDataPath() + "/" + Lesson.current.getCourseId() + "/" + Lesson.current.getLessonId() + "/chatFile");
        if (!file.exists()) {
            file.mkdirs();
        }
        // Caps a recording at 60 seconds and ticks once a second. Releasing the finger and
        // onDestroy both cancel it, so onFinish runs only when the full minute elapses while still
        // recording.
        switchTimer = new CountDownTimer(60000,
                1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, truncated; for example 9999 ms gives 9.
                long time = millisUntilFinished / 1000;

                // The remaining-time toast appears only in the last ten seconds at multiples of
                // three, such as 9, 6 and 3 seconds left.
                if (time <= 10 && time % 3 == 0) {
                    Toast.makeText(GroupChatActivity.this, "剩余录制" + time + "s", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
                recordButton.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
                // Reads from <userData>/<voiceName>, the same name passed to start() when the
                // press began.
                File file = new File(iApp.getUserDataPath() + "/" + voiceName);
                flag = 1;
                voiceRecordHintLayout.setVisibility(View.GONE);
                stop();
                JSONObject postData = new JSONObject();
                FileInputStream fis = null;
                FileChannel fc = null;
                try {
                    fis = new FileInputStream(file);
                    fc = fis.getChannel();
                    // The buffer is sized to the whole file. The int cast assumes the file is
                    // under 2 GB.
                    ByteBuffer byteBuffer = ByteBuffer.allocate((int) fc
                            .size());
                    // read returns 0 once the buffer is full and -1 at end of file, and either
                    // value ends the loop. A file that arrives over several reads is still read
                    // completely.
                    while ((fc.read(byteBuffer)) > 0) {

                    }
                    byte[] buffer = byteBuffer.array();
                    // NO_WRAP yields one line with no line breaks, which is put as the JSON
                    // content string.
                    String content = Base64.encodeToString(buffer,
                            Base64.NO_WRAP);
                    postData.put("type", "3");
                    // Takes the text between the first and second dot of the name; "<millis>.amr"
                    // gives "amr".
                    postData.put("ext", file.getName().split("\\.")[1]);
                    postData.put("content", content);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                } finally {
                    // Both the channel and the stream are closed whatever happened above. Errors
                    // while closing are ignored.
                    try {
                        if (fc != null) {
                            fc.close();
                        }
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (Exception e) {
                    }
                }
                // The event is emitted only while a socket client exists. Nothing here retries or
                // queues the message.
                if (PersentLessonActivity.client != null) {
                    PersentLessonActivity.client.emit("GROUP_CHAT", new JSONArray().put(postData),
                            new Acknowledge() {
                                @Override
                                public void acknowledge(JSONArray jsonArray) {
                                    try {
                                        JSONObject object = (JSONObject) jsonArray
                                                .get(0);
                                        int code = object.getInt("code");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            }
        };

        // SoundMeter gets the user data path, the same directory the release and timeout branches
        // read the recording from.
        mSensor = new SoundMeter(iApp.getUserDataPath());
        tmpImgPath = iApp.getUserDataPath() + "/tmp1";
        // The temporary image directory is created before the camera or gallery can write tmp1.jpg
        // into it.
        Utils.makeDir(tmpImgPath);
        initView();
        // On a fresh start setup ends here. On recreation, the temporary image path stored by
        // onSaveInstanceState is read back, and the image is sent through doFile if it exists.
        if (savedInstanceState == null) {
            return;
        }
        mFilePath = savedInstanceState.getString("file_path");
        File file = new File(mFilePath);
        if (file.exists()) {
            doFile(file);
            return;
        }
        JSONObject postData = new JSONObject();
        FileInputStream fis = null;
        FileChannel fc = null;
        try {
            fis = new FileInputStream(file);
            fc = fis.getChannel();
            ByteBuffer byteBuffer = ByteBuffer.allocate((int) fc
                    .size());
            while ((fc.read(byteBuffer)) > 0) {

            }
            byte[] buffer = byteBuffer.array();
            String content = Base64.encodeToString(buffer,
                    Base64.NO_WRAP);
            postData.put("type", "2");
            postData.put("ext", file.getName().split("\\.")[1]);
            postData.put("content", content);
        } catch (Exception e) {
            return;
        } finally {
            try {
                if (fc != null) {
                    fc.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        if (PersentLessonActivity.client != null) {
            PersentLessonActivity.client.emit("GROUP_CHAT", new JSONArray().put(postData),
                    new Acknowledge() {
                        @Override
                        public void acknowledge(JSONArray jsonArray) {
                            try {
                                JSONObject object = (JSONObject) jsonArray
                                        .get(0);
                                int code = object.getInt("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }

    }

    /**
     * Sets the group title, the input listeners, the adapter over Act.current's messages,
     * pull-down paging, bottom tracking and the input bar's visibility. It requires Act.current
     * and Lesson.current and runs after injection.
     */
    private void initView() {
        teamNameText.setText("第" + Lesson.current.getGroupId() + "组");
        // Focusing the input jumps the list to its last row so the newest messages stay in view
        // above the keyboard.
        msgEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    refreshableView.setSelection(adapter.getCount() - 1);
                }

            }
        });
        msgEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                refreshableView.setSelection(adapter.getCount() - 1);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();

                // Exactly one of the two buttons is visible. Empty text shows the picture button,
                // and any text shows the send button.
                if (content != null && TextUtils.isEmpty(content)) {
                    choosePicButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                    choosePicButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The listener returns false and so consumes nothing; the hold-to-record gesture is
        // handled in onTouchEvent.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });


        // The adapter is given the List that Act.current.getMsgs returns, and the page loader adds
        // older rows to Act.current.
        adapter = new MsgAdapter(this, Act.current.getMsgs(iApp.getEachDBManager()));
        chatListView.setAdapter(adapter);
        // Labels for the release, refreshing and pull states of the list header.
        chatListView.setReleaseLabel("有本事放手");
        chatListView.setRefreshingLabel("正在加载");
        chatListView.setPullLabel("下拉加载");
        chatListView.setMode(PullToRefreshBase.Mode.BOTH);
        chatListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                chatListView.setRefreshing(true);
                // The number of messages already held becomes the SQL offset. For example, with 35
                // loaded the limit clause is "35,20", which skips the newest 35 in num-descending
                // order and takes the next 20.
                final int offset = Act.current.getMsgs(iApp.getEachDBManager()).size();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                            // Rows for this activity that are not marked DEL, newest first,
                            // skipping the messages already listed and taking 20.
                            final List<ClazzMsg> pastMsgs = new ArrayList<>();
                            Cursor clazzCursor = iApp.getEachDBManager().rawQuery("clazzmsg",
                                    null,
                                    "act_id = ? and state != ?",
                                    new String[]{Act.current.getActId(), "DEL"},
                                    "num desc",
                                    offset + "," + 20);
                            while (clazzCursor.moveToNext()) {
                                pastMsgs.add(new ClazzMsg(clazzCursor));
                            }
                            clazzCursor.close();
                            // The adapter shows Act.current's list, so rows are added to it on
                            // the UI thread, when the handler shows the result.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int count = 0;
                                    for (ClazzMsg clazzMsg : pastMsgs) {
                                        // addPastMsg returns true only for a message it actually
                                        // added. count therefore excludes rows already present.
                                        if (Act.current.addPastMsg(clazzMsg)) {
                                            count++;
                                        }
                                    }
                                    // If any row was new, code 0 carries the count so MyHandler
                                    // can keep the user's place. If none was, code 1 ends the
                                    // refresh with a no-more-content toast.
                                    if (count > 0) {
                                        adapter.notifyDataSetChanged();
                                        Message msg = new Message();
                                        msg.arg1 = count;
                                        msg.what = 0;
                                        handler.sendMessage(msg);
                                    } else {
                                        handler.sendEmptyMessage(1);
                                    }
                                }
                            }, 1500);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The page load runs on MainActivity's shared executor, not on the main thread.
                if (MainActivity.executorService != null) {
                    MainActivity.executorService.execute(r);
                }

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        // Fetched after setAdapter so the selection and scroll calls below act on the populated
        // list.
        refreshableView = chatListView.getRefreshableView();
        // Opens at the newest message. The guard avoids setSelection(-1) on an empty list.
        if (adapter.getCount() > 0) {
            refreshableView.setSelection(adapter.getCount() - 1);
        }
        refreshableView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Counts the rows after the visible window. With 40 total and 8 visible, first 30
                // leaves 2 (at bottom) and first 29 leaves 3 (not at bottom).
                if (totalItemCount - visibleItemCount - firstVisibleItem <= 2) {
                    isbottom = true;
                } else {
                    isbottom = false;
                }
            }
        });

        // The input bar is hidden when the activity is closed (isActive 0) or when isBgLesson()
        // returns false.
        if (Act.current.getIsActive() == 0 || !iApp.isBgLesson()) {
            sendLayout.setVisibility(View.GONE);
        }
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so views can be changed directly. Data 1 only
     * hides the input bar. Data 3 first deletes the local recording named by voiceName, and every
     * value other than 1 refreshes the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupEvent groupEvent) {
        if (groupEvent.getData() == 1) {
            sendLayout.setVisibility(View.GONE);
        } else {
            if (groupEvent.getData() == 3) {
                File file = new File(iApp.getUserDataPath() + "/" + voiceName);
                if (file.exists()) {
                    file.delete();
                }
            }
            adapter.notifyDataSetChanged();
            // Follows new messages only when the user was already near the bottom.
            if (isbottom) refreshableView.setSelection(adapter.getCount() - 1);
        }
    }

    /**
     * Shared handler for the four clickable ids; the view injector also wires it to the same four
     * views.
     */
    @OnClick({R.id.img_back, R.id.yuyinwenben_qiehuan,
            R.id.msg_send, R.id.choosepic})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.yuyinwenben_qiehuan:
                // Toggles between voice mode (record button shown, text row hidden) and text mode.
                // btnVocie records which mode is active.
                if (btnVocie) {
                    recordButton.setVisibility(View.GONE);
                    msgLayout.setVisibility(View.VISIBLE);
                    voiceTextToggle.setImageResource(R.drawable.yuyin);
                    btnVocie = false;
                } else {
                    recordButton.setVisibility(View.VISIBLE);
                    msgLayout.setVisibility(View.GONE);
                    voiceTextToggle.setImageResource(R.drawable.wenben);
                    btnVocie = true;
                }
                break;
            case R.id.msg_send:
                // Sending text requires non-empty input within the weighted limit. Otherwise a
                // toast explains why nothing was sent.
                String content = msgEditText.getText().toString();
                if (content != null && !TextUtils.isEmpty(content)) {
                    if (getLimitSubstring(content)) {
                        // Text payloads carry type "1" and the content only, with no "ext" field.
                        JSONObject postData = new JSONObject();
                        try {
                            postData.put("type", "1");
                            postData.put("content", content);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        if (PersentLessonActivity.client != null) {
                            PersentLessonActivity.client.emit("GROUP_CHAT", new JSONArray().put(postData),
                                    new Acknowledge() {
                                        @Override
                                        public void acknowledge(JSONArray jsonArray) {
                                            try {
                                                JSONObject object = (JSONObject) jsonArray
                                                        .get(0);
                                                // The input is cleared only once the server
                                                // acknowledges the message. The change is posted to
                                                // the UI thread because views must be changed there.
                                                GroupChatActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        msgEditText.setText("");
                                                    }
                                                });
                                                int code = object.getInt("code");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    } else {
                        Toast.makeText(this, "超过字数限制(300)", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.choosepic:
                // Opens the camera, gallery or cancel choice dialog.
                showDialog();
                break;
        }
    }

    /**
     * Returns true when the weighted length is at most 600. Each character whose UTF-8 form is 3
     * bytes counts 2, and any other counts 1. For example, "abc" plus two CJK characters weighs
     * 1+1+1+2+2 = 7, so 300 CJK characters or 600 ASCII letters still pass.
     */
    private boolean getLimitSubstring(String s) {
        int count = 0;
        //次字符串中中文两个字节,英文一个字节
        for (int i = 0; i < s.length(); i++) {
            String temp = s.substring(i, i + 1);
            try {
                byte[] b = temp.getBytes("utf-8");
                int mid = b.length;
                if (mid == 3) {
                    count = count + 2;
                } else {
                    count = count + 1;
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java runtime must support, so this branch does not run
                // in practice. If it did, that character would add nothing.
                e.printStackTrace();
            }
        }
        return count <= 600;
    }


    /**
     * Removes the pending poll and sleep tasks before stopping the sensor, so no amplitude read
     * follows the stop. It then resets the level icon to its lowest image.
     */
    private void stop() {
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);
        mSensor.stop();
        voiceImage.setImageResource(R.drawable.yuyin_voice_1);
    }


    /**
     * Truncates the amplitude to an int and picks one of five icons: 0–2, 3–4, 5–6, 7–8, and
     * anything else. For example, 6.9 becomes 6 and shows yuyin_voice_3. Values of 9 and above,
     * and negatives, fall to default and show yuyin_voice_5.
     */
    private void updateDisplay(double signalEMA) {

        switch ((int) signalEMA) {
            case 0:
            case 1:
            case 2:
                voiceImage.setImageResource(R.drawable.yuyin_voice_1);
                break;
            case 3:
            case 4:
                voiceImage.setImageResource(R.drawable.yuyin_voice_2);
                break;
            case 5:
            case 6:
                voiceImage.setImageResource(R.drawable.yuyin_voice_3);
                break;
            case 7:
            case 8:
                voiceImage.setImageResource(R.drawable.yuyin_voice_4);
                break;
            default:
                voiceImage.setImageResource(R.drawable.yuyin_voice_5);
                break;
        }


    }

    /**
     * Rounds to the nearest pixel. For example, 120 dp at density 2.75 gives 330 + 0.5, truncated
     * to 330.
     */
    private int dp2px(float dp) {
        float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Parameters for the microphone probe in isHasPermission: 44.1 kHz, stereo, 16-bit PCM from
     * the microphone.
     */
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int sampleRateInHz = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int bufferSizeInBytes = 0;

    /**
     * Opens a throwaway AudioRecord and tries to start it. Whether its state becomes
     * RECORDSTATE_RECORDING decides the answer. The recorder is released on both outcomes so the
     * microphone is free for SoundMeter.
     */
    private boolean isHasPermission(Context context) {
        bufferSizeInBytes = 0;
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
                channelConfig, audioFormat);
        AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateInHz,
                channelConfig, audioFormat, bufferSizeInBytes);
        // 开始录制音频
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // 根据开始录音判断是否有录音权限
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.release();
            return false;
        }
        audioRecord.stop();
        audioRecord.release();
        return true;
    }

    /**
     * Drives hold-to-record. A press at or below and right of recordButton's top-left corner
     * starts recording. Releasing there sends the file. Releasing elsewhere discards it. Any event
     * above the button's top switches to the cancel hint.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        String message;

        // Checked on every event before mode handling. Without external storage, nothing here runs
        // and the event is reported as not handled.
        if (!Environment.getExternalStorageDirectory().exists()) {
            message = "无文件存取权限，请到权限管理中打开文件存取权限！";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if (!btnVocie) {
            return super.onTouchEvent(event);
        }
        // Window coordinates of the record button's top-left corner, compared against the event's
        // X and Y below.
        int[] location = new int[2];
        recordButton.getLocationInWindow(location);
        int buttonTop = location[1];
        int buttonLeft = location[0];

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Starts only from the idle state, so a second ACTION_DOWN during a recording is
            // ignored.
            if (flag == 1) {


                if (!Environment.getExternalStorageDirectory().exists()) {
                    message = "No SDCard";
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return false;
                }
                // The microphone is probed before each recording, and the press is refused with a
                // toast if it cannot be opened.
                if (!isHasPermission(this)) {
                    message = "无录音权限，请到权限管理中打开录音权限！";
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return false;
                }

                if (event.getY() > buttonTop) {
                    if (event.getX() > buttonLeft) {
                        recordButton.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
                        recordPopupLayout.setVisibility(View.VISIBLE);
                        voiceRecordHintLayout.setVisibility(View.VISIBLE);
                        cancelShortLayout.setVisibility(View.GONE);
                        startVoiceT = System.currentTimeMillis();
                        // The start time also names the file, so each recording gets its own name.
                        voiceName = startVoiceT + ".amr";
                        start(voiceName);
                        flag = 2;
                        // The 60-second limit starts only after the sensor has started.
                        switchTimer.start();
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Release and cancel act only while recording; otherwise only the hint check at the
            // end runs.
            if (flag == 2) {
                recordButton.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
                // Cancelling first keeps onFinish from sending the same recording a second time.
                switchTimer.cancel();
                File file = new File(iApp.getUserDataPath() + "/" + voiceName);
                // The release position decides the outcome: inside the press area the recording is
                // sent, and elsewhere it is discarded.
                if ((event.getY() > buttonTop)
                        && (event.getX() > buttonLeft)) {
                    voiceRecordHintLayout.setVisibility(View.GONE);
                    stop();
                    endVoiceT = System.currentTimeMillis();
                    flag = 1;
                    // Whole seconds, truncated: 1999 ms gives 1 and is sent, while 999 ms gives 0
                    // and is rejected as too short.
                    int time = (int) ((endVoiceT - startVoiceT) / 1000);
                    if (time < 1) {
                        voiceRecordHintLayout.setVisibility(View.GONE);
                        cancelShortLayout.setVisibility(View.VISIBLE);
                        hintImage.setImageResource(R.drawable.yuyin_gantanhao);
                        voiceHintText.setText("录音时间过短");
                        // The short-recording notice clears itself after half a second.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cancelShortLayout.setVisibility(View.GONE);
                                recordPopupLayout.setVisibility(View.GONE);
                            }
                        }, 500);
                        // The rejected recording's file is deleted so it does not build up in the
                        // user data directory.
                        if (file.exists()) {
                            file.delete();
                        }
                        return false;

                    }

                    JSONObject postData = new JSONObject();
                    FileInputStream fis = null;
                    FileChannel fc = null;
                    try {
                        fis = new FileInputStream(file);
                        fc = fis.getChannel();
                        ByteBuffer byteBuffer = ByteBuffer.allocate((int) fc
                                .size());
                        while ((fc.read(byteBuffer)) > 0) {

                        }
                        byte[] buffer = byteBuffer.array();
                        String content = Base64.encodeToString(buffer,
                                Base64.NO_WRAP);
                        // Voice payloads carry type "3" and the ".amr" extension taken from
                        // voiceName.
                        postData.put("type", "3");
                        postData.put("ext", file.getName().split("\\.")[1]);
                        postData.put("content", content);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    } finally {
                        try {
                            if (fc != null) {
                                fc.close();
                            }
                            if (fis != null) {
                                fis.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (PersentLessonActivity.client != null) {
                        PersentLessonActivity.client.emit("GROUP_CHAT", new JSONArray().put(postData),
                                new Acknowledge() {
                                    @Override
                                    public void acknowledge(JSONArray jsonArray) {
                                        try {
                                            JSONObject object = (JSONObject) jsonArray
                                                    .get(0);
                                            int code = object.getInt("code");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }

                } else {

                    // Released outside the press area: the popup is hidden, recording stops, flag
                    // returns to 1 and the file is deleted without being sent.
                    recordPopupLayout.setVisibility(View.GONE);
                    stop();
                    flag = 1;
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moving while recording re-shows the recording hint, which undoes the cancel hint
            // when the finger comes back down into the area.
            if (flag == 2) {
                voiceRecordHintLayout.setVisibility(View.VISIBLE);
                cancelShortLayout.setVisibility(View.GONE);
            }
        }

        // This runs after the action branches for any action, so a finger above the button's top
        // always ends with the cancel hint, overriding what the MOVE branch just set.
        if (event.getY() < buttonTop) {
            voiceRecordHintLayout.setVisibility(View.GONE);
            cancelShortLayout.setVisibility(View.VISIBLE);
            hintImage.setImageResource(R.drawable.yuyin_cancel);
            voiceHintText.setText("手指松开,取消发送");
        }
        return super.onTouchEvent(event);
    }

    /**
     * The chat directory created in onCreate, not a single file. getView resolves image names
     * against it.
     */
    private File file;
    /**
     * Set once in onCreate; release, onDestroy and its own onFinish all depend on it being
     * non-null.
     */
    private CountDownTimer switchTimer;
    /**
     * Path of the temporary image read back from the saved state in onCreate.
     */
    private String mFilePath;

    /**
     * The sensor starts writing under name, and the first amplitude poll follows 300 ms later.
     */
    private void start(String name) {
        mSensor.start(name);
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker sees every result first so its gallery callback fires. Only RESULT_OK results
        // continue past this point.
        imagePicker.onActivityResult(this, requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        Uri uri = null;
        if (data != null) {
            uri = data.getData();
        }
        switch (requestCode) {
            case 1:
            case 2:
                if (requestCode == 2) {// 相册
                    ContentResolver cr = getContentResolver();
                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (bitmap != null) {
                        File f = new File(tmpImgPath + "/" + "tmp1.jpg");
                        if (f.exists()) {
                            f.delete();
                        }
                        doFile(f);
                    }

                } else {
                    // Camera result: the camera app wrote tmp1.jpg through EXTRA_OUTPUT. The image
                    // is rotated, compressed back into the same file, then sent.
                    File f = new File(tmpImgPath + "/" + "tmp1.jpg");
                    if (f.exists()) {
                        String path = f.getAbsolutePath();

                        Bitmap bitmap = ImageCompereUtils.rotaingImageView(path);
                        ImageCompereUtils.compressImg(bitmap, f);
                        doFile(f);
                    }
                }

                break;
            default:
                break;
        }


    }


    /**
     * Downloads a sender's head image into fh. msg's down flag marks a download in progress so
     * repeated getView calls do not start another.
     */
    private void downCenterImg(final File fh, String name, final ClazzMsg msg) {
        MyHttpUtils.getInstance().downFile(name, fh, null, iApp, null, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                // On failure the flag is cleared so a later getView retries. The partial file is
                // deleted so the exists() check does not treat it as downloaded.
                msg.setDown(false);
                fh.delete();
            }

            @Override
            public void onSuccess(String path) {
                msg.setDown(false);
                // On success, code 2 makes MyHandler refresh the adapter so getView finds the file
                // and shows it.
                handler.sendEmptyMessage(2);


            }
        });


    }

    /**
     * Reads f on the shared executor, Base64-encodes it and emits it as a type "2" image message.
     * If f is null or no executor exists, nothing is sent.
     */
    private void doFile(final File f) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if (f == null) {
                        return;
                    }
                    FileInputStream fis = null;
                    FileChannel fc = null;
                    JSONObject postData = new JSONObject();
                    try {
                        fis = new FileInputStream(f);
                        fc = fis.getChannel();
                        ByteBuffer byteBuffer = ByteBuffer.allocate((int) fc
                                .size());
                        while ((fc.read(byteBuffer)) > 0) {

                        }
                        byte[] buffer = byteBuffer.array();
                        String content = Base64.encodeToString(buffer,
                                Base64.NO_WRAP);
                        postData.put("type", "2");
                        // The extension comes from the file name, so "tmp1.jpg" gives "jpg".
                        postData.put("ext", f.getName().split("\\.")[1]);
                        postData.put("content", content);
                    } catch (Exception e) {
                        return;
                    } finally {
                        try {
                            if (fc != null) {
                                fc.close();
                            }
                            if (fis != null) {
                                fis.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (PersentLessonActivity.client != null) {
                        PersentLessonActivity.client.emit("GROUP_CHAT", new JSONArray().put(postData),
                                new Acknowledge() {
                                    @Override
                                    public void acknowledge(JSONArray jsonArray) {
                                        try {
                                            JSONObject object = (JSONObject) jsonArray
                                                    .get(0);
                                            int code = object.getInt("code");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (MainActivity.executorService != null) {
            MainActivity.executorService.execute(r);
        }
    }

    /**
     * Re-encodes image as JPEG and decodes it again, downsampled to roughly 480 wide (landscape)
     * or 600 high (portrait), in RGB_565. For example, a 1920×1080 image gets be = (int)(1920/480)
     * = 4 and decodes at 480×270. A square image matches neither branch and keeps scale 1.
     */
    private Bitmap comp(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Integer kilobytes against 1536 KB. For example, 1,600,000 bytes is 1562 KB, which
        // exceeds the limit and is re-encoded at quality 80.
        if (baos.toByteArray().length / 1024 > 1.5 * 1024) {// 图片大于1.5M时降低质量重新压缩
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos);// 以80%质量压缩，把压缩后的数据存放到baos中
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel data is
        // decoded.
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 600f;// 这里设置高度为600f
        float ww = 480f;// 这里设置宽度为480f
        // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;// be=1表示不缩放
        if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        // Guards the scale so inSampleSize is never below 1.
        if (be <= 0) be = 1;// 比例至少是1
        newOpts.inSampleSize = be;// 设置缩放比例
        // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, halving memory; transparency is
        // dropped.
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        // 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        isBm = new ByteArrayInputStream(baos.toByteArray());
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        return bitmap;
    }

    /**
     * A new three-option dialog is built on every call. Each choice ends by sending an image
     * through doFile or by dismissing.
     */
    private void showDialog() {
        edialog = new Dialog(this, R.style.Dialog_FS);
        View v = LayoutInflater.from(this).inflate(
                R.layout.edit_pic_dialog, null);
        TextView cancel = (TextView) v.findViewById(R.id.cancel);
        TextView camera = (TextView) v.findViewById(R.id.camera);
        TextView album = (TextView) v.findViewById(R.id.album);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edialog.dismiss();
            }
        });
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks whether the CAMERA permission is granted to the app's package name. If it
                // is not, only a toast is shown and the dialog stays open.
                int permission = getPackageManager().checkPermission(
                        Manifest.permission.CAMERA, "cn.cyronex.iat");
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(GroupChatActivity.this, "摄像头启动失败，请尝试在手机应用权限管理中打开权限", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    Uri imageUri;
                    if (Build.VERSION.SDK_INT >= 24) {
                        imageUri = FileProvider.getUriForFile(GroupChatActivity.this,
                                "cn.cyronex.iat.FileProvider",
                                new File(tmpImgPath + "/" + "tmp1.jpg"));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        imageUri = Uri.fromFile(new File(tmpImgPath
                                + "/" + "tmp1.jpg"));
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    // The photo comes back in onActivityResult as request code 1.
                    startActivityForResult(intent, 1);
                    edialog.dismiss();
                }
            }
        });
        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker reports the chosen image through this callback, which is reached
                // because onActivityResult forwards results to it. The image is rotated and
                // compressed into tmp1.jpg before sending.
                imagePicker.startGallery(GroupChatActivity.this, new ImagePicker.Callback() {
                    @Override
                    public void onPickImage(Uri imageUri) {
                        String path = imageUri.getPath();
                        File f = new File(tmpImgPath + "/"
                                + "tmp1.jpg");
                        if (f.exists()) {
                            f.delete();
                        }
                        Bitmap bitmap = ImageCompereUtils.rotaingImageView(path);
                        ImageCompereUtils.compressImg(bitmap, f);
                        doFile(f);
                    }
                });
                // Dismissed right away; the picked image arrives later through the callback.
                edialog.dismiss();
            }
        });
        edialog.setContentView(v);
        edialog.setCanceledOnTouchOutside(true);
        edialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the fixed path of the temporary image so onCreate can find and send it after the
        // activity is recreated.
        outState.putString("file_path", iApp.getUserDataPath() + "/tmp1/tmp1.jpg");
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onDestroy() {
        // Pending MyHandler messages, such as delayed page loads, are dropped so they cannot touch
        // destroyed views. Voice playback is released, and a recording still running is stopped.
        super.onDestroy();
        instance = null;
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
        MediaManager.release();
        // Cancelling the timer keeps onFinish from reading files and emitting after the screen is
        // gone.
        switchTimer.cancel();
        if (flag == 2) {
            flag = 1;
            stop();
        }
    }

    /**
     * Runs on the main thread; it merges page loads (code 0), reports an empty page (code 1) and
     * refreshes after a head image download (code 2).
     */
    private class MyHandler extends Handler {
        private WeakReference<GroupChatActivity> activityWeakReference;

        public MyHandler(GroupChatActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are ignored once the weakly held activity has been collected.
            if (activityWeakReference.get() == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    chatListView.onRefreshComplete();
                    // A new adapter is built over the longer list, then arg1 keeps the user's
                    // place. For example, after 20 older rows are added at the top, the previously
                    // first row is now at 20.
                    adapter = new MsgAdapter(GroupChatActivity.this, Act.current.getMsgs(iApp.getEachDBManager()));
                    chatListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    refreshableView.setSelection(msg.arg1);
                    Toast.makeText(GroupChatActivity.this, "加载成功", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // The header is closed with no list change.
                    chatListView.onRefreshComplete();
                    Toast.makeText(GroupChatActivity.this, "没有更多内容", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // Re-binds visible rows so a newly downloaded head image is shown.
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds Act.current's messages to two row layouts: left rows for other senders and right rows
     * for the current student. Text, image and voice messages and revoked notices each show a
     * different subset of row parts.
     */
    public class MsgAdapter extends BaseAdapter {


        /**
         * View type values returned by getItemViewType; they must stay below getViewTypeCount's 2.
         */
        private static final int COM_MSG = 0;
        private static final int TO_MSG = 1;
        private List<ClazzMsg> clazzMsgs;
        private Context context;
        private List<AnimationDrawable> mAnimationDrawables;
        /**
         * Position of the row whose voice was started last, or -1 when none is playing. The click
         * handlers compare it with the tapped position to toggle playback off.
         */
        private int pos = -1;

        public MsgAdapter(Context context, List<ClazzMsg> clazzMsgs) {
            this.context = context;
            this.clazzMsgs = clazzMsgs;
            mAnimationDrawables = new ArrayList<>();
        }

        /**
         * Adds the drawable to the known set, then stops every known animation and shows its first
         * frame. A caller that starts one afterwards therefore has only that one running.
         */
        private void resetAnim(AnimationDrawable animationDrawable) {
            if (!mAnimationDrawables.contains(animationDrawable)) {
                mAnimationDrawables.add(animationDrawable);
            }
            for (AnimationDrawable a : mAnimationDrawables) {
                a.selectDrawable(0);
                a.stop();
            }
        }

        @Override
        public int getCount() {
            return clazzMsgs.size();
        }

        @Override
        public Object getItem(int pos) {
            return clazzMsgs.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * A message is the current student's own when its creator id equals getLastStuId(); those
         * use the right layout. Null entries fall back to the left layout.
         */
        @Override
        public int getItemViewType(int pos) {
            ClazzMsg entity = clazzMsgs.get(pos);
            if (entity != null) {
                if (entity.getCreaterId().equals(iApp.getLastStuId())) {
                    return TO_MSG;
                }
            }
            return COM_MSG;
        }


        /**
         * Rows are recycled, so every branch sets the visibility of each part it uses. That is why
         * the normal path re-shows the head image and name and hides the revoke text.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            final ClazzMsg msg = clazzMsgs.get(position);
            ComViewHolder comViewHolder = null;
            ToViewHolder toViewHolder = null;
            int type = getItemViewType(position);
            switch (type) {
                case COM_MSG:
                    // A new row is inflated with its holder stored as the tag. Recycled rows reuse
                    // that holder. The ListView only recycles rows of the same view type, so the
                    // cast to ComViewHolder matches.
                    if (convertView == null) {

                        v = LayoutInflater.from(context)
                                .inflate(R.layout.chatting_item_msg_text_left, null);
                        comViewHolder = new ComViewHolder();
                        comViewHolder.contentText = (TextView) v.findViewById(R.id.tv_chatcontent);
                        comViewHolder.revokeText = (TextView) v.findViewById(R.id.chexiao);
                        comViewHolder.nameText = (TextView) v.findViewById(R.id.chat_name);
                        comViewHolder.titleText = (TextView) v.findViewById(R.id.aq_title);
                        comViewHolder.headImage = (ImageView) v.findViewById(R.id.iv_userhead);
                        comViewHolder.chatImage = (BubbleImageView) v.findViewById(R.id.chat_img);
                        comViewHolder.voiceLineImage = (ImageView) v.findViewById(R.id.iea_iv_voiceLine);
                        comViewHolder.singerLayout = (LinearLayout) v.findViewById(R.id.iea_ll_singer);
                        comViewHolder.voiceLayout = (LinearLayout) v.findViewById(R.id.yuyin_layout);
                        comViewHolder.voiceTimeText = (TextView) v.findViewById(R.id.iea_tv_voicetime1);
                        comViewHolder.unreadDot = (ImageView) v.findViewById(R.id.iea_iv_red);
                        v.setTag(comViewHolder);
                    } else {
                        v = convertView;
                        comViewHolder = (ComViewHolder) v.getTag();
                    }
                    if (msg != null) {
                        // A revoked message shows only a notice naming the sender. It returns
                        // before listeners and content are bound.
                        if (msg.getState().equals("CHEXIAO")) {
                            comViewHolder.voiceLayout.setVisibility(View.GONE);
                            comViewHolder.contentText.setVisibility(View.GONE);
                            comViewHolder.chatImage.setVisibility(View.GONE);
                            comViewHolder.nameText.setVisibility(View.GONE);
                            comViewHolder.headImage.setVisibility(View.GONE);
                            comViewHolder.revokeText.setVisibility(View.VISIBLE);
                            comViewHolder.revokeText.setText("“" + msg.getName() + "”撤回了一条消息");
                            return v;
                        }
                        final ComViewHolder cholder = comViewHolder;
                        // A long press on text, image or voice opens the copy, revoke and delete
                        // window, anchored at the pressed part.
                        comViewHolder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                showOperationWindow(msg, position, cholder.contentText);
                                return true;
                            }
                        });
                        comViewHolder.chatImage.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                showOperationWindow(msg, position, cholder.chatImage);
                                return true;
                            }
                        });
                        comViewHolder.voiceLineImage.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                showOperationWindow(msg, position, cholder.voiceLineImage);
                                return true;
                            }
                        });
                        comViewHolder.headImage.setVisibility(View.VISIBLE);
                        comViewHolder.nameText.setVisibility(View.VISIBLE);
                        comViewHolder.revokeText.setVisibility(View.GONE);
                        String msgType = msg.getType();
                        final File imageFile;
                        if (msgType.equals("1")) {
                            comViewHolder.voiceLayout.setVisibility(View.GONE);
                            comViewHolder.contentText.setVisibility(View.VISIBLE);
                            comViewHolder.chatImage.setVisibility(View.GONE);
                            comViewHolder.contentText.setText(msg.getData());
                        } else if (msgType.equals("2")) {
                            comViewHolder.voiceLayout.setVisibility(View.GONE);
                            comViewHolder.contentText.setVisibility(View.GONE);
                            comViewHolder.chatImage.setVisibility(View.VISIBLE);
                            // The image is looked up in the chat directory under the message data
                            // as its file name.
                            imageFile = new File(file, msg.getData());
                            if (imageFile.exists()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                // If the file exists but cannot be decoded, the loading image is
                                // shown instead.
                                Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.pic_loading);
                                comViewHolder.chatImage.setLocalImageBitmap(bitmap == null ? defaultBitmap : bitmap,
                                        R.drawable.chatfrom_bg_normal);
                            }
                            comViewHolder.chatImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(GroupChatActivity.this, ImageViewActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("file", imageFile.getAbsolutePath());
                                    if (Persent.current != null) {
                                        bundle.putString("url", String.format(Locale.getDefault(),
                                                "%s/%s",
                                                "http://" + Persent.current.getHost() + ":" + Persent.current.getPort(),
                                                msg.getData()));
                                    }
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });

                        } else if (msgType.equals("3")) {
                            comViewHolder.voiceLayout.setVisibility(View.VISIBLE);
                            comViewHolder.contentText.setVisibility(View.GONE);
                            comViewHolder.chatImage.setVisibility(View.GONE);
                            comViewHolder.voiceTimeText.setTag(msg.getData());
                            // Only durations of 1 to 60 seconds set the label (for example 12'')
                            // and scale the bar width. Other values leave both as they were.
                            if (msg.getDuration() > 0 && msg.getDuration() <= 60) {
                                comViewHolder.voiceTimeText.setText(msg.getDuration() + "''");
                                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) comViewHolder.voiceLineImage.getLayoutParams();
                                lParams.width = CommonsUtils.getVoiceLineWight(context, msg.getDuration());
                                comViewHolder.voiceLineImage.setLayoutParams(lParams);
                            }
                            // The unread dot stays until the message state is PLAYED.
                            if (msg.getState().equals("PLAYED")) {
                                comViewHolder.unreadDot.setVisibility(View.GONE);
                            } else {
                                comViewHolder.unreadDot.setVisibility(View.VISIBLE);
                            }
                            final LinearLayout singerLayout = comViewHolder.singerLayout;
                            comViewHolder.voiceLineImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The message is marked played in the database and the list is
                                    // refreshed so the dot disappears.
                                    msg.setPlayed(iApp.getEachDBManager());
                                    MsgAdapter.this.notifyDataSetChanged();
                                    final AnimationDrawable animationDrawable = (AnimationDrawable) singerLayout.getBackground();
                                    resetAnim(animationDrawable);
                                    animationDrawable.start();
                                    // A second tap on the row that is playing stops it and
                                    // returns. A tap while it is stopped falls through and plays
                                    // it again.
                                    if (pos == position) {
                                        if (msg.isPlaying()) {// 点击时正在播放则停止
                                            msg.setPlaying(false);
                                            MediaManager.release();
                                            animationDrawable.stop();
                                            animationDrawable.selectDrawable(0);
                                            return;
                                        } else {
                                            msg.setPlaying(true);
                                        }
                                    }
                                    pos = position;
                                    msg.setPlaying(true);
                                    MediaManager.release();
                                    // The local file is tried first; otherwise it is streamed from
                                    // the current presentation host.
                                    File audioFile = new File(iApp.getUserDataPath() + "/" +
                                            Lesson.current.getCourseId()
                                            + "/" + Act.current.getLessonId() + "/chatFile/" + msg.getData());
                                    String path;
                                    if (audioFile.exists()) {
                                        path = audioFile.getAbsolutePath();
                                    } else if (Persent.current != null) {
                                        path = String.format(Locale.getDefault(), "%s/%s",
                                                "http://" + Persent.current.getHost() + ":" + Persent.current.getPort(),
                                                msg.getData());
                                    } else {
                                        msg.setPlaying(false);
                                        animationDrawable.stop();
                                        animationDrawable.selectDrawable(0);
                                        pos = -1;
                                        return;
                                    }
                                    // The completion callback resets the animation and clears pos
                                    // so the next tap on this row starts playback.
                                    MediaManager.playSound(path, new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            animationDrawable.selectDrawable(0);
                                            animationDrawable.stop();
                                            pos = -1;
                                        }
                                    });
                                }
                            });


                        }
                        comViewHolder.nameText.setText(msg.getName());
                        final File fh;
                        // Head images are cached in the chat directory as <headImg>.jpg. Until the
                        // file exists the default head is shown.
                        if (msg.getHeadImg() != null && !TextUtils.isEmpty(msg.getHeadImg())) {
                            fh = new File(iApp.getUserDataPath() + "/" + Lesson.current.getCourseId()
                                    + "/" + Lesson.current.getLessonId() + "/chatFile/" + msg.getHeadImg() + ".jpg");
                            if (!fh.exists()) {
                                Glide.with(context).load(R.drawable.default_head).into(comViewHolder.headImage);
                                // The down flag limits each message to one download in progress,
                                // however often the row is re-bound.
                                if (!msg.isDown()) {
                                    msg.setDown(true);
                                    downCenterImg(fh, msg.getHeadImg(), msg);
                                }
                            } else {
                                Glide.with(context).load(fh).error(R.drawable.default_head).
                                        placeholder(R.drawable.default_head).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(comViewHolder.headImage);
                            }
                        } else {
                            Glide.with(context).load(R.drawable.default_head).error(R.drawable.default_head).
                                    placeholder(R.drawable.default_head).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(comViewHolder.headImage);
                            fh = null;
                        }
                        // fh is null when the sender has no head image, and the member dialog then
                        // shows the default head.
                        comViewHolder.headImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMemberDialog(msg, fh);
                            }
                        });

                    } else {
                        // A null message returns the row without changing it.
                        return v;
                    }
                    break;
                case TO_MSG:
                    if (convertView == null) {

                        v = LayoutInflater.from(context)
                                .inflate(R.layout.chatting_item_msg_text_right, null, false);
                        toViewHolder = new ToViewHolder();
                        toViewHolder.contentText = (TextView) v.findViewById(R.id.tv_chatcontent);
                        toViewHolder.revokeText = (TextView) v.findViewById(R.id.chexiao);
                        toViewHolder.nameText = (TextView) v.findViewById(R.id.chat_name);
                        toViewHolder.titleText = (TextView) v.findViewById(R.id.aq_title);
                        toViewHolder.headImage = (ImageView) v.findViewById(R.id.iv_userhead);
                        toViewHolder.chatImage = (BubbleImageView) v.findViewById(R.id.chat_img);
                        toViewHolder.voiceLineImage = (ImageView) v.findViewById(R.id.iea_iv_voiceLine);
                        toViewHolder.singerLayout = (LinearLayout) v.findViewById(R.id.iea_ll_singer);
                        toViewHolder.voiceLayout = (LinearLayout) v.findViewById(R.id.yuyin_layout);
                        toViewHolder.voiceTimeText = (TextView) v.findViewById(R.id.iea_tv_voicetime1);
                        v.setTag(toViewHolder);
                    } else {
                        v = convertView;
                        toViewHolder = (ToViewHolder) v.getTag();
                    }

                    if (msg != null) {
                        if (msg.getState().equals("CHEXIAO")) {
                            toViewHolder.voiceLayout.setVisibility(View.GONE);
                            toViewHolder.contentText.setVisibility(View.GONE);
                            toViewHolder.chatImage.setVisibility(View.GONE);
                            toViewHolder.nameText.setVisibility(View.GONE);
                            toViewHolder.headImage.setVisibility(View.GONE);
                            toViewHolder.revokeText.setVisibility(View.VISIBLE);
                            // The own-message revoke notice keeps the layout's text; no name is
                            // set.
                            return v;
                        }
                        final ToViewHolder vholder = toViewHolder;
                        toViewHolder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                showOperationWindow(msg, position, vholder.contentText);
                                return true;
                            }
                        });
                        toViewHolder.chatImage.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                showOperationWindow(msg, position, vholder.chatImage);
                                return true;
                            }
                        });
                        toViewHolder.voiceLineImage.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                showOperationWindow(msg, position, vholder.voiceLineImage);
                                return true;
                            }
                        });
                        toViewHolder.headImage.setVisibility(View.VISIBLE);
                        toViewHolder.nameText.setVisibility(View.VISIBLE);
                        toViewHolder.revokeText.setVisibility(View.GONE);
                        String msgType = msg.getType();
                        if (msgType.equals("1")) {
                            toViewHolder.voiceLayout.setVisibility(View.GONE);
                            toViewHolder.contentText.setVisibility(View.VISIBLE);
                            toViewHolder.chatImage.setVisibility(View.GONE);
                            toViewHolder.contentText.setText(msg.getData());
                        } else if (msgType.equals("2")) {
                            toViewHolder.voiceLayout.setVisibility(View.GONE);
                            toViewHolder.contentText.setVisibility(View.GONE);
                            toViewHolder.chatImage.setVisibility(View.VISIBLE);

                            final File imageFile = new File(file, msg.getData());
                            if (imageFile.exists()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                // Unlike left rows, no loading image is used when decoding fails.
                                toViewHolder.chatImage.setLocalImageBitmap(bitmap, R.drawable.chatto_bg_normal);
                            }
                            toViewHolder.chatImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(GroupChatActivity.this, ImageViewActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("file", imageFile.getAbsolutePath());
                                    if (Persent.current != null) {
                                        bundle.putString("url", String.format(Locale.getDefault(),
                                                "%s/%s",
                                                "http://" + Persent.current.getHost() + ":" + Persent.current.getPort(),
                                                msg.getData()));
                                    }
                                    intent.putExtras(bundle);
                                    startActivity(intent);

                                }
                            });
                        } else if (msgType.equals("3")) {
                            toViewHolder.voiceLayout.setVisibility(View.VISIBLE);
                            toViewHolder.contentText.setVisibility(View.GONE);
                            toViewHolder.chatImage.setVisibility(View.GONE);
                            toViewHolder.voiceTimeText.setTag(msg.getData());
                            if (msg.getDuration() > 0 && msg.getDuration() <= 60) {
                                toViewHolder.voiceTimeText.setText(msg.getDuration() + "''");
                                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) toViewHolder.voiceLineImage.getLayoutParams();
                                lParams.width = CommonsUtils.getVoiceLineWight(context, msg.getDuration());
                                toViewHolder.voiceLineImage.setLayoutParams(lParams);
                            }
                            final LinearLayout singerLayout = toViewHolder.singerLayout;
                            toViewHolder.voiceLineImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Own voice messages are not marked played; the list is only
                                    // refreshed.
                                    MsgAdapter.this.notifyDataSetChanged();
                                    final AnimationDrawable animationDrawable = (AnimationDrawable) singerLayout.getBackground();
                                    resetAnim(animationDrawable);
                                    animationDrawable.start();
                                    if (pos == position) {
                                        if (msg.isPlaying()) {// 点击时正在播放则停止
                                            msg.setPlaying(false);
                                            MediaManager.release();
                                            animationDrawable.stop();
                                            animationDrawable.selectDrawable(0);
                                            return;
                                        } else {
                                            msg.setPlaying(true);
                                        }
                                    }
                                    pos = position;
                                    msg.setPlaying(true);
                                    MediaManager.release();
                                    File audioFile = new File(iApp.getUserDataPath() + "/" +
                                            Lesson.current.getCourseId()
                                            + "/" + Act.current.getLessonId() + "/chatFile/" + msg.getData());
                                    String path;
                                    if (audioFile.exists()) {
                                        path = audioFile.getAbsolutePath();
                                    } else if (Persent.current != null) {
                                        path = String.format(Locale.getDefault(), "%s/%s",
                                                "http://" + Persent.current.getHost() + ":" + Persent.current.getPort(),
                                                msg.getData());
                                    } else {
                                        msg.setPlaying(false);
                                        animationDrawable.stop();
                                        animationDrawable.selectDrawable(0);
                                        pos = -1;
                                        return;
                                    }
                                    MediaManager.playSound(path, new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            animationDrawable.selectDrawable(0);
                                            animationDrawable.stop();
                                            pos = -1;
                                        }
                                    });
                                }
                            });
                        }
                        toViewHolder.nameText.setText(msg.getName());
                        final File fh;
                        if (msg.getHeadImg() != null && !TextUtils.isEmpty(msg.getHeadImg())) {
                            fh = new File(iApp.getUserDataPath() + "/" + Lesson.current.getCourseId()
                                    + "/" + Lesson.current.getLessonId() + "/chatFile/" + msg.getHeadImg() + ".jpg");
                            if (!fh.exists()) {
                                Glide.with(context).load(R.drawable.default_head).into(toViewHolder.headImage);
                                if (!msg.isDown()) {
                                    msg.setDown(true);
                                    downCenterImg(fh, msg.getHeadImg(), msg);
                                }
                            } else {
                                Glide.with(context).load(fh).error(R.drawable.default_head).
                                        placeholder(R.drawable.default_head).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(toViewHolder.headImage);
                            }
                        } else {
                            // Own rows without a head image use the loading image as error and
                            // placeholder, while left rows use the default head.
                            Glide.with(context).load(R.drawable.default_head).error(R.drawable.pic_loading).
                                    placeholder(R.drawable.pic_loading).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(toViewHolder.headImage);
                            fh = null;
                        }

                        toViewHolder.headImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMemberDialog(msg, fh);
                            }
                        });
                    } else {
                        return v;
                    }

                    break;
                default:
                    // Only reached for a view type other than the two above; the recycled row is
                    // returned as it is.
                    return convertView;
            }
            return v;
        }


        /**
         * Caches one left row's lookups. Only this holder has unreadDot, since only the left
         * layout shows unread voice.
         */
        private class ComViewHolder {
            TextView contentText, revokeText, nameText, titleText, voiceTimeText;
            ImageView headImage;
            BubbleImageView chatImage;
            ImageView voiceLineImage;
            LinearLayout singerLayout;
            LinearLayout voiceLayout;
            ImageView unreadDot;
        }

        private class ToViewHolder {
            TextView contentText, revokeText, nameText, titleText, voiceTimeText;
            ImageView headImage;
            BubbleImageView chatImage;
            ImageView voiceLineImage;
            LinearLayout singerLayout;
            LinearLayout voiceLayout;
        }
    }

    /**
     * first is actually the middle of the visible range. A row near the top that still has at
     * least two rows below the last visible one gets the menu under it; any other row gets it
     * above. For example, with rows 10–20 visible the middle is 15, so row 14 opens below and row
     * 19 opens above.
     */
    private void showOperationWindow(final ClazzMsg msg, final int pos, View view) {
        int first = (refreshableView.getFirstVisiblePosition()
                + refreshableView.getLastVisiblePosition()) / 2;
        menuWindow = new PublishSelectClazzWindow(this, msg, iApp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.copy:
                        // Copies the message data, which is the text itself for type "1" messages.
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(msg.getData());
                        menuWindow.dismiss();
                        Toast.makeText(GroupChatActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.reback:
                        // Revoking is refused once the activity is closed (isActive 0). Otherwise
                        // a quash request is sent with the message number.
                        if (Act.current.getIsActive() == 0) {
                            Toast.makeText(GroupChatActivity.this, "该讨论题已关闭，不可撤销", Toast.LENGTH_SHORT).show();
                        } else {
                            quashMsg(msg.getNum());
                            menuWindow.dismiss();
                        }
                        break;
                    case R.id.delete:
                        // Deletes the message locally: from the database, from Act.current's list
                        // and from the display. No server event is sent.
                        msg.delete(iApp.getEachDBManager());
                        List<ClazzMsg> msgs = Act.current.getMsgs(iApp.getEachDBManager());
                        if (msgs.contains(msg)) {
                            msgs.remove(msg);
                        }
                        menuWindow.dismiss();
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        int last = refreshableView.getLastVisiblePosition();
        if ((pos - first) < 2 && (last - pos) >= 2) {
            menuWindow.showAsDropDown(view);
        } else {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Shows the menu above the anchor by shifting it up by the anchor's height plus 120
            // dp.
            menuWindow.showAsDropDown(view, 0, -view.getHeight() - dp2px(120));
        }
    }

    /**
     * Sends GROUP_CHAT_QUASH with the message number. The local list is not changed here.
     */
    private void quashMsg(long num) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("num", num);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (PersentLessonActivity.client != null) {
            PersentLessonActivity.client.emit("GROUP_CHAT_QUASH", new JSONArray().put(postData),
                    new Acknowledge() {
                        @Override
                        public void acknowledge(JSONArray jsonArray) {
                            try {
                                JSONObject object = (JSONObject) jsonArray
                                        .get(0);
                                int code = object.getInt("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }

    }

    /**
     * Shows a sender's head image, name and creator id. Tapping the image opens the viewer, or
     * shows a toast when the sender has no head image.
     */
    private void showMemberDialog(ClazzMsg clazzMember, File file) {
        Dialog dialog = new Dialog(this, R.style.Dialog_FS);
        View v = LayoutInflater.from(this).inflate(R.layout.clazz_member_detailed_dialog, null);
        final ImageView headImage = (ImageView) v.findViewById(R.id.det_img);
        TextView name = (TextView) v.findViewById(R.id.det_name);
        TextView number = (TextView) v.findViewById(R.id.det_num);
        DrawableRequestBuilder<?> fileDrawableRequestBuilder;
        // The cached head file is used only if it exists; otherwise the default head is loaded.
        if (file != null && file.exists()) {
            fileDrawableRequestBuilder = Glide.with(this).load(file).error(R.drawable.default_head)
                    .placeholder(R.drawable.default_head).centerCrop();
        } else {
            fileDrawableRequestBuilder = Glide.with(this)
                    .load(R.drawable.default_head).error(R.drawable.default_head)
                    .placeholder(R.drawable.default_head);
        }

        fileDrawableRequestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL).into(headImage);
        final ClazzMsg clazzMsg = clazzMember;
        final File imgFile = file;
        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clazzMsg.getHeadImg() == null || TextUtils.isEmpty(clazzMsg.getHeadImg())) {
                    Toast.makeText(GroupChatActivity.this, "暂无头像", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(GroupChatActivity.this, ImageViewActivity.class);
                Bundle bundle = new Bundle();
                if (imgFile != null && imgFile.exists()) {
                    bundle.putString("file", imgFile.getAbsolutePath());
                }
                // The viewer always gets a URL built from the school IP and the head image id. The
                // local path is added only when the cached file exists.
                bundle.putString("url", String.format(
                        "http://%s/control/control/img?dataResourceId=%s",
                        iApp.getSchoolIp(), clazzMsg.getHeadImg()));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        name.setText("姓名: " + clazzMember.getName());
        number.setText("学号: " + clazzMember.getCreaterId());
        dialog.setContentView(v);
        dialog.show();
    }

}
