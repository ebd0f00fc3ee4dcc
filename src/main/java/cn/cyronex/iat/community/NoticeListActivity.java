/*
 * Shows the current team's notices in a list, newest first, and keeps them in step with the school
 * server. On creation the adapter is bound to the team's stored notices, and syncNotice pulls
 * newer articles page by page from a last-sync timestamp. For teams with at least 20 stored
 * notices, a footer loads older ones from the local database on a background executor. Network
 * callbacks and the background loader report back through MyHandler message codes: -1 failure, 1
 * sort and refresh, 2 page loaded, 3 nothing more.
 */
package cn.cyronex.iat.community;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.MainActivity;
import cn.cyronex.iat.R;
import cn.cyronex.iat.community.bean.Notice;
import cn.cyronex.iat.community.bean.Team;
import cn.cyronex.iat.utils.MyHttpUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListActivity extends AppCompatActivity {

    @InjectView(R.id.img_back)
    ImageView imgBack;
    @InjectView(R.id.notice_listview)
    ListView noticeListview;

    private IatApplication iApp;
    private Handler handler;
    /**
     * Only assigned when the load-more footer is built, and messages 2 and 3 only come from that
     * footer's loader.
     */
    private TextView load;
    private NoticeListAdapter adapter;
    /**
     * The adapter slices this pattern's output by fixed character positions, so changing the
     * pattern breaks those substrings.
     */
    private SimpleDateFormat ymdhm;

    /**
     * Fetches articles newer than the team's notice sync time, stores unseen ones and advances the
     * sync time, repeating while the server returns full pages of 20.
     */
    private void syncNotice() {
        String url = String.format("http://%s/student/articleList?teamId=%s&last_sync_time=%s&type=%s", iApp.getSchoolIp(), Team.current.getTeamId(), Team.current.getNoticeLastTime(), "NOTICE");
        MyHttpUtils.getInstance().get(url, iApp, this, new MyHttpUtils.OnListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsq = new JSONObject(result);
                    // If the response holds no articles, no refresh message is sent, but the
                    // unread count is still cleared below.
                    if (jsq.has("articles") && jsq.optJSONArray("articles").length() > 0) {
                        JSONArray jsArr = jsq.optJSONArray("articles");
                        // A page of exactly 20 is treated as full, so another request follows; any
                        // shorter page ends the chain.
                        if (jsArr.length() == 20) {
                            for (int i = 0; i < jsArr.length(); i++) {
                                JSONObject jso = jsArr.optJSONObject(i);
                                Notice n = new Notice(jso);
                                // Skips notices already in the team's list, so a page that
                                // overlaps the previous sync point adds no duplicates.
                                if (!Team.current.getNotices(iApp.getEachDBManager()).contains(n)) {
                                    Team.current.addNotice(n, iApp.getEachDBManager());
                                }
                                // The last article's time becomes the new sync point, so the next
                                // request resumes after this page instead of fetching it again.
                                if (i==jsArr.length()-1){
                                    Team.current.updateNoticeLastTime(iApp.getEachDBManager(),n.getTime());
                                }
                            }
                            syncNotice();
                        } else {
                            for (int i = 0; i < jsArr.length(); i++) {
                                JSONObject jso = jsArr.optJSONObject(i);
                                Notice n = new Notice(jso);
                                if (!Team.current.getNotices(iApp.getEachDBManager()).contains(n)) {
                                    Team.current.addNotice(n, iApp.getEachDBManager());
                                }
                                if (i==jsArr.length()-1){
                                    Team.current.updateNoticeLastTime(iApp.getEachDBManager(),n.getTime());
                                }
                            }
                        }
                        // Sent once per non-empty page, so a chain of three pages sorts and
                        // refreshes the list three times.
                        handler.sendEmptyMessage(1);
                    }
                    // Runs after any response that parsed, whether or not it held articles.
                    Team.current.setNotCnt(0);
                } catch (JSONException e) {
                    if (iApp.isApkInDebug()) {
                        System.out.println("***" + "NoticeList通知列表json");
                    }
                    // Refreshes with whatever was stored before the parse error, then shows the
                    // failure toast.
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(-1);
                }
            }

            @Override
            public void onFailed() {
                handler.sendEmptyMessage(-1);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);
        ButterKnife.inject(this);

        this.iApp = (IatApplication) getApplication();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        handler = new MyHandler(this);
        ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The adapter reads the list that getNotices returns, so notices added to it later show
        // after notifyDataSetChanged.
        adapter = new NoticeListAdapter(Team.current.getNotices(iApp.getEachDBManager()), this);
        noticeListview.setAdapter(adapter);
        noticeListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row, added without data, yields null here, so tapping it opens
                // nothing; the chosen notice is passed only through the static Notice.current, the
                // intent carries no extras.
                Notice.current = (Notice) ((ListView) parent).getItemAtPosition(position);
                if (Notice.current != null) { // 不为空的时候，跳转到通知详情页面
                    Intent intent = new Intent(NoticeListActivity.this, NoticeActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The footer is added only if at least 20 notices are stored when the screen opens;
        // shorter lists never get load-more.
        if (Team.current.getNotices(iApp.getEachDBManager()).size() >= 20) {// 如果通知不少于20条要添加加载更多功能
            View footView = LayoutInflater.from(this).inflate(R.layout.question_foot, null);
            load = (TextView) footView.findViewById(R.id.question_loading_tv);
            load.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    load.setText("加载中...");
                    // The current list size is the database offset, so the query skips rows
                    // already shown; with 20 shown it asks for rows 20 to 39.
                    final int offset = Team.current.getNotices(iApp.getEachDBManager()).size();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // Runs on MainActivity's executor; any failure is swallowed and the
                            // footer keeps showing the loading text.
                            try {
                                Thread.sleep(500);
                                // Uses the SQL LIMIT "offset,count" form, starting after the
                                // notices already in the list.
                                Cursor cursor = iApp.getEachDBManager().rawQuery("notice", null, "team_id = ?", new String[]{Team.current.getTeamId()}, "time desc", offset + ",20");
                                final List<Notice> past = new ArrayList<>();
                                while (cursor.moveToNext()) {
                                    past.add(new Notice(cursor));
                                }
                                cursor.close();
                                // The list is changed on the UI thread, where the adapter reads it.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int i = 0;
                                        for (Notice n : past) {
                                            // Counts only notices that addPastNotice accepts, so
                                            // rows already in the list do not count as loaded.
                                            if (Team.current.addPastNotice(n)) {
                                                i++;
                                            }
                                        }
                                        // For example, 27 stored rows with 20 shown give 7 new
                                        // notices: the list refreshes now and message 2 with arg1
                                        // 7 follows after 1.5 seconds.
                                        if (i > 0) {
                                            adapter.notifyDataSetChanged();
                                            Message msg = new Message();
                                            msg.arg1 = i;
                                            msg.what = 2;
                                            handler.sendMessageDelayed(msg, 1500);
                                        } else {
                                            // No new notices: after one second message 3 hides the
                                            // footer.
                                            handler.sendEmptyMessageDelayed(3, 1000);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                if (iApp.isApkInDebug()) {
                                    System.out.println("***" + "NoticeList加载更多notice");
                                }
                            }
                        }
                    };
                    // If the executor is null the task never runs and the footer stays on the
                    // loading text.
                    if (MainActivity.executorService != null) {
                        MainActivity.executorService.execute(r);
                    }
                }
            });
            noticeListview.addFooterView(footView);
        }

        // Runs after the adapter is set, so the first refresh message finds a bound adapter.
        syncNotice();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending delayed messages and posted runnables so they do not update views after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity alive;
     * messages are ignored once it has been collected.
     */
    private class MyHandler extends Handler {
        private WeakReference<NoticeListActivity> activityWeakReference;

        public MyHandler(NoticeListActivity noticeListActivity) {
            activityWeakReference = new WeakReference<>(noticeListActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            NoticeListActivity activity = activityWeakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case -1:
                        Toast.makeText(NoticeListActivity.this,"通知列表更新失败，请检查网络连接！",Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        // Orders notices by time, largest first; equal times compare as 0, so the
                        // sort keeps their current order.
                        Collections.sort(Team.current.getNotices(iApp.getEachDBManager()), new Comparator<Notice>() {

                            public int compare(Notice o1, Notice o2) {
                                if (o1.getTime() > o2.getTime()) {
                                    return -1;
                                } else if (o1.getTime() == o2.getTime()) {
                                    return 0;
                                } else {
                                    return 1;
                                }
                            }
                        });
                        adapter.notifyDataSetChanged();
                        break;
                    case 2: {
                        adapter.notifyDataSetChanged();
                        // Fewer than 20 new notices means the database ran out, so the footer is
                        // hidden; a full 20 may leave more and resets the label.
                        if (msg.arg1 < 20) {
                            load.setVisibility(View.GONE);
                        } else {
                            load.setText("点击加载更多");
                        }
                        Toast.makeText(NoticeListActivity.this, "加载成功", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 3: {
                        // Reached only when a load-more query added nothing.
                        load.setVisibility(View.GONE);
                        Toast.makeText(NoticeListActivity.this, "没有更多内容", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Renders each notice's creator, title, body and a time label whose format depends on how
     * close the notice is to the adapter's creation date.
     */
    public class NoticeListAdapter extends BaseAdapter {
        private List<Notice> notices;
        private Context context;
        private Calendar currDate;

        public NoticeListAdapter(List<Notice> notices, Context context) {
            this.notices = notices;
            this.context = context;
            currDate = Calendar.getInstance();
            // Captured once, so "today" in getView means the day the adapter was built, not the
            // day each row is drawn.
            currDate.setTime(Calendar.getInstance().getTime());
        }

        public int getCount() {
            return notices.size();
        }

        public Object getItem(int position) {
            return notices.get(position);
        }

        public long getItemId(int position) {
            // The row position serves as the id; notices carry no stable id here.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Notice notice = notices.get(position);
            ViewHolder viewHolder;
            // Recycled rows reuse their cached ViewHolder, so every field is set again below to
            // overwrite the previous notice's text.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.notice_item, null, false);
                viewHolder.createrName = (TextView) convertView.findViewById(R.id.creater_name);
                viewHolder.noticeTime = (TextView) convertView.findViewById(R.id.notice_time);
                viewHolder.noticeData = (TextView) convertView.findViewById(R.id.notice_data);
                viewHolder.noticeTitle = (TextView) convertView.findViewById(R.id.notice_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.createrName.setText(notice != null ? notice.getCreaterName() : "");
            // A null notice or an empty title falls back to the generic "通知" title.
            if (notice != null && notice.getTitle() != null && !TextUtils.isEmpty(notice.getTitle())) {
                viewHolder.noticeTitle.setText(notice.getTitle());
            }else{
                viewHolder.noticeTitle.setText("通知");
            }
            viewHolder.noticeData.setText(notice != null ? notice.getData() : "");
            Calendar c = Calendar.getInstance();
            if (notice != null) {
                Date date = new Date(notice.getTime());
                c.setTime(date);
                // Same day shows only the time "HH:mm" from character 11; same year but another
                // day shows "MM-dd" from characters 5 to 10; another year shows the full
                // "yyyy-MM-dd".
                if (currDate.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
                    if (currDate.get(Calendar.MONTH) == c.get(Calendar.MONTH)) {
                        if (currDate.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH)) {
                            viewHolder.noticeTime.setText(ymdhm.format(new Date(notice.getTime())).substring(11));
                        } else {
                            viewHolder.noticeTime.setText(ymdhm.format(new Date(notice.getTime())).substring(5, 10));
                        }
                    } else {
                        viewHolder.noticeTime.setText(ymdhm.format(new Date(notice.getTime())).substring(5, 10));
                    }
                } else {
                    viewHolder.noticeTime.setText(ymdhm.format(new Date(notice.getTime())).substring(0, 10));
                }
            }
            return convertView;
        }

        /**
         * Caches the row's four TextViews in the view's tag, so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView noticeTime;
            TextView createrName;
            TextView noticeData;
            TextView noticeTitle;
        }
    }

    /**
     * Also wired by the generated injector's click listener; the id check limits it to the back
     * image.
     */
    @OnClick(R.id.img_back)
    public void onViewClicked(View view) {
        if (view.getId() == R.id.img_back) {
            finish();
        }
    }
}
