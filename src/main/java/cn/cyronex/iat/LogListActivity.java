/*
 * Shows the sync log kept in IatApplication, newest first. onCreate copies the shared log list
 * under its lock, sorts the copy by time in descending order and hands it to LogListAdapter. The
 * adapter turns each entry's number into a name through logName and shows the result and the time.
 * An empty log hides the list and shows an empty-state view instead.
 */
package cn.cyronex.iat;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyronex.iat.bean.LogBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 同步日志：每种同步（1登录验证，2课堂同步，3活动同步）最近一次的结果，新的在前
 */
public class LogListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.log_list_activity);
        getSupportActionBar().hide();
        IatApplication iApp = (IatApplication) getApplication();

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        List<LogBean> logs;
        // The copy is taken under the list's lock, so sorting and display work on a snapshot.
        // Sorting the shared list itself would reorder it while other threads add to it.
        synchronized (iApp.getLogs()) {
            logs = new ArrayList<>(iApp.getLogs());
        }
        Collections.sort(logs, new Comparator<LogBean>() {
            @Override
            public int compare(LogBean lhs, LogBean rhs) {
                // Comparing rhs to lhs gives descending order; entries at times 100 and 200 come
                // out as 200, then 100.
                return rhs.getTime().compareTo(lhs.getTime());
            }
        });
        ListView listView = (ListView) findViewById(R.id.log_list);
        listView.setAdapter(new LogListAdapter(this, logs));
        if (logs.size() <= 0) {
            listView.setVisibility(View.GONE);
            findViewById(R.id.log_empty).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any number other than 1, 2 or 3 falls back to the generic name.
     */
    private static String logName(int num) {
        switch (num) {
            case 1:
                return "登录验证";
            case 2:
                return "课堂同步";
            case 3:
                return "活动同步";
            default:
                return "同步";
        }
    }

    public class LogListAdapter extends BaseAdapter {
        private Context context;
        private List<LogBean> logs;
        /**
         * One formatter per adapter, reused for every row that getView fills.
         */
        private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        public LogListAdapter(Context context, List<LogBean> logs) {
            this.context = context;
            this.logs = logs;
        }

        @Override
        public int getCount() {
            return logs.size();
        }

        @Override
        public Object getItem(int position) {
            return logs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row is reused as it is. Every field on it is set again below, so no stale
            // text from an earlier entry stays visible.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.log_item, viewGroup, false);
            }
            LogBean log = logs.get(position);
            ((TextView) view.findViewById(R.id.log_name)).setText(logName(log.getNum()));
            TextView state = (TextView) view.findViewById(R.id.log_state);
            state.setText(log.isSuccess() ? "成功" : "失败");
            // ARGB colours: opaque green for success, opaque red for failure.
            state.setTextColor(log.isSuccess() ? 0xFF388E3C : 0xFFD32F2F);
            ((TextView) view.findViewById(R.id.log_time)).setText(format.format(new Date(log.getTime())));
            return view;
        }
    }
}
