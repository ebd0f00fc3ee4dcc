/*
 * Lets the user score either the other groups or the other students within a min to max range,
 * then sends the scores over the socket. onCreate reads the mode, the range and the list from the
 * intent bundle. findView gathers nine fixed rows, and each list entry fills one row by index; the
 * user's own group or own row gets no input box. Submitting runs groupMark, which checks every
 * editable row, writes valid scores back into the beans and emits them as a MARK event. The
 * server's acknowledgement becomes a toast through hiteHandler, and a success closes the screen.
 */
package cn.cyronex.iat.interaction.present;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.interaction.bean.Group;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.bean.Score;
import cn.cyronex.iat.interaction.bean.StudentMark;
import cn.cyronex.iat.interaction.bean.StudentScore;
import cn.cyronex.iat.utils.Utils;

import com.google.gson.Gson;
import com.koushikdutta.async.http.socketio.Acknowledge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组间互评Activity
 */
public class GroupMarkActivity extends AppCompatActivity {
    /**
     * max and min bound every accepted score; groups is used when type is "group", studentMarks
     * otherwise, and the other list stays null.
     */
    private int max,min;private List<Group> groups;private List<StudentMark> studentMarks;
    private String type;
    @InjectView(R.id.max_min)     TextView maxMin;        //分数范围
    @InjectView(R.id.group_item_Scroll)     ScrollView groupItemScroll;
    @InjectView(R.id.submit_mark)     TextView submitMark;    //提交分数
    /**
     * Parallel arrays of nine rows filled by findView: index i in each array belongs to the same
     * row, and list entry i is shown in row i, so a list can use at most nine rows.
     */
    private LinearLayout[] layouts;
    private TextView[] ids;             //组id
    private TextView[] names;           //组成员
    private EditText[] marks;           //组分数
    private Dialog edialog;
    private IatApplication iApp ;
    /**
     * Points at the live activity from onCreate until onDestroy, so it is null whenever no
     * instance is running.
     */
    public static GroupMarkActivity instance = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_group_mark);
        ButterKnife.inject(this);
        getSupportActionBar().hide();
        instance = this;
        iApp = (IatApplication) getApplication();

        // The bundle carries max, min and type, plus the list under "groups" or "students"
        // depending on type; any type other than "group" takes the student path.
        Bundle bundle =getIntent().getBundleExtra("group");
        max = bundle.getInt("max");min = bundle.getInt("min");type = bundle.getString("type");
        if(type.equals("group")){
            groups  = (List<Group>) bundle.getSerializable("groups");
        }else{
            studentMarks  = (List<StudentMark>) bundle.getSerializable("students");
        }
        // findView must run before the loops below, which index into the row arrays it creates.
        findView();
        if (type.equals("group")){
            // Only rows backed by a group are made visible; rows past the list size keep the state
            // the layout declares.
            for (int i=0;groups!=null&&i<groups.size();i++){
                layouts[i].setVisibility(View.VISIBLE);
                Group group = groups.get(i);
                // The group matching Lesson.current's group id gets a distinct background and,
                // below, no score box.
                if(group.getId().equals(Lesson.current.getGroupId())){
                    ids[i].setBackgroundResource(R.drawable.group_shape3);
                }else{
                    ids[i].setBackgroundResource(R.drawable.group_shape2);
                }
                ids[i].setText(group.getId());
                // Joins member names with the Chinese enumeration comma: ["A","B","C"] gives
                // "A、B、C", with no separator after the last name.
                String gn = "";
                for (int j=0;j<group.getNames().length;j++){
                    gn +=group.getNames()[j];
                    if(j!=group.getNames().length-1){
                        gn += "、";
                    }
                }
                names[i].setText(gn);
                // The current group and groups not flagged markable get no input box; groupMark
                // skips the same rows when validating.
                if(group.getId().equals(Lesson.current.getGroupId())||!group.isMarkable()){
                    marks[i].setVisibility(View.GONE);
                }else{
                    marks[i].setEnabled(true);marks[i].setHint("输入分值");
                    // The hint is hidden while the box has focus and restored when it loses focus;
                    // gaining focus also clears any error left by a failed submit.
                    marks[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(!hasFocus){
                                ((TextView)v).setHint("输入分值");
                            }else{
                                ((TextView)v).setHint("");
                                ((TextView)v).setError(null);
                            }

                        }
                    });
                    // Copied into a final local so the watcher can reach its own row; each row
                    // gets its own watcher.
                    final int position = i;
                    marks[i].addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        // This clears any typed value above max; values below min are left for
                        // groupMark to reject. With min 0 and max 10,
                        // typing "1" stays but "12" is cleared. Clearing fires this watcher again,
                        // but empty text skips the parse, so the callback does not repeat.
                        @Override
                        public void afterTextChanged(Editable s) {
                            String score = marks[position].getText().toString();
                            if (Utils.isNoEmpty(score)){
                                int f = Integer.parseInt(score);
                                if(f>max){
                                    marks[position].setText("");
                                }
                            }
                        }
                    });
                }
            }
            maxMin.setText("请为其他组评分！ "+min+" ~ "+max+" 分");
        }else{
            // Student mode: the group id column is hidden and each row shows one student's name.
            for (int i=0;studentMarks!=null&&i<studentMarks.size();i++){
                layouts[i].setVisibility(View.VISIBLE);
                ids[i].setVisibility(View.GONE);
                StudentMark mark = studentMarks.get(i);
                names[i].setText(mark.getName());
                // The row whose student number equals iApp.getLastStuId() gets no input box;
                // groupMark and the payload skip that row too.
                if(mark.getStudentNo().equals(iApp.getLastStuId())){
                    marks[i].setVisibility(View.GONE);
                }else{
                    marks[i].setEnabled(true);marks[i].setHint("输入分值");
                    marks[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(!hasFocus){
                                ((TextView)v).setHint("输入分值");
                            }else{
                                ((TextView)v).setHint("");
                                ((TextView)v).setError(null);
                            }

                        }
                    });
                    final int position = i;
                    marks[i].addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        // Same rule as the group watcher: only values above max are cleared here.
                        @Override
                        public void afterTextChanged(Editable s) {
                            String score = marks[position].getText().toString();
                            if (Utils.isNoEmpty(score)){
                                int f = Integer.parseInt(score);
                                if(f>max){
                                    marks[position].setText("");
                                }
                            }
                        }
                    });
                }
            }
            maxMin.setText("请为其他同学评分！ "+min+" ~ "+max+" 分");
        }
    }
    /**
     * Row i in each array is bound to the view ids numbered i+1, so index 0 maps to group_lay1,
     * id1, names1 and mark1.
     */
    private void findView(){
        layouts=new LinearLayout[9];
        layouts[0]=(LinearLayout)findViewById(R.id.group_lay1);
        layouts[1]=(LinearLayout)findViewById(R.id.group_lay2);
        layouts[2]=(LinearLayout)findViewById(R.id.group_lay3);
        layouts[3]=(LinearLayout)findViewById(R.id.group_lay4);
        layouts[4]=(LinearLayout)findViewById(R.id.group_lay5);
        layouts[5]=(LinearLayout)findViewById(R.id.group_lay6);
        layouts[6]=(LinearLayout)findViewById(R.id.group_lay7);
        layouts[7]=(LinearLayout)findViewById(R.id.group_lay8);
        layouts[8]=(LinearLayout)findViewById(R.id.group_lay9);
        ids=new TextView[9];
        ids[0]=(TextView)findViewById(R.id.id1);
        ids[1]=(TextView)findViewById(R.id.id2);
        ids[2]=(TextView)findViewById(R.id.id3);
        ids[3]=(TextView)findViewById(R.id.id4);
        ids[4]=(TextView)findViewById(R.id.id5);
        ids[5]=(TextView)findViewById(R.id.id6);
        ids[6]=(TextView)findViewById(R.id.id7);
        ids[7]=(TextView)findViewById(R.id.id8);
        ids[8]=(TextView)findViewById(R.id.id9);
        names=new TextView[9];
        names[0]=(TextView)findViewById(R.id.names1);
        names[1]=(TextView)findViewById(R.id.names2);
        names[2]=(TextView)findViewById(R.id.names3);
        names[3]=(TextView)findViewById(R.id.names4);
        names[4]=(TextView)findViewById(R.id.names5);
        names[5]=(TextView)findViewById(R.id.names6);
        names[6]=(TextView)findViewById(R.id.names7);
        names[7]=(TextView)findViewById(R.id.names8);
        names[8]=(TextView)findViewById(R.id.names9);
        marks=new EditText[9];
        marks[0]=(EditText)findViewById(R.id.mark1);
        marks[1]=(EditText)findViewById(R.id.mark2);
        marks[2]=(EditText)findViewById(R.id.mark3);
        marks[3]=(EditText)findViewById(R.id.mark4);
        marks[4]=(EditText)findViewById(R.id.mark5);
        marks[5]=(EditText)findViewById(R.id.mark6);
        marks[6]=(EditText)findViewById(R.id.mark7);
        marks[7]=(EditText)findViewById(R.id.mark8);
        marks[8]=(EditText)findViewById(R.id.mark9);
    }
    /**
     * Closes the soft keyboard using the submit button's window token, then groupMark validates
     * and sends.
     */
    @OnClick({ R.id.submit_mark})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.submit_mark:
                ((InputMethodManager) GroupMarkActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).
                        hideSoftInputFromWindow(submitMark.getWindowToken(), 0);
                groupMark();
                break;
        }
    }
    private void groupMark(){
        // isStop stays true only if every checked row passes; the first failing row sets it false
        // and ends the loop, so later rows are not checked on that submit.
        boolean isStop = true;
        if(type.equals("group")){
            for (int i=0;groups!=null&&i<groups.size();i++){
                if(!groups.get(i).getId().equals(Lesson.current.getGroupId())&&groups.get(i).isMarkable()){
                    String score = marks[i].getText()+"";
                    try {
                        // A row fails when empty or outside min..max inclusive: with min 5 and max
                        // 10, "3" fails and is cleared with an error, while "5" and "10" pass.
                        if(score==""||TextUtils.isEmpty(score)||Integer.parseInt(score)<min||Integer.parseInt(score)>max){
                            marks[i].setText("");marks[i].setError("请输入正确的分数");isStop = false;break;
                        }else{
                            // The parsed score is written into the Group itself, and the payload
                            // loop below reads it back from there.
                            groups.get(i).setScore(Integer.parseInt(score));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            for (int i=0;studentMarks!=null&&i<studentMarks.size();i++){
                // Every student except the current one is checked; this mode has no markable flag.
                if(!studentMarks.get(i).getStudentNo().equals(iApp.getLastStuId())){
                    String score = marks[i].getText()+"";
                    try {
                        if(score==""||TextUtils.isEmpty(score)||Integer.parseInt(score)<min||Integer.parseInt(score)>max){
                            marks[i].setText("");marks[i].setError("请输入正确的分数");isStop = false;break;
                        }else{
                            studentMarks.get(i).setScore(Integer.parseInt(score));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        // Nothing is sent while any row failed; the user corrects it and submits again.
        if (!isStop) return;
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray scoresjsonArray ;
            if(type.equals("group")){
                List<Score> gScores = new ArrayList<>();
                for (int i=0;groups!=null&&i<groups.size();i++){
                    // The payload takes every group except the current one, including groups not
                    // flagged markable, each with the score its Group bean holds at this point.
                    if(!groups.get(i).getId().equals(Lesson.current.getGroupId())){
                        Score s = new Score();
                        s.setGroup(groups.get(i).getId());
                        s.setScore(groups.get(i).getScore());
                        gScores.add(s);
                    }
                }
                // Gson turns the bean list into JSON text, which is reparsed into an org.json
                // JSONArray so it can be nested under the "scores" key.
                scoresjsonArray = new JSONArray(new Gson().toJson(gScores));
            }
            else{
                List<StudentScore> gScores = new ArrayList<>();
                for (int i=0;studentMarks!=null&&i<studentMarks.size();i++){
                    if(!studentMarks.get(i).getStudentNo().equals(iApp.getLastStuId())){
                        StudentScore s = new StudentScore();
                        s.setStudentNo(studentMarks.get(i).getStudentNo());
                        s.setScore(studentMarks.get(i).getScore());
                        gScores.add(s);
                    }
                }
                scoresjsonArray = new JSONArray(new Gson().toJson(gScores));
            }
            jsonObject.put("scores",scoresjsonArray);
        } catch (JSONException e) {
            e.printStackTrace(); return;
        }
        // Emits only when PersentLessonActivity's socket client exists; otherwise the submit ends
        // here with no message. The event argument is a one-element array holding the object with
        // "scores".
        if (PersentLessonActivity.client !=null)
            PersentLessonActivity.client.emit("MARK", new JSONArray().put(jsonObject), new Acknowledge() {
                @Override
                public void acknowledge(JSONArray arguments) {
                    JSONObject obj;
                    try {
                        // The first acknowledgement argument must be a JSONObject with an int
                        // "code"; 0 means success.
                        obj = (JSONObject)arguments.get(0);
                        // A nonzero code shows nothing and leaves the screen open.
                        if (obj.getInt("code") == 0){
                            hite("评分成功！");
                        }
                    } catch (Exception e) {
                        // Any exception while reading the reply, such as a missing element or a
                        // missing code field, shows a failure toast and closes the screen.
                        hite("打分失败！");finish();
                    }
                }
            });
    }
    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that created the activity; hite uses it to show toasts and finish from the acknowledgement
     * callback.
     */
    private Handler hiteHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            if(msg.obj == null) return;
            Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
            // Only the exact success text closes the screen; the failure path calls finish itself.
            if(((String)msg.obj).equals("评分成功！") ){
                finish();
            }
        }

    };
    /**
     * Queues the text for hiteHandler instead of touching views directly, so callers on any thread
     * can use it.
     */
    public void hite(String hite) {
        Message msg = hiteHandler.obtainMessage();
        msg.obj = hite;
        hiteHandler.sendMessage(msg);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        // Drops queued messages so no toast is shown and finish is not called after the activity
        // is destroyed.
        hiteHandler.removeCallbacksAndMessages(null);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is intercepted; held-key repeats go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            edialog =new Dialog(this, R.style.Dialog_FS);
            LayoutInflater inflater = LayoutInflater.from(this);
            // Reuses the lesson detail dialog layout: sub_name becomes the title, class_room the
            // question, tea_name is hidden, ziliao acts as cancel and close as confirm.
            View diaView = inflater.inflate(R.layout.lesson_detailed_dialog, null);
            TextView ziliao = (TextView) diaView.findViewById(R.id.ziliao);
            TextView subName = (TextView) diaView.findViewById(R.id.sub_name);
            TextView classRoom = (TextView) diaView.findViewById(R.id.class_room);
            TextView teaName = (TextView) diaView.findViewById(R.id.tea_name);
            TextView close = (TextView) diaView.findViewById(R.id.close);
            subName.setText("退出打分");
            classRoom.setText("你当前还未给其他组打分，确定退出？");
            teaName.setVisibility(View.GONE);
            ziliao.setText("取消");
            close.setText("确定");
            ziliao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    edialog.dismiss();
                }
            });
            // Confirm leaves the screen without sending any scores.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    edialog.dismiss();
                    finish();
                }
            });
            edialog.setContentView(diaView);
            // Touching outside the dialog dismisses it, the same as cancel.
            edialog.setCanceledOnTouchOutside(true);
            edialog.show();
            // Returning true consumes the back press, so the screen stays open until the user
            // picks confirm.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
