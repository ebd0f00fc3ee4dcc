/*
 * Shows the course list for one term and lets the user switch terms. refresh() is the single entry
 * point: it runs init() to set up the term label and its picker from DataModule.instance and the
 * application's term id, then builds a new PastListAdapter over that module's courses. onResume
 * calls refresh. The picker's confirm button also calls it, after reloading DataModule for the
 * chosen term. Tapping a row stores the course in the static Course.current, which onResume reads
 * again when the user comes back from CourseActivity.
 */
package cn.cyronex.iat.interaction.past;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.Term;
import cn.cyronex.iat.utils.Utils;

import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PastFragment extends Fragment {
    /**
     * Application object, cast in onCreate. init, the row click and onResume all read or change
     * the term id, school address, paths and managers through it.
     */
    private IatApplication iApp;
    /**
     * Replaced by a new instance on every successful refresh.
     */
    private PastListAdapter adapter;
    private TextView chooseTerm;
    private ListView pastListView;
    public static PastFragment current;

    /**
     * Builds the term label and picker only when Utils.isNoEmpty accepts the school address. The
     * label then shows the term whose id equals the application's term id and becomes clickable.
     * Without such a term it shows a fixed label and is disabled. When the address check fails,
     * the label is only disabled and keeps its current text.
     */
    private void init() {
        if (Utils.isNoEmpty(iApp.getSchoolIp())) {
            final List<Term> terms = DataModule.instance.getTerms();
            // Built in the same order as terms, so a wheel position is also an index into terms
            // when the choice is confirmed.
            final List<String> termNames = new ArrayList<>();

            for (int i = 0; i < terms.size(); i++) {
                termNames.add(terms.get(i).getTermName());
            }

            Term term = null;
            // There is no break, so if several terms share the id, the last one sets the label and
            // becomes the selected term.
            for (int i = 0; i < terms.size(); i++) {
                if (iApp.getTermId().equals(terms.get(i).getTermId())) {
                    chooseTerm.setText(terms.get(i).getTermName());
                    term = terms.get(i);
                }
            }

            if (term != null) {
                chooseTerm.setEnabled(true);
                // Final copy so the anonymous click listener can capture it.
                final Term selectedTerm = term;

                // Each init call replaces this listener, so a tap uses the terms and names from
                // the latest refresh.
                chooseTerm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens only while the application's update list is empty;
                        // otherwise the tap does nothing.
                        if (iApp.getUpdates().size() <= 0) {
                            final Dialog chooseTermDialog = new Dialog(getContext(), R.style.Dialog_FS);
                            LayoutInflater mInflater = LayoutInflater.from(getContext());
                            View layout = mInflater.inflate(R.layout.term_choose_layout, null);

                            final WheelView wheelView = (WheelView) layout.findViewById(R.id.term_view);
                            TextView sure = (TextView) layout.findViewById(R.id.term_sure);

                            wheelView.setWheelAdapter(new ArrayWheelAdapter(getContext()));
                            wheelView.setWheelData(termNames);
                            // Preselects the current term by matching its name; with duplicate
                            // names the last match is selected.
                            for (int i = 0; i < termNames.size(); i++) {
                                if (selectedTerm.getTermName().equals(termNames.get(i)))
                                    wheelView.setSelection(i);
                            }

                            wheelView.setSkin(WheelView.Skin.Holo);

                            // The dialog is placed at the bottom of the screen and uses the given
                            // window animation style.
                            Window window = chooseTermDialog.getWindow();
                            window.setGravity(Gravity.BOTTOM);
                            window.setWindowAnimations(R.style.mystyle);
                            chooseTermDialog.show();

                            sure.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The old id and module instance are kept; comparing the
                                    // instance after the reload is how a failed load is detected.
                                    String previousTermId = iApp.getTermId();
                                    DataModule previous = DataModule.instance;
                                    // The label and the application's term id switch before the
                                    // reload. If it fails, only the id is rolled back, and the
                                    // refresh() that follows rewrites the label from that restored
                                    // id.
                                    chooseTerm.setText(terms.get(wheelView.getCurrentPosition()).getTermName());
                                    iApp.setTermId(terms.get(wheelView.getCurrentPosition()).getTermId());

                                    try {
                                        // DataModule is reloaded for the newly chosen term before
                                        // refresh(), so the list reads that term's courses. On
                                        // failure the error is printed, the previous term id is
                                        // restored, and refresh() still runs.
                                        DataModule.init(Utils.getDataPath(getContext()), iApp, getContext(),0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // init keeps the old instance when the new one fails to load.
                                    if (DataModule.instance == previous) {
                                        iApp.setTermId(previousTermId);
                                    }

                                    // Rebuilds label, picker and list from whatever
                                    // DataModule.instance is now, new or old.
                                    refresh();
                                    chooseTermDialog.dismiss();
                                }
                            });

                            chooseTermDialog.setContentView(layout);
                            chooseTermDialog.setCanceledOnTouchOutside(true);
                            chooseTermDialog.show();
                        }
                    }
                });
            } else {
                chooseTerm.setText("当前学期");
                chooseTerm.setEnabled(false);
            }
        } else {
            chooseTerm.setEnabled(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onCreateView, onResume or refresh touch iApp.
        iApp = (IatApplication) getContext().getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the translucent status bar flag on the hosting activity's window.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View view = inflater.inflate(R.layout.past_fragment, container, false);
        chooseTerm = (TextView) view.findViewById(R.id.choose_term);
        pastListView = (ListView) view.findViewById(R.id.past_list);

        pastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The static Course.current hands the tapped course to CourseActivity, and
                // onResume reads it again on return.
                Course.current = (Course) ((ListView) parent).getItemAtPosition(position);
                if (Course.current != null) {
                    // Makes a folder named by the course id under the user data path before the
                    // activity opens.
                    Utils.makeDir(iApp.getUserDataPath() + "/" + Course.current.getCourseId());
                    Intent intent = new Intent(getContext(), CourseActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Placeholder image added beside the list in its parent. setEmptyView shows it, and hides
        // the list, while the adapter is null or empty, which includes the time before the first
        // refresh.
        ImageView img = new ImageView(getContext());
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImageResource(R.drawable.empty_data);
        ((ViewGroup) pastListView.getParent()).addView(img, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pastListView.setEmptyView(img);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference so it does not keep a destroyed fragment reachable; a newer
        // fragment already in the slot (restart) stays.
        if (current == this) current = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return from CourseActivity, the last opened course gets setFlag with the manager from
        // getEachDBManager before the list is rebuilt.
        if (Course.current != null)
            Course.current.setFlag(iApp.getEachDBManager());
        refresh();
    }

    /**
     * Any exception from init or the adapter build is printed and swallowed, leaving the previous
     * adapter in place. The list is only replaced when DataModule.instance is not null.
     */
    public void refresh() {
        try {
            init();
            if (DataModule.instance != null){
                adapter = new PastListAdapter(DataModule.instance.getCourses(), getContext());
                pastListView.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter over a course list. Each row shows the name, the teacher, a last-update stamp, an
     * unread dot and an icon read from assets.
     */
    public class PastListAdapter extends BaseAdapter {
        /**
         * Taken once when the adapter is built, so "today" means the day of the last refresh, not
         * of each getView call.
         */
        private Date currDate = Calendar.getInstance().getTime();
        private List<Course> courses;
        private Context context;
        /**
         * Shared calendar that is reset to currDate for every row before comparing.
         */
        private Calendar curr = Calendar.getInstance();

        public PastListAdapter(List<Course> courses, Context context) {
            this.courses = courses;
            this.context = context;
        }

        @Override
        public int getCount() {
            return courses.size();
        }

        @Override
        public Object getItem(int position) {
            return courses.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are list positions, not course ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New calendar per row, set below to the course's last update time.
            Calendar mCalendar = Calendar.getInstance();
            ViewHolder viewHolder;
            InputStream inputStream = null;
            Course item = courses.get(position);

            // Recycles convertView: inflation and view lookups happen only for new rows, and the
            // holder rides in the view's tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.course_item, null);

                viewHolder.icon = (ImageView) convertView.findViewById(R.id.subject_item_icon);
                viewHolder.redPoint = convertView.findViewById(R.id.red_point);
                viewHolder.subject = (TextView) convertView.findViewById(R.id.item_clazz_subject);
                viewHolder.teacher = (TextView) convertView.findViewById(R.id.item_clazz_teacher);
                viewHolder.clazz = (TextView) convertView.findViewById(R.id.item_clazz_clazz);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (item != null) {
                viewHolder.subject.setText(item.getCourseName());
                viewHolder.teacher.setText(item.getTeacherName());

                long lastUpdateTime = item.getLastUpdateTime();
                mCalendar.setTime(new Date(lastUpdateTime));

                curr.setTime(currDate);
                // On the same calendar day as currDate, the row shows hour:minute, with minutes
                // under 10 zero-padded, so hour 9 and minute 5 give 9:05. Other days show
                // month-day.
                if (curr.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR) &&
                        curr.get(Calendar.MONTH) == mCalendar.get(Calendar.MONTH) && curr.get(Calendar.DAY_OF_MONTH) == mCalendar.get(Calendar.DAY_OF_MONTH)) {
                    viewHolder.clazz.setText(mCalendar.get(Calendar.HOUR_OF_DAY) + ":" + (mCalendar.get(Calendar.MINUTE) < 10 ? ("0" + mCalendar.get(Calendar.MINUTE)) : mCalendar.get(Calendar.MINUTE)));
                } else {
                    // Calendar months are 0-based, hence the +1. Months 1 to 9 get a leading zero,
                    // and in this branch days under 10 do too. Months 10 to 12 print month and day
                    // as plain numbers.
                    if (mCalendar.get(Calendar.MONTH) + 1 < 10) {
                        viewHolder.clazz.setText("0" + (mCalendar.get(Calendar.MONTH) + 1) + "-" + (mCalendar.get(Calendar.DATE) < 10 ? ("0" + mCalendar.get(Calendar.DATE)) : (mCalendar.get(Calendar.DAY_OF_MONTH))));
                    } else {
                        viewHolder.clazz.setText((mCalendar.get(Calendar.MONTH) + 1) + "-" + (mCalendar.get(Calendar.DAY_OF_MONTH)));
                    }
                }


                // Courses with the term id "history" never show the unread dot. Other courses show
                // it while getReaded() returns 0.
                if (item.getTermId().equals("history"))
                    viewHolder.redPoint.setVisibility(View.GONE);
                else
                    viewHolder.redPoint.setVisibility(item.getReaded() == 0 ? View.VISIBLE : View.GONE);

                try {
                    // Reads Subject<n>.png from assets, where n is the icon index; index 3 reads
                    // Subject3.png. Any failure is ignored and the image view keeps what it
                    // showed. The stream is closed in finally.
                    inputStream = context.getResources().getAssets().open(String.format("Subject%d.png", item.getIconIdx()));
                    viewHolder.icon.setImageBitmap(BitmapFactory.decodeStream(inputStream));
                } catch (Exception e) {

                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            // ignore this exception
                        }
                    }
                }
            }

            return convertView;
        }

        /**
         * Keeps one row's child views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView icon;
            View redPoint;
            TextView subject;
            TextView teacher;
            TextView clazz;
        }
    }
}
