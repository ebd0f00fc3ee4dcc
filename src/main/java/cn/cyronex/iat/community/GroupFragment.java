/*
 * Shows the chosen term's chat groups as a list and keeps them current. A term picker sets the
 * shared chatTermId; refresh and init rebuild the header and adapter; syncTeam, syncCnts and
 * syncMsg pull teams, per-team counts and chat history over HTTP into DataModule's team lists. A
 * WebSocket carries new and recalled messages: syncCode fetches an auth code, MyHandler message 20
 * passes it to initLoginTeam, and the socket's onOpen pages history through syncMsg before live
 * messages may move the sync cursor. Two background threads loop while isRun holds, one pinging
 * the socket each minute under a five-second switchTimer, the other refreshing counts every five
 * minutes. List redraws go through MyHandler codes, while open chats are told through EventBus
 * TeamEvents.
 */
package cn.cyronex.iat.community;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.community.bean.Member;
import cn.cyronex.iat.community.bean.Msg;
import cn.cyronex.iat.community.bean.Team;
import cn.cyronex.iat.community.utils.TeamEvent;
import cn.cyronex.iat.interaction.bean.SyncTime;
import cn.cyronex.iat.interaction.bean.Term;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.rabtman.wsmanager.WsManager;
import com.rabtman.wsmanager.listener.WsStatusListener;
import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.Response;

