package cn.cyronex.iat.interaction.present;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.InputIp;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.bean.Persent;
import cn.cyronex.iat.interaction.bean.Term;
import cn.cyronex.iat.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 课堂页：列出当前学期今天的课次，选中一节并输入教室电脑地址 (host:port) 后进入实时课堂
 */
public class PresentFragment extends Fragment {
    public static PresentFragment current;
    /**
     * 最近连接过的教室电脑，最新的在前，只保存在内存中
     */
    private static final List<InputIp> inputIps = new ArrayList<>();

    private IatApplication iApp;
    private TextView termText;
    private TextView selectedText;
    private TextView emptyText;
    private EditText ipEdit;
    private final List<Lesson> lessons = new ArrayList<>();
    private final Map<String, Course> courses = new HashMap<>();
    private LessonAdapter adapter;
    private Lesson selected;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.present_fragment, container, false);
        iApp = (IatApplication) getActivity().getApplication();
        termText = (TextView) view.findViewById(R.id.present_term);
        selectedText = (TextView) view.findViewById(R.id.present_selected);
        emptyText = (TextView) view.findViewById(R.id.present_empty);
        ipEdit = (EditText) view.findViewById(R.id.present_ip);
        ListView listView = (ListView) view.findViewById(R.id.present_list);
        adapter = new LessonAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                select(lessons.get(position));
            }
        });
        view.findViewById(R.id.present_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enter();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    /**
     * 重新读取当前学期今天的课次。界面尚未创建时什么也不做，创建后会再调用一次
     */
    public void refresh() {
        if (adapter == null)
            return;
        lessons.clear();
        courses.clear();
        termText.setText("");
        if (DataModule.instance != null && iApp.getEachDBManager() != null && Utils.isNoEmpty(iApp.getCurrTermId())) {
            Term term = DataModule.instance.getCurrTerm(iApp.getEachDBManager());
            if (term != null)
                termText.setText(term.getTermName());
            for (Course course : DataModule.instance.getAllCourses(iApp.getEachDBManager()))
                courses.put(course.getCourseId(), course);
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            for (Lesson lesson : DataModule.instance.getAllLessons(iApp.getEachDBManager())) {
                if (lesson.getIsDel() == 0 && lesson.getDate() != null && lesson.getDate().startsWith(today)
                        && courses.containsKey(lesson.getCourseId()))
                    lessons.add(lesson);
            }
            Collections.sort(lessons, new Comparator<Lesson>() {
                @Override
                public int compare(Lesson l1, Lesson l2) {
                    return l1.getStaNum() - l2.getStaNum();
                }
            });
        }
        if (selected != null && !lessons.contains(selected))
            select(null);
        emptyText.setVisibility(lessons.size() > 0 ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    private String roomName(Lesson lesson) {
        String name = DataModule.instance.getClassRoomMap().get(lesson.getClassRoomId());
        return name == null ? "" : name;
    }

    /**
     * 选中一节课；若最近连接过这间教室的电脑，就填入它的地址
     */
    private void select(Lesson lesson) {
        selected = lesson;
        if (lesson == null) {
            selectedText.setText("请选择今天要进入的课程");
        } else {
            String room = roomName(lesson);
            selectedText.setText(courses.get(lesson.getCourseId()).getCourseName() + "  " + room);
            for (InputIp inputIp : inputIps) {
                if (inputIp.getRoomName().equals(room)) {
                    ipEdit.setText(inputIp.getIp());
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void enter() {
        if (selected == null) {
            Toast.makeText(getActivity(), "请先选择要进入的课程", Toast.LENGTH_SHORT).show();
            return;
        }
        String ip = ipEdit.getText().toString().trim();
        int colon = ip.lastIndexOf(':');
        if (colon <= 0 || !ip.substring(colon + 1).matches("\\d{1,5}")) {
            Toast.makeText(getActivity(), "请输入教室电脑地址，如 192.168.1.10:8081", Toast.LENGTH_SHORT).show();
            return;
        }
        Course course = courses.get(selected.getCourseId());
        Course.current = course;
        Lesson lesson = course.getLesson(selected.getLessonId(), iApp.getEachDBManager());
        Lesson.current = lesson != null ? lesson : selected;

        InputIp inputIp = new InputIp(ip, roomName(selected), System.currentTimeMillis());
        inputIps.remove(inputIp);
        inputIps.add(0, inputIp);

        Persent.current = new Persent(course.getCourseName(), course.getClazz(), course.getTeacherName(),
                ip.substring(0, colon), System.currentTimeMillis(), course.getTeacherId(),
                iApp.getSchoolIp(), ip.substring(colon + 1));
        startActivity(new Intent(getActivity(), PersentLessonActivity.class));
    }

    private class LessonAdapter extends BaseAdapter {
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
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.present_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.present_item_icon);
                holder.subject = (TextView) convertView.findViewById(R.id.present_item_subject);
                holder.period = (TextView) convertView.findViewById(R.id.present_item_period);
                holder.room = (TextView) convertView.findViewById(R.id.present_item_room);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Lesson lesson = lessons.get(position);
            holder.subject.setText(courses.get(lesson.getCourseId()).getCourseName());
            String sta = DataModule.instance.getPeriodStaMap().get(lesson.getStaNum());
            String end = DataModule.instance.getPeriodEndMap().get(lesson.getEndNum());
            holder.period.setText("第" + lesson.getStaNum() + "-" + lesson.getEndNum() + "节  "
                    + (sta == null ? "" : sta) + "-" + (end == null ? "" : end));
            holder.room.setText(roomName(lesson));
            convertView.setBackgroundColor(selected != null && lesson.equals(selected) ? Color.parseColor("#DCEBFB") : Color.WHITE);
            // 图标与往期课程一致：assets/Subject<idx>.png
            InputStream inputStream = null;
            try {
                inputStream = getActivity().getAssets().open(String.format(Locale.getDefault(), "Subject%d.png",
                        DataModule.instance.getCourseIcon(lesson.getCourseId())));
                holder.icon.setImageBitmap(BitmapFactory.decodeStream(inputStream));
            } catch (IOException e) {
                holder.icon.setImageResource(R.drawable.pic_loading);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView subject;
            TextView period;
            TextView room;
        }
    }
}
