/*
 * Lists the lessons of the current course that are marked deleted and lets the user restore one.
 * onCreate loads the course's lessons through Course.current, and CourseListAdapter keeps only
 * those with isDel equal to 1. Tapping a lesson from the history term only shows a toast; any
 * other lesson opens a confirmation dialog whose confirm button calls syncLessonAct, which
 * requests the lesson's data from the school server, stores it, clears the deleted flag and posts
 * a result code to MyHandler, which rebuilds the list and reports success or failure.
 */
package cn.cyronex.iat.interaction.past;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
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
import cn.cyronex.iat.R;
import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.utils.MyHttpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeletedActivity extends AppCompatActivity {


    @InjectView(R.id.img_back)
    ImageView imgBack;
    @InjectView(R.id.subject_name)
    TextView subjectName;
    @InjectView(R.id.lesson_list)
    ListView lessonList;

    private CourseListAdapter adapter;
    private IatApplication iApp;
    /**
     * Holds the latest restore dialog so its button listeners can dismiss it; each tap on a row
     * replaces it with a new Dialog.
     */
    private Dialog hdialog;
    /**
     * Results from the network callbacks arrive here as what codes: 0 for a completed restore, -2
     * for any failure.
     */
    private Handler handler;

    @OnClick(R.id.img_back)
    public void onClick(View view){
        switch (view.getId()){
            case R.id.img_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_deleted);
       iApp=(IatApplication) getApplication();
        getSupportActionBar().hide();
        ButterKnife.inject(this);
        // Created before any row can be tapped, so sync callbacks always find it set.
        handler = new MyHandler(this);

        // Relies on Course.current being set before this activity starts.
        subjectName.setText(Course.current.getCourseName());
        Map<Integer, String> periodStaMap = DataModule.instance.getPeriodStaMap();
        // The history term loads lessons with argument 2 and every other term with 1; the adapter
        // then filters either list down to deleted lessons.
        if(!Course.current.getTermId().equals("history")) {
            adapter = new CourseListAdapter(Course.current.getLessons(iApp.getEachDBManager(),1, periodStaMap), this);
        }else{
            adapter = new CourseListAdapter(Course.current.getLessons(iApp.getEachDBManager(),2, periodStaMap), this);
        }
        lessonList.setAdapter(adapter);

        lessonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast goes through ListView because parent is typed as AdapterView;
                // getItemAtPosition returns the adapter's Lesson for that row.
                final Lesson lesson= (Lesson) ListView.class.cast(parent).getItemAtPosition(position);

                // History lessons cannot be restored from here, so only a toast is shown and no
                // dialog opens.
                if(lesson!=null&&lesson.getTermId().equals("history")){
                    Toast.makeText(DeletedActivity.this, "数据已删除,学校尚未安装《互动课堂校园版云服务器》该功能暂时不能使用，请待系统升级后重试!", Toast.LENGTH_LONG).show();
                }else if(lesson!=null) {
                    // The lesson detail dialog layout is reused as a confirmation: sub_name
                    // becomes the title, class_room the message, ziliao the cancel button and
                    // close the confirm button, with the teacher line hidden.
                    hdialog = new Dialog(DeletedActivity.this, R.style.Dialog_FS);
                    View view2 = LayoutInflater.from(DeletedActivity.this).inflate(R.layout.lesson_detailed_dialog, null);
                    TextView ziliao = (TextView) view2.findViewById(R.id.ziliao);       //资料
                    TextView subname =  (TextView) view2.findViewById(R.id.sub_name);         //课程名
                    TextView classroom = (TextView) view2.findViewById(R.id.class_room);       //教室
                    TextView tea_name = (TextView) view2.findViewById(R.id.tea_name);         //老师名
                    TextView close = (TextView) view2.findViewById(R.id.close);
                    subname.setText("恢复数据");
                    classroom.setText("该课时数据已删除,点击确定按钮恢复数据！");
                    tea_name.setVisibility(View.GONE);
                    ziliao.setText("取消");
                    close.setText("确定");
                    ziliao.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hdialog.dismiss();
                        }
                    });
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //还原数据
                            Toast.makeText(DeletedActivity.this, "开始恢复数据！", Toast.LENGTH_SHORT).show();
                            // The outcome is reported later through handler messages, not in this
                            // listener.
                            syncLessonAct(lesson);
                            hdialog.dismiss();
                        }
                    });
                    hdialog.setContentView(view2);
                    hdialog.setCanceledOnTouchOutside(true);
                    hdialog.show();
                }
            }
        });
    }

    /**
     * 课时同步
     */
    private void syncLessonAct(final Lesson lesson) {
        // Both last-sync times are fixed at 0; for a lesson id of 42 the query ends
        // lesson_id=42&last_sync_time2=0&last_sync_time=0.
        String url = String.format("http://%s/student/syncAct?lesson_id=%s&last_sync_time2=%d&last_sync_time=%d", iApp.getSchoolIp(), lesson.getLessonId(), 0, 0);
        MyHttpUtils.getInstance().get(url,iApp, this, new MyHttpUtils.OnListener() {
            @Override
            public void onSuccess(String responseStr) {
                try {
                    // Order matters: the acts are stored first, then the deleted flag is cleared,
                    // then the list is refreshed. If anything here throws, the failure toast is
                    // shown and the lesson stays deleted.
                    DataModule.instance.updateLessonAct(responseStr, lesson, DeletedActivity.this, iApp.getUserDataPath());
                    lesson.setDel(0,iApp.getEachDBManager());
                    // Raised only when storing the data and clearing the delete flag both
                    // succeeded, since an exception in either skips to the catch.
                    CourseActivity.refreshStat=1;
                    // UI updates are left to the handler rather than done inside the HTTP
                    // callback.
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-2);
                }
            }

            @Override
            public void onFailed() {
                handler.sendEmptyMessage(-2);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping all pending messages keeps a late sync result from touching this activity after
        // it is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Static with a weak reference so a queued message does not keep the activity in memory;
     * handleMessage ignores messages once the activity is gone or finishing.
     */
    private static class MyHandler extends Handler {
        private WeakReference<DeletedActivity> activityWeakReference;

        public MyHandler(DeletedActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeletedActivity parent = activityWeakReference.get();
            if(parent==null||parent.isFinishing())
                return;
            if(msg.what==0){
                Map<Integer, String> periodStaMap = DataModule.instance.getPeriodStaMap();
                // A new adapter is built from freshly loaded lessons so its filter runs again and
                // drops lessons no longer marked deleted.
                parent.adapter = parent.new CourseListAdapter(Course.current.getLessons(parent.iApp.getEachDBManager(),1, periodStaMap), parent);
                parent.lessonList.setAdapter(parent.adapter);
                parent.adapter.notifyDataSetChanged();
                Toast.makeText(parent, "同步成功！", Toast.LENGTH_SHORT).show();
            }
            else if(msg.what==-2){
                Toast.makeText(parent, "同步该课时下的资料失败，请检查网络连接！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class CourseListAdapter extends BaseAdapter {

        /**
         * Holds only the deleted lessons copied from the caller's list; for example lessons with
         * isDel values 0, 1, 0, 1, 1 leave three rows, and any value other than 1 counts as not
         * deleted.
         */
        private List<Lesson> lessons = new ArrayList<Lesson>();
        private Context context;

        public CourseListAdapter(List<Lesson> lessons, Context context) {
            for(int i=0;i<lessons.size();i++){
                if(lessons.get(i).getIsDel()==1)
                    this.lessons.add(lessons.get(i));
            }
            this.context = context;
        }

        @Override
        public int getCount() {
            return lessons.size();
        }

        @Override
        public Object getItem(int position) {
            return lessons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Lesson lesson = lessons.get(position);
            ViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lesson_item, null, false);
                viewHolder = new ViewHolder();
                viewHolder.number = (TextView) convertView.findViewById(R.id.lesson_item_num);
                viewHolder.week = (TextView) convertView.findViewById(R.id.lesson_item_week);
                viewHolder.time = (TextView) convertView.findViewById(R.id.lesson_item_time);
                viewHolder.redPoint = convertView.findViewById(R.id.red_point);
                viewHolder.date = (TextView) convertView.findViewById(R.id.lesson_date);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

                // The red dot and time are hidden on every bind so recycled rows never show them.
                if (lesson != null) {
                    viewHolder.redPoint.setVisibility(View.GONE);
                    viewHolder.week.setText(lesson.getWeekday());
                    viewHolder.time.setVisibility(View.GONE);
                    // A sequence number of 0 falls back to the 1-based row position: seqNum 0 at
                    // position 2 shows 3, while seqNum 7 shows 7.
                    viewHolder.number.setText(lesson.getSeqNum() != 0 ? lesson.getSeqNum() + "" : "" + (position + 1));
                    // History dates keep only their first 16 characters, so they must be at least
                    // that long.
                    if(lesson.getTermId().equals("history")) {
                        viewHolder.date.setText(lesson.getDate().substring(0, 16));
                    }else {
                        viewHolder.date.setText(lesson.getDate());
                    }
                    // Every row number gets the deleted-lesson icon style.
                    viewHolder.number.setBackgroundResource(R.drawable.lesson_del_icon_style);
                }
            return convertView;

        }

        private class ViewHolder {
            TextView number;
            TextView week;
            TextView time;
            TextView date;
            View redPoint;
        }
    }
}