import okio.ByteString;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupFragment extends Fragment {
    private IatApplication iApp;
    private ListView groupListView;
    private TextView chooseTerm;
    /**
     * Static so the selected term outlives this instance; the current fragment's onDestroy resets
     * it to null, and init then falls back to the application's current term.
     */
    public static String chatTermId = null;
    /**
     * Bound once by refresh, replaced by teamRefresh, and cleared by onHiddenChanged when no term
     * is chosen; its teams field is the list DataModule returned when it was built.
     */
    private GroupListAdapter adapter;
    /**
     * Pattern yyyy-MM-dd HH:mm; getView cuts fixed character ranges out of its output, so changing
     * the pattern changes what those substrings show.
     */
    private SimpleDateFormat ymdhm;
    /**
     * Shared by all instances; null until initLoginTeam builds it from an auth code, and reset to
     * null when the current fragment is destroyed.
     */
    public static WsManager wsManager;
    public WebSocketThread thread;
    /**
     * The instance that owns the static socket and term; onDestroy clears that shared state only
     * when the destroyed fragment is this one.
     */
    public static GroupFragment current;
    private Handler handler;
    /**
     * Loop flag read by both background threads; onDestroy clears it, and each thread then leaves
     * its loop after its current sleep.
     */
    private boolean isRun = true;
    /**
     * True once syncMsg has received a page shorter than 100. Until then live socket messages
     * leave the message cursor alone, so history paging keeps its place. Cleared before every new
     * auth code request.
     */
    private boolean isSync = false;
    /**
     * Set by teamRefresh; once true, WebSocketThread stops starting a team sync every minute.
     */
    private boolean isSyncT = false;
    /**
     * Heartbeat watchdog, armed with each ping and cancelled by a reply; otherwise it fires after
     * five seconds.
     */
    private CountDownTimer switchTimer;
    private AqnThread aqthread;
    /**
     * True while no team sync is in flight. syncTeam clears it, and teamRefresh or handler message
     * -1 sets it, so the threads, refresh and onResume do not start a second sync.
     */
    private boolean teamSyncEnd;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iApp = (IatApplication) getContext().getApplicationContext();
        // Five seconds with one-second ticks. onFinish treats the missing heartbeat reply as a
        // dead socket: it stops the connection and asks for a fresh auth code, which leads through
        // message 20 to a new socket.
        switchTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                System.out.println("******剩余" + (millisUntilFinished / 1000));
            }

            //倒计时结束
            @Override
            public void onFinish() {
                if (wsManager != null)
                    wsManager.stopConnect();
                // The new socket must page history again before live messages may move the cursor.
                isSync = false;
                syncCode();
            }

        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View view = inflater.inflate(R.layout.group_fragment, container, false);
        chooseTerm = (TextView) view.findViewById(R.id.choose_term);
        groupListView = (ListView) view.findViewById(R.id.group_list);
        ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        handler = new MyHandler(GroupFragment.current);
        // No team sync is in flight yet, so refresh below is allowed to start one.
        teamSyncEnd = true;
        refresh();
        // An image filling the list's parent shows in place of the list while the term has no
        // teams.
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.shequ_current_default);
        ((ViewGroup) groupListView.getParent()).addView(imageView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        groupListView.setEmptyView(imageView);
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Team.current is static; the socket and download callbacks compare against it to
                // decide whether the open chat should be notified.
                Team.current = (Team) ((ListView) parent).getItemAtPosition(position);
                if (Team.current != null) {
                    // Marks the team read up to now, which is the time getView's unread query
                    // counts from.
                    Team.current.setLastReadedMagTime(iApp.getEachDBManager());
                    Intent intent = new Intent(getContext(), ChatActivity.class);
                    startActivity(intent);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The null check keeps onActivityCreated and onHiddenChanged from starting a second copy
        // of a thread this fragment already runs.
        if (thread == null || thread.isInterrupted()) {
            thread = new WebSocketThread();
            thread.start();
        }
        if (aqthread == null || aqthread.isInterrupted()) {
            aqthread = new AqnThread();
            aqthread.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until refresh has bound one; in that case there is nothing to redraw
        // or resync here.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // A team sync needs a chosen term, the school address and no sync already in flight.
            if (Utils.isNoEmpty(chatTermId) && Utils.isNoEmpty(iApp.getSchoolIp()) && teamSyncEnd) {
                syncTeam();
            }
        }
    }

    public void refresh() {
        // init sets chatTermId, so it has to run before the team list is fetched. Any exception,
        // for example DataModule.instance being null inside init, is printed and leaves the list
        // as it was.
        try {
            init();
            if (DataModule.instance != null) {
                if (teamSyncEnd) {
                    syncTeam();
                }
                // The adapter keeps the list returned here; later calls only redraw it.
                if (adapter == null) {
                    adapter = new GroupListAdapter(DataModule.instance.getTermTeams(chatTermId), getContext());
                    groupListView.setAdapter(adapter);
                } else
                    adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the adapter from the term's current team list and closes the team sync: teamSyncEnd
     * allows the next sync and isSyncT ends WebSocketThread's per-minute team sync.
     */
    public void teamRefresh() {
        teamSyncEnd = true;
        adapter = new GroupListAdapter(DataModule.instance.getTermTeams(chatTermId), getContext());
        groupListView.setAdapter(adapter);
        isSyncT = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both threads share isRun, so clearing it stops both loops once they wake.
        if (thread != null) {
            isRun = false;
            thread = null;
        }
        if (aqthread != null) {
            isRun = false;
            aqthread = null;
        }
        // Another instance may already own the static socket and term; in that case this one
        // leaves them untouched.
        if (GroupFragment.current == this) {
            if (wsManager != null)
                wsManager.stopConnect();
            wsManager = null;
            chatTermId = null;
            GroupFragment.current = null;
        }
        // Drops queued messages so a late HTTP result never reaches this fragment's views after it
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown with a term chosen, a team list object that differs by reference from the
        // adapter's triggers refresh, and either thread is started again if missing.
        if (!hidden && chatTermId != null) {
            List<Team> teams = DataModule.instance.getTermTeams(chatTermId);
            if (adapter.teams != teams)
                refresh();
            if (thread == null || thread.isInterrupted()) {
                thread = new WebSocketThread();
                thread.start();
            }
            if (aqthread == null || aqthread.isInterrupted()) {
                aqthread = new AqnThread();
                aqthread.start();
            }
        } else if (!hidden && chatTermId == null) {
            adapter = null;
            refresh();
        }
    }


    /**
     * Runs HTTP results on the main thread by code: -30 shows the history failure toast, 20
     * carries the authCode reply, 50 redraws the list, -1 ends a team sync; -20 and codes not
     * listed do nothing.
     */
    private class MyHandler extends Handler {
        private WeakReference<GroupFragment> activityWeakReference;

        public MyHandler(GroupFragment activity) {
            activityWeakReference = new WeakReference<GroupFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped once the referenced fragment is no longer reachable.
            GroupFragment activity = activityWeakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case -30:
                        Toast.makeText(GroupFragment.this.getContext(), "历史消息同步失败，请检查网络连接！", Toast.LENGTH_SHORT).show();
                        break;
                    case 20:
                        try {
                            // msg.obj is the raw authCode reply body. authCode and chatSvr are
                            // both read, and only a non-empty authCode opens a socket; a body that
                            // is not JSON is dropped.
                            JSONObject json = new JSONObject((String) msg.obj);
                            if (json.has("authCode")) {
                                String authCode = json.optString("authCode");
                                String chatSvr = json.optString("chatSvr");
                                if (authCode != null && !TextUtils.isEmpty(authCode)) {
                                    initLoginTeam(authCode, chatSvr);
                                }
                            }
                        } catch (JSONException e) {
                            if (iApp.isApkInDebug())
                                System.out.println("***GroupF获取特征码");
                        }
                        break;
                    case 50:
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        break;
                    case -20:
                        break;
                    case -1:
                        // Lets the threads and onResume try the team sync again.
                        teamSyncEnd = true;
                        break;
                }
            }
        }
    }

    /**
     * Stops at the first team of the term that has a stored message; with none at all,
     * getLastSyncTime starts the message cursor at the current time.
     */
    private boolean getHasMsg() {
        List<Team> teams = DataModule.instance.getTermTeams(chatTermId);
        boolean hasMsg = false;
        for (int i = 0; i < teams.size(); i++) {
            if (teams.get(i).getMsgs(iApp.getEachDBManager()).size() > 0) {
                hasMsg = true;
                break;
            }
        }
        return hasMsg;
    }

    /**
     * Chooses the shown term and wires the picker. Without a school address the picker is disabled
     * and its text is left unchanged. With no chatTermId the application's current term is chosen
     * and stored; otherwise the stored id is looked up. In both loops the last match wins. When
     * nothing matches, the picker shows a fallback text and is disabled.
     */
    private void init() {
        if (Utils.isNoEmpty(iApp.getSchoolIp())) {
            final List<Term> terms = DataModule.instance.getTerms();
            final List<String> dataList = new ArrayList<String>();
            for (int i = 0; i < terms.size(); i++) {
                dataList.add(terms.get(i).getTermName());
            }
            Term term;
            if (!Utils.isNoEmpty(chatTermId)) {
                term = null;
                for (int i = 0; i < terms.size(); i++) {
                    if (iApp.getCurrTermId().equals(terms.get(i).getTermId())) {
                        chooseTerm.setText(terms.get(i).getTermName());
                        chatTermId = terms.get(i).getTermId();
                        term = terms.get(i);
                    }
                }
            } else {
                term = null;
                for (int i = 0; i < terms.size(); i++) {
                    if (chatTermId.equals(terms.get(i).getTermId())) {
                        chooseTerm.setText(terms.get(i).getTermName());
                        term = terms.get(i);
                    }
                }
            }

            if (term != null) {
                chooseTerm.setEnabled(true);
                final Term selectedTerm = term;
                chooseTerm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker dialog opens only while the application's update list is
                        // empty.
                        if (iApp.getUpdates().size() <= 0) {
                            final Dialog dialog = new Dialog(getContext(), R.style.Dialog_FS);
                            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.term_choose_layout, null, false);
                            final WheelView wheelView = (WheelView) contentView.findViewById(R.id.term_view);
                            TextView sureT = (TextView) contentView.findViewById(R.id.term_sure);
                            wheelView.setWheelAdapter(new ArrayWheelAdapter(getContext())); // 文本数据源
                            wheelView.setWheelData(dataList); // 数据集合
                            // Preselects the wheel row whose name equals the shown term's name;
                            // with duplicate names the last such row wins.
                            for (int i = 0; i < dataList.size(); i++) {
                                if (selectedTerm.getTermName().equals(dataList.get(i))) {
                                    wheelView.setSelection(i);
                                }
                            }
                            wheelView.setSkin(WheelView.Skin.Holo); // Holo皮肤
                            Window dialogWindow = dialog.getWindow();
                            dialogWindow.setGravity(Gravity.BOTTOM);  //dialog显示在底部
                            dialogWindow.setWindowAnimations(R.style.mystyle);  //添加动画
                            dialog.show();
                            sureT.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The wheel position indexes terms directly, since dataList
                                    // was built in the same order. Confirming the term already
                                    // shown only closes the dialog.
                                    if (!chatTermId.equals(terms.get(wheelView.getCurrentPosition()).getTermId())) {
                                        adapter.notifyDataSetChanged();
                                        chooseTerm.setText(terms.get(wheelView.getCurrentPosition()).getTermName());
                                        chatTermId = terms.get(wheelView.getCurrentPosition()).getTermId();
                                        // refresh reruns init, which now finds the new chatTermId,
                                        // and starts a team sync if none is running.
                                        refresh();
                                    }
                                    dialog.dismiss();
                                }
                            });
                            dialog.setContentView(contentView);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        }
                    }
                });
                return;
            }
            chooseTerm.setText("无相关信息");
        }
        chooseTerm.setEnabled(false);
    }

    /**
     * Fetches per-team counts of new articles, questions and notices. Each entry carries teamId,
     * type and value; entries with another type or an unknown team are skipped. For example an
     * entry with type QUESTION and value 2 sets that team's quiz count to 2, which lights its red
     * point.
     */
    private void syncCnts() {
        String url = String.format("http://%s/student/articleCnts", iApp.getSchoolIp());
        MyHttpUtils.getInstance().get(url, iApp, getActivity(), new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                handler.sendEmptyMessage(-40);
            }

            @Override
            public void onSuccess(String obj) {
                try {
                    JSONObject JSONObject = new JSONObject(obj);
                    List<Team> teams = DataModule.instance.getTermTeams(chatTermId);
                    if (JSONObject.has("cnts")) {
                        JSONArray cnts = JSONObject.optJSONArray("cnts");
                        for (int i = 0; i < cnts.length(); i++) {
                            JSONObject cnt = cnts.optJSONObject(i);
                            for (int j = 0; j < teams.size(); j++) {
                                if (teams.get(j).getTeamId().equals(cnt.optString("teamId"))) {
                                    if (cnt.optString("type").equals("ARTICLE")) {
                                        teams.get(j).setArtCnt(cnt.optInt("value"));
                                    } else if (cnt.optString("type").equals("QUESTION")) {
                                        teams.get(j).setQuizCnt(cnt.optInt("value"));
                                    } else if (cnt.optString("type").equals("NOTICE")) {
                                        teams.get(j).setNotCnt(cnt.optInt("value"));
                                    }
                                }
                            }
                        }
                        // The list is redrawn only when a cnts array came back.
                        handler.sendEmptyMessage(50);
                    }
                } catch (JSONException e) {
                    if (iApp.isApkInDebug())
                        System.out.println("***GroupF同步文章提问通知新的");
                }
            }
        });
    }

    /**
     * Requests a socket auth code; the reply reaches MyHandler as message 20, which opens the
     * socket through initLoginTeam.
     */
    private void syncCode() {
        String url = String.format("http://%s/student/authCode", iApp.getSchoolIp());
        MyHttpUtils.getInstance().get(url, iApp, getActivity(), new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                // MyHandler ignores -20, so a failed request waits for WebSocketThread's next
                // pass.
                handler.sendEmptyMessage(-20);
            }

            @Override
            public void onSuccess(String obj) {
                Message message = new Message();
                message.obj = obj;
                message.what = 20;
                handler.sendMessage(message);
            }
        });
    }

    private void syncTeam() {
        // Data id 7 under the "common" plan is the team sync cursor. teamSyncEnd is cleared before
        // the request; any failure, a parse failure included, sets it again through message -1.
        String url = String.format("http://%s/student/syncTeam?last_sync_time=%s", iApp.getSchoolIp(), getLastSyncTime(7, "common"));
        teamSyncEnd = false;
        MyHttpUtils.getInstance().get(url, iApp, getActivity(), new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                handler.sendEmptyMessage(-1);
            }

            @Override
            public void onSuccess(String obj) {
                try {
                    JSONObject json = new JSONObject(obj);
                    // The new cursor is stored before updateTeam applies the reply. On success
                    // nothing here sets teamSyncEnd; teamRefresh does that.
                    Utils.updateTime(iApp, 7, "common", json.optLong("last_sync_time"));
                    DataModule.instance.updateTeam(obj, getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }

    /**
     * Pages chat history from the message cursor (data id 8). A full page of 100 means more may
     * follow: its chats are stored, the cursor moves to the last chat's createTime and the method
     * calls itself. A shorter page ends paging and sets isSync. For example 230 pending chats
     * arrive as pages of 100, 100 and 30, and isSync is set after the third.
     */
    private void syncMsg() {
        String url = String.format("http://%s/student/chatGet?last_sync_time=%s", iApp.getSchoolIp(), getLastSyncTime(8, "common"));
        MyHttpUtils.getInstance().get(url, iApp, getActivity(), new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                handler.sendEmptyMessage(-30);
            }

            @Override
            public void onSuccess(String obj) {
                try {
                    JSONObject json = new JSONObject(obj);
                    List<Team> teams = DataModule.instance.getTermTeams(chatTermId);
                    if (json.has("chats")) {
                        JSONArray chats = json.optJSONArray("chats");
                        if (chats.length() == 100) {
                            for (int i = 0; i < chats.length(); i++) {
                                JSONObject chat = chats.optJSONObject(i);
                                for (int j = 0; j < teams.size(); j++) {
                                    // Chats go to the team whose id equals toId. A chat not yet
                                    // stored is added; a stored one matters only when its state is
                                    // CHEXIAO, which marks the stored copy recalled.
                                    if (teams.get(j).getTeamId().equals(chat.optString("toId"))) {
                                        Msg msg = new Msg(chat);
                                        if (!teams.get(j).getMsgs(iApp.getEachDBManager()).contains(msg)) {
                                            teams.get(j).addMsg(msg, iApp.getEachDBManager());
                                        } else if (msg.getState().equals("CHEXIAO")) {
                                            teams.get(j).getMsg(iApp.getEachDBManager(), msg.getMsgId()).setChexiao(iApp.getEachDBManager());
                                        }
                                    }
                                }
                                // The cursor follows the page's last chat, so the next request
                                // starts after it.
                                if (i == chats.length() - 1) {
                                    Utils.updateTime(iApp, 8, "common", chat.optLong("createTime"));
                                }
                            }
                            // The self-call repeats until a page holds fewer than 100 chats.
                            syncMsg();
                        } else {
                            for (int i = 0; i < chats.length(); i++) {
                                JSONObject chat = chats.optJSONObject(i);
                                for (int j = 0; j < teams.size(); j++) {
                                    if (teams.get(j).getTeamId().equals(chat.optString("toId"))) {
                                        Msg msg = new Msg(chat);
                                        if (!teams.get(j).getMsgs(iApp.getEachDBManager()).contains(msg)) {
                                            teams.get(j).addMsg(msg, iApp.getEachDBManager());
                                        } else if (msg.getState().equals("CHEXIAO")) {
                                            teams.get(j).getMsg(iApp.getEachDBManager(), msg.getMsgId()).setChexiao(iApp.getEachDBManager());
                                        }
                                    }
                                }
                                if (i == chats.length() - 1) {
                                    Utils.updateTime(iApp, 8, "common", chat.optLong("createTime"));
                                }
                            }
                            isSync = true;
                        }
                        // Sent after every page, so the list redraws as history arrives.
                        handler.sendEmptyMessage(50);
                        // An open chat redraws with the caught-up messages, as with a live one.
                        EventBus.getDefault().post(new TeamEvent(1, null));
                    }
                } catch (JSONException e) {
                    if (iApp.isApkInDebug())
                        System.out.println("***GroupF同步消息问题");
                }
            }
        });
    }

    /**
     * Reads a cursor from the application's sync times: the entry with this dataId whose termId
     * equals planId, with the last match winning, else 0. For the message cursor (8) with no entry
     * and no stored messages in the term, the current time is used, so old history is skipped;
     * once any message is stored, 0 stays and all history is requested.
     */
    private long getLastSyncTime(int dataId, String planId) {
        List<SyncTime> syncTimes = iApp.getSyncTimes();
        long lastSyncTime = 0;
        for (int i = 0; i < syncTimes.size(); i++) {
            if (syncTimes.get(i).getDataId() == dataId && syncTimes.get(i).getTermId().equals(planId))
                lastSyncTime = syncTimes.get(i).getLastSyncTime();
        }
        if (lastSyncTime == 0 && dataId == 8 && !getHasMsg()) {
            lastSyncTime = System.currentTimeMillis();
        }
        return lastSyncTime;
    }

    private void initLoginTeam(String str, String chatSvr) {
        String url = String.format("ws://%s/comm/%s", chatSvr, str);
        wsManager = new WsManager.Builder(getContext()).wsUrl(url).build();
        wsManager.startConnect();
        wsManager.setWsStatusListener(new WsStatusListener() {
            @Override
            public void onOpen(Response response) {
                super.onOpen(response);
                syncMsg();
            }

            @Override
            public void onMessage(String text) {
                super.onMessage(text);
                try {
                    JSONObject json = new JSONObject(text);
                    // Only chat frames carry an id; frames without one are read as heartbeat
                    // replies.
                    if (json.has("id")) {
                        List<Team> teams = DataModule.instance.getTermTeams(chatTermId);
                        // Code 001 is a new message and 002 a recall.
                        if (json.optString("code").equals("001")) {
                            Msg msg = new Msg(json);
                            // Stored in the first team whose id equals toId; with no match the
                            // message is still routed below but not stored.
                            for (int i = 0; i < teams.size(); i++) {
                                if (teams.get(i).getTeamId().equals(json.optString("toId"))) {
                                    teams.get(i).addMsg(msg, iApp.getEachDBManager());
                                    break;
                                }
                            }
                            // Types 1, 4, 5 and 6 need no file, so the open chat is told at once;
                            // images (2) and voice (3) are announced after their download.
                            if (msg.getType().equals("1") || msg.getType().equals("4") || msg.getType().equals("5") || msg.getType().equals("6")) {
                                if (Team.current != null && Team.current.getTeamId().equals(json.optString("toId"))) {
                                    EventBus.getDefault().post(new TeamEvent(1, msg));
                                }
                            } else if (msg.getType().equals("2")) {
                                File dir = new File(iApp.getUserDataPath() + "/" + msg.getTeamId());
                                File file = new File(dir, msg.getData());
                                // The file name comes from the message data, so both folder and
                                // file must resolve inside the user data folder; otherwise nothing
                                // is downloaded.
                                if (isInUserDataPath(iApp, dir) && isInUserDataPath(iApp, file)) {
                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }
                                    downChatImg(file, msg.getMsgId(), msg);
                                }
                            } else if (msg.getType().equals("3")) {
                                downVoice(msg);
                            }
                            // Before paging ends the cursor belongs to syncMsg, so a live message
                            // cannot push it past history not yet fetched.
                            if (isSync) {
                                Utils.updateTime(iApp, 8, "common", msg.getTime());
                            }
                        } else if (json.optString("code").equals("002")) {
                            // Recall: the stored message with this id in the team named by toId is
                            // marked recalled, and the open chat is told.
                            for (int i = 0; i < teams.size(); i++) {
                                if (teams.get(i).getTeamId().equals(json.optString("toId"))) {
                                    Msg msg = teams.get(i).getMsg(iApp.getEachDBManager(), json.optString("id"));
                                    msg.setChexiao(iApp.getEachDBManager());
                                    EventBus.getDefault().post(new TeamEvent(1, msg));
                                }
                            }
                        }
                        // Redrawn for both codes, since the row's last message and unread count
                        // may have changed.
                        handler.sendEmptyMessage(50);
                    } else {
                        // Heartbeat reply: code 000 with result 0 cancels the five-second
                        // watchdog.
                        if (json.optString("code").equals("000") && json.optString("result").equals("0")) {
                            switchTimer.cancel();
                        }
                    }
                    // Any chat frame also shows the socket is alive.
                    if (json.has("id")) {
                        switchTimer.cancel();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(ByteString bytes) {
                super.onMessage(bytes);
            }

            @Override
            public void onReconnect() {
                // Each status callback stops the socket if it is still connected; WebSocketThread
                // then finds no connection within a minute and asks for a new auth code.
                if (wsManager != null && wsManager.isWsConnected())
                    wsManager.stopConnect();
            }

            @Override
            public void onClosing(int code, String reason) {
                if (wsManager != null && wsManager.isWsConnected())
                    wsManager.stopConnect();
            }

            @Override
            public void onClosed(int code, String reason) {
                if (wsManager != null && wsManager.isWsConnected())
                    wsManager.stopConnect();
            }

            @Override
            public void onFailure(Throwable t, Response response) {
                if (wsManager != null && wsManager.isWsConnected())
                    wsManager.stopConnect();
            }
        });
    }

    /**
     * Downloads a team's head picture into file. headIsDown is cleared on both outcomes, so after
     * a failure, which deletes the partial file, the next getView starts another download. The
     * picture is shown only if the view's tag still names this team, since list rows are reused.
     */
    private void downImg(ImageView imageView, File file, String imgId, Team team) {
        MyHttpUtils.getInstance().downFile(imgId, file, null, iApp, null, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                team.setHeadIsDown(false);
                file.delete();
            }

            @Override
            public void onSuccess(String obj) {
                team.setHeadIsDown(false);
                if (team.getTeamId().equals(imageView.getTag(R.id.group_head_img)))
                    Glide.with(getContext())
                            .load(file)
                            .error(R.drawable.team_def_img)
                            .placeholder(R.drawable.team_def_img)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imageView);
            }
        });
    }

    /**
     * Both paths are made canonical, resolving .. and links, and the file must start with the base
     * plus a separator. With base /d/u, /d/u/t/a passes, /d/u/../x resolves to /d/x and fails, and
     * /d/u2 fails because the separator is required; the base itself fails too. Any IOException
     * gives false.
     */
    static boolean isInUserDataPath(IatApplication iApp, File file) {
        try {
            String base = new File(iApp.getUserDataPath()).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads a voice clip to <user data>/<teamId>/<data>, after the same folder and file checks
     * used for images.
     */
    private void downVoice(Msg msg) {
        File dir = new File(iApp.getUserDataPath() + "/" + msg.getTeamId());
        final File file = new File(iApp.getUserDataPath() + "/" + msg.getTeamId() + "/" + msg.getData());
        if (!isInUserDataPath(iApp, dir) || !isInUserDataPath(iApp, file)) {
            return;
        }
        Utils.makeDir(iApp.getUserDataPath() + "/" + msg.getTeamId());
        MyHttpUtils.getInstance().downChatFile(msg.getMsgId(), file, iApp, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                file.delete();
            }

            @Override
            public void onSuccess(String obj) {
                // The player only reads the saved clip's length; it is released whether prepare
                // fails or succeeds.
                MediaPlayer mediaPlayer1 = new MediaPlayer();
                try {
                    mediaPlayer1.setDataSource(file.getAbsolutePath());
                    mediaPlayer1.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mediaPlayer1.release();
                    return;
                }
                mediaPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                    }
                });
                // Rounded up to whole seconds: 2300 ms gives 3.
                int duration = (int) Math.ceil(mediaPlayer1.getDuration() / 1000.0);
                mediaPlayer1.stop();
                mediaPlayer1.release();
                // The rounded length is stored with the message, and an open chat of this team
                // gets event 3 to show it.
                msg.setDuration(iApp.getEachDBManager(), duration);
                if (Team.current != null && Team.current.getTeamId().equals(msg.getTeamId())) {
                    EventBus.getDefault().post(new TeamEvent(3, msg));
                }
            }
        });
    }

    /**
     * Downloads a chat image to the path the caller checked; a failure deletes the partial file,
     * and success tells an open chat of that team.
     */
    private void downChatImg(final File file, String msgId, final Msg msg) {
        MyHttpUtils.getInstance().downChatFile(msgId, file, iApp, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                file.delete();
            }

            @Override
            public void onSuccess(String obj) {
                if (Team.current != null && Team.current.getTeamId().equals(msg.getTeamId())) {
                    EventBus.getDefault().post(new TeamEvent(1, msg));
                }
            }
        });
    }

    /**
     * Restarts the socket from outside: stops any current connection and requests a new auth code,
     * so history paging runs again.
     */
    public void webSocketConnect() {
        if (wsManager != null) {
            wsManager.stopConnect();
        }
        isSync = false;
        syncCode();
    }

    /**
     * Draws one row per team: head picture, name, last-message summary with unread count, its time
     * label and a red point.
     */
    public class GroupListAdapter extends BaseAdapter {
        private List<Team> teams;
        private Context context;
        private Calendar currDate;

        public GroupListAdapter(List<Team> teams, Context context) {
            this.teams = teams;
            this.context = context;
            // The date is read once when the adapter is built; rows compare message times to it
            // rather than to the drawing time.
            currDate = Calendar.getInstance();
            currDate.setTime(Calendar.getInstance().getTime());
        }

        @Override
        public int getCount() {
            return teams.size();
        }

        @Override
        public Object getItem(int i) {
            return teams.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are simply positions.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Team team = teams.get(i);
            ViewHolder viewHolder;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.team_item, null, false);
                viewHolder.headImg = (ImageView) view.findViewById(R.id.group_head_img);
                viewHolder.redPoint = view.findViewById(R.id.group_red_point);
                viewHolder.nameTv = (TextView) view.findViewById(R.id.group_name_tv);
                viewHolder.timeTv = (TextView) view.findViewById(R.id.group_time_tv);
                viewHolder.msgTv = (TextView) view.findViewById(R.id.group_msg_tv);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            Msg lastMsg = null;
            // The last message is the final entry of getMsgs; its sender's Member is looked up by
            // creator id, and the preview shows only when both exist.
            List<Msg> msgs = team.getMsgs(iApp.getEachDBManager());
            if (msgs.size() > 0) {
                lastMsg = msgs.get(msgs.size() - 1);
            }
            Member member = null;
            if (lastMsg != null) {
                member = team.getMember(lastMsg.getCreaterId(), iApp.getEachDBManager());
            }
            viewHolder.headImg.setTag(R.id.group_head_img, team != null ? team.getTeamId() : null);
            // Head pictures are cached as <user data>/<teamId>/<headUrl>.jpg. A missing file
            // starts a single download; the default picture is used when the team has no head URL
            // or the cached path would fall outside the user data folder.
            if (team != null && Utils.isNoEmpty(team.getHeadUrl())
                    && isInUserDataPath(iApp, new File(iApp.getUserDataPath() + "/" + team.getTeamId()))
                    && isInUserDataPath(iApp, new File(iApp.getUserDataPath() + "/" + team.getTeamId() + "/" + team.getHeadUrl() + ".jpg"))) {
                File file = new File(iApp.getUserDataPath() + "/" + team.getTeamId() + "/" + team.getHeadUrl() + ".jpg");
                Utils.makeDir(iApp.getUserDataPath() + "/" + team.getTeamId());
                if (!file.exists()) {
                    if (!team.isHeadIsDown()) {
                        team.setHeadIsDown(true);
                        downImg(viewHolder.headImg, file, team.getHeadUrl(), team);
                    }
                    // The default picture shows meanwhile; the download fills this view only if it
                    // still shows this team.
                    Glide.with(context).load(R.drawable.team_def_img).into(viewHolder.headImg);
                } else {
                    Glide.with(context)
                            .load(file)
                            .error(R.drawable.default_head)
                            .placeholder(R.drawable.default_head)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(viewHolder.headImg);
                }
            } else {
                Glide.with(context)
                        .load(R.drawable.team_def_img)
                        .error(R.drawable.team_def_img)
                        .placeholder(R.drawable.team_def_img)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.headImg);
            }
            if (team != null)
                viewHolder.nameTv.setText(team.getName());
            long unRead = 0;
            if (lastMsg != null && member != null) {
                viewHolder.msgTv.setVisibility(View.VISIBLE);
                viewHolder.timeTv.setVisibility(View.VISIBLE);
                // Unread counts rows of the message table for this team newer than the last-read
                // time set when its chat was opened.
                Cursor unReadCursor = iApp.getEachDBManager()
                        .rawQuery("message", null, "team_id = ? and time > ?",
                                new String[]{team.getTeamId(), team.getLastReadedMsgTime() + ""}, null, null);
                unRead = unReadCursor.getCount();
                unReadCursor.close();
                // For example 3 unread gives a bracketed count of 3 and a space before the text;
                // zero gives no prefix.
                String unReadNum = (unRead > 0 ? "[" + unRead + "条] " : "");
                // Messages from the last student id carry no sender name; others start with the
                // member's true name and a colon.
                String name = lastMsg.getCreaterId().equals(iApp.getLastStuId()) ? "" : member.getTruename() + ": ";
                // Summary by type and state: text shows its data, images and voice a tag, types 4
                // to 6 a link tag with data, and recalled types 1 to 3 a recall note. Any other
                // combination leaves the summary empty.
                String msgType = "";
                if (lastMsg.getType().equals("1")) {
                    if (lastMsg.getState().equals("NORMAL")) {
                        msgType = lastMsg.getData();
                    } else if (lastMsg.getState().equals("CHEXIAO")) {
                        msgType = "[消息已撤回]";
                    }
                } else if (lastMsg.getType().equals("2")) {
                    if (lastMsg.getState().equals("NORMAL")) {
                        msgType = "[图片]";
                    } else if (lastMsg.getState().equals("CHEXIAO")) {
                        msgType = "[消息已撤回]";
                    }
                } else if (lastMsg.getType().equals("3")) {
                    if (lastMsg.getState().equals("NORMAL") || lastMsg.getState().equals("PLAYED")) {
                        msgType = "[语音]";
                    } else if (lastMsg.getState().equals("CHEXIAO")) {
                        msgType = "[消息已撤回]";
                    }
                } else if (lastMsg.getType().equals("4")) {
                    if (lastMsg.getState().equals("NORMAL")) {
                        msgType = "[文章链接] " + lastMsg.getData();
                    }
                } else if (lastMsg.getType().equals("5")) {
                    if (lastMsg.getState().equals("NORMAL")) {
                        msgType = "[提问链接] " + lastMsg.getData();
                    }
                } else if (lastMsg.getType().equals("6")) {
                    if (lastMsg.getState().equals("NORMAL")) {
                        msgType = "[通知链接] " + lastMsg.getData();
                    }
                }
                viewHolder.msgTv.setText(unReadNum + name + msgType);
                Calendar msgDate = Calendar.getInstance();
                msgDate.setTime(new Date(lastMsg.getTime()));
                // Time label cut from ymdhm's layout: the same day takes characters from 11 on
                // (HH:mm), a day-of-month one less in the same month gives the yesterday label,
                // the same year takes 5 to 10 (MM-dd), and other years 0 to 10 (yyyy-MM-dd).
                if (currDate.get(Calendar.YEAR) == msgDate.get(Calendar.YEAR)) {
                    if (currDate.get(Calendar.MONTH) == msgDate.get(Calendar.MONTH)) {
                        if (currDate.get(Calendar.DAY_OF_MONTH) == msgDate.get(Calendar.DAY_OF_MONTH)) {
                            viewHolder.timeTv.setText(ymdhm.format(new Date(lastMsg.getTime())).substring(11));
                        } else if (currDate.get(Calendar.DAY_OF_MONTH) - msgDate.get(Calendar.DAY_OF_MONTH) == 1) {
                            viewHolder.timeTv.setText("昨天");
                        } else {
                            viewHolder.timeTv.setText(ymdhm.format(new Date(lastMsg.getTime())).substring(5, 10));
                        }
                    } else {
                        viewHolder.timeTv.setText(ymdhm.format(new Date(lastMsg.getTime())).substring(5, 10));
                    }
                } else {
                    viewHolder.timeTv.setText(ymdhm.format(new Date(lastMsg.getTime())).substring(0, 10));
                }
            } else {
                viewHolder.msgTv.setVisibility(View.GONE);
                viewHolder.timeTv.setVisibility(View.GONE);
            }
            // The red point shows for unread chat or for any nonzero article, question or notice
            // count set by syncCnts.
            viewHolder.redPoint.setVisibility((unRead > 0 || team.getArtCnt() > 0 || team.getQuizCnt() > 0 || team.getNotCnt() > 0) ? View.VISIBLE : View.GONE);
            return view;
        }

        /**
         * Row views kept in the row's tag so a reused row skips the findViewById lookups.
         */
        private class ViewHolder {
            ImageView headImg;
            View redPoint;
            TextView timeTv;
            TextView nameTv;
            TextView msgTv;
        }
    }

    /**
     * Refreshes counts right away and then every 300000 ms (five minutes); an interrupt only cuts
     * the sleep short.
     */
    private class AqnThread extends Thread {
        public void run() {
            while (isRun) {
                try {
                    syncCnts();
                    Thread.sleep(300000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every 60000 ms, once a student id and school address are known and community is 1: starts a
     * team sync until teamRefresh marks one done, then pings an open socket with "1" under
     * switchTimer, or asks for an auth code when no socket is connected.
     */
    private class WebSocketThread extends Thread {
        public void run() {
            while (isRun) {
                try {
                    if (Utils.isNoEmpty(iApp.getLastStuId()) && Utils.isNoEmpty(iApp.getSchoolIp())) {
                        if (!isSyncT && iApp.getCommunity() == 1 && teamSyncEnd) {
                            syncTeam();
                        }
                        if (iApp.getCommunity() == 1) {
                            if (wsManager != null && wsManager.isWsConnected()) {
                                // The timer is armed before the ping so that a fast reply finds it
                                // running and can cancel it.
                                switchTimer.start();
                                wsManager.sendMessage("1");
                            } else {
                                isSync = false;
                                syncCode();
                            }
                        }
                    }
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
