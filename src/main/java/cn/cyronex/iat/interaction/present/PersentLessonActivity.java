/*
 * Runs a live lesson against the classroom computer over socket.io. onCreate checks that the
 * static Persent, Course and Lesson currents are set, builds the act list and calls connect. Every
 * network callback posts a Message to the main-thread handler: CONNECTED stores the socket and
 * sends LOGIN, and the LOGIN reply publishes the static client and loads acts, groups and screen
 * shares. Pushed events arrive with their EVENTS index as the message code and go through onEvent.
 * That method changes the Lesson and its acts, opens or closes other screens through their static
 * instance fields, and posts GroupEvents on EventBus. leave and onDestroy tear it all down.
 */
package cn.cyronex.iat.interaction.present;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.ClazzMsg;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.Group;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.bean.Persent;
import cn.cyronex.iat.interaction.bean.StudentMark;
import cn.cyronex.iat.interaction.bean.Video;
import cn.cyronex.iat.interaction.common.ActListAdapter;
import cn.cyronex.iat.interaction.common.ImageViewActivity;
import cn.cyronex.iat.interaction.common.ReaderActivity;
import cn.cyronex.iat.interaction.common.TestActivity;
import cn.cyronex.iat.interaction.utils.GroupEvent;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;
import cn.cyronex.sdk.ClearEditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时课堂：连接教室电脑 (socket.io)，列出课中活动，把教师推送的事件应用到课次、活动和聊天上。
 * 事件名与内容见 stubs/server/CLASSROOM.md。进入前 PresentFragment 已设好 Persent/Course/Lesson.current。
 */
