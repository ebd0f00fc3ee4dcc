/*
 * Shows one community question with its two-level reply thread, and handles replying, voting,
 * accepting, deleting and favouriting. The question sits in the static Question.current, which is
 * either set by the caller or fetched by syncQuestion from the quiz_id extra. initData must then
 * run before any reply page is requested, because it creates the adapter. Each request reports to
 * MyHandler under a numeric code: the positive code on success and its negative on failure.
 * ReplyListAdapter draws the shared comments list and sends row clicks back through ReplyResult,
 * and images in the WebView body are decoded into numbered files under tmp2 for full-screen
 * viewing.
 */
package cn.cyronex.iat.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.MainActivity;
import cn.cyronex.iat.R;
import cn.cyronex.iat.community.bean.Comment;
import cn.cyronex.iat.community.bean.Question;
import cn.cyronex.iat.community.view.MyExpandableListView;
import cn.cyronex.iat.community.view.MyWebView;
import cn.cyronex.iat.interaction.common.ImageViewActivity;
import cn.cyronex.iat.own.Student;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Back, quote, favourite, question delete and the reply button all route into the single onClick
 * switch below.
 */
public class QuestionActivity extends AppCompatActivity implements View.OnClickListener {

    @InjectView(R.id.img_back)
    ImageView imgBack;
    //引用
    @InjectView(R.id.quote)
    ImageView quote;
    //问答标题
    @InjectView(R.id.question_title)
    TextView questionTitle;
    //创建人昵称
    @InjectView(R.id.creater_nickname)
    TextView createrNickname;
    //创建时间
    @InjectView(R.id.time)
    TextView time;
    //问题状态
    @InjectView(R.id.close_state)
    TextView closeState;
    //问题内容
    @InjectView(R.id.question_wv)
    MyWebView questionWv;
    //问题删除
    @InjectView(R.id.question_delete)
    ImageView questionDelete;
    //收藏数量
    @InjectView(R.id.favorite_num)
    TextView favoriteNum;
    //回复列表
    @InjectView(R.id.reply_list)
    TextView replyList;
    //回复按钮
    @InjectView(R.id.reply)
    TextView reply;
    //回复列表
    @InjectView(R.id.reply_listview)
    MyExpandableListView replyListview;
    //标签
    @InjectView(R.id.labels)
    TextView labels;
    /**
     * The favourite icon. It is disabled together with favoriteNum while a favourite toggle
     * request is pending.
     */
    @InjectView(R.id.favorite_img)
    ImageView favoriteImg;
    /**
     * Uses the pattern yyyy-MM-dd HH:mm. Callers cut fixed character ranges out of this string, so
     * changing the pattern breaks the substring offsets used for same-day and same-year display.
     */
    private SimpleDateFormat ymdhm;
    private IatApplication iApp;
    /**
     * The confirmation dialog for deleting or accepting a reply. It is rebuilt on each request and
     * kept in a field so the button listeners can dismiss it.
     */
    private Dialog dialog;
    private Dialog ddialog;//删除提问确认框
    private Handler handler;// 事件响应器
    /**
     * Owned by the activity and handed by reference to ReplyListAdapter. Adding or removing
     * entries here, followed by notifyDataSetChanged, is how the list on screen changes.
     */
    private List<Comment> comments = new ArrayList<>();//回复评论列表
    /**
     * Rebuilt with the page number whenever page changes.
     */
    private String replyUri;//回复列表的uri
    /**
     * Captured once in onCreate. Every timestamp is compared against it to choose how much of the
     * date to show, so the reference day stays fixed while the screen remains open.
     */
    private Calendar currDate;//当前时间
    private ReplyListAdapter adapter;//回复列表适配器
    /**
     * The reply input layout. It is inflated on first use and reused by every later popup.
     */
    private View commentView = null;
    private PopupWindow commentPopup = null;//回复弹出pop
    private EditText comment_edit;//回复的内容
    private TextView comment_send;//回复发布按钮
    /**
     * The one-based page of top-level replies most recently requested. The footer label increments
     * it.
     */
    private int page = 1;
    /**
     * The question id from the launching intent. Null means the caller already set
     * Question.current.
     */
    private String quizId;
    /**
     * Distinct image keys from the WebView, in the order they were first seen. A key's index is
     * the number in its tmp2/art<index>.png file name.
     */
    private List<String> images;

    /**
     * 处理网络请求结果
     */
    private class MyHandler extends Handler {
        // 对Activity的弱引用
        private WeakReference<QuestionActivity> activityWeakReference;

