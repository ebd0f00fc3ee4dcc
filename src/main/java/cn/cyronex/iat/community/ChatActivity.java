/*
 * Runs the chat screen for the team in Team.current. It lists the team's messages from the local
 * database through MsgAdapter, sends text, pictures and voice recordings to the school server
 * through MyHttpUtils, and downloads pictures, voice files and member heads into a per-team folder
 * under the user data path. Background work ends by sending codes to MyHandler, which redraws the
 * list or shows a toast on the UI thread. TeamEvent posts on EventBus, registered in onCreate and
 * unregistered in onDestroy, refresh the list as messages arrive. Voice recording is driven from
 * onTouchEvent using flag, a 60-second limit timer and an amplitude poll.
 */
package cn.cyronex.iat.community;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import cn.cyronex.iat.community.bean.Member;
import cn.cyronex.iat.community.bean.Msg;
import cn.cyronex.iat.community.bean.Team;
import cn.cyronex.iat.community.utils.CommonsUtils;
import cn.cyronex.iat.community.utils.MediaManager;
import cn.cyronex.iat.community.utils.SoundMeter;
import cn.cyronex.iat.community.utils.TeamEvent;
import cn.cyronex.iat.community.view.PublishSelectPicPopupWindow;
import cn.cyronex.iat.interaction.common.ImageViewActivity;
import cn.cyronex.iat.interaction.utils.ImageCompereUtils;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.haibuzou.library.PullToRefreshBase;
import com.haibuzou.library.PullToRefreshListView;
import com.linchaolong.android.imagepicker.ImagePicker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Team.current must be set before this activity starts: onCreate, initView, the adapter and most
 * handlers read it without a null check outside initView's try block.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * Milliseconds between amplitude reads in mPollTask, so the level image updates about three
     * times a second while recording.
     */
    private static final int POLL_INTERVAL = 300;
    /**
     * These fields are filled by ChatActivity$$ViewInjector when onCreate calls
     * ButterKnife.inject, and they are null before that call.
     */
    @InjectView(R.id.img_back)
    ImageView backImage;
    @InjectView(R.id.chat_listView)
    PullToRefreshListView chatListView;
    @InjectView(R.id.yuyinwenben_qiehuan)
    ImageView voiceTextSwitch;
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
    ImageView voiceLevelImage;
    @InjectView(R.id.voice_rcd_hint_rcding)
    RelativeLayout recordingHintLayout;
    @InjectView(R.id.rcChat_popup)
    LinearLayout recordPopupLayout;
    @InjectView(R.id.shanghua)
    TextView cancelHintText;
    @InjectView(R.id.imageView2)
    ImageView voiceHintImage;
    @InjectView(R.id.shanghua2)
    TextView voiceHintText;
    @InjectView(R.id.cancel_short)
    RelativeLayout shortCancelLayout;
    @InjectView(R.id.team_name)
    TextView teamNameText;
    @InjectView(R.id.send_layout)
    LinearLayout sendLayout;
    @InjectView(R.id.more)
    ImageView moreButton;
    @InjectView(R.id.more_red_point)
    View moreRedPoint;
    /**
     * Recording state for onTouchEvent. 1 means idle, and a press on the record button may start a
     * recording; 2 means a recording is running. onDestroy stops the recorder if the value is
     * still 2.
     */
    private int flag = 1;
    /**
     * True while the record button replaces the text input. onViewClicked flips it, and
     * onTouchEvent handles touches only while it is true.
     */
    private boolean btnVocie;
    /**
     * Set by the list's scroll listener when at most two rows lie below the visible ones. onEvent
     * jumps to the newest message only while this is true, so a user reading older messages is not
     * pulled down.
     */
    private boolean isbottom;
    private MsgAdapter adapter;
    /**
     * The ListView inside chatListView. It is assigned in initView after the adapter is set, and
     * the focus, text and handler callbacks that scroll it depend on that.
     */
    private ListView refreshableView;
    private Dialog edialog;
    private ImagePicker imagePicker;
    /**
     * Folder for camera and album pictures. Both paths write tmp1.jpg inside it before sending.
     */
    private String tmpImgPath;
    private IatApplication iApp;
    /**
     * getView cuts fixed character ranges from this pattern: 0 to 10 gives the year-month-day, 5
     * to 10 gives the month-day, and 11 onward gives the hour and minute. Changing the pattern
     * breaks those substrings.
     */
    private SimpleDateFormat ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private long startVoiceT;
    private String mFilePath;
    private long endVoiceT;
    /**
     * The current team's folder. Chat pictures are stored in it, and isInDir checks every download
     * target against it.
     */
    private File file;
    /**
     * A MyHandler; the codes it acts on are listed in its handleMessage.
     */
    private Handler handler;
    /**
     * Name of the current voice recording, the start time in milliseconds plus ".amr". It is set
     * when a press starts recording and reused on release, on timer end and in onEvent.
     */
    private String voiceName;
    /**
     * Message id returned by the server for the last successful send. switchTimer2 and onEvent
     * compare incoming messages against it.
     */
    private String chatId;
    /**
     * 60-second cap on one voice recording. Its onFinish stops and sends the recording.
     */
    private CountDownTimer switchTimer;
    /**
     * Started 3 seconds after a successful send to check whether the sent message has reached the
     * team's list.
     */
    private CountDownTimer switchTimer2;
    /**
     * The long-press menu, kept in a field so its own click handler can dismiss it.
     */
    private PublishSelectPicPopupWindow menuWindow;


    /**
     * Returns a smaller bitmap. It encodes to JPEG at quality 100, encodes again at 80 if the
     * result is over 1.5 MB, then decodes with a sample size that brings a landscape width toward
     * 480 or a portrait height toward 600, using RGB_565. Example: a 1920x1080 image is wider than
     * tall and wider than 480, so be = (int)(1920 / 480) = 4 and the decode yields about 480x270.
     * A square image takes neither branch and keeps be = 1.
     */
    private Bitmap comp(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // The size is compared in kilobytes: 1024 * 1.5 = 1536 KB.
        if (baos.toByteArray().length / 1024 > 1024 * 1.5) {// 判断如果图片大于1.5M,进行压缩
            baos.reset();// 重置baos即让下一次的写入覆盖之前的内容
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos);// 以80%质量重新压缩，把压缩后的数据存放到baos中
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded; the bitmap returned here is null.
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 600f;//这里设置高度为600f
        float ww = 480f;//这里设置宽度为480f
        int be = 1;//be=1表示不缩放
        // A width above 480 gives a factor of at least 1 after the int cast, e.g. 500 / 480 = 1.04
        // gives 1, so decoding is not scaled.
        if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0) {
            be = 1;
        }
        // BitmapFactory uses powers of two for inSampleSize and rounds other values down, so a
        // factor of 3 decodes like 2.
        newOpts.inSampleSize = be;//设置缩放比例
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops transparency.
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;//降低图片从ARGB888到RGB565
        //重新读入图片，再次decodeStream
        isBm = new ByteArrayInputStream(baos.toByteArray());
        // A fresh stream is needed because the bounds pass read the first one to its end.
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        return bitmap;
    }

    /**
     * Runs comp on the bitmap and writes the result as a quality-80 JPEG into file on
     * MainActivity.executorService. If the executor is null nothing runs, and IO errors are only
     * printed.
     */
    private void doFile(final Bitmap bitmap, final File file) {

        Runnable uploadPicTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap destBitmap = comp(bitmap);
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        destBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.flush();
                    } finally {
                        // Closing in finally releases the stream even when compress or flush
                        // throws.
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        if (MainActivity.executorService != null) {
            MainActivity.executorService.execute(uploadPicTask);
        }
    }

    /**
     * Tests whether target lies under dir by comparing canonical paths, so "." and ".." segments
     * and symbolic links are resolved before the prefix test. The appended separator keeps a
     * sibling such as "team12x" from matching a dir named "team12", and it also means dir itself
     * does not count as inside. If either path cannot be resolved, the answer is false.
     */
    private boolean isInDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads a member's head image into imgFile under the team folder. A target outside the
     * current team folder is skipped without a callback.
     */
    private void downCenterImg(final File imgFile, String msgId) {
        if (!isInDir(file, imgFile)) {
            return;
        }
        // On failure the partial file is removed, so the next getView finds it missing and starts
        // the download again. On success, code 5 makes the adapter redraw, and the row then loads
        // the file through Glide.
        MyHttpUtils.getInstance().downFile(msgId, imgFile, null, iApp, null, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                imgFile.delete();
            }

            @Override
            public void onSuccess(String msg) {
                handler.sendEmptyMessage(5);
            }
        });
    }

    /**
     * Downloads a chat picture into imgFile, then draws it into chatImage with the bubble
     * background resId. Nothing is drawn on failure, and the row stays as it was.
     */
    private void downChatImg(final BubbleImageView chatImage, final File imgFile, final String msgId,
                             final int resId) {
        if (!isInDir(file, imgFile)) {
            return;
        }
        MyHttpUtils.getInstance().downChatFile(msgId, imgFile, iApp, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {

            }

            @Override
            public void onSuccess(String msg) {
                // Decoding happens in the download callback. pic_loading is used when the file
                // cannot be decoded.
                final Bitmap bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                final Bitmap defecyPic = BitmapFactory.decodeResource(getResources(),
                        R.drawable.pic_loading);
                // Views must be touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getView tags the image view with the message id before starting the
                        // download. List rows are recycled, so if the view now shows another
                        // message the tag differs and the late bitmap is dropped.
                        if (msgId.equals(chatImage.getTag()))
                            chatImage.setLocalImageBitmap(bm != null ? bm : defecyPic, resId);
                    }
                });
            }
        });
    }

    /**
     * Downloads a voice message into the message's team folder, then measures and stores its
     * length. The file path is built from msg.getTeamId(), so a message from another team falls
     * outside the current team folder and is skipped.
     */
    private void downVoice(final Msg msg) {
        Utils.makeDir(iApp.getUserDataPath() + "/" + msg.getTeamId());
        final File voiceFile = new File(iApp.getUserDataPath() + "/" + msg.getTeamId() + "/" + msg.getData());
        if (!isInDir(file, voiceFile)) {
            return;
        }
        MyHttpUtils.getInstance().downChatFile(msg.getMsgId(), voiceFile, iApp, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                // The partial file is removed, so the next getView finds it missing and tries
                // again.
                voiceFile.delete();
            }

            @Override
            public void onSuccess(String msg1) {
                // prepare runs synchronously, so the duration can be read right after it. A file
                // MediaPlayer cannot open is left on disk, and no duration is stored.
                int duration = 0;
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(voiceFile.getAbsolutePath());
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                    return;
                }
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                    }
                });
                // Milliseconds are rounded up to whole seconds: 2300 ms gives ceil(2.3) = 3, and
                // exactly 2000 ms gives 2.
                duration = (int) (Math.ceil(mediaPlayer.getDuration() / 1000.0));
                mediaPlayer.stop();
                mediaPlayer.release();
                // The duration is saved in the database, and code 5 redraws the list so the row
                // can show the length label. getView shows the label only for 1 to 60 seconds.
                msg.setDuration(iApp.getEachDBManager(), duration);
                handler.sendEmptyMessage(5);
            }
        });
    }

    /**
     * Converts dp to pixels using the screen density and rounds to nearest. 120 dp at density 3.0
     * gives 360.5, which becomes 360.
     */
    private int dp2px(float dpValue) {
        float _dpValue = getResources().getDisplayMetrics().density;//得到当前手机的desity
        return (int) (dpValue * _dpValue + 0.5f);
    }

    /**
     * Returns whether the text fits a weighted limit of 600. Each character whose UTF-8 form is 3
     * bytes, which covers CJK text, counts 2, and every other character counts 1. So 300 Chinese
     * characters (600) pass, 301 (602) fail, and 600 ASCII characters pass. This matches the 300
     * shown in the send toast. An empty string gives 0 and passes.
     */
    private boolean getLimitSubstring(String s) {
        int len = s.length();
        int count = 0;
        for (int i = 0; i < len; i++) {
            String b = s.substring(i, i + 1);
            try {
                if (b.getBytes("utf-8").length == 3) {
                    count += 2;
                } else {
                    count++;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return count <=600;
    }

    /**
     * Sets up the title, input listeners, list adapter, pull-to-refresh and send bar. Any
     * exception inside is printed and leaves the rest of the screen unset. onCreate calls it last,
     * after iApp, handler and file exist.
     */
    private void initView() {
        try {
            teamNameText.setText(Team.current.getName());
            // When the input gains focus the list jumps to its last row, keeping the newest
            // message in view.
            msgEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b)
                        refreshableView.setSelection(adapter.getCount() - 1);
                }
            });
            // Every edit also jumps to the last row before the text changes.
            msgEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    refreshableView.setSelection(adapter.getCount() - 1);
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // An empty field shows the picture button, and any text swaps it for the send
                    // button. Only one of the two is visible at a time.
                    String temp = charSequence.toString();
                    if (temp != null) {
                        if (TextUtils.isEmpty(temp)) {
                            choosePicButton.setVisibility(View.VISIBLE);
                            sendButton.setVisibility(View.GONE);
                        } else {
                            sendButton.setVisibility(View.VISIBLE);
                            choosePicButton.setVisibility(View.GONE);
                        }
                    } else {
                        sendButton.setVisibility(View.VISIBLE);
                        choosePicButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Returning false leaves the touch unconsumed, so it can reach the activity's
            // onTouchEvent, where recording is handled.
            recordButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
            // The adapter is built over the list Team.current returns, so later changes made
            // through Team.current appear after notifyDataSetChanged.
            List<Msg> msgs = Team.current.getMsgs(iApp.getEachDBManager());
            adapter = new MsgAdapter(ChatActivity.this, msgs);
            chatListView.setAdapter(adapter);
            chatListView.setReleaseLabel("有本事放手");
            chatListView.setRefreshingLabel("正在加载");
            chatListView.setPullLabel("下拉加载");
            // BOTH turns on pull-up as well, but onPullUpToRefresh is empty, so only pull-down
            // loads anything.
            chatListView.setMode(PullToRefreshBase.Mode.BOTH);
            // Pull-down loads older messages from the local database on
            // MainActivity.executorService, then reports through the handler: code 0 with the
            // number added, or code 1 when nothing was added.
            chatListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    chatListView.setRefreshing(true);
                    // The number of messages already held is used as the SQL offset, so each pull
                    // continues where the last one stopped.
                    final int offset = Team.current.getMsgs(iApp.getEachDBManager()).size();
                    Runnable getHomeMsgTast = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                final List<Msg> pastMsgs = new ArrayList<>();
                                // Newest first, 20 rows starting after the messages already listed,
                                // leaving out deleted rows. With 20 listed the pull reads rows 20 to 39.
                                Cursor c = iApp.getEachDBManager().rawQuery("message", null, "team_id = ? and state != ?",
                                        new String[]{Team.current.getTeamId(), "DEL"},
                                        "time desc", offset + ",20");
                                while (c.moveToNext()) {
                                    pastMsgs.add(new Msg(c));
                                }
                                c.close();
                                // The adapter shows Team.current's list, so rows are added to it
                                // on the UI thread, when the handler shows the result.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Counts only the rows that addPastMsg reports as added.
                                        // When that count is 0 the refresh ends with the no-more
                                        // toast.
                                        int nowCount = 0;
                                        for (Msg msg : pastMsgs) {
                                            if (Team.current.addPastMsg(msg))
                                                nowCount++;
                                        }
                                        if (nowCount > 0) {
                                            adapter.notifyDataSetChanged();
                                            // arg1 carries the number added; the handler scrolls
                                            // to that row after rebuilding the adapter. For
                                            // example, with 7 older messages added, row 7 is
                                            // selected.
                                            Message message = new Message();
                                            message.arg1 = nowCount;
                                            message.what = 0;
                                            handler.sendMessage(message);
                                        } else {
                                            handler.sendEmptyMessage(1);
                                        }
                                    }
                                }, 1500);
                            } catch (Exception e) {
                                // A failed query is only logged, and only in debug builds.
                                if (iApp.isApkInDebug()) System.out.println("***Chat加载更多消息");
                            }
                        }
                    };
                    // If the executor is null the load is skipped.
                    if (MainActivity.executorService != null) MainActivity.executorService.execute(getHomeMsgTast);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                }
            });
            // Taken after setAdapter so the inner list already has the adapter that the count and
            // selection calls below read.
            refreshableView = chatListView.getRefreshableView();
            // Opens at the newest message when the list has any.
            if (adapter.getCount() > 0)
                refreshableView.setSelection(adapter.getCount() - 1);
            refreshableView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                    // Parameters are the first visible row, the visible count and the total. For
                    // example, with 50 rows and 8 visible from row 40, 50 - 8 - 40 = 2 gives true;
                    // from row 39 it is 3 and gives false.
                    isbottom = i2 - i1 - i <= 2;
                }
            });
            // The send bar appears only when the team's term id is "CLAZZ" or matches the
            // application's current term. Otherwise the chat can be read but not written to.
            if (Team.current.getTermId().equals("CLAZZ") || Team.current.getTermId().equals(iApp.getCurrTermId())) {
                sendLayout.setVisibility(View.VISIBLE);
            } else {
                sendLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One handler for all five clickable views. The injector registers the same listeners, and the
     * switch picks the action by view id.
     */
    @OnClick({R.id.img_back, R.id.more, R.id.yuyinwenben_qiehuan, R.id.msg_send, R.id.choosepic})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.more:
                showMoreDialog();
                break;
            case R.id.yuyinwenben_qiehuan:
                // btnVocie swaps which input is shown. The icon is set to the drawable for the
                // mode the user can switch to.
                if (btnVocie) {
                    recordButton.setVisibility(View.GONE);
                    msgLayout.setVisibility(View.VISIBLE);
                    voiceTextSwitch.setImageResource(R.drawable.yuyin);
                    btnVocie = false;
                } else {
                    recordButton.setVisibility(View.VISIBLE);
                    msgLayout.setVisibility(View.GONE);
                    voiceTextSwitch.setImageResource(R.drawable.wenben);
                    btnVocie = true;
                }
                break;
            case R.id.msg_send:
                String msg = msgEditText.getText().toString();
                // Text is sent as type "1" only when it is non-empty and passes the weighted
                // limit. submitMsg reads the text from msgEditText itself.
                if (msg != null && !TextUtils.isEmpty(msg)) {
                    if (getLimitSubstring(msg)) {
                        submitMsg("TEAM", "1", null);
                    } else {
                        Toast.makeText(ChatActivity.this, "超过字数限制(300)", Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(ChatActivity.this, "请输入消息内容", Toast.LENGTH_SHORT).show();
                break;
            case R.id.choosepic:
                showDialog();
                break;
        }
    }

    /**
     * Checks microphone access by building an AudioRecord from the fields declared near
     * onTouchEvent (microphone, 44100 Hz, stereo, 16-bit PCM) and trying to start it. It returns
     * true only when the recorder actually reaches RECORDSTATE_RECORDING, and it releases the
     * recorder in both cases.
     */
    private boolean isHasPermission(Context context) {
        bufferSizeInBytes = 0;
        // The buffer is the minimum size the platform reports for these settings.
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        //开始录制音频
        try {
            // A refused start may throw; the exception is caught, and the state check below then
            // decides.
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.release();
            return false;
        } else {
            audioRecord.stop();
            audioRecord.release();
            return true;
        }

    }

    /**
     * Asks the server to retract a message by its id. Success gives code 20 and failure gives code
     * -20, and each only shows a toast. A row shows the retracted look when the message state
     * reads "CHEXIAO", and this method does not change the message.
     */
    private void quashMsg(final String msgId) {
        String url = String.format("http://%s/student/chatQuash?chatId=%s", iApp.getSchoolIp(), msgId);
        MyHttpUtils.getInstance().get(url, iApp, this, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                handler.sendEmptyMessage(-20);
            }

            @Override
            public void onSuccess(String msg) {
                handler.sendEmptyMessage(20);
            }
        });
    }

    /**
     * imagePicker sees every result first, so an album pick reaches its callback in showDialog.
     * resultCode -1 is Activity.RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        imagePicker.onActivityResult(ChatActivity.this, requestCode, resultCode, data);
        if (resultCode == -1) {
            Uri uri = null;

            if (data != null)
                uri = data.getData();
            switch (requestCode) {
                // Request code 1 is the camera intent from showDialog, which was told to write its
                // photo to tmp1.jpg in tmpImgPath.
                case 1:
                    // "/tmp" + 1 + ".jpg" concatenates to "/tmp1.jpg", the same file the camera
                    // wrote.
                    File file = new File(tmpImgPath + "/tmp" + 1 + ".jpg");
                    if (file.exists()) {
                        Bitmap bitmap = ImageCompereUtils.rotaingImageView(file.getAbsolutePath());
                        ImageCompereUtils.compressImg(bitmap, file);
                        // The file is passed through ImageCompereUtils and sent as a picture
                        // message, type "2".
                        submitMsg("TEAM", "2", file);
                    }
                    break;
            }
        }
    }

    /**
     * Shows the picture-source dialog with cancel, camera and album. Both picture paths end in
     * submitMsg with type "2" and the file tmp1.jpg in tmpImgPath.
     */
    private void showDialog() {
        edialog = new Dialog(this, R.style.Dialog_FS);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.edit_pic_dialog, null);
        TextView cancel = (TextView) v.findViewById(R.id.cancel);
        TextView camera = (TextView) v.findViewById(R.id.camera);
        TextView album = (TextView) v.findViewById(R.id.album);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edialog.dismiss();
            }
        });
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera is opened only if CAMERA is granted to the package "cn.cyronex.iat";
                // otherwise a toast asks the user to enable it.
                if (getPackageManager().checkPermission(Manifest.permission.CAMERA,
                        "cn.cyronex.iat") != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(ChatActivity.this, "摄像头启动失败，请尝试在手机应用权限管理中打开权限", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri imageUri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(ChatActivity.this,
                            "cn.cyronex.iat.FileProvider",
                            new File(tmpImgPath + "/tmp1" + ".jpg"));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    imageUri = Uri.fromFile(new File(tmpImgPath + "/tmp1" + ".jpg"));
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // The photo is handled in onActivityResult under request code 1.
                startActivityForResult(intent, 1);
                edialog.dismiss();
            }
        });
        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePicker.startGallery(ChatActivity.this, new ImagePicker.Callback() {
                    @Override
                    public void onPickImage(Uri imageUri) {
                        // Any earlier tmp1.jpg is deleted before the picked image is written over
                        // that name.
                        File file = new File(tmpImgPath + "/tmp" + 1 + ".jpg");
                        if (file.exists()) file.delete();
                        Bitmap bitmap = ImageCompereUtils.rotaingImageView(imageUri.getPath());
                        ImageCompereUtils.compressImg(bitmap, file);
                        submitMsg("TEAM", "2", file);
                    }
                });
                edialog.dismiss();
            }
        });
        edialog.setContentView(v);
        edialog.setCanceledOnTouchOutside(true);
        edialog.show();
    }

    /**
     * Shows a member's details with their head image. A null member shows the labels with empty
     * values, and a missing headFile shows the default head.
     */
    private void showMemberDialog(final Member member, final File headFile) {
        Dialog memberDetailedDialog = new Dialog(ChatActivity.this);
        LayoutInflater lin = LayoutInflater.from(ChatActivity.this);
        View layout = lin.inflate(R.layout.member_detailed_dialog, null);
        ImageView detImg = (ImageView) layout.findViewById(R.id.det_img);
        TextView detName1 = (TextView) layout.findViewById(R.id.det_name);
        TextView detNickName = (TextView) layout.findViewById(R.id.det_nickname);
        TextView detDep = (TextView) layout.findViewById(R.id.det_department);
        TextView detClaz = (TextView) layout.findViewById(R.id.det_claz);
        DrawableRequestBuilder requestBuilder = null;
        if (headFile != null && headFile.exists()) {
            requestBuilder = Glide.with(ChatActivity.this).load(headFile)
                    .error(R.drawable.default_head)
                    .placeholder(R.drawable.default_head)
                    .centerCrop();
        } else {
            requestBuilder = Glide.with(ChatActivity.this).load(
                    R.drawable.default_head)
                    .error(R.drawable.default_head)
                    .centerCrop()
                    .placeholder(R.drawable.default_head);
        }
        requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(detImg);
        detImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the head opens ImageViewActivity with the local file when it exists and
                // a server URL built from the head id. A member with no head id gets a toast
                // instead.
                if (member != null && member.getHeadUrl() != null && !TextUtils.isEmpty(member.getHeadUrl())) {
                    Intent intent = new Intent(ChatActivity.this, ImageViewActivity.class);
                    Bundle bundle = new Bundle();
                    if (headFile != null && headFile.exists())
                        bundle.putString("file", headFile.getAbsolutePath());
                    bundle.putString("url", String.format("http://%s/control/control/img?dataResourceId=%s",
                            iApp.getSchoolIp(), member.getHeadUrl()));
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else
                    Toast.makeText(ChatActivity.this, "暂无头像", Toast.LENGTH_SHORT).show();
            }
        });
        detName1.setText("姓名: " + (member != null ? member.getTruename() : ""));
        detNickName.setText("昵称: " + (member != null ? member.getNickname() : ""));
        detDep.setText("院系: " + (member != null ? member.getDepartment() : ""));
        detClaz.setText("班级: " + (member != null ? member.getClazz() : ""));
        memberDetailedDialog.setContentView(layout);
        memberDetailedDialog.show();
    }

    /**
     * Shows the drop-down menu under the more button for questions, articles, members, notices and
     * clearing the chat. Red dots mark the first three counts that are above zero, and the window
     * is dimmed while the menu is open.
     */
    private void showMoreDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.chat_del, null, false);
        final PopupWindow popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        v.findViewById(R.id.question).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, QuestionListActivity.class);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
        // The quiz dot shows when Team.current has a quiz count above 0; the article and notice
        // dots below use the same rule.
        v.findViewById(R.id.quiz_red_point).setVisibility(Team.current.getQuizCnt() > 0 ? View.VISIBLE :
                View.GONE);
        v.findViewById(R.id.article).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, ArticleListActivity.class);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
        v.findViewById(R.id.art_red_point).setVisibility(Team.current.getArtCnt() > 0 ? View.VISIBLE :
                View.GONE);
        v.findViewById(R.id.member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, TeamMemberActivity.class);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
        v.findViewById(R.id.notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, NoticeListActivity.class);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
        // Clearing asks for confirmation in a reused lesson dialog layout, with its fields
        // relabelled as title, question, cancel and confirm.
        v.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(ChatActivity.this, R.style.Dialog_FS);
                LayoutInflater inflater = LayoutInflater.from(ChatActivity.this);
                View v = inflater.inflate(R.layout.lesson_detailed_dialog, null);
                TextView ziliao = (TextView) v.findViewById(R.id.ziliao);
                TextView subName = (TextView) v.findViewById(R.id.sub_name);
                TextView classRoom = (TextView) v.findViewById(R.id.class_room);
                TextView teaName = (TextView) v.findViewById(R.id.tea_name);
                TextView close = (TextView) v.findViewById(R.id.close);
                subName.setText("清空聊天记录");
                classRoom.setText("确定清空聊天记录？");
                teaName.setVisibility(View.GONE);
                ziliao.setText("取消");
                close.setText("确定");
                ziliao.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the team's messages in the database and redraws, then deletes the
                        // whole team folder with its pictures, voice files and head images. Files
                        // that rows need later are downloaded again.
                        Team.current.delMsgs(iApp.getEachDBManager());
                        adapter.notifyDataSetChanged();
                        Utils.deleteDir(new File(iApp.getUserDataPath() + "/" + Team.current.getTeamId()));
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(v);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
        v.findViewById(R.id.not_red_point).setVisibility(Team.current.getNotCnt() > 0 ? View.VISIBLE :
                View.GONE);
        // Focusable and outside-touchable together with a background let a tap outside close the
        // menu.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // 0x000000 has an alpha of zero, so the background is fully transparent.
        ColorDrawable cd = new ColorDrawable(0x000000);
        popupWindow.setBackgroundDrawable(cd);
        int[] location = new int[2];
        moreButton.getLocationOnScreen(location);
        // The menu drops 15 pixels below the more button.
        popupWindow.showAsDropDown(moreButton, 0, 15);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //当popupWindow消失时，恢复其为原来的颜色
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        });
        //弹出popupWindow时把窗口设为半透明
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window is set to 80% opacity while the menu is open, and the dismiss listener above
        // restores full opacity.
        lp.alpha = 0.80f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Opens the copy/delete/retract menu for a long-pressed row and places it below or above the
     * pressed view, depending on where the row sits among the visible rows.
     */
    private void showOperationWindow(final Msg msg, final int position, View view) {
        // midNum is the middle of the visible range. For example, with rows 10 to 20 visible,
        // midNum is 15.
        int midNum = (refreshableView.getFirstVisiblePosition()
                 + refreshableView.getLastVisiblePosition()) / 2;
        menuWindow = new PublishSelectPicPopupWindow(ChatActivity.this, msg, iApp, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.copy:
                        // Copies the message's data field, which is the text for text messages.
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(msg.getData());
                        menuWindow.dismiss();
                        Toast.makeText(ChatActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.delete:
                        // Deletes the message from the database, removes it from the team's list
                        // if it is there, and redraws.
                        msg.delete(iApp.getEachDBManager());
                        List<Msg> msgList = Team.current.getMsgs(iApp.getEachDBManager());
                        if (msgList.contains(msg))
                            msgList.remove(msg);
                        menuWindow.dismiss();
                        adapter.notifyDataSetChanged();
                        break;
                    case R.id.reback:
                        quashMsg(msg.getMsgId());
                        menuWindow.dismiss();
                        break;
                }
            }
        });
        //根据条目在可见区域中的位置决定菜单显示在下方还是上方
        int maxNum = refreshableView.getLastVisiblePosition();
        // With rows 10 to 20 visible, row 16 gives 16 - 15 = 1 < 2 and 20 - 16 = 4 >= 2, so the
        // menu drops below. Row 19 gives 4, so the menu goes above.
        if ((position - midNum) < 2 && (maxNum - position) >= 2) {
            menuWindow.showAsDropDown(view);
        } else {
            int popupHeight = view.getHeight();
            int[] location = new int[2];// 获取当前位置坐标值
            view.getLocationOnScreen(location);// 将当前位置值赋给数组
            // Moves the menu up by the row's height plus 120 dp so it sits above the row. For a
            // 200 px row at density 3.0 this is -200 - 360 = -560.
            int height = -popupHeight - dp2px(120);
            menuWindow.showAsDropDown(view, 0, height);// 设置菜单显示的位置
        }
    }

    /**
     * Draws the team's messages in two layouts: right-hand rows for the logged-in student's own
     * messages and left-hand rows for the rest. Each layout has its own view holder. Pictures,
     * voice files and heads missing from disk start downloads that redraw the list through code 5.
     */
    public class MsgAdapter extends BaseAdapter {
        private static final int COM_MSG = 0;
        private static final int TO_MSG = 1;
        private Context context;
        /**
         * Position of the voice row that is currently playing, or -1 when none is.
         */
        private int pos = -1;
        private List<Msg> msgs;
        /**
         * currDate and currtime are fixed when the adapter is built, so time labels are measured
         * from that moment. The handler builds a new adapter after older messages load.
         */
        private Calendar currDate;
        /**
         * Each voice animation started so far, so resetAnim can stop all of them.
         */
        private List<AnimationDrawable> mAnimationDrawables;
        private long currtime;

        public MsgAdapter(Context context, List<Msg> msgs) {
            this.context = context;
            this.msgs = msgs;
            currtime = System.currentTimeMillis();
            mAnimationDrawables = new ArrayList<>();
            currDate = Calendar.getInstance();
            currDate.setTime(Calendar.getInstance().getTime());
        }

        /**
         * Adds the given animation if it is new, then rewinds and stops every recorded one. The
         * caller starts the given one afterward, so one voice animation runs at a time.
         */
        private void resetAnim(AnimationDrawable mAnimationDrawable) {
            if (!mAnimationDrawables.contains(mAnimationDrawable)) {
                mAnimationDrawables.add(mAnimationDrawable);
            }
            for (AnimationDrawable aMAnimationDrawable : mAnimationDrawables) {
                aMAnimationDrawable.selectDrawable(0);
                aMAnimationDrawable.stop();
            }
        }

        @Override
        public int getCount() {
            return msgs.size();
        }

        @Override
        public Object getItem(int i) {
            return msgs.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is the position itself.
            return i;
        }

        /**
         * Two view types let the list recycle left rows only into left rows and right rows only
         * into right rows, so the tag cast in getView matches the holder class.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Msg msg = msgs.get(position);
            // Messages whose creator id equals iApp.getLastStuId() are the user's own and use the
            // right-hand layout.
            if (msg.getCreaterId().equals(iApp.getLastStuId())) {
                return TO_MSG;
            } else {
                return COM_MSG;
            }
        }

        /**
         * Fills a row for the message at position, reusing the holder stored in the view's tag.
         * Listeners and visibility are set on every call, because a recycled view still carries
         * the previous message's state.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final Msg msg = msgs.get(position);
            int viewType = getItemViewType(position);
            switch (viewType) {
                case COM_MSG:
                    final ComViewHolder comViewHolder;
                    // A new view is inflated and its children are looked up once; later calls read
                    // them from the tag.
                    if (view == null) {
                        view = LayoutInflater.from(context).inflate(R.layout.chatting_item_msg_text_left,
                                null);
                        comViewHolder = new ComViewHolder();
                        comViewHolder.sendTimeText = (TextView) view
                                .findViewById(R.id.tv_sendtime);
                        comViewHolder.contentText = (TextView) view
                                .findViewById(R.id.tv_chatcontent);
                        comViewHolder.nameText = (TextView) view.findViewById(R.id.chat_name);
                        comViewHolder.revokedText = (TextView) view.findViewById(R.id.chexiao);
                        comViewHolder.titleText = (TextView) view.findViewById(R.id.aq_title);
                        comViewHolder.headImage = (ImageView) view.findViewById(R.id.iv_userhead);
                        comViewHolder.chatImage = (BubbleImageView) view.findViewById(R.id.chat_img);
                        comViewHolder.voiceLineImage = (ImageView) view.findViewById(R.id.iea_iv_voiceLine);
                        comViewHolder.voiceAnimLayout = (LinearLayout) view.findViewById(R.id.iea_ll_singer);
                        comViewHolder.voiceLayout = (LinearLayout) view.findViewById(R.id.yuyin_layout);
                        comViewHolder.artQuizLayout = (LinearLayout) view.findViewById(R.id.art_quiz_layout);
                        comViewHolder.voiceTimeText = (TextView) view.findViewById(R.id.iea_tv_voicetime1);
                        comViewHolder.unreadDotImage = (ImageView) view.findViewById(R.id.iea_iv_red);
                        view.setTag(comViewHolder);
                    } else {
                        comViewHolder = (ComViewHolder) view.getTag();
                    }
                    // The time header shows when the message is at least 5 minutes (300000 ms)
                    // older than the adapter's creation and, unless it is the first row, at least
                    // 5 minutes after the row above. For example, a message 4 minutes after the
                    // previous one has no header, and one 6 minutes after has a header.
                    Msg priorMsg = null;
                    if (position - 1 >= 0) {
                        priorMsg = msgs.get(position - 1);
                    }
                    if (msg != null && currtime - msg.getTime() >= 300000 && (priorMsg == null || msg.getTime() - priorMsg.getTime() >= 300000)) {
                        comViewHolder.sendTimeText.setVisibility(View.VISIBLE);
                        Calendar date = Calendar.getInstance();
                        date.setTime(new Date(msg.getTime()));
                        // On the same day the header shows hour:minute. One day earlier in the
                        // same month it shows the yesterday label. Earlier in the same year it
                        // shows month-day, and in another year the full year-month-day.
                        if (currDate.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
                            if (currDate.get(Calendar.MONTH) == date.get(Calendar.MONTH)) {
                                if (currDate.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH))
                                    comViewHolder.sendTimeText.setText(ymdhm.format(new Date(msg.getTime())).substring(11));
                                else if (currDate.get(Calendar.DAY_OF_MONTH) - date.get(Calendar.DAY_OF_MONTH) == 1) {
                                    comViewHolder.sendTimeText.setText("昨天");
                                } else
                                    comViewHolder.sendTimeText.setText(ymdhm.format(new Date(msg.getTime())).substring(5, 10));
                            } else
                                comViewHolder.sendTimeText.setText(ymdhm.format(new Date(msg.getTime())).substring(5, 10));
                        } else
                            comViewHolder.sendTimeText.setText(ymdhm.format(new Date(msg.getTime())).substring(0, 10));
                    } else {
                        comViewHolder.sendTimeText.setVisibility(View.GONE);
                    }
                    // The creator is looked up among the team's members and may be null.
                    final Member finalMember = Team.current.getMember(msg.getCreaterId(), iApp.getEachDBManager());
                    // A retracted message hides all content, the name and the head, and shows one
                    // line with the creator's name. An unknown creator leaves the name empty.
                    if (msg != null && msg.getState().equals("CHEXIAO")) {
                        comViewHolder.voiceLayout.setVisibility(View.GONE);
                        comViewHolder.artQuizLayout.setVisibility(View.GONE);
                        comViewHolder.contentText.setVisibility(View.GONE);
                        comViewHolder.chatImage.setVisibility(View.GONE);
                        comViewHolder.nameText.setVisibility(View.GONE);
                        comViewHolder.headImage.setVisibility(View.GONE);
                        comViewHolder.revokedText.setVisibility(View.VISIBLE);
                        comViewHolder.revokedText.setText("“" + (finalMember != null ? finalMember.getTruename() : "") + "” 撤回了一条消息");

                    } else if (msg != null) {
                        // Long-pressing any content view opens the operation menu anchored on that
                        // view.
                        comViewHolder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                showOperationWindow(msg, position,comViewHolder.contentText);
                                return true;
                            }
                        });
                        comViewHolder.chatImage.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                showOperationWindow(msg, position,comViewHolder.chatImage);
                                return true;
                            }
                        });
                        comViewHolder.voiceLineImage.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                showOperationWindow(msg, position,comViewHolder.voiceLineImage);
                                return true;
                            }
                        });
                        comViewHolder.artQuizLayout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                showOperationWindow(msg, position,comViewHolder.artQuizLayout);
                                return true;
                            }
                        });
                        // Tapping a title row opens by type: "4" opens ArticleActivity with
                        // art_id, "5" opens QuestionActivity with quiz_id, and any other type
                        // opens NoticeListActivity.
                        comViewHolder.artQuizLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = null;
                                if (msg.getType().equals("4")) {
                                    intent = new Intent(context, ArticleActivity.class);
                                    intent.putExtra("art_id", msg.getAqId());
                                } else if (msg.getType().equals("5")) {
                                    intent = new Intent(context, QuestionActivity.class);
                                    intent.putExtra("quiz_id", msg.getAqId());
                                } else
                                    intent = new Intent(context, NoticeListActivity.class);
                                context.startActivity(intent);
                            }
                        });
                        comViewHolder.headImage.setVisibility(View.VISIBLE);
                        comViewHolder.nameText.setVisibility(View.VISIBLE);
                        comViewHolder.revokedText.setVisibility(View.GONE);
                        // Type "1" shows text, "2" a picture file, and "3" a voice file. "4", "5"
                        // and every other value show a title row with a different prefix. Each
                        // branch sets all four content views, so recycled rows do not keep the old
                        // type's view.
                        String type = msg.getType();
                        if (type.equals("1")) {
                            comViewHolder.voiceLayout.setVisibility(View.GONE);
                            comViewHolder.contentText.setVisibility(View.VISIBLE);
                            comViewHolder.chatImage.setVisibility(View.GONE);
                            comViewHolder.artQuizLayout.setVisibility(View.GONE);
                            comViewHolder.contentText.setText(msg.getData());
                        } else if (type.equals("2")) {
                            comViewHolder.voiceLayout.setVisibility(View.GONE);
                            comViewHolder.contentText.setVisibility(View.GONE);
                            comViewHolder.artQuizLayout.setVisibility(View.GONE);
                            comViewHolder.chatImage.setVisibility(View.VISIBLE);
                            // The tag must be set before the download starts, so downChatImg's
                            // callback can tell whether this view still shows this message.
                            comViewHolder.chatImage.setTag(msg.getMsgId());
                            // The picture is stored in the team folder under the name held in the
                            // message data.
                            final File picFile = new File(file, msg.getData());
                            // A local file is decoded on the UI thread each time the row is drawn,
                            // and pic_loading is shown when decoding fails.
                            if (picFile.exists()) {
                                Bitmap bm = BitmapFactory.decodeFile(picFile
                                        .getAbsolutePath());
                                final Bitmap defecyPic = BitmapFactory.decodeResource(getResources(), R.drawable.pic_loading);
                                comViewHolder.chatImage.setLocalImageBitmap(bm == null ? defecyPic : bm, R.drawable.chatfrom_bg_normal);
                            } else {
                                downChatImg(comViewHolder.chatImage, picFile, msg.getMsgId(), R.drawable.chatfrom_bg_normal);
                            }
                            // Opens the full-screen viewer with the local path and a server URL
                            // built from the message id.
                            comViewHolder.chatImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(ChatActivity.this, ImageViewActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("file", picFile.getAbsolutePath());
                                    bundle.putString("url", String.format("http://%s/control/control/chatFile?chatId=%s",
                                            iApp.getSchoolIp(), msg.getMsgId()));
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                        } else if (type.equals("3")) {
                            comViewHolder.voiceLayout.setVisibility(View.VISIBLE);
                            comViewHolder.contentText.setVisibility(View.GONE);
                            comViewHolder.artQuizLayout.setVisibility(View.GONE);
                            comViewHolder.chatImage.setVisibility(View.GONE);
                            comViewHolder.voiceTimeText.setTag(msg.getData());
                            // The length label and the line width are set only for 1 to 60
                            // seconds. A duration still 0 because downVoice has not finished
                            // leaves them unset.
                            if (msg.getDuration() > 0 && msg.getDuration() <= 60) {
                                comViewHolder.voiceTimeText.setText(msg.getDuration() + "''");
                                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) comViewHolder
                                        .voiceLineImage.getLayoutParams();
                                layoutParams1.width = CommonsUtils.getVoiceLineWight(context,
                                        msg.getDuration());
                                comViewHolder.voiceLineImage.setLayoutParams(layoutParams1);
                            }
                            // The unread dot shows until the state reads "PLAYED". Right-hand rows
                            // have no dot.
                            if (msg.getState().equals("PLAYED")) {
                                comViewHolder.unreadDotImage.setVisibility(View.GONE);
                            } else
                                comViewHolder.unreadDotImage.setVisibility(View.VISIBLE);
                            File voiceFile = new File(iApp.getUserDataPath() + "/" + msg.getTeamId() + "/" + msg.getData());
                            // Missing audio is downloaded on draw. downVoice stores the duration
                            // and triggers a redraw.
                            if (!voiceFile.exists()) downVoice(msg);
                            final LinearLayout voiceAnimLayout = comViewHolder.voiceAnimLayout;
                            // Tapping marks the message played and restarts its animation. A
                            // second tap on the row that is playing stops the sound and the
                            // animation. Any other tap stops whatever is playing and plays this
                            // file if it exists.
                            comViewHolder.voiceLineImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    msg.setPlayed(iApp.getEachDBManager());
                                    notifyDataSetChanged();
                                    final AnimationDrawable mAnimationDrawable = (AnimationDrawable) voiceAnimLayout.getBackground();
                                    resetAnim(mAnimationDrawable);
                                    mAnimationDrawable.start();
                                    // Example: a tap on row 3 sets pos to 3 and plays it. A second
                                    // tap on row 3 while it plays stops it and returns. A tap on
                                    // row 5 then releases the player and plays row 5.
                                    if (pos == position) {
                                        if (msg.isPlaying()) {
                                            msg.setPlaying(false);
                                            MediaManager.release();
                                            mAnimationDrawable.stop();
                                            mAnimationDrawable.selectDrawable(0);
                                            return;
                                        } else {
                                            msg.setPlaying(true);
                                        }
                                    }
                                    pos = position;
                                    msg.setPlaying(true);
                                    MediaManager.release();
                                    File voiceFile = new File(iApp.getUserDataPath() + "/" + msg.getTeamId() + "/" + msg.getData());
                                    if (voiceFile.exists())
                                        MediaManager.playSound(voiceFile.getAbsolutePath(), new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                // When playback ends the animation rewinds to its
                                                // first frame and pos returns to -1, so the next tap
                                                // on this row starts again.
                                                mAnimationDrawable.selectDrawable(0);
                                                mAnimationDrawable.stop();
                                                pos = -1;
                                            }
                                        });
                                }
                            });
                        } else if (type.equals("4")) {
                            comViewHolder.artQuizLayout.setVisibility(View.VISIBLE);
                            comViewHolder.voiceLayout.setVisibility(View.GONE);
                            comViewHolder.contentText.setVisibility(View.GONE);
                            comViewHolder.chatImage.setVisibility(View.GONE);
                            // Articles, questions and other notices share the title layout and
                            // differ only by the prefix before the title.
                            comViewHolder.titleText.setText("[文章] " + msg.getData());
                        } else if (type.equals("5")) {
                            comViewHolder.artQuizLayout.setVisibility(View.VISIBLE);
                            comViewHolder.voiceLayout.setVisibility(View.GONE);
                            comViewHolder.contentText.setVisibility(View.GONE);
                            comViewHolder.chatImage.setVisibility(View.GONE);
                            comViewHolder.titleText.setText("[提问] " + msg.getData());
                        } else {
                            comViewHolder.artQuizLayout.setVisibility(View.VISIBLE);
                            comViewHolder.voiceLayout.setVisibility(View.GONE);
                            comViewHolder.contentText.setVisibility(View.GONE);
                            comViewHolder.chatImage.setVisibility(View.GONE);
                            comViewHolder.titleText.setText("[通知] " + msg.getData());
                        }
                        comViewHolder.nameText.setText(finalMember != null ? finalMember.getTruename() : "");
                        DrawableRequestBuilder requestBuilder = null;
                        final File headFile;
                        // The head image is cached as team folder + head id + ".jpg". While it is
                        // missing, a download runs and the default head shows until message 5
                        // triggers a redraw.
                        if (finalMember != null && finalMember.getHeadUrl() != null && !TextUtils.isEmpty(finalMember.getHeadUrl())) {
                            headFile = new File(iApp.getUserDataPath() + "/" + msg.getTeamId() + "/" + finalMember.getHeadUrl() + ".jpg");
                            Utils.makeDir(iApp.getUserDataPath() + "/" + msg.getTeamId());
                            if (!headFile.exists()) {
                                downCenterImg(headFile, finalMember.getHeadUrl());
                                requestBuilder = Glide.with(context).load(R.drawable.default_head);
                            } else
                                requestBuilder = Glide.with(context).load(headFile)
                                        .error(R.drawable.default_head)
                                        .placeholder(R.drawable.default_head)
                                        .centerCrop();
                        } else {
                            headFile = null;
                            // Without a head id there is no file, and the member dialog falls back
                            // to the default head.
                            requestBuilder = Glide.with(context).load(
                                    R.drawable.default_head)
                                    .error(R.drawable.default_head)
                                    .placeholder(R.drawable.default_head);
                        }
                        if (requestBuilder != null)
                            requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(comViewHolder.headImage);
                        // Tapping the head opens the member dialog with the same member and file
                        // used here.
                        comViewHolder.headImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMemberDialog(finalMember, headFile);
                            }
                        });
                    }
                    break;
                case TO_MSG:
                    final ToViewHolder toViewHolder;
                    // Right-hand rows inflate with a null root and attachToRoot false, the same
                    // effect as the left-hand inflate.
                    if (view == null) {
                        view = LayoutInflater.from(context).inflate(R.layout.chatting_item_msg_text_right,
                                null, false);
                        toViewHolder = new ToViewHolder();
                        toViewHolder.sendTimeText = (TextView) view
                                .findViewById(R.id.tv_sendtime);
                        toViewHolder.contentText = (TextView) view
                                .findViewById(R.id.tv_chatcontent);
                        toViewHolder.nameText = (TextView) view.findViewById(R.id.chat_name);
                        toViewHolder.revokedText = (TextView) view.findViewById(R.id.chexiao);
                        toViewHolder.titleText = (TextView) view.findViewById(R.id.aq_title);
                        toViewHolder.headImage = (ImageView) view.findViewById(R.id.iv_userhead);
                        toViewHolder.chatImage = (BubbleImageView) view.findViewById(R.id.chat_img);
                        toViewHolder.voiceLineImage = (ImageView) view.findViewById(R.id.iea_iv_voiceLine);
                        toViewHolder.voiceAnimLayout = (LinearLayout) view.findViewById(R.id.iea_ll_singer);
                        toViewHolder.voiceLayout = (LinearLayout) view.findViewById(R.id.yuyin_layout);
                        toViewHolder.artQuizLayout = (LinearLayout) view.findViewById(R.id.art_quiz_layout);
                        toViewHolder.voiceTimeText = (TextView) view.findViewById(R.id.iea_tv_voicetime1);
                        view.setTag(toViewHolder);
                    } else {
                        toViewHolder = (ToViewHolder) view.getTag();
                    }
                    Msg perMsg = null;
                    if (position - 1 >= 0) {
                        perMsg = msgs.get(position - 1);
                    }
                    // The time header rules and formats are the same as for left-hand rows.
                    long temp = msg != null ? msg.getTime() : 0L;
                    if (msg != null && currtime - temp >= 300000 && (perMsg == null || msg.getTime() - perMsg.getTime() >= 300000)) {
                        toViewHolder.sendTimeText.setVisibility(View.VISIBLE);
                        Calendar date = Calendar.getInstance();
                        date.setTime(new Date(msg.getTime()));
                        if (currDate.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
                            if (currDate.get(Calendar.MONTH) == date.get(Calendar.MONTH)) {
                                if (currDate.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH))
                                    toViewHolder.sendTimeText.setText(ymdhm.format(new Date(msg.getTime())).substring(11));
                                else if (currDate.get(Calendar.DAY_OF_MONTH) - date.get(Calendar.DAY_OF_MONTH) == 1) {
                                    toViewHolder.sendTimeText.setText("昨天");
                                } else
                                    toViewHolder.sendTimeText.setText(ymdhm.format(new Date(msg.getTime())).substring(5, 10));
                            } else
                                toViewHolder.sendTimeText.setText(ymdhm.format(new Date(msg.getTime())).substring(5, 10));
                        } else
                            toViewHolder.sendTimeText.setText(ymdhm.format(new Date(msg.getTime())).substring(0, 10));
                    } else {
                        toViewHolder.sendTimeText.setVisibility(View.GONE);
                    }
                    if (msg != null && msg.getState().equals("CHEXIAO")) {
                        toViewHolder.voiceLayout.setVisibility(View.GONE);
                        toViewHolder.artQuizLayout.setVisibility(View.GONE);
                        toViewHolder.contentText.setVisibility(View.GONE);
                        toViewHolder.chatImage.setVisibility(View.GONE);
                        toViewHolder.nameText.setVisibility(View.GONE);
                        toViewHolder.headImage.setVisibility(View.GONE);
                        // Unlike left-hand rows, no text is set on the retracted line here.
                        toViewHolder.revokedText.setVisibility(View.VISIBLE);
                    } else if (msg != null) {
                        toViewHolder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                showOperationWindow(msg, position,toViewHolder.contentText);
                                return true;
                            }
                        });
                        toViewHolder.chatImage.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                showOperationWindow(msg, position,toViewHolder.chatImage);
                                return true;
                            }
                        });
                        toViewHolder.voiceLineImage.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                showOperationWindow(msg, position,toViewHolder.voiceLineImage);
                                return true;
                            }
                        });
                        toViewHolder.artQuizLayout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                showOperationWindow(msg, position,toViewHolder.artQuizLayout);
                                return true;
                            }
                        });
                        toViewHolder.artQuizLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = null;
                                if (msg.getType().equals("4")) {
                                    intent = new Intent(context, ArticleActivity.class);
                                    intent.putExtra("art_id", msg.getAqId());
                                } else if (msg.getType().equals("5")) {
                                    intent = new Intent(context, QuestionActivity.class);
                                    intent.putExtra("quiz_id", msg.getAqId());
                                } else
                                    intent = new Intent(context, NoticeListActivity.class);
                                context.startActivity(intent);
                            }
                        });
                        toViewHolder.headImage.setVisibility(View.VISIBLE);
                        toViewHolder.nameText.setVisibility(View.VISIBLE);
                        toViewHolder.revokedText.setVisibility(View.GONE);
                        // Type codes and layouts match the left-hand branch, except that there is
                        // no unread dot.
                        String type = msg.getType();
                        if (type.equals("1")) {
                            toViewHolder.voiceLayout.setVisibility(View.GONE);
                            toViewHolder.contentText.setVisibility(View.VISIBLE);
                            toViewHolder.chatImage.setVisibility(View.GONE);
                            toViewHolder.artQuizLayout.setVisibility(View.GONE);
                            toViewHolder.contentText.setText(msg.getData());
                        } else if (type.equals("2")) {
                            toViewHolder.voiceLayout.setVisibility(View.GONE);
                            toViewHolder.contentText.setVisibility(View.GONE);
                            toViewHolder.artQuizLayout.setVisibility(View.GONE);
                            toViewHolder.chatImage.setVisibility(View.VISIBLE);
                            toViewHolder.chatImage.setTag(msg.getMsgId());
                            // Same download and tag scheme as the left-hand picture branch, but
                            // with the outgoing bubble background.
                            final File picFile = new File(file, msg.getData());
                            if (picFile.exists()) {
                                Bitmap bm = BitmapFactory.decodeFile(picFile
                                        .getAbsolutePath());
                                final Bitmap defecyPic = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.pic_loading);
                                toViewHolder.chatImage.setLocalImageBitmap(bm == null ? defecyPic : bm, R.drawable.chatto_bg_normal);
                            } else {
                                downChatImg(toViewHolder.chatImage, picFile, msg.getMsgId(),
                                        R.drawable.chatto_bg_normal);
                            }
                            toViewHolder.chatImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(ChatActivity.this, ImageViewActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("file", picFile.getAbsolutePath());
                                    bundle.putString("url", String.format("http://%s/control/control/chatFile?chatId=%s",
                                            iApp.getSchoolIp(), msg.getMsgId()));
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                        } else if (type.equals("3")) {
                            toViewHolder.voiceLayout.setVisibility(View.VISIBLE);
                            toViewHolder.contentText.setVisibility(View.GONE);
                            toViewHolder.artQuizLayout.setVisibility(View.GONE);
                            toViewHolder.chatImage.setVisibility(View.GONE);
                            toViewHolder.voiceTimeText.setTag(msg.getData());
                            // Only 1 to 60 seconds set the label and line width, as for left-hand
                            // rows.
                            if (msg.getDuration() > 0 && msg.getDuration() <= 60) {
                                toViewHolder.voiceTimeText.setText(msg.getDuration() + "''");
                                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) toViewHolder
                                        .voiceLineImage.getLayoutParams();
                                layoutParams1.width = CommonsUtils.getVoiceLineWight(context,
                                        msg.getDuration());
                                toViewHolder.voiceLineImage.setLayoutParams(layoutParams1);
                            }
                            File voiceFile = new File(iApp.getUserDataPath() + "/" + msg.getTeamId() + "/" + msg.getData());
                            if (!voiceFile.exists()) downVoice(msg);
                            final LinearLayout voiceAnimLayout = toViewHolder.voiceAnimLayout;
                            toViewHolder.voiceLineImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Own voice messages are not marked played on tap; the rest of
                                    // the toggle matches the left-hand rows.
                                    notifyDataSetChanged();
                                    final AnimationDrawable mAnimationDrawable = (AnimationDrawable) voiceAnimLayout.getBackground();
                                    resetAnim(mAnimationDrawable);
                                    mAnimationDrawable.start();
                                    if (pos == position) {
                                        if (msg.isPlaying()) {
                                            msg.setPlaying(false);
                                            MediaManager.release();
                                            mAnimationDrawable.stop();
                                            mAnimationDrawable.selectDrawable(0);
                                            return;
                                        } else {
                                            msg.setPlaying(true);
                                        }
                                    }
                                    pos = position;
                                    msg.setPlaying(true);
                                    MediaManager.release();
                                    File voiceFile = new File(iApp.getUserDataPath() + "/" + msg.getTeamId() + "/" + msg.getData());
                                    if (voiceFile.exists())
                                        MediaManager.playSound(voiceFile.getAbsolutePath(), new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                mAnimationDrawable.selectDrawable(0);
                                                mAnimationDrawable.stop();
                                                pos = -1;
                                            }
                                        });
                                }
                            });
                        } else if (type.equals("4")) {
                            toViewHolder.artQuizLayout.setVisibility(View.VISIBLE);
                            toViewHolder.voiceLayout.setVisibility(View.GONE);
                            toViewHolder.contentText.setVisibility(View.GONE);
                            toViewHolder.chatImage.setVisibility(View.GONE);
                            toViewHolder.titleText.setText("[文章] " + msg.getData());
                        } else if (type.equals("5")) {
                            toViewHolder.artQuizLayout.setVisibility(View.VISIBLE);
                            toViewHolder.voiceLayout.setVisibility(View.GONE);
                            toViewHolder.contentText.setVisibility(View.GONE);
                            toViewHolder.chatImage.setVisibility(View.GONE);
                            toViewHolder.titleText.setText("[提问] " + msg.getData());
                        } else {
                            toViewHolder.artQuizLayout.setVisibility(View.VISIBLE);
                            toViewHolder.voiceLayout.setVisibility(View.GONE);
                            toViewHolder.contentText.setVisibility(View.GONE);
                            toViewHolder.chatImage.setVisibility(View.GONE);
                            toViewHolder.titleText.setText("[通知] " + msg.getData());
                        }
                        // The user's own profile is looked up among the team members as well, and
                        // may be null.
                        final Member finalMember1 = Team.current.getMember(msg.getCreaterId(), iApp.getEachDBManager());
                        toViewHolder.nameText.setText(finalMember1 != null ? finalMember1.getTruename() : "");
                        DrawableRequestBuilder requestBuilder = null;
                        final File headFile;
                        // Head image caching and download follow the same path rule as left-hand
                        // rows.
                        if (finalMember1 != null && finalMember1.getHeadUrl() != null && !TextUtils.isEmpty(finalMember1.getHeadUrl())) {
                            headFile = new File(iApp.getUserDataPath() + "/" + msg.getTeamId() + "/" + finalMember1.getHeadUrl() + ".jpg");
                            Utils.makeDir(iApp.getUserDataPath() + "/" + msg.getTeamId());
                            if (!headFile.exists()) {
                                downCenterImg(headFile, finalMember1.getHeadUrl());
                                requestBuilder = Glide.with(context).load(R.drawable.default_head);
                            } else
                                requestBuilder = Glide.with(context).load(headFile)
                                        .error(R.drawable.default_head)
                                        .placeholder(R.drawable.default_head)
                                        .centerCrop();
                        } else {
                            headFile = null;
                            requestBuilder = Glide.with(context).load(
                                    R.drawable.default_head)
                                    .centerCrop()
                                    .error(R.drawable.default_head)
                                    .placeholder(R.drawable.default_head);
                        }
                        if (requestBuilder != null)
                            requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(toViewHolder.headImage);
                        toViewHolder.headImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMemberDialog(finalMember1, headFile);
                            }
                        });
                    }
                    break;
            }
            return view;
        }

        /**
         * Child views of a left-hand row, stored as the row's tag so reuse skips findViewById. It
         * has the unread dot that ToViewHolder lacks.
         */
        private class ComViewHolder {
            TextView sendTimeText;
            TextView contentText;
            TextView nameText;
            ImageView headImage;
            BubbleImageView chatImage;
            ImageView voiceLineImage;
            LinearLayout voiceAnimLayout;
            LinearLayout voiceLayout;
            LinearLayout artQuizLayout;
            TextView voiceTimeText;
            TextView revokedText;
            TextView titleText;
            ImageView unreadDotImage;
        }

        /**
         * Child views of a right-hand row, stored the same way as ComViewHolder.
         */
        private class ToViewHolder {
            TextView sendTimeText;
            TextView contentText;
            TextView nameText;
            ImageView headImage;
            BubbleImageView chatImage;
            ImageView voiceLineImage;
            LinearLayout voiceAnimLayout;
            LinearLayout voiceLayout;
            LinearLayout artQuizLayout;
            TextView voiceTimeText;
            TextView revokedText;
            TextView titleText;
        }
    }

    /**
     * Turns codes from background work into UI changes on the main thread: 1 no older messages, 0
     * older messages added (count in arg1), 5 redraw, -1 send failed, 20 and -20 retract success
     * or failure, -25 retract refused for timeout.
     */
    private class MyHandler extends Handler {
        /**
         * The weak reference lets the handler skip messages once the activity has been collected.
         */
        private WeakReference<ChatActivity> activityWeakReference;

        public MyHandler(ChatActivity activity) {
            activityWeakReference = new WeakReference<ChatActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ChatActivity activity = activityWeakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        Toast.makeText(ChatActivity.this, "没有更多内容", Toast.LENGTH_SHORT).show();
                        chatListView.onRefreshComplete();
                        break;
                    case 0:
                        chatListView.onRefreshComplete();
                        // A new adapter resets currtime and currDate, so the time headers are
                        // measured again from now.
                        adapter = new MsgAdapter(ChatActivity.this, Team.current.getMsgs(iApp.getEachDBManager()));
                        chatListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // Selects the row at the count of messages added.
                        refreshableView.setSelection(msg.arg1);
                        Toast.makeText(ChatActivity.this, "加载成功", Toast.LENGTH_SHORT).show();
                        break;
                    // Sent after a head image, picture or voice file finishes downloading, so the
                    // rows using it are drawn again.
                    case 5:
                        adapter.notifyDataSetChanged();
                        break;
                    case -1:
                        Toast.makeText(ChatActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
                        break;
                    case 20:
                        Toast.makeText(ChatActivity.this, "消息撤销成功！", Toast.LENGTH_SHORT).show();
                        break;
                    case -20:
                        Toast.makeText(ChatActivity.this, "撤销失败，请检查网络", Toast.LENGTH_SHORT).show();
                        break;
                    case -25:
                        Toast.makeText(ChatActivity.this, "撤销失败，消息超时", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Posts a message to the server's chatSave endpoint for the current team. Text (type "1") is
     * read from msgEditText, so call it while the field still holds the text; other types send the
     * file name as data and the file itself. Success clears the input, stores the returned chatId
     * and starts the 3-second check; failure gives code -1.
     */
    private void submitMsg(final String type, final String contentType, final File file) {
        String url = String.format("http://%s/student/chatSave", iApp.getSchoolIp());
        HashMap<String, Object> params = new HashMap<>();
        // toType and toId address the team, and creatorNo is the logged-in student's id.
        params.put("toType", type);
        params.put("toId", Team.current.getTeamId());
        params.put("type", contentType);
        params.put("creatorNo", iApp.getLastStuId());
        if (contentType.equals("1"))
            params.put("data", msgEditText.getText().toString());
        else {
            // A null file with a non-text type fails here with a NullPointerException.
            params.put("data", file.getName());
            params.put("file", file);
        }
        MyHttpUtils.getInstance().post(url, iApp, this, params, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                handler.sendEmptyMessage(-1);
            }

            @Override
            public void onSuccess(String msg) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(msg);
                    // The field is cleared on the UI thread, because the callback thread is not
                    // known to be the UI thread.
                    ChatActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (msgEditText.getText().toString().toString().length() > 0)
                                msgEditText.setText("");
                        }
                    });
                    // The message is not added to the list here. onEvent later matches this id to
                    // clear the field again and scroll.
                    chatId = jsonObject.optString("chatId");
                    switchTimer2.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Order matters: the layout must be set before ButterKnife.inject, and iApp, handler, the team
     * folder and the timers must exist before initView, which reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ButterKnife.inject(this);
        // Registered here and unregistered in onDestroy, so onEvent gets TeamEvent posts only
        // while the activity exists.
        EventBus.getDefault().register(this);
        iApp = (IatApplication) getApplication();
        getSupportActionBar().hide();
        imagePicker = new ImagePicker();
        imagePicker.setCropImage(false);
        // The keyboard stays hidden until the user taps the input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        handler = new MyHandler(this);
        btnVocie = false;
        mHandler = new Handler();
        isbottom = true;
        // The team folder is made before any row looks for pictures or heads in it.
        file = new File(iApp.getUserDataPath() + "/" + Team.current.getTeamId());
        Utils.makeDir(iApp.getUserDataPath() + "/" + Team.current.getTeamId());
        // Ticks every second for up to 60 seconds. ll is the whole seconds left, and a toast shows
        // whenever ll is 10 or less and divisible by 3, i.e. at 9, 6 and 3 seconds, and at 0 if a
        // tick lands in the last second.
        switchTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long l) {
                long ll = l / 1000;
                if (ll <= 10 && ll % 3 == 0)
                    Toast.makeText(ChatActivity.this, "剩余录制" + ll + "s", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // At the time limit the recording is stopped and sent automatically. flag returns
                // to 1, so the later finger release is ignored by onTouchEvent.
                recordButton.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
                // The same name handed to mSensor.start, under the user data path the SoundMeter
                // was built with.
                File file = new File(iApp.getUserDataPath() + "/" + voiceName);
                flag = 1;
                recordingHintLayout.setVisibility(View.GONE);
                stop();
                flag = 1;
                submitMsg("TEAM", "3", file);
            }
        };
        // Three seconds after a successful send, it looks for chatId among the team's messages. If
        // the id is missing it calls GroupFragment.current.webSocketConnect().
        switchTimer2 = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long l) {
                System.out.println("******chat剩余" + l / 1000);
            }

            @Override
            public void onFinish() {
                // Checked here on the main thread: getMsgs sorts the very list this screen's adapter
                // draws, which a worker thread would reorder under it.
                List<Msg> msgs = Team.current.getMsgs(iApp.getEachDBManager());
                // This local shadows the recording flag field. true means the sent id was not
                // found.
                boolean flag = true;
                for (int i = 0; i < msgs.size(); i++) {
                    if (msgs.get(i).getMsgId().equals(chatId)) {
                        flag = false;
                        break;
                    }
                }
                if (flag)
                    GroupFragment.current.webSocketConnect();
            }
        };
        // The meter gets the user data path as its base folder, and start is given a file name
        // under it.
        mSensor = new SoundMeter(iApp.getUserDataPath());
        // Both picture paths use tmp1.jpg inside this folder.
        tmpImgPath = iApp.getUserDataPath() + "/tmp" + 1;
        Utils.makeDir(tmpImgPath);
        initView();
    }

    /**
     * Tears down in this order: EventBus, pending handler messages and tasks, any playing voice,
     * the recording timer, and a running recording.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Removes pending messages and posted runnables, such as the delayed older-message result,
        // so they do not touch the destroyed screen.
        handler.removeCallbacksAndMessages(null);
        MediaManager.release();
        switchTimer.cancel();
        // flag 2 means the user left while recording, so the recorder is stopped here.
        if (flag == 2) {
            flag = 1;
            stop();
        }
    }

    /**
     * Runs on the main thread for each TeamEvent. It marks the team's messages as read, redraws
     * the list, and clears the input when the event carries the message this screen just sent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TeamEvent event) {
        Team.current.setLastReadedMagTime(iApp.getEachDBManager());
        // Event data 3 deletes the local recording file named by voiceName.
        if (event.getData() == 3) {
            File file = new File(iApp.getUserDataPath() + "/" + voiceName);
            if (file.exists())
                file.delete();
        }
        adapter.notifyDataSetChanged();
        Msg msg = event.getMsg();
        // Clears the input only when the event's message id matches the chatId from the last send.
        if (msg != null && msg.getMsgId().equals(chatId) && msgEditText.getText().toString().toString().length()
                > 0)
            msgEditText.setText("");
        // Jumps to the newest row only if the user was already near the bottom.
        if (isbottom)
            refreshableView.setSelection(adapter.getCount() - 1);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard when the screen loses focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // The more button's dot shows when any of the article, quiz or notice counts is above
        // zero, matching the three dots inside the more menu.
        moreRedPoint.setVisibility(Team.current.getArtCnt() > 0 || Team.current.getQuizCnt() > 0 || Team.current.getNotCnt() > 0 ?
                View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the path of tmp1.jpg in the tmp1 folder, the file the camera writes to.
        outState.putString("file_path", iApp.getUserDataPath() + "/tmp1" + "/tmp1" + ".jpg");
        super.onSaveInstanceState(outState);
    }


    /**
     * A main-thread Handler created in onCreate. It runs the amplitude poll and the 500 ms
     * too-short hint.
     */
    private Handler mHandler;
    private Runnable mSleepTask = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };
    /**
     * Reads the meter's amplitude, updates the level image, and posts itself again every 300 ms
     * until stop removes it.
     */
    private Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            double amp = mSensor.getAmplitude();
            updateDisplay(amp);
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);

        }
    };
    private SoundMeter mSensor;

    /**
     * Starts the meter with the file name, then schedules the first poll one interval later.
     */
    private void start(String name) {
        mSensor.start(name);
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    /**
     * The posted tasks are removed before the meter stops, so no poll reads a stopped meter. The
     * level image then returns to its lowest step.
     */
    private void stop() {
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);
        mSensor.stop();
        voiceLevelImage.setImageResource(R.drawable.yuyin_voice_1);
    }

    /**
     * The amplitude is truncated to an int and mapped to five steps: 0 to 2 step 1, 3 to 4 step 2,
     * 5 to 6 step 3, 7 to 8 step 4, anything else step 5. For example, 4.7 becomes 4 and shows
     * step 2; -0.5 becomes 0 and shows step 1.
     */
    private void updateDisplay(double signalEMA) {
        switch ((int) signalEMA) {
            case 0:
            case 1:
            case 2:
                voiceLevelImage.setImageResource(R.drawable.yuyin_voice_1);
                break;
            case 3:
            case 4:
                voiceLevelImage.setImageResource(R.drawable.yuyin_voice_2);
                break;
            case 5:
            case 6:
                voiceLevelImage.setImageResource(R.drawable.yuyin_voice_3);
                break;
            case 7:
            case 8:
                voiceLevelImage.setImageResource(R.drawable.yuyin_voice_4);
                break;
            default:
                voiceLevelImage.setImageResource(R.drawable.yuyin_voice_5);
        }
    }

    /**
     * Settings used by isHasPermission for its trial recording. bufferSizeInBytes is filled from
     * getMinBufferSize on each check.
     */
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int sampleRateInHz = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO; //立体声
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // PCM_16是所有安卓设备的录音保证
    private int bufferSizeInBytes = 0;

    /**
     * Handles touches no view consumed while voice mode is on. A press that starts within the
     * record button starts recording. A release there sends the recording, unless it is under one
     * second, and a release anywhere else discards it. A finger above the button's top edge shows
     * the cancel hint.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Storage is checked before anything else, and voice mode is not needed for this check.
        if (!Environment.getExternalStorageDirectory().exists()) {
            Toast.makeText(ChatActivity.this, "无文件存取权限！请到权限管理中打开文件存取权限", Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            if (btnVocie) {
                int[] location = new int[2];
                // Only the button's top-left corner in window coordinates is used: a point counts
                // as on the button when it is below the top and right of the left edge.
                recordButton.getLocationInWindow(location);
                int btn_rc_Y = location[1];
                int btn_rc_X = location[0];
                // A press starts recording only while idle (flag 1), after a storage check and a
                // microphone check.
                if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
                    if (!Environment.getExternalStorageDirectory().exists()) {
                        Toast.makeText(ChatActivity.this, "No SDCard", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    if (!isHasPermission(ChatActivity.this)) {
                        Toast.makeText(ChatActivity.this, "无录音权限，请到权限管理中打开录音权限", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {//判断手势按下的位置是否是语音录制按钮的范围内
                        recordButton.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
                        recordPopupLayout.setVisibility(View.VISIBLE);
                        recordingHintLayout.setVisibility(View.VISIBLE);
                        shortCancelLayout.setVisibility(View.GONE);
                        // The start time in milliseconds gives the duration on release and, with
                        // ".amr", the file name.
                        startVoiceT = System.currentTimeMillis();
                        voiceName = startVoiceT + ".amr";
                        start(voiceName);
                        flag = 2;
                        // The 60-second cap starts with the recording and is cancelled on release.
                        switchTimer.start();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {//松开手势时执行录制完成
                    // A release or cancel matters only while recording; a release after the timer
                    // has already sent the recording finds flag 1 and does nothing.
                    if (flag == 2) {
                        recordButton.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
                        switchTimer.cancel();
                        if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {//判断是否在录制按钮上面
                            recordingHintLayout.setVisibility(View.GONE);
                            stop();
                            endVoiceT = System.currentTimeMillis();
                            flag = 1;
                            // Whole seconds, truncated: a 0.8 s hold gives 0 and is too short, and
                            // a 1.9 s hold gives 1 and is sent.
                            int time = (int) ((endVoiceT - startVoiceT) / 1000);
                            File file = new File(iApp.getUserDataPath() + "/" + voiceName);
                            if (time < 1) {
                                flag = 1;
                                recordingHintLayout.setVisibility(View.GONE);//停止录音显示的效果
                                shortCancelLayout.setVisibility(View.VISIBLE);
                                voiceHintImage.setImageResource(R.drawable.yuyin_gantanhao);
                                voiceHintText.setText("录音时间过短");
                                // The too-short hint stays for 500 ms before the popup closes.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        shortCancelLayout.setVisibility(View.GONE);
                                        recordPopupLayout.setVisibility(View.GONE);
                                    }
                                }, 500);//提示内容显示的时间
                                if (file.exists())
                                    file.delete();
                                return false;
                            }
                            // A long enough recording is sent as type "3" from the user data path.
                            submitMsg("TEAM", "3", file);
                        } else {
                            // A release outside the button's area discards the recording and
                            // deletes its file.
                            recordPopupLayout.setVisibility(View.GONE);
                            stop();
                            flag = 1;
                            File file = new File(iApp.getUserDataPath() + "/" + voiceName);
                            if (file.exists())
                                file.delete();
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && flag == 2) {//滑动手指，up的时候判断是否在录制之内
                    if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {
                        recordingHintLayout.setVisibility(View.VISIBLE);
                        shortCancelLayout.setVisibility(View.GONE);
                    } else {
                        recordingHintLayout.setVisibility(View.VISIBLE);
                        shortCancelLayout.setVisibility(View.GONE);
                    }
                }
                // This runs for every action while in voice mode, so dragging above the button's
                // top edge switches to the release-to-cancel hint.
                if (event.getY() < btn_rc_Y) {//判断手势是否向正上方移出了语音按钮
                    recordingHintLayout.setVisibility(View.GONE);
                    shortCancelLayout.setVisibility(View.VISIBLE);
                    voiceHintImage.setImageResource(R.drawable.yuyin_cancel);
                    voiceHintText.setText("手指松开,取消发送");
                }
            }
            // The event goes on to the default handling. An exception is printed, and the method
            // returns false.
            return super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