public class PersentLessonActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * 与教室电脑的连接，只在登录课堂成功后到离开课堂前非空
     */
    public static SocketIOClient client;

    // 教室电脑推送的事件，下标就是 handler 的消息号
    private static final String[] EVENTS = {"ACT_ADD", "ACT_UPDATE", "ACT_MAX", "ACT_CLOSE", "GROUP_SET",
            "GROUP_SELECT", "MARK_START", "CHAT_MSG", "CHAT_QUASH", "SCREEN", "LESSON_END"};
    /**
     * Control message codes start at 20, above the EVENTS indices 0 to 10, so handleMessage can
     * tell an event from a control message by comparing with EVENTS.length; a list of more than 20
     * events would collide with them.
     */
    private static final int CONNECTED = 20;
    private static final int LOGIN = 21;
    private static final int FAILED = 22;
    private static final int DISCONNECTED = 23;
    private static final int HITE = 24;
    /**
     * One of these colours is picked at random for each heart tapped.
     */
    private static final int[] HEART_COLORS = {0xFFE91E63, 0xFFFF5722, 0xFFFFC107, 0xFF8BC34A, 0xFF03A9F4, 0xFF9C27B0};

    @InjectView(R.id.text_back)      TextView backText;
    @InjectView(R.id.subject_name)   TextView subjectName;
    @InjectView(R.id.lesson_act_list) ListView lessonActList;
    @InjectView(R.id.lesson_switch)  ImageButton lessonSwitch;     //显示/隐藏提问框
    @InjectView(R.id.lesson_question) ClearEditText lessonQuestion; //提问
    @InjectView(R.id.lesson_handup)  Button lessonHandup;          //举手
    @InjectView(R.id.group_id)       TextView groupId;
    @InjectView(R.id.lesson_bottom)  RelativeLayout lessonBottom;
    @InjectView(R.id.lesson_layout)  RelativeLayout lessonLayout;
    @InjectView(R.id.video)          ImageView videoView;          //查看教师投屏
    @InjectView(R.id.screen_opt)     ImageView screenOpt;          //切换投屏画面
    @InjectView(R.id.touping_red)    View toupingRed;              //正在投屏
    @InjectView(R.id.heart_layout)   HeartLayout heartLayout;
    @InjectView(R.id.heart_btn)      ImageView heartButton;

    private IatApplication iApp;
    /**
     * Set in onCreate to userDataPath/courseId/lessonId; chat files go in its chatFile folder, and
     * act materials and screen captures go directly under it.
     */
    private String lessonPath;
    private List<Act> acts;
    private ActListAdapter adapter;
    /**
     * 已建立的连接；登录成功后才同时放到 client
     */
    private SocketIOClient socket;
    /**
     * Set in onDestroy; after that handleMessage ignores everything except closing a late
     * connection.
     */
    private boolean destroyed;
    /**
     * Index into Persent.current's video list. It is reset to 0 whenever a new list arrives and is
     * advanced modulo the list size by screen_opt, so it always stays in range.
     */
    private int videoIndex;
    private final Random random = new Random();

    /**
     * 网络回调都不在主线程，统一转到这里处理
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A connection that completes after the activity is gone would otherwise stay open
            // with nobody to close it, so it is disconnected here; all other late messages are
            // dropped.
            if (destroyed) {
                if (msg.what == CONNECTED)
                    ((SocketIOClient) msg.obj).disconnect();
                return;
            }
            // Codes below EVENTS.length are event indices posted by the socket callbacks, and
            // their payload is never null.
            if (msg.what < EVENTS.length) {
                onEvent(msg.what, (JSONObject) msg.obj);
                return;
            }
            switch (msg.what) {
                case CONNECTED:
                    socket = (SocketIOClient) msg.obj;
                    login();
                    break;
                case LOGIN:
                    onLogin((JSONObject) msg.obj);
                    break;
                case FAILED:
                    // A failed connection shows the reason and ends the activity, since there is
                    // nothing to show without it.
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case DISCONNECTED:
                    // 只处理当前连接的断开，自己断开时 socket 已置空
                    if (msg.obj == socket) {
                        socket = null;
                        client = null;
                        Toast.makeText(getApplicationContext(), "与教室电脑的连接已断开", Toast.LENGTH_LONG).show();
                        leave();
                    }
                    break;
                case HITE:
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.persent_lesson_activity);
        ButterKnife.inject(this);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        // Keeps the screen awake for the whole lesson.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        iApp = (IatApplication) getApplication();
        // PresentFragment is expected to set all three; if any is missing, the activity finishes
        // before any code below dereferences them.
        if (Persent.current == null || Course.current == null || Lesson.current == null) {
            finish();
            return;
        }
        // E.g. user data path P, course C and lesson L give P/C/L, and the chatFile folder is
        // created beneath it before any chat message can be saved.
        lessonPath = iApp.getUserDataPath() + "/" + Course.current.getCourseId() + "/" + Lesson.current.getLessonId();
        Utils.makeDir(lessonPath + "/chatFile");

        subjectName.setText(Persent.current.getSubject());
        showGroup();
        acts = Lesson.current.getCActs(iApp.getEachDBManager(), -1);
        // The adapter holds the acts list itself, so notifyDataSetChanged calls later in this
        // class redraw from the list as it has been changed.
        adapter = new ActListAdapter(this, acts, lessonPath, iApp, System.currentTimeMillis(),
                DataModule.instance.getPeriods(), Lesson.current, null);
        lessonActList.setAdapter(adapter);
        lessonActList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes straight into acts, the same list the adapter shows.
                openAct(acts.get(position));
            }
        });

        backText.setOnClickListener(this);
        lessonSwitch.setOnClickListener(this);
        lessonHandup.setOnClickListener(this);
        heartButton.setOnClickListener(this);
        screenOpt.setOnClickListener(this);
        videoView.setOnClickListener(this);
        lessonQuestion.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_SEND covers the keyboard's send key, and IME_NULL covers Enter from a
                // hardware keyboard; both send the question.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL) {
                    sendQuestion();
                    return true;
                }
                return false;
            }
        });
        lessonQuestion.setSingleLine();
        lessonQuestion.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // The question box stays hidden until lesson_switch toggles it, and the screen-share mark
        // stays hidden until a SCREEN event or the login reply lists videos.
        lessonQuestion.setVisibility(View.GONE);
        toupingRed.setVisibility(View.GONE);

        // Called last, once the views the handler will touch have been injected and set up.
        connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 选组界面加入的组在回到课堂时显示
        if (Lesson.current != null)
            showGroup();
    }

    private void connect() {
        String url = "http://" + Persent.current.getHost() + ":" + Persent.current.getPort();
        SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), url, new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, final SocketIOClient c) {
                // A missing client counts as a failure too, so the handler never receives a null
                // socket.
                if (ex != null || c == null) {
                    handler.obtainMessage(FAILED, "无法连接教室电脑，请检查地址").sendToTarget();
                    return;
                }
                // 在连接回调里注册，才不会漏掉登录后立即推送的事件
                for (int i = 0; i < EVENTS.length; i++) {
                    // Copies the loop index into a final variable for the callback; the index
                    // doubles as the message code that onEvent switches on.
                    final int what = i;
                    c.on(EVENTS[i], new EventCallback() {
                        @Override
                        public void onEvent(JSONArray args, Acknowledge acknowledge) {
                            // Only the first argument is used. A missing or non-object argument is
                            // replaced by an empty JSONObject, so handlers never see null and
                            // their opt calls fall back to defaults.
                            JSONObject o = args == null ? null : args.optJSONObject(0);
                            handler.obtainMessage(what, o != null ? o : new JSONObject()).sendToTarget();
                        }
                    });
                }
                c.setDisconnectCallback(new DisconnectCallback() {
                    @Override
                    public void onDisconnect(Exception e) {
                        // Passes this client so the handler can ignore a disconnect from a socket
                        // that is no longer the current one.
                        handler.obtainMessage(DISCONNECTED, c).sendToTarget();
                    }
                });
                // Posted only after all listeners and the disconnect callback are registered, so
                // login, which the handler starts on this message, cannot begin before them.
                handler.obtainMessage(CONNECTED, c).sendToTarget();
            }
        });
    }

    /**
     * Needs socket to be set, which the CONNECTED case does just before calling this. It sends the
     * student number, name, course and lesson, and a JSON error simply skips the login.
     */
    private void login() {
        JSONObject o = new JSONObject();
        try {
            o.put("studentNo", iApp.getLastStuId());
            o.put("name", iApp.getStudent() != null ? iApp.getStudent().getTruename() : "");
            o.put("courseId", Lesson.current.getCourseId());
            o.put("lessonId", Lesson.current.getLessonId());
        } catch (JSONException e) {
            return;
        }
        // The reply is relayed as LOGIN; an empty or missing reply becomes an empty object, whose
        // code then defaults to -1.
        socket.emit("LOGIN", new JSONArray().put(o), new Acknowledge() {
            @Override
            public void acknowledge(JSONArray arguments) {
                JSONObject r = arguments == null ? null : arguments.optJSONObject(0);
                handler.obtainMessage(LOGIN, r != null ? r : new JSONObject()).sendToTarget();
            }
        });
    }

    /**
     * 登录课堂的应答：code 0 进入课堂并带回已发布的活动、分组和投屏；-1 不在本课程，-2 已下课
     */
    private void onLogin(JSONObject o) {
        // A missing code reads as -1, so an unusable reply shows the not-in-class message and
        // closes the activity.
        int code = o.optInt("code", -1);
        if (code != 0) {
            Toast.makeText(getApplicationContext(), code == -2 ? "本节课已经结束！" : "您不在本节课的课堂中！",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // client is published only after a successful login, so until then send and the heart
        // button only show a "not connected" hint.
        client = socket;
        iApp.setBgLesson(true);
        Persent.current.setLastTime(System.currentTimeMillis());
        // The login reply carries the student's current group, which is stored on the lesson
        // before it is displayed.
        Lesson.current.setGroup(o, iApp.getEachDBManager());
        showGroup();
        JSONArray array = o.optJSONArray("acts");
        // The null check in the loop condition means a reply without acts adds nothing.
        for (int i = 0; array != null && i < array.length(); i++)
            addAct(array.optJSONObject(i));
        showVideos(o);
        // The list is redrawn once after all acts are merged, not once per act.
        adapter.notifyDataSetChanged();
        Toast.makeText(getApplicationContext(), "已进入课堂", Toast.LENGTH_SHORT).show();
    }

    /**
     * what is an index into EVENTS, and each case number must match that array's order; reordering
     * EVENTS would send events to the wrong case.
     */
    private void onEvent(int what, JSONObject o) {
        Act act;
        switch (what) {
            case 0: // ACT_ADD
                addAct(o);
                adapter.notifyDataSetChanged();
                // A missing seq_num shows as 0 in the hint.
                hite("老师发布了第" + o.optInt("seq_num") + "题");
                break;
            case 1: // ACT_UPDATE
                // ACT_UPDATE, ACT_MAX and ACT_CLOSE look up the act by act_id, and an id this
                // lesson does not know is ignored.
                act = Lesson.current.getAct(iApp.getEachDBManager(), o.optString("act_id"));
                if (act != null) {
                    act.update(iApp.getEachDBManager(), o, lessonPath);
                    actChanged(act);
                }
                break;
            case 2: // ACT_MAX
                act = Lesson.current.getAct(iApp.getEachDBManager(), o.optString("act_id"));
                if (act != null) {
                    act.updateMax(iApp.getEachDBManager(), o, lessonPath);
                    actChanged(act);
                }
                break;
            case 3: // ACT_CLOSE
                act = Lesson.current.getAct(iApp.getEachDBManager(), o.optString("act_id"));
                if (act != null) {
                    // Closing also receives the student's number along with the event data.
                    act.close(iApp.getEachDBManager(), o, iApp.getLastStuId(), lessonPath);
                    actChanged(act);
                }
                break;
            case 4: // GROUP_SET
                Lesson.current.setGroup(o, iApp.getEachDBManager());
                showGroup();
                // A direct group assignment from the teacher closes any group-choosing screen
                // still open.
                if (SelectGroupActivity.instance != null)
                    SelectGroupActivity.instance.finish();
                if (Utils.isNoEmpty(Lesson.current.getGroupId()))
                    hite("老师已将你分到第" + Lesson.current.getGroupId() + "组");
                break;
            case 5: // GROUP_SELECT
                // A repeated GROUP_SELECT while the choosing screen is open is ignored instead of
                // opening a second one.
                if (SelectGroupActivity.instance == null)
                    openSelectGroup(o);
                break;
            case 6: // MARK_START
                // A new marking round replaces any marking screen already open.
                if (GroupMarkActivity.instance != null)
                    GroupMarkActivity.instance.finish();
                openGroupMark(o);
                break;
            case 7: // CHAT_MSG
                chatMsg(o);
                break;
            case 8: // CHAT_QUASH
                // This event names its act with the key actId, not act_id, and finds the message
                // by its num.
                act = Lesson.current.getAct(iApp.getEachDBManager(), o.optString("actId"));
                ClazzMsg msg = act == null ? null : act.getMsg(iApp.getEachDBManager(), o.optLong("num"));
                if (msg != null) {
                    msg.setChexiao(iApp.getEachDBManager());
                    // The same GroupEvent(0) that chatMsg posts to refresh chat views.
                    EventBus.getDefault().post(new GroupEvent(0));
                }
                break;
            case 9: // SCREEN
                showVideos(o);
                break;
            case 10: // LESSON_END
                Toast.makeText(getApplicationContext(), "下课了", Toast.LENGTH_LONG).show();
                // The end of the lesson closes every lesson screen and then this activity.
                leave();
                break;
        }
    }

    /**
     * 新发布的活动存入课次；已有的(重连或重新发布)按教室电脑的数据更新
     */
    private void addAct(JSONObject o) {
        // Matching by act_id makes repeated deliveries of the same act, e.g. after a reconnect,
        // update it in place instead of adding a duplicate.
        Act act = Lesson.current.getAct(iApp.getEachDBManager(), o.optString("act_id"));
        if (act == null) {
            act = new Act(o, Lesson.current.getLessonId(), "new", iApp);
            Lesson.current.addAct(act, iApp.getEachDBManager(), o, lessonPath);
        } else {
            act.updateCenterAct(o, iApp.getEachDBManager(), lessonPath);
        }
        // 把新活动放进列表所用的 cActs
        Lesson.current.getCActs(iApp.getEachDBManager(), -1);
    }

    /**
     * 活动结束时关掉正在作答的界面，讨论组的输入框随之隐藏
     */
    private void actChanged(Act act) {
        adapter.notifyDataSetChanged();
        // The rest runs only when this act is no longer active (isActive 0) and is the act
        // currently open; any other change just redraws the list.
        if (act.getIsActive() != 0 || Act.current == null || !act.equals(Act.current))
            return;
        if (act.getGroupMode() == 1)
            EventBus.getDefault().post(new GroupEvent(1));
        // 讨论界面还开着时不关答题界面：它关闭时会清空 Act.current
        if (ActActivityCur.instance != null && GroupChatActivity.instance == null) {
            ActActivityCur.instance.finish();
            hite("第" + act.getSeqNum() + "题已结束");
        }
    }

    private void chatMsg(JSONObject o) {
        // Messages for an act this lesson does not know are dropped before anything is stored.
        ClazzMsg msg = new ClazzMsg(o);
        Act act = Lesson.current.getAct(iApp.getEachDBManager(), msg.getActId());
        if (act == null)
            return;
        act.addMsg(msg, iApp.getEachDBManager());
        // Only type "3" messages store a duration, read from the event's duration field, which
        // defaults to 0 if missing.
        if (msg.getType().equals("3"))
            msg.setDuration(iApp.getEachDBManager(), o.optInt("duration"));
        // 图片和语音存到 chatFile 下，下载完再刷新一次
        File file = new File(lessonPath + "/chatFile/" + msg.getData());
        // Type "1" messages are not downloaded; any other type whose file is not yet in chatFile
        // is fetched from the classroom computer under its data name. A failed download is
        // ignored.
        if (!msg.getType().equals("1") && !file.exists()) {
            MyHttpUtils.getInstance().downClazzFile(clazzUrl(msg.getData()), file, null, null, null,
                    new MyHttpUtils.OnListener() {
                        @Override
                        public void onSuccess(String result) {
                            EventBus.getDefault().post(new GroupEvent(0));
                        }

                        @Override
                        public void onFailed() {
                        }
                    });
        }
        // 自己的语音已由教室电脑转回，GroupChatActivity 删除本地录音
        boolean ownVoice = msg.getType().equals("3") && msg.getCreaterId().equals(iApp.getLastStuId());
        EventBus.getDefault().post(new GroupEvent(ownVoice ? 3 : 0));
    }

    private void openSelectGroup(JSONObject o) {
        Bundle bundle = new Bundle();
        // A missing maxNum is passed on as 0.
        bundle.putInt("maxNum", o.optInt("maxNum"));
        bundle.putSerializable("groups", groups(o.optJSONArray("groups")));
        Intent intent = new Intent(this, SelectGroupActivity.class);
        intent.putExtra("group", bundle);
        startActivity(intent);
    }

    private void openGroupMark(JSONObject o) {
        Bundle bundle = new Bundle();
        bundle.putInt("max", o.optInt("max"));
        bundle.putInt("min", o.optInt("min"));
        bundle.putString("type", o.optString("type"));
        // A "group" round passes groups; any other type passes students, and a missing students
        // array is parsed as "[]" into an empty list.
        if (o.optString("type").equals("group")) {
            bundle.putSerializable("groups", groups(o.optJSONArray("groups")));
        } else {
            JSONArray students = o.optJSONArray("students");
            ArrayList<StudentMark> marks = new Gson().fromJson(students == null ? "[]" : students.toString(),
                    new TypeToken<ArrayList<StudentMark>>() {
                    }.getType());
            bundle.putSerializable("students", marks);
        }
        Intent intent = new Intent(this, GroupMarkActivity.class);
        intent.putExtra("group", bundle);
        startActivity(intent);
    }

    /**
     * [{id, num, names:[{name}], markable}] 转为 Group 列表
     */
    private ArrayList<Group> groups(JSONArray array) {
        // A null array gives an empty list, and a group without names gets an empty names array.
        ArrayList<Group> groups = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            JSONArray names = o.optJSONArray("names");
            String[] n = new String[names == null ? 0 : names.length()];
            for (int j = 0; j < n.length; j++)
                n[j] = names.optJSONObject(j).optString("name");
            Group group = new Group();
            group.setId(o.optString("id"));
            group.setNum(o.optInt("num"));
            group.setNames(n);
            group.setMarkable(o.optBoolean("markable"));
            groups.add(group);
        }
        return groups;
    }

    /**
     * 教师投屏：{videos:[{name, smallPath, bigPath}]}，空表示停止投屏
     */
    private void showVideos(JSONObject o) {
        // A missing or empty videos array gives an empty list, which marks the share as stopped.
        List<Video> videos = new ArrayList<>();
        JSONArray array = o.optJSONArray("videos");
        for (int i = 0; array != null && i < array.length(); i++) {
            Video video = new Video();
            video.setName(array.optJSONObject(i).optString("name"));
            video.setSmallPath(array.optJSONObject(i).optString("smallPath"));
            video.setBigPath(array.optJSONObject(i).optString("bigPath"));
            videos.add(video);
        }
        Persent.current.setVideos(videos);
        // Reset because the new list may be shorter than the old one, which would leave the old
        // index out of range.
        videoIndex = 0;
        toupingRed.setVisibility(videos.isEmpty() ? View.GONE : View.VISIBLE);
        showVideo();
    }

    /**
     * 投屏时 video 按钮显示所选画面的缩略图，否则显示图标
     */
    private void showVideo() {
        List<Video> videos = Persent.current.getVideos();
        if (videos == null || videos.isEmpty()) {
            videoView.setImageResource(R.drawable.icon_video);
        } else {
            // Memory and disk caches are both skipped, so each load fetches the thumbnail as it is
            // now, not a stale copy.
            Glide.with(this).load(clazzUrl(videos.get(videoIndex).getSmallPath()))
                    .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.icon_video).error(R.drawable.icon_video).into(videoView);
        }
    }

    private void showGroup() {
        String id = Lesson.current.getGroupId();
        // E.g. group id "3" shows as 第3组; an empty or missing id shows as 未分组.
        groupId.setText(Utils.isNoEmpty(id) ? "第" + id + "组" : "未分组");
    }

    private String clazzUrl(String name) {
        return "http://" + Persent.current.getHost() + ":" + Persent.current.getPort() + "/" + name;
    }

    /**
     * 点击活动：试卷进测试，文档进阅读器，其余进答题界面
     */
    private void openAct(Act act) {
        // A null status is allowed through; only AS_DISABLED blocks opening.
        if (act.getStatus() != null && act.getStatus().equals("AS_DISABLED")) {
            hite("该互动已删除,不可查看");
            return;
        }
        // Set before any screen starts, since each screen opened below is given no act in its
        // intent.
        Act.current = act;
        // Marks the act as read the first time it is opened.
        if (act.getReaded() == 0)
            act.setReaded(iApp.getEachDBManager());
        String file = act.getContent().getData().getData();
        // Content type "4" opens a test. Content data of type "2" whose file ends in one of the
        // listed document extensions opens the reader, but only once the file is under lessonPath.
        if (act.getContent().getType().equals("4")) {
            Intent intent = new Intent(this, TestActivity.class);
            intent.putExtra("time", System.currentTimeMillis());
            startActivity(intent);
        } else if (act.getContent().getData().getType().equals("2") && (file.endsWith(".doc")
                || file.endsWith(".docx") || file.endsWith(".xls") || file.endsWith(".ppt") || file.endsWith(".pdf"))) {
            // 资料由 ActListAdapter 从教室电脑下载
            if (new File(lessonPath + "/" + file).exists())
                startActivity(new Intent(this, ReaderActivity.class));
            else
                hite("资料正在下载，请稍后重试！");
        } else {
            // Anything else, including document-type data with another extension, goes to the
            // answering screen.
            startActivity(new Intent(this, ActActivityCur.class));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_back:
                finish();
                break;
            case R.id.lesson_switch:
                // Toggles between visible and gone; the box keeps its text while hidden.
                lessonQuestion.setVisibility(lessonQuestion.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.lesson_handup:
                send("HAND_UP", new JSONObject(), "已举手", "举手失败");
                break;
            case R.id.heart_btn:
                // Checked before the animation so no heart is drawn while offline, even though
                // send checks again.
                if (client == null) {
                    hite("未连接教室电脑");
                    break;
                }
                heartLayout.addHeart(HEART_COLORS[random.nextInt(HEART_COLORS.length)]);
                // The heart count goes up locally before the reply arrives and is not reverted if
                // the send fails.
                Lesson.current.setHeartCnt(Lesson.current.getHeartCnt() + 1);
                // A null ok message means a successful heart shows no hint.
                send("HEART", new JSONObject(), null, "点赞失败");
                break;
            case R.id.screen_opt:
                // 老师有多路投屏时，依次切换
                if (Persent.current.getVideos() == null || Persent.current.getVideos().isEmpty()) {
                    hite("老师没有投屏");
                } else {
                    // Cycles through the shares, e.g. with 3 videos the index goes 0, 1, 2, 0.
                    videoIndex = (videoIndex + 1) % Persent.current.getVideos().size();
                    showVideo();
                    hite(Persent.current.getVideos().get(videoIndex).getName());
                }
                break;
            case R.id.video:
                if (Persent.current.getVideos() == null || Persent.current.getVideos().isEmpty()) {
                    hite("老师没有投屏");
                } else {
                    // 每次都取最新画面，所以先删掉上次的
                    String big = Persent.current.getVideos().get(videoIndex).getBigPath();
                    // The local copy is named screen_ plus the big image path; deleting it first
                    // leaves no copy of the previous picture, and the url for the latest one is
                    // passed along with the file path.
                    File screen = new File(lessonPath + "/screen_" + big);
                    screen.delete();
                    // Act.current is cleared before the viewer opens.
                    Act.current = null;
                    Intent intent = new Intent(this, ImageViewActivity.class);
                    intent.putExtra("file", screen.getAbsolutePath());
                    intent.putExtra("url", clazzUrl(big));
                    startActivity(intent);
                }
                break;
        }
    }

    private void sendQuestion() {
        // The text is trimmed, so input made only of whitespace counts as empty.
        final String text = lessonQuestion.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            hite("问题不能为空");
            return;
        }
        JSONObject o = new JSONObject();
        try {
            o.put("content", text);
        } catch (JSONException e) {
            return;
        }
        // The box is cleared only after the classroom computer accepts the question, so a failed
        // send keeps the text.
        send("QUESTION", o, "问题已发送", "发送失败");
    }

    /**
     * 发给教室电脑，应答 code 为 0 时提示 ok（提问成功时清空输入框），否则提示 fail
     */
    private void send(final String event, JSONObject data, final String ok, final String fail) {
        // Every outgoing event needs the logged-in client; before login or after a disconnect only
        // a hint is shown.
        if (client == null) {
            hite("未连接教室电脑");
            return;
        }
        client.emit(event, new JSONArray().put(data), new Acknowledge() {
            @Override
            public void acknowledge(JSONArray arguments) {
                // The reply arrives off the main thread: hints go through hite's handler message,
                // and the text box is changed only inside runOnUiThread.
                JSONObject r = arguments == null ? null : arguments.optJSONObject(0);
                // A missing reply or a missing code counts as failure, because the code then
                // defaults to -1.
                if (r == null || r.optInt("code", -1) != 0) {
                    hite(fail);
                    return;
                }
                if (event.equals("QUESTION")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may be destroyed by the time this runs, so the view is
                            // left alone in that case.
                            if (!destroyed)
                                lessonQuestion.setText("");
                        }
                    });
                }
                if (ok != null)
                    hite(ok);
            }
        });
    }

    /**
     * Posts to the handler, so it can be called from any thread; hints posted after onDestroy are
     * dropped by the destroyed check.
     */
    public void hite(String s) {
        handler.obtainMessage(HITE, s).sendToTarget();
    }

    /**
     * 下课或断开：关掉课堂里打开的界面，再离开课堂
     */
    private void leave() {
        // Each lesson screen registered through its static instance is finished first, so none
        // stays open after this activity closes.
        if (ImageViewActivity.instance != null)
            ImageViewActivity.instance.finish();
        if (GroupChatActivity.instance != null)
            GroupChatActivity.instance.finish();
        if (GroupMarkActivity.instance != null)
            GroupMarkActivity.instance.finish();
        if (SelectGroupActivity.instance != null)
            SelectGroupActivity.instance.finish();
        if (ActActivityCur.instance != null)
            ActActivityCur.instance.finish();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroyed is set and queued messages are removed first. Clearing socket before
        // disconnecting means the disconnect this causes cannot match socket in the DISCONNECTED
        // case.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        SocketIOClient c = socket;
        socket = null;
        client = null;
        if (c != null) {
            try {
                c.disconnect();
            } catch (NullPointerException e) {
                // 连接刚断开、androidasync 正在重连时它没有 transport，客户端已从连接中移除
            }
        }
        // Clears the lesson-in-progress flag and Persent.current, so entering a lesson again needs
        // PresentFragment to set it anew; onCreate finishes at once without it.
        iApp.setBgLesson(false);
        Persent.current = null;
    }
}