        /**
         * Handler's no-argument constructor binds to the looper of the thread that creates it.
         * onCreate creates this one on the main thread, so every case below runs there and may
         * touch views.
         */
        public MyHandler(QuestionActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * Dispatches on msg.what, which is the code given to request or submitComment. Failures
         * arrive as the negated code from onFailed and carry no payload.
         */
        @Override
        public void handleMessage(Message msg) {
            QuestionActivity qActivity = activityWeakReference.get();
            // Returns early once the activity has been garbage collected.
            if (qActivity == null)
                return;
            switch (msg.what) {
                case -1://问题详情加载失败
                    Toast.makeText(QuestionActivity.this, "连接失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                    break;
                case 1://问题详情加载成功
                    // Code 1 comes only from syncQuestion. The fetched question is rendered first
                    // because initData creates the adapter and the footer that the reply-page
                    // result in code 10 uses.
                    initData();
                    request(replyUri, 10, null, 0);
                    break;
                case 10://数据加载成功
                    try {
                        JSONObject data = new JSONObject((String) msg.obj);
                        // Parses one page of top-level replies. Comments already in the list, as
                        // judged by contains, are skipped, so reloading a page does not duplicate
                        // rows.
                        if (data.has("comments") && data.optJSONArray("comments").length() > 0) {
                            JSONArray jsonComment = data.optJSONArray("comments");
                            for (int i = 0; i < jsonComment.length(); ++i) {
                                JSONObject ob = jsonComment.optJSONObject(i);
                                Comment comment = new Comment(ob, "-1");
                                if (!comments.contains(comment))
                                    comments.add(comment);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // A page with fewer than 20 replies, or none, is treated as the last page.
                        // For example, 7 replies hide the footer, while exactly 20 keep it visible
                        // with the load-more text.
                        if (data.optJSONArray("comments") == null || data.optJSONArray("comments").length() < 20){
                            load.setVisibility(View.GONE);
                            return;
                        }
                        load.setVisibility(View.VISIBLE);
                        load.setText("点击加载更多");
                    } catch (JSONException e) {
                        if (iApp.isApkInDebug()) {
                            System.out.println("***question评论列表json问题");
                        }
                    }
                    break;
                case -10://回复列表加载失败
                    Toast.makeText(QuestionActivity.this, "回复列表加载失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                    break;
                case 20://删除提问成功
                    Toast.makeText(QuestionActivity.this, "提问删除成功！", Toast.LENGTH_SHORT).show();
                    // Removes the deleted question from QuestionListActivity's static questions
                    // list, then closes this screen.
                    if (QuestionListActivity.questions.contains(Question.current))
                        QuestionListActivity.questions.remove(Question.current);
                    finish();
                    break;
                case -20://删除提问失败
                    Toast.makeText(QuestionActivity.this, "删除提问失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                    break;
                case 30://收藏成功
                    // Code 30 means the toggle sent from onClick succeeded, so the state flips
                    // from its value at send time. A favourited question becomes unfavourited and
                    // its count drops by one; otherwise the count rises by one and the flag is
                    // set.
                    if (Question.current.getIsfavorite() == 1) {//取消收藏
                        Question.current.setIsfavorite(0);
                        favoriteNum.setTextColor(Color.parseColor("#1296db"));
                        favoriteImg.setImageResource(R.drawable.shoucang_n);
                        Question.current.setFavoriteNum(Question.current.getFavoriteNum() - 1);
                    } else {//收藏
                        favoriteNum.setTextColor(Color.parseColor("#707070"));
                        favoriteImg.setImageResource(R.drawable.shoucang_p);
                        Question.current.setFavoriteNum(Question.current.getFavoriteNum() + 1);
                        Question.current.setIsfavorite(1);
                    }
                    favoriteNum.setText(Question.current.getFavoriteNum() + "");
                    // Re-enables the favourite controls that onClick disabled, so only one toggle
                    // is in flight at a time.
                    favoriteImg.setEnabled(true);
                    favoriteNum.setEnabled(true);
                    break;
                case -30://收藏失败
                    // isfavorite is unchanged on failure, so the message names the action that was
                    // attempted.
                    Toast.makeText(QuestionActivity.this, Question.current.getIsfavorite() == 1 ? "取消收藏失败，请稍后重试！" : "收藏失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                    favoriteImg.setEnabled(true);
                    favoriteNum.setEnabled(true);
                    break;
                case 40://回复成功
                    Toast.makeText(QuestionActivity.this, "回复成功", Toast.LENGTH_SHORT).show();
                    hideSoftInput(QuestionActivity.this, comment_edit.getWindowToken());
                    try {
                        JSONObject data = new JSONObject((String) msg.obj);
                        //当前用户信息
                        Student student = iApp.getStudent();
                        Comment comment;
                        //评论成功，追加数据
                        if (msg.arg1 == 1) {
                            // Builds the row locally from the current student and the typed text
                            // instead of reloading the list. Only articleId comes from the
                            // response, and vote counts start at zero.
                            comment = new Comment(data.optString("articleId"), iApp.getLastStuId(), student.getTruename(),
                                    student.getHeadPicUrl(), comment_edit.getText().toString(), System.currentTimeMillis(), 0, 0, 0, 0, "-1");
                            comments.add(comment);
                            Question.current.setReplyNum(Question.current.getReplyNum() + 1);
                            replyList.setText("评论列表(" + Question.current.getReplyNum() + ")");
                        }
                        //回复成功，填充数据
                        else {
                            Comment c = (Comment) msg.getData().getSerializable("com");
                            comment = new Comment(data.optString("articleId"), iApp.getLastStuId(), student.getTruename(),
                                    student.getHeadPicUrl(), comment_edit.getText().toString(), System.currentTimeMillis(), 0, 0, 0, 0, c.getCommentId());
                            // The new child is added only when that parent's children were already
                            // loaded. Otherwise it appears when the parent is next expanded and
                            // its replies are fetched.
                            if (c.getComments() != null) {
                                c.getComments().add(comment);
                            }
                        }
                        // The draft is cleared only after the Comment above has copied the typed
                        // text.
                        comment_edit.setText("");
                        comment_send.setEnabled(true);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        comment_send.setEnabled(true);
                        if (iApp.isApkInDebug()) {
                            System.out.println("***question评论json问题");
                        }
                    }
                    break;
                case -70://顶失败
                    Toast.makeText(QuestionActivity.this, "顶失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                    break;
                case 50://删除回复成功
                    // arg1 is the type passed to onDelAccept: 1 for a top-level reply, and any
                    // other value for a nested one.
                    Comment c = (Comment) msg.getData().getSerializable("com");
                    //一级回复删除
                    if (msg.arg1 == 1) {
                        if (comments.contains(c)) {
                            comments.remove(c);
                            // The question's reply count changes only for top-level deletions.
                            Question.current.setReplyNum(Question.current.getReplyNum() - 1);
                            replyList.setText("评论列表(" + Question.current.getReplyNum() + ")");
                        }
                        adapter.notifyDataSetChanged();
                    }
                    //二级回复删除
                    else {
                        // A nested reply is removed from whichever parent's loaded child list
                        // contains it.
                        for (int i = 0; i < comments.size(); ++i) {
                            if (comments.get(i).getComments() != null && comments.get(i).getComments().contains(c))
                                comments.get(i).getComments().remove(c);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case -50://删除回复失败
                    Toast.makeText(QuestionActivity.this, "回复删除失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                    break;
                case 60://采纳回复成功
                    Toast.makeText(QuestionActivity.this, "采纳回复成功！", Toast.LENGTH_SHORT).show();
                    Comment c1 = (Comment) msg.getData().getSerializable("com");
                    // Accepting moves the reply to the front: the entry with the same commentId is
                    // removed and c1 is inserted at index 0. Once the state is CLOSED,
                    // getGroupView labels position 0 as accepted.
                    for (int i = 0; i < comments.size(); ++i) {
                        if (comments.get(i).getCommentId().equals(c1.getCommentId())) {
                            comments.remove(i);
                            break;
                        }
                    }
                    comments.add(0, c1);
                    // Closing the question locally takes effect without a refetch. From here on,
                    // onTop, onLow and the content tap refuse to act, and delete icons are hidden
                    // on the next bind.
                    Question.current.setState("CLOSED");
                    adapter.notifyDataSetChanged();
                    closeState.setText("已关闭");
                    break;
                case -60://采纳回复失败
                    Toast.makeText(QuestionActivity.this, "采纳回复失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                    break;
                case 70://顶成功
                    Comment c2 = (Comment) msg.getData().getSerializable("com");
                    // topState 1 records an up vote and 2 a down vote. Either one blocks any
                    // further vote on this comment.
                    c2.setTopState(1);
                    c2.setTopNum(c2.getTopNum() + 1);
                    adapter.notifyDataSetChanged();
                    break;
                // -40 is sent both by a failed reply submission and by a failed nested-reply fetch
                // in request, so this toast can also follow an expand that could not load.
                // comment_send stays null until the reply popup has been opened once, hence the
                // null check.
                case -40://回复失败
                    if (comment_send != null)
                        comment_send.setEnabled(true);
                    Toast.makeText(QuestionActivity.this, "回复失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                    break;
                case 80://踩成功
                    Comment c3 = (Comment) msg.getData().getSerializable("com");
                    c3.setTopState(2);
                    c3.setLowNum(c3.getLowNum() + 1);
                    adapter.notifyDataSetChanged();
                    break;
                case -80://踩失败
                    Toast.makeText(QuestionActivity.this, "踩失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Fields must be injected right after setContentView, before any view field below is
        // touched.
        ButterKnife.inject(this);
        getSupportActionBar().hide();
        iApp = ((IatApplication) getApplication());
        quizId = getIntent().getStringExtra("quiz_id");
        ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        handler = new MyHandler(this);
        currDate = Calendar.getInstance();
        currDate.setTime(Calendar.getInstance().getTime());
        imgBack.setOnClickListener(this);
        // Deletes the image cache directory and recreates it empty, so art<N>.png files from an
        // earlier question cannot be opened for this question's images.
        Utils.deleteDir(new File(iApp.getUserDataPath() + "/tmp2"));
        Utils.makeDir(iApp.getUserDataPath() + "/tmp2");
        images = new ArrayList<>();
        // Without quiz_id the caller has already set Question.current, so the screen renders at
        // once. Otherwise rendering waits for code 1 from syncQuestion.
        if (quizId == null) {
            initData();
            request(replyUri, 10, null, 0);
        }else {
            syncQuestion();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Question.current is shared static state. After this screen closes, any code that reads
        // it sees null.
        Question.current = null;
        Utils.deleteDir(new File(iApp.getUserDataPath() + "/tmp2"));
        // Drops queued results, so no late response is handled after the activity has gone.
        handler.removeCallbacksAndMessages(null);
    }

    private void initData() {
        // Built with the current page before the first reply request, which callers issue right
        // after initData returns.
        replyUri = String.format("http://%s/student/articleComment?articleId=%s&page=%s", iApp.getSchoolIp(), Question.current.getQuestionId(), page);
        // initView must run before the adapter is attached, because it fills the header and adds
        // the footer that handler code 10 toggles.
        initView();
        // The adapter shares the comments list by reference. These callbacks are where row clicks
        // turn into requests.
        adapter = new ReplyListAdapter(comments, QuestionActivity.this, new ReplyResult() {
            @Override
            public void onReply(Comment comment) {
                // Type 2 opens the reply popup for a nested reply to this comment.
                if (comment != null)
                    liveCommentEdit(QuestionActivity.this, reply, 2, comment);
            }

            @Override
            public void onTop(Comment comment) {
                if (comment != null) {
                    // A vote is refused when the question is closed or when the user has already
                    // voted either way, so each comment takes at most one vote from this screen.
                    if (Question.current.getState().equals("CLOSED")) {
                        Toast.makeText(QuestionActivity.this, "提问已关闭,不可操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (comment.getTopState() == 1) {//已顶
                        Toast.makeText(QuestionActivity.this, "你已经顶过", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (comment.getTopState() == 2) {//已踩
                        Toast.makeText(QuestionActivity.this, "你已经踩过", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Up vote: optType praise, result code 70.
                    String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s", iApp.getSchoolIp(), comment.getCommentId(), "praise");
                    request(uri, 70, comment, 0);
                }
            }

            @Override
            public void onLow(Comment comment) {
                if (comment != null) {
                    if (Question.current.getState().equals("CLOSED")) {
                        Toast.makeText(QuestionActivity.this, "提问已关闭,不可操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (comment.getTopState() == 1) {//已顶
                        Toast.makeText(QuestionActivity.this, "你已经顶过", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (comment.getTopState() == 2) {//已踩
                        Toast.makeText(QuestionActivity.this, "你已经踩过", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Down vote: optType criticize, result code 80.
                    String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s", iApp.getSchoolIp(), comment.getCommentId(), "criticize");
                    request(uri, 80, comment, 0);
                }
            }

            @Override
            public void onDelAccept(final Comment comment, final boolean flag, final int type) {
                dialog = new Dialog(QuestionActivity.this, R.style.Dialog_FS);
                View view1 = LayoutInflater.from(QuestionActivity.this).inflate(R.layout.lesson_detailed_dialog, null);
                // Reuses a generic dialog layout: sub_name holds the title, class_room the
                // message, ziliao the cancel button and close the confirm button, while tea_name
                // is hidden.
                TextView tv1 = (TextView) view1.findViewById(R.id.ziliao);
                TextView tv2 = (TextView) view1.findViewById(R.id.sub_name);
                TextView tv3 = (TextView) view1.findViewById(R.id.class_room);
                TextView tv4 = (TextView) view1.findViewById(R.id.tea_name);
                TextView tv5 = (TextView) view1.findViewById(R.id.close);
                tv2.setText(flag ? "删除回复" : "采纳答案");
                tv3.setText(flag ? "确定删除该回复？" : "确定设置该回复为最佳答案？");
                tv4.setVisibility(View.GONE);
                tv1.setText("取消");
                tv5.setText("确定");
                tv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                tv5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (comment != null) {
                            if (flag) {//true为删除，false为采纳
                                // Deleting a reply uses optType forbid with code 50; accepting
                                // uses elite with code 60.
                                String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s", iApp.getSchoolIp(), comment.getCommentId(), "forbid");
                                request(uri, 50, comment, type);
                            } else {
                                String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s", iApp.getSchoolIp(), comment.getCommentId(), "elite");
                                request(uri, 60, comment, type);
                            }
                            dialog.dismiss();
                        }
                    }
                });
                dialog.setContentView(view1);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
        replyListview.setAdapter(adapter);
    }

    /**
     * Every call site in the adapter checks the comment for null before calling these methods.
     */
    private interface ReplyResult {
        void onReply(Comment comment);

        void onTop(Comment comment);

        void onLow(Comment comment);

        void onDelAccept(Comment comment, boolean flag, int type);
    }

    /**
     * Presents comments as groups and each comment's loaded replies as their children.
     */
    public class ReplyListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<Comment> replies;
        private ReplyResult replyResult;

        public ReplyListAdapter(List<Comment> replies, Context context, ReplyResult replyResult) {
            this.replies = replies;
            this.context = context;
            this.replyResult = replyResult;
        }


        @Override
        public int getGroupCount() {
            return replies.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Children are known only after the group has been expanded and doComments has filled
            // them. Until then the count is 0.
            return replies.get(groupPosition).getComments() != null ? replies.get(groupPosition).getComments().size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return replies.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return replies.get(groupPosition).getComments() != null ? replies.get(groupPosition).getComments().get(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
            final Comment comment = replies.get(groupPosition);
            GViewHolder gViewHolder;
            // Standard holder reuse: a recycled row keeps its holder in the tag. Every visible
            // property must therefore be set again below for the new comment.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.reply_parent_item, null, false);
                gViewHolder = new GViewHolder(convertView);
                convertView.setTag(gViewHolder);
            } else {
                gViewHolder = (GViewHolder) convertView.getTag();
            }
            // Rows are numbered from 1 by position, so the numbers shift when an accepted reply
            // moves to the front.
            gViewHolder.numNickname.setText((groupPosition + 1) + ". " + (comment != null ? comment.getCreaterNickname() : ""));
            TextView tv;
            Calendar date = Calendar.getInstance();
            if (comment != null) {
                date.setTime(new Date(comment.getTime()));
                // Same day shows HH:mm (the substring from index 11). Same year shows MM-dd HH:mm
                // (from index 5). Any other year shows the full string.
                if (currDate.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
                    if (currDate.get(Calendar.MONTH) == date.get(Calendar.MONTH)) {
                        if (currDate.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {
                            gViewHolder.time.setText(ymdhm.format(new Date(comment.getTime())).substring(11));
                        } else {
                            gViewHolder.time.setText(ymdhm.format(new Date(comment.getTime())).substring(5));
                        }
                    } else {
                        gViewHolder.time.setText(ymdhm.format(new Date(comment.getTime())).substring(5));
                    }
                } else {
                    gViewHolder.time.setText(ymdhm.format(new Date(comment.getTime())));
                }
                gViewHolder.content.setText(comment.getData());
                gViewHolder.top.setText("(" + comment.getTopNum() + ")");
                gViewHolder.low.setText("(" + comment.getLowNum() + ")");
            }
            // On a closed question the first row carries the accepted label, which matches the
            // reordering done by handler code 60, and no row offers delete.
            if (Question.current.getState().equals("CLOSED")) {
                if (groupPosition == 0) {
                    gViewHolder.caina.setVisibility(View.VISIBLE);
                    gViewHolder.caina.setText("已采纳");
                    gViewHolder.caina.setTextColor(Color.parseColor("#707070"));
                    gViewHolder.caina.setEnabled(false);
                } else {
                    gViewHolder.caina.setVisibility(View.GONE);
                }
                gViewHolder.delAccept.setVisibility(View.GONE);
            } else if (Question.current.getCreaterId().equals(iApp.getLastStuId())) {//当前帖子是自己发布
                gViewHolder.caina.setVisibility(View.VISIBLE);
                gViewHolder.caina.setText("采纳");
            } else {
                gViewHolder.caina.setVisibility(View.GONE);
                // Anyone else sees the delete icon only on their own replies.
                if (comment.getCreaterId().equals(iApp.getLastStuId())) {//回复是自己发布
                    gViewHolder.delAccept.setVisibility(View.VISIBLE);
                } else {
                    gViewHolder.delAccept.setVisibility(View.GONE);
                }
            }
            // topState 0 means no vote, 1 an up vote and 2 a down vote. The chosen icon uses its
            // _p drawable and its count turns grey. Values outside 0 to 2 leave a recycled row's
            // icons as they were.
            if (comment != null && comment.getTopState() == 0) {
                gViewHolder.ding.setImageResource(R.drawable.ding_n);
                gViewHolder.cai.setImageResource(R.drawable.cai_n);
                tv = gViewHolder.top;
                tv.setTextColor(Color.parseColor("#1296db"));
                tv = gViewHolder.low;
                tv.setTextColor(Color.parseColor("#1296db"));
            } else if (comment != null && comment.getTopState() == 1) {
                gViewHolder.ding.setImageResource(R.drawable.ding_p);
                gViewHolder.cai.setImageResource(R.drawable.cai_n);
                tv = gViewHolder.top;
                tv.setTextColor(Color.parseColor("#707070"));
                tv = gViewHolder.low;
                tv.setTextColor(Color.parseColor("#1296db"));
            } else if (comment != null && comment.getTopState() == 2) {
                gViewHolder.ding.setImageResource(R.drawable.ding_n);
                gViewHolder.cai.setImageResource(R.drawable.cai_p);
                tv = gViewHolder.low;
                tv.setTextColor(Color.parseColor("#707070"));
                tv = gViewHolder.top;
                tv.setTextColor(Color.parseColor("#1296db"));
            }

            // Tapping the reply text opens a nested reply, unless the question is closed.
            gViewHolder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Question.current.getState().equals("CLOSED")) {
                        Toast.makeText(context, "提问已关闭,不可回复", Toast.LENGTH_SHORT).show();
                    } else {
                        if (comment != null) {
                            replyResult.onReply(comment);
                        }
                    }
                }
            });
            gViewHolder.caina.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment != null && !Question.current.getState().equals("CLOSED")) {
                        // flag is true when the reply is the current user's own, which makes this
                        // tap open the delete confirmation instead of the accept confirmation.
                        replyResult.onDelAccept(comment, comment.getCreaterId().equals(iApp.getLastStuId()), 1);
                    }
                }
            });
            // The count labels and the icons share the same vote callbacks, so either can be
            // tapped.
            gViewHolder.top.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment != null) {
                        replyResult.onTop(comment);
                    }
                }
            });
            gViewHolder.low.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment != null) {
                        replyResult.onLow(comment);
                    }
                }
            });
            gViewHolder.ding.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment != null) {
                        replyResult.onTop(comment);
                    }
                }
            });
            gViewHolder.cai.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment != null) {
                        replyResult.onLow(comment);
                    }
                }
            });
            gViewHolder.delAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment != null)
                        replyResult.onDelAccept(comment, true, 1);
                }
            });
            // isExpanded is the value at the time this row was bound. Both the label and the tap
            // handler below use it.
            gViewHolder.more.setText(isExpanded ? "收起" : "展开");
            gViewHolder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpanded) {
                        replyListview.collapseGroup(groupPosition);
                    } else {
                        replyListview.expandGroup(groupPosition);
                        // Children are fetched only while the list is still null. Code 40 with a
                        // non-null comment routes the result to doComments rather than the
                        // handler. The page is fixed at 1, so only the first page of nested
                        // replies is loaded.
                        if (comment != null && comment.getComments() == null) {
                            int page = 1;
                            String uri = String.format("http://%s/student/articleComment?articleId=%s&page=%s", iApp.getSchoolIp(), comment.getCommentId(), page);
                            request(uri, 40, comment, 0);
                        }

                    }
                }
            });
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Called only for groups whose child list is loaded, because getChildrenCount reports
            // 0 otherwise.
            final Comment comment = replies.get(groupPosition).getComments().get(childPosition);
            SViewHolder sViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.reply_son_item, null, false);
                sViewHolder = new SViewHolder(convertView);
                convertView.setTag(sViewHolder);
            } else {
                sViewHolder = (SViewHolder) convertView.getTag();
            }
            // Nested rows are numbered from 1 within their parent.
            sViewHolder.nickname.setText((childPosition + 1) + ". " + (comment != null ? comment.getCreaterNickname() : ""));
            Calendar date = Calendar.getInstance();
            TextView tv;
            if (comment != null) {
                date.setTime(new Date(comment.getTime()));
                if (currDate.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
                    if (currDate.get(Calendar.MONTH) == date.get(Calendar.MONTH)) {
                        if (currDate.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {
                            sViewHolder.time.setText(ymdhm.format(new Date(comment.getTime())).substring(11));
                        } else {
                            sViewHolder.time.setText(ymdhm.format(new Date(comment.getTime())).substring(5));
                        }
                    } else {
                        sViewHolder.time.setText(ymdhm.format(new Date(comment.getTime())).substring(5));
                    }
                } else {
                    sViewHolder.time.setText(ymdhm.format(new Date(comment.getTime())));
                }
                sViewHolder.content.setText(comment.getData());
                // Unlike group rows, child counts are shown without parentheses.
                sViewHolder.top.setText(comment.getTopNum() + "");
                sViewHolder.low.setText(comment.getLowNum() + "");
            }
            // The delete icon appears only on the user's own nested replies, and only while the
            // question is open.
            if (!Question.current.getState().equals("CLOSED") && comment != null && comment.getCreaterId().equals(iApp.getLastStuId())) {
                //回复是自己发布
                sViewHolder.delete.setVisibility(View.VISIBLE);
            } else {
                sViewHolder.delete.setVisibility(View.GONE);
            }

            // Uses the same icon states as the group row, except that any topState other than 0 or
            // 1 is drawn as a down vote.
            if (comment != null && comment.getTopState() == 0) {
                sViewHolder.ding.setImageResource(R.drawable.ding_n);
                sViewHolder.cai.setImageResource(R.drawable.cai_n);
                tv = sViewHolder.top;
                tv.setTextColor(Color.parseColor("#1296db"));
                tv = sViewHolder.low;
                tv.setTextColor(Color.parseColor("#1296db"));
            } else if (comment != null && comment.getTopState() == 1) {
                sViewHolder.ding.setImageResource(R.drawable.ding_p);
                sViewHolder.cai.setImageResource(R.drawable.cai_n);
                tv = sViewHolder.top;
                tv.setTextColor(Color.parseColor("#707070"));
                tv = sViewHolder.low;
                tv.setTextColor(Color.parseColor("#1296db"));
            } else {
                sViewHolder.ding.setImageResource(R.drawable.ding_n);
                sViewHolder.cai.setImageResource(R.drawable.cai_p);
                tv = sViewHolder.low;
                tv.setTextColor(Color.parseColor("#707070"));
                tv = sViewHolder.top;
                tv.setTextColor(Color.parseColor("#1296db"));
            }
            // Type 2 tells the delete handler to search the parents' child lists.
            sViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment != null)
                        replyResult.onDelAccept(comment, true, 2);
                }
            });
            sViewHolder.top.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment != null) {
                        replyResult.onTop(comment);
                    }
                }
            });
            sViewHolder.low.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment != null) {
                        replyResult.onLow(comment);
                    }
                }
            });
            sViewHolder.ding.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment != null) {
                        replyResult.onTop(comment);
                    }
                }
            });
            sViewHolder.cai.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment != null) {
                        replyResult.onLow(comment);
                    }
                }
            });
            return convertView;
        }

        /**
         * Nested rows are not selectable; interaction goes through the per-widget listeners.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Holds one group row's widgets. ButterKnife fills them from the row view in the
         * constructor.
         */
        class GViewHolder {
            @InjectView(R.id.num_nickname)
            TextView numNickname;
            @InjectView(R.id.time)
            TextView time;
            @InjectView(R.id.content)
            TextView content;
            @InjectView(R.id.caina)
            TextView caina;
            @InjectView(R.id.more)
            TextView more;
            @InjectView(R.id.del_accept)
            ImageView delAccept;
            @InjectView(R.id.ding)
            ImageView ding;
            @InjectView(R.id.cai)
            ImageView cai;
            @InjectView(R.id.top)
            TextView top;
            @InjectView(R.id.low)
            TextView low;

            GViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }

        /**
         * Holds one nested row's widgets, filled the same way from the child row view.
         */
        class SViewHolder {
            @InjectView(R.id.nickname)
            TextView nickname;
            @InjectView(R.id.time)
            TextView time;
            @InjectView(R.id.content)
            TextView content;
            @InjectView(R.id.delete)
            ImageView delete;
            @InjectView(R.id.ding)
            ImageView ding;
            @InjectView(R.id.cai)
            ImageView cai;
            @InjectView(R.id.top)
            TextView top;
            @InjectView(R.id.low)
            TextView low;

            SViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }

    /**
     * The footer label under the reply list. It is created in initView, so it is null until then,
     * and handler code 10 shows or hides it.
     */
    private TextView load;

    private void initView() {
        quote.setOnClickListener(this);
        questionTitle.setText(Question.current.getTitle());
        createrNickname.setText("作者:" + Question.current.getCreaterNickname());
        // Labels are joined as bracketed words, each followed by a space: labels a and b give [a]
        // [b] after the prefix. Without a label list the line is hidden.
        if (Question.current.getLabels() != null) {
            String ss = "";
            for (int i = 0; i < Question.current.getLabels().size(); ++i) {
                String l = Question.current.getLabels().get(i);
                ss += "[" + l + "] ";
            }
            labels.setText("标签:" + ss);
        }else {
            labels.setVisibility(View.GONE);
        }
        Calendar date = Calendar.getInstance();
        date.setTime(new Date(Question.current.getTime()));

        // Follows the same rules as the reply rows, except that a question from another year shows
        // only yyyy-MM-dd, the first 10 characters.
        if (currDate.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
            if (currDate.get(Calendar.MONTH) == date.get(Calendar.MONTH)) {
                if (currDate.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {
                    time.setText(ymdhm.format(new Date(Question.current.getTime())).substring(11));
                } else {
                    time.setText(ymdhm.format(new Date(Question.current.getTime())).substring(5));
                }
            } else {
                time.setText(ymdhm.format(new Date(Question.current.getTime())).substring(5));
            }
        } else {
            time.setText(ymdhm.format(new Date(Question.current.getTime())).substring(0, 10));
        }
        // The reply button appears only for an open question written by someone else, so the
        // author cannot reply to their own question from here.
        if (Question.current.getState().equals("CLOSED")) {//已经关闭
            closeState.setText("已关闭");
            reply.setVisibility(View.GONE);
        } else {//未关闭
            closeState.setText("未关闭");
            if (!Question.current.getCreaterId().equals(iApp.getLastStuId())) {//问题不是自己发布
                reply.setVisibility(View.VISIBLE);
            } else {
                reply.setVisibility(View.GONE);
            }
        }
        WebSettings settings = questionWv.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        // JavaScript is needed for the image hook that addImageClickListner injects.
        settings.setJavaScriptEnabled(true);
        // The body is loaded from the school server, using the question's data field as the
        // resource id.
        String uri = String.format("http://%s/control/control/img?dataResourceId=%s", iApp.getSchoolIp(), Question.current.getData());
        questionWv.loadUrl(uri);
        // The name imagelistner must match window.imagelistner in the script from
        // addImageClickListner.
        questionWv.addJavascriptInterface(new JavascriptInterface(this), "imagelistner");
        questionWv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hooks the images after each page load, once the img elements exist.
                addImageClickListner();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links on the school server's host and port stay in the WebView. Any other link
                // is handed to an external app, and the tap is ignored if no app can handle it.
                if (isSchoolUrl(url)) {
                    view.loadUrl(url);
                    return super.shouldOverrideUrlLoading(view, url);
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        questionWv.setWebChromeClient(new WebChromeClient());
        // Only the author gets the delete icon.
        if (Question.current.getCreaterId().equals(iApp.getLastStuId())) {//当前帖子是自己的
            questionDelete.setVisibility(View.VISIBLE);
        } else {
            questionDelete.setVisibility(View.GONE);
        }
        questionDelete.setOnClickListener(this);
        // The _p icon with grey text means favourited; the _n icon with blue text means not. This
        // matches the toggle in handler code 30.
        if (Question.current.getIsfavorite() == 1) {//已经收藏
            favoriteNum.setTextColor(Color.parseColor("#707070"));
            favoriteImg.setImageResource(R.drawable.shoucang_p);
        } else {//未收藏
            favoriteNum.setTextColor(Color.parseColor("#1296db"));
            favoriteImg.setImageResource(R.drawable.shoucang_n);
        }
        favoriteNum.setText(Question.current.getFavoriteNum() + "");
        favoriteNum.setOnClickListener(this);
        favoriteImg.setOnClickListener(this);
        replyList.setText("回复列表(" + Question.current.getReplyNum() + ")");
        reply.setOnClickListener(this);
        // Consuming group clicks stops a row tap from expanding the group, so only the more label
        // toggles it.
        replyListview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        View view = LayoutInflater.from(this).inflate(R.layout.question_foot, null);
        load = (TextView) view.findViewById(R.id.question_loading_tv);
        // Each tap requests the next page. Handler code 10 appends the results and hides the
        // footer when a page comes back short.
        load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load.setText("加载中...");
                page++;
                replyUri = String.format("http://%s/student/articleComment?articleId=%s&page=%s", iApp.getSchoolIp(), Question.current.getQuestionId(), page);
                request(replyUri, 10, null, 0);
            }
        });
        replyListview.addFooterView(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.quote://引用
                Intent intent = new Intent(QuestionActivity.this, QuoteActivity.class);
                intent.putExtra("quiz_id", Question.current.getQuestionId());
                intent.putExtra("title", Question.current.getTitle());
                startActivity(intent);
                break;
            case R.id.favorite_num://收藏
            case R.id.favorite_img:
                // Both favourite controls stay disabled until code 30 or -30 re-enables them, so a
                // second tap cannot send a toggle based on stale state.
                favoriteImg.setEnabled(false);
                favoriteNum.setEnabled(false);
                //存在就取消收藏
                String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s", iApp.getSchoolIp(), Question.current.getIsfavorite() == 1 ? Question.current.getQuestionId() : Question.current.getQuestionId(), Question.current.getIsfavorite() == 1 ? "unfavorite" : "favorite");
                request(uri, 30, null, 0);
                break;
            case R.id.question_delete://删除提问
                // Deleting the question uses the same forbid operation as deleting a reply,
                // applied to the question's id, with code 20.
                ddialog = new Dialog(QuestionActivity.this, R.style.Dialog_FS);
                View view1 = LayoutInflater.from(QuestionActivity.this).inflate(R.layout.lesson_detailed_dialog, null);
                TextView tv1 = (TextView) view1.findViewById(R.id.ziliao);
                TextView tv2 = (TextView) view1.findViewById(R.id.sub_name);
                TextView tv3 = (TextView) view1.findViewById(R.id.class_room);
                TextView tv4 = (TextView) view1.findViewById(R.id.tea_name);
                TextView tv5 = (TextView) view1.findViewById(R.id.close);
                tv2.setText("删除提问");
                tv3.setText("确定删除该提问?删除后不可找回,请谨慎操作！");
                tv4.setVisibility(View.GONE);
                tv1.setText("取消");
                tv5.setText("确定");
                tv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ddialog.dismiss();
                    }
                });
                tv5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s", iApp.getSchoolIp(), Question.current.getQuestionId(), "forbid");
                        request(uri, 20, null, 0);
                        ddialog.dismiss();
                    }
                });
                ddialog.setContentView(view1);
                ddialog.setCanceledOnTouchOutside(true);
                ddialog.show();
                break;
            case R.id.reply://回复提问
                // Type 1 with no parent is a reply to the question itself.
                liveCommentEdit(QuestionActivity.this, reply, 1, null);
                break;
        }
    }

    /**
     * 回复输入弹出pop
     */
    @SuppressLint("WrongConstant")
    private void liveCommentEdit(Activity activity, View v, final int type, final Comment parent) {
        // The popup and its layout are built once and reused. firstShow records whether the
        // listeners that must not be stacked still need to be added.
        boolean firstShow = commentView == null;
        if (commentView == null) {
            commentView = activity.getLayoutInflater().inflate(R.layout.reply, null);
        }
        if (commentPopup == null) {
            commentPopup = new PopupWindow(commentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        commentPopup.setFocusable(true);
        commentPopup.setOutsideTouchable(true);
        commentPopup.setBackgroundDrawable(new BitmapDrawable());
        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        commentPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        comment_edit = (EditText) commentView.findViewById(R.id.comment_edit);
        comment_send = (TextView) commentView.findViewById(R.id.comment_send);
        // For a nested reply, the hint shows the parent's nickname.
        if (parent != null)
            comment_edit.setHint("回复" + parent.getCreaterNickname() + ":");
        // Added only on the first show, because the same EditText is reused and a second watcher
        // would run the limit twice on each edit.
        if (firstShow) comment_edit.addTextChangedListener(new TextWatcher() {
            String lastText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = lastText;
                if (!TextUtils.isEmpty(text)) {
                    String substring = getLimitSubstring(text);
                    // When the text goes over the limit it is cut and set back. That setText
                    // triggers the watcher again, but the cut text then equals its own limited
                    // form, so the cycle stops.
                    if (!TextUtils.isEmpty(substring) && !substring.equals(text)) {
                        Toast.makeText(QuestionActivity.this, "单条评论不能超过200字", Toast.LENGTH_SHORT).show();
                        comment_edit.setText(substring);
                        comment_edit.setSelection(substring.length());
                    }
                }
            }
        });
        // setOnClickListener replaces the previous listener, so the send button always uses the
        // type and parent from the most recent opening.
        comment_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = comment_edit.getText().toString();
                if (str == null || TextUtils.isEmpty(str)) {
                    Toast.makeText(QuestionActivity.this, "回复内容不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                    // Stays disabled until the handler answers with 40 or -40, which prevents
                    // duplicate posts.
                    comment_send.setEnabled(false);
                    submitComment(type, parent);
                }

            }
        });
        // Dismissing the popup hides the keyboard and clears the draft.
        commentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hideSoftInput(activity, comment_edit.getWindowToken());
                comment_edit.setText("");
            }
        });
        // The keyboard is requested 200 ms later instead of straight after showAtLocation.
        comment_edit.postDelayed(new Runnable() {//弹出键盘
            @Override
            public void run() {
                showKeyboard(comment_edit);
            }
        }, 200);
    }

    /**
     * 获取字符串前200的长度
     */
    private String getLimitSubstring(String str) {
        // Counts each char as 2 when it encodes to 3 UTF-8 bytes, as common CJK characters do, and
        // as 1 otherwise. It cuts before the char that pushes the total past 400. For example, 200
        // CJK chars weigh 400 and are kept whole, while a 201st brings the total to 402 and is
        // dropped; 450 ASCII letters are cut to 400.
        int len = 0;
        int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
            String temp = str.substring(i, i + 1);
            try {
                if (temp.getBytes("utf-8").length == 3) {
                    len += 2;
                } else {
                    len++;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (len > 400) {
                return str.substring(0, i);
            }
        }
        return str;
    }

    /**
     * 资源请求
     */
    private void request(String uri, final int i, final Comment c, final int type) {
        // i is the result code, c is the comment the operation targets, and type is copied into
        // arg1 for the handler.
        MyHttpUtils.getInstance().get(uri, iApp, this, new MyHttpUtils.OnListener() {
            @Override
            public void onSuccess(final String response) {
                // A nested-reply fetch is handled on the UI thread by doComments and never reaches
                // the handler on success. A parse failure becomes -40.
                if (c != null && i == 40) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                JSONObject data = new JSONObject(response);
                                doComments(c, data);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                handler.sendEmptyMessage(-40);
                            }
                        }
                    });
                } else {
                    Message msg = new Message();
                    msg.obj = response;
                    msg.what = i;
                    msg.arg1 = type;
                    // Only comment operations carry their target comment in the bundle under com,
                    // which handler cases 50 to 80 read back.
                    if (i == 50 || i == 60 || i == 70 || i == 80) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("com", c);
                        msg.setData(bundle);
                    }
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailed() {
                // A failure posts the negated code; for example, 70 becomes -70 and shows the
                // up-vote failure toast.
                handler.sendEmptyMessage(i * (-1));
            }
        });
    }


    /**
     * 填充子回复列表
     */
    private void doComments(Comment comment, JSONObject data) {
        // The parent's child list is replaced only when the page contains replies. With none it
        // stays null, so expanding the parent again repeats the fetch.
        List<Comment> comments = new ArrayList<>();
        if (data.has("comments") && data.optJSONArray("comments").length() > 0) {
            JSONArray jsonComment = data.optJSONArray("comments");
            for (int i = 0; i < jsonComment.length(); ++i) {
                JSONObject ob = jsonComment.optJSONObject(i);
                Comment comment1 = new Comment(ob, comment.getCommentId());
                comments.add(comment1);
            }
            comment.setComments(comments);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 隐藏文本输入键盘
     */
    private void hideSoftInput(Context context, IBinder windownToken) {
        // A null token, as when the field is not attached to a window, does nothing.
        if (windownToken != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(windownToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 打开键盘
     */
    private void showKeyboard(EditText editText) {
        if (editText != null) {
            //调用系统输入法
            InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editText, 0);

        }
    }

    /**
     * 发布回复
     */
    private void submitComment(final int type, final Comment parent) {
        String uri = String.format("http://%s/student/articleSave", iApp.getSchoolIp());
        HashMap<String, Object> postContent = new HashMap<>();
        // pId is the question id for a direct reply (type 1) and the parent comment's id for a
        // nested reply (type 2).
        postContent.put("pId", type == 1 ? Question.current.getQuestionId() : parent.getCommentId());
        postContent.put("txt", comment_edit.getText().toString());
        MyHttpUtils.getInstance().post(uri, iApp, this, postContent, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                handler.sendEmptyMessage(-1 * 40);
            }

            @Override
            public void onSuccess(String response) {
                Message msg = new Message();
                msg.obj = response;
                msg.arg1 = type;
                // Only a nested reply carries its parent, which handler code 40 needs in order to
                // attach the new child.
                if (type == 2) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com", parent);
                    msg.setData(bundle);
                }
                msg.what = 40;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The page's script calls these methods through window.imagelistner. WebView bridge calls like
     * these run off the main thread.
     */
    public class JavascriptInterface {

        private Context context;

        public JavascriptInterface(Context context) {
            this.context = context;
        }

        @android.webkit.JavascriptInterface
        public void openImage(String img) {
            // Drops the first 22 characters of the src. The rest is the key shared with
            // readImageUrl.
            String s = img.substring(22);
            int index = 0;
            // The key's position in images gives the file number that readImageUrl wrote.
            for (int i = 0; i < images.size(); ++i) {
                if (images.get(i).equals(s)) {
                    index = i;
                    break;
                }
            }
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            File file = new File(iApp.getUserDataPath() + "/tmp2/art" + index + ".png");
            // Nothing opens until the background decode has written the file.
            if (file.exists()) {
                bundle.putString("file", iApp.getUserDataPath() + "/tmp2/art" + index + ".png");
                intent.putExtras(bundle);
                intent.setClass(context, ImageViewActivity.class);
                context.startActivity(intent);
            }
        }

        @android.webkit.JavascriptInterface
        public void readImageUrl(String img) {
            String s = img.substring(22);
            // Each distinct src is recorded once, so the third distinct image maps to art2.png.
            if (!images.contains(s)) {
                images.add(s);
            }
            int index = 0;
            for (int i = 0; i < images.size(); ++i) {
                if (images.get(i).equals(s)) {
                    index = i;
                    break;
                }
            }
            // The key itself is the Base64 text that base64ToFile decodes into the file.
            initImg(s, iApp.getUserDataPath() + "/tmp2/art" + index + ".png");
        }
    }

    private boolean isSchoolUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        // Compares the host and port of the configured school address with the link's, ignoring
        // case. A link to the same host on another port does not match, and non-http schemes never
        // do.
        String school = Uri.parse("http://" + iApp.getSchoolIp()).getAuthority();
        return school != null && school.equalsIgnoreCase(target.getAuthority());
    }

    private void initImg(final String img, final String path) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                base64ToFile(img, path);
            }
        };
        // Decoding runs on MainActivity's shared executor. If that executor is null, nothing is
        // written and openImage finds no file.
        if (MainActivity.executorService != null)
            MainActivity.executorService.execute(runnable);
    }

    /**
     * For every img, the injected script reports the src at once so decoding starts early, and
     * sets an onclick that asks openImage to show it.
     */
    private void addImageClickListner() {
        //为WebView中所有的图片添加点击响应js函数
        questionWv.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName(\"img\"); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "window.imagelistner.readImageUrl(objs[i].src); " +
                "  objs[i].onclick=function()  " +
                " {   " +
                "window.imagelistner.openImage(this.src);    " +
                "}  " +
                "}" +
                "})()");
    }

    public static boolean base64ToFile(String encoderStr, String path) {
        boolean flag = false;
        // Turns %2B back into + before decoding, so URL-encoded Base64 still decodes.
        encoderStr = encoderStr.replaceAll("%2B", "\\+");
        byte[] bytes = Base64.decode(encoderStr, Base64.DEFAULT);
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] < 0) {//调整异常数据
                bytes[i] += 256;
            }
        }
        OutputStream out = null;
        try {
            // Returns true only after the bytes have been written and flushed. Any IO failure is
            // printed and the method returns false.
            out = new FileOutputStream(path);
            out.write(bytes);
            out.flush();
            out.close();
            flag = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return flag;
    }

    private void syncQuestion() {
        // Fetches the question named by quiz_id and installs it as Question.current.
        String uri = String.format("http://%s/student/articleDetail?articleId=%s", iApp.getSchoolIp(), quizId);
        MyHttpUtils.getInstance().get(uri, iApp, this, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                handler.sendEmptyMessage(-1);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    JSONObject result = data.optJSONObject("article");
                    Question.current = new Question(result);
                    // Labels arrive as objects and only each title is kept. setLabels is called
                    // only for a non-empty array, and initView hides the label line when no list
                    // is set.
                    if (result.has("labels") && result.optJSONArray("labels").length() > 0) {
                        JSONArray jsonArray = result.optJSONArray("labels");
                        List<String> labels = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            String string = jsonArray.optJSONObject(i).optString("title");
                            labels.add(string);
                        }
                        Question.current.setLabels(labels);
                    }
                    // Code 1 tells the handler to render the question and load replies. A JSON
                    // error instead sends -1, which shows the connection failure toast.
                    handler.sendEmptyMessage(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }

}
