/*
 * Shows a team's community articles as a paged list. Tabs (all, mine, favorites, local), a search
 * box and five sort keys decide what syncArticleList asks the school server for, and the results
 * are merged into the static articles list that ArticleListAdapter draws. The tab row, search box
 * and sort row exist twice: once in the fixed top layout and once in headView, which is added as a
 * list header. Every click case updates both copies. Network outcomes come back as messages to
 * MyHandler, which hides the progress bar and decides whether the load-more footer shows, while
 * the local tab reads Team.current's database directly. onCreate must run initView before the
 * header and footer are attached, because headView and all tab and sort listeners are created
 * there.
 */
package cn.cyronex.iat.community;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.community.bean.Article;
import cn.cyronex.iat.community.bean.Team;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import com.haibuzou.library.PullToRefreshBase;
import com.haibuzou.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener serves every tab, search and sort view in both copies; onClick tells them apart
 * only by view id.
 */
public class ArticleListActivity extends AppCompatActivity implements View.OnClickListener {
    @InjectView(R.id.img_back)
    ImageView backButton;
    @InjectView(R.id.add_article)
    ImageView addArticleButton;
    @InjectView(R.id.act_top_layout)
    RelativeLayout topLayout;
    @InjectView(R.id.article_listview)
    PullToRefreshListView articleListView;
    @InjectView(R.id.article_progressBar)
    ProgressBar progressBar;
    //查看更多
    private TextView load;
    //顶部选择title布局
    @InjectView(R.id.article_choose_title)
    LinearLayout chooseTitleLayout;
    /**
     * Holds the text of whichever search box changed last, since both watchers write here. It
     * starts as "" in onCreate and goes into the request URL as the keyword value, percent
     * encoded.
     */
    private String search;
    //上拉选择标题动态添加的headView
    private View headView;
    /**
     * serachEdittext sits in the fixed top layout and serachEdittext2 in headView. Each search
     * button copies the text into the other box so the two stay in step.
     */
    private EditText serachEdittext;
    private EditText serachEdittext2;
    /**
     * Search and sort row of the top layout and the line under it; the local tab hides both, and
     * the other three tabs show them again.
     */
    private LinearLayout childLayout;
    private View childLine;
    //搜索按钮
    private ImageView serachBtn;
    private ImageView serachBtn2;
    //全部
    private TextView all;
    private TextView all2;
    //我的
    private TextView my;
    private TextView my2;
    //我的收藏
    private TextView favorite;
    private TextView favorite2;
    //本地
    private TextView local;
    private TextView local2;
    //综合排序
    private TextView zongheOrder;
    private TextView zongheOrder2;
    //时间排序
    private TextView timeOrder;
    private TextView timeOrder2;
    //收藏排序
    private TextView favoriteOrder;
    private TextView favoriteOrder2;
    //赞排序
    private TextView zanOrder;
    private TextView zanOrder2;
    //评论排序
    private TextView commentOrder;
    private TextView commentOrder2;
    //标题头下划线
    private View allLine;
    private View myLine;
    private View favoriteLine;
    private View localLine;
    //上拉加载动态标题右下划线
    private View all2Line;
    private View my2Line;
    private View favorite2Line;
    private View local2Line;
    //高亮字体颜色
    private String typeColor = "#ea1616";
    //所有文章集合
    public static List<Article> articles;
    /**
     * Built in onCreate as a MyHandler before the first request, since even the no-request failure
     * path posts to it.
     */
    private Handler handler;
    private ArticleListAdapter adapter;
    private IatApplication iApp;
    /**
     * One-based page number sent to the server. Load more raises it before requesting, and a
     * failure lowers it again when above 1. For example, if the request for page 3 fails, page
     * becomes 2, so the next tap asks for page 3 again.
     */
    private int page;
    //请求类型:1全部,2我的,3收藏,4本地
    private String type;
    //刷新
    public static int refresh;
    //请求排序
    private String order;
    //判断当前是否在第一个item,防止文章列表显示多个item的时候,上拉误触发显示标题布局
    private boolean isFirstVisiable = true;
    //得到一个yyyy-MM-dd HH:mm的时间格式
    private SimpleDateFormat ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * y_tmp1 is the touch y at the last ACTION_DOWN and y_tmp2 the latest ACTION_MOVE y, both in
     * pixels within the list view. Their difference decides whether the floating title layout
     * shows.
     */
    private float y_tmp1;
    private float y_tmp2;
    /**
     * headView copies of childLayout and childLine, kept in the same visibility state by every tab
     * case.
     */
    private LinearLayout childLayout2;
    private View childLine2;

    //初始化相关布局
    private void initView() {
        //初始化headView
        headView = LayoutInflater.from(this).inflate(R.layout.article_head, null);
        // headView is inflated without a parent so that onCreate can later pass it to
        // addHeaderView. Its children must be looked up on headView, not through the activity's
        // findViewById.
        serachEdittext2 = (EditText) headView.findViewById(R.id.serach_edittext2);
        childLayout2 = (LinearLayout) headView.findViewById(R.id.child_layout2);
        childLine2 = headView.findViewById(R.id.child_line2);
        serachBtn2 = (ImageView) headView.findViewById(R.id.serach_btn2);
        // The whole tab container takes the tap, so onClick matches these layout ids rather than
        // the TextViews inside them.
        headView.findViewById(R.id.all2_layout).setOnClickListener(this);
        headView.findViewById(R.id.my2_layout).setOnClickListener(this);
        headView.findViewById(R.id.favorite2_layout).setOnClickListener(this);
        headView.findViewById(R.id.local2_layout).setOnClickListener(this);
        all2Line = headView.findViewById(R.id.all2_line);
        my2Line = headView.findViewById(R.id.my2_line);
        favorite2Line = headView.findViewById(R.id.favorite2_line);
        local2Line = headView.findViewById(R.id.local2_line);
        all2 = (TextView) headView.findViewById(R.id.all2);
        my2 = (TextView) headView.findViewById(R.id.my2);
        favorite2 = (TextView) headView.findViewById(R.id.favorite2);
        local2 = (TextView) headView.findViewById(R.id.local2);
        zongheOrder2 = (TextView) headView.findViewById(R.id.zonghe_order2);
        timeOrder2 = (TextView) headView.findViewById(R.id.time_order2);
        favoriteOrder2 = (TextView) headView.findViewById(R.id.favorite_order2);
        zanOrder2 = (TextView) headView.findViewById(R.id.zan_order2);
        commentOrder2 = (TextView) headView.findViewById(R.id.comment_order2);

        // The top layout copies come from the activity's content view, so this needs
        // setContentView to have run already.
        serachEdittext = (EditText) findViewById(R.id.serach_edittext);
        childLayout = (LinearLayout) findViewById(R.id.child_layout);
        childLine = findViewById(R.id.child_line);
        serachBtn = (ImageView) findViewById(R.id.serach_btn);
        findViewById(R.id.all_layout).setOnClickListener(this);
        findViewById(R.id.my_layout).setOnClickListener(this);
        findViewById(R.id.favorite_layout).setOnClickListener(this);
        findViewById(R.id.local_layout).setOnClickListener(this);
        allLine = findViewById(R.id.all_line);
        myLine = findViewById(R.id.my_line);
        favoriteLine = findViewById(R.id.favorite_line);
        localLine = findViewById(R.id.local_line);
        all = (TextView) findViewById(R.id.all);
        my = (TextView) findViewById(R.id.my);
        favorite = (TextView) findViewById(R.id.favorite);
        local = (TextView) findViewById(R.id.local);
        zongheOrder = (TextView) findViewById(R.id.zonghe_order);
        timeOrder = (TextView) findViewById(R.id.time_order);
        favoriteOrder = (TextView) findViewById(R.id.favorite_order);
        zanOrder = (TextView) findViewById(R.id.zan_order);
        commentOrder = (TextView) findViewById(R.id.comment_order);

        //点击事件
        serachBtn2.setOnClickListener(this);
        // Both sort rows share one listener; onClick pairs each id with its twin so that either
        // tap gives the same result.
        zongheOrder2.setOnClickListener(this);
        timeOrder2.setOnClickListener(this);
        favoriteOrder2.setOnClickListener(this);
        zanOrder2.setOnClickListener(this);
        commentOrder2.setOnClickListener(this);
        serachBtn.setOnClickListener(this);
        zongheOrder.setOnClickListener(this);
        timeOrder.setOnClickListener(this);
        favoriteOrder.setOnClickListener(this);
        zanOrder.setOnClickListener(this);
        commentOrder.setOnClickListener(this);
        //设置编辑框文本改变事件
        serachEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the latest edit is kept. If the user types in one box and then in the
                // other, search holds the second box's text, and a search button's setText on the
                // other box also fires that box's watcher.
                search = serachEdittext.getText().toString();
            }
        });
        // Mirror watcher for the headView box, writing to the same search field.
        serachEdittext2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                search = serachEdittext2.getText().toString();
            }
        });
    }

    /**
     * Receives the results of syncArticleList on the main looper, because it is created in
     * onCreate. Message what -1 means any failure, 0 carries the raw JSON in obj after articles
     * were already merged, and 1 hides the floating title layout. The activity is held weakly, and
     * messages that arrive after it is gone are dropped.
     */
    private class MyHandler extends Handler {
        private WeakReference<ArticleListActivity> activityWeakReference;

        public MyHandler(ArticleListActivity activity) {
            activityWeakReference = new WeakReference<ArticleListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ArticleListActivity activity = activityWeakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    // Undoes the page increment made by load more, so a retry asks for the same
                    // page again; page 1 is never lowered.
                    case -1:
                        if (page > 1) {
                            page = page - 1;
                        }
                        Toast.makeText(ArticleListActivity.this, "文章列表加载失败，请检查网络连接！", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        // Footer text goes back to its tappable label after the "loading" text set
                        // by its own click.
                        load.setText("点击加载更多");
                        break;
                    case 0:
                        try {
                            // Parsed again only to count this page's articles; the list itself was
                            // already filled in onSuccess, so the adapter just redraws.
                            JSONObject obj = new JSONObject((String) msg.obj);
                            //刷新
                            adapter.notifyDataSetChanged();
                            // The footer shows only when a full page of at least 20 articles came
                            // back. With 20 it stays as "load more"; with 7, or with no array at
                            // all, it is taken as the last page and hidden.
                            if (obj.optJSONArray("articles") != null && !(obj.optJSONArray("articles").length() < 20)) {
                                load.setVisibility(View.VISIBLE);
                                load.setText("点击加载更多");
                            } else {
                                load.setVisibility(View.GONE);
                            }
                            progressBar.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1://隐藏首部选择标题
                        chooseTitleLayout.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * Requests one page for Team.current using the current page, search, type and order. onSuccess
     * appends the parsed articles to articles and then posts 0. A missing school address or team,
     * a failed request, or an exception while parsing posts -1. Callers that want a fresh list set
     * page to 1 and clear articles before calling.
     */
    private void syncArticleList() {
        // Without a school address or a current team, no request is made and the failure message
        // is posted at once.
        if (Utils.isNoEmpty(iApp.getSchoolIp()) && Team.current != null) {
            // type goes into the own parameter and order into orderKey, while the type parameter
            // is always ARTICLE, and search is percent-encoded. For example, page 2, type "3",
            // order "2" and search "java" give
            // ...&page=2&type=ARTICLE&keyword=java&own=3&orderKey=2.
            String url = String.format("http://%s/student/articleList?teamId=%s&page=%s&type=%s&keyword=%s&own=%s&orderKey=%s", iApp.getSchoolIp(), Team.current.getTeamId(), page, "ARTICLE", Uri.encode(search), type, order);
            MyHttpUtils.getInstance().get(url, iApp, this, new MyHttpUtils.OnListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        // An absent or empty articles array adds nothing, but the success message
                        // is still posted so the progress bar is hidden.
                        if (obj.has("articles") && obj.optJSONArray("articles").length() > 0) {
                            JSONArray array = obj.optJSONArray("articles");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = array.optJSONObject(i);
                                Article article = new Article(json, Team.current.getTeamId());
                                // Label names are taken from the title of each label object; an
                                // article without labels keeps whatever Article's constructor set.
                                if (json.has("labels") && json.optJSONArray("labels").length() > 0) {
                                    JSONArray laArr = json.optJSONArray("labels");
                                    List<String> labels = new ArrayList<>();
                                    for (int j = 0; j < laArr.length(); j++) {
                                        String labName = laArr.optJSONObject(j).optString("title");
                                        labels.add(labName);
                                    }
                                    article.setLabels(labels);
                                }
                                // Articles already in the list, as judged by Article's equals, are
                                // skipped. This lets onResume reload without clearing and still
                                // avoid duplicates.
                                if (!articles.contains(article)) {
                                    articles.add(article);
                                }
                            }
                        }
                        //文章计数置0
                        Team.current.setArtCnt(0);
                        // Views are not touched in this callback; the raw result goes to the
                        // handler, which changes the UI.
                        Message msg = new Message();
                        msg.obj = result;
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(-1);
                    }
                }

                @Override
                public void onFailed() {
                    handler.sendEmptyMessage(-1);
                }
            });
        } else {
            handler.sendEmptyMessage(-1);
        }
    }

    /**
     * Each tab, search and sort id from the top layout shares a case with its headView twin, so
     * both copies always show the same selection.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {//点击该控件
            // The first three tabs highlight their own label and underline in both copies and grey
            // the others. They also show the search and sort rows, reset page to 1, set type to
            // "1", "2" or "3", clear the list and request again.
            case R.id.all_layout:
            case R.id.all2_layout:
                all2.setTextColor(getResources().getColor(R.color.title_back_ground));
                all2Line.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
                my2.setTextColor(getResources().getColor(R.color.dimgrey));
                my2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
                favorite2.setTextColor(getResources().getColor(R.color.dimgrey));
                favorite2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
                local2.setTextColor(getResources().getColor(R.color.dimgrey));
                local2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
                all.setTextColor(getResources().getColor(R.color.title_back_ground));
                allLine.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
                my.setTextColor(getResources().getColor(R.color.dimgrey));
                myLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
                favorite.setTextColor(getResources().getColor(R.color.dimgrey));
                favoriteLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
                local.setTextColor(getResources().getColor(R.color.dimgrey));
                localLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
                childLayout2.setVisibility(View.VISIBLE);
                childLine2.setVisibility(View.VISIBLE);
                childLayout.setVisibility(View.VISIBLE);
                childLine.setVisibility(View.VISIBLE);
                page = 1;
                type = "1";
                articles.clear();
                progressBar.setVisibility(View.VISIBLE);
                syncArticleList();
                // The footer is re-enabled here because the local tab disables it. The request is
                // asynchronous, so setting the text after calling syncArticleList still comes
                // before its result.
                load.setText("点击加载更多");
                load.setEnabled(true);
                break;
            case R.id.my_layout:
            case R.id.my2_layout:
                my2.setTextColor(getResources().getColor(R.color.title_back_ground));
                my2Line.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
                all2.setTextColor(getResources().getColor(R.color.dimgrey));
                all2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
                favorite2.setTextColor(getResources().getColor(R.color.dimgrey));
                favorite2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
                local2.setTextColor(getResources().getColor(R.color.dimgrey));
                local2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
                my.setTextColor(getResources().getColor(R.color.title_back_ground));
                myLine.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
                all.setTextColor(getResources().getColor(R.color.dimgrey));
                allLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
                favorite.setTextColor(getResources().getColor(R.color.dimgrey));
                favoriteLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
                local.setTextColor(getResources().getColor(R.color.dimgrey));
                localLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
                childLayout2.setVisibility(View.VISIBLE);
                childLine2.setVisibility(View.VISIBLE);
                childLayout.setVisibility(View.VISIBLE);
                childLine.setVisibility(View.VISIBLE);
                page = 1;
                type = "2";
                articles.clear();
                progressBar.setVisibility(View.VISIBLE);
                syncArticleList();
                load.setText("点击加载更多");
                load.setEnabled(true);
                break;
            case R.id.favorite_layout:
            case R.id.favorite2_layout:
                favorite2.setTextColor(getResources().getColor(R.color.title_back_ground));
                favorite2Line.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
                all2.setTextColor(getResources().getColor(R.color.dimgrey));
                all2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
                my2.setTextColor(getResources().getColor(R.color.dimgrey));
                my2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
                local2.setTextColor(getResources().getColor(R.color.dimgrey));
                local2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
                favorite.setTextColor(getResources().getColor(R.color.title_back_ground));
                favoriteLine.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
                all.setTextColor(getResources().getColor(R.color.dimgrey));
                allLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
                my.setTextColor(getResources().getColor(R.color.dimgrey));
                myLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
                local.setTextColor(getResources().getColor(R.color.dimgrey));
                localLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
                childLayout2.setVisibility(View.VISIBLE);
                childLine2.setVisibility(View.VISIBLE);
                childLayout.setVisibility(View.VISIBLE);
                childLine.setVisibility(View.VISIBLE);
                page = 1;
                type = "3";
                articles.clear();
                progressBar.setVisibility(View.VISIBLE);
                syncArticleList();
                load.setText("点击加载更多");
                load.setEnabled(true);
                break;
            // The local tab makes no request: it reloads all articles from Team.current's database
            // with a null filter. It leaves page and order unchanged.
            case R.id.local_layout:
            case R.id.local2_layout:
                local2.setTextColor(getResources().getColor(R.color.title_back_ground));
                local2Line.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
                all2.setTextColor(getResources().getColor(R.color.dimgrey));
                all2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
                my2.setTextColor(getResources().getColor(R.color.dimgrey));
                my2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
                favorite2.setTextColor(getResources().getColor(R.color.dimgrey));
                favorite2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
                local.setTextColor(getResources().getColor(R.color.title_back_ground));
                localLine.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
                all.setTextColor(getResources().getColor(R.color.dimgrey));
                allLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
                my.setTextColor(getResources().getColor(R.color.dimgrey));
                myLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
                favorite.setTextColor(getResources().getColor(R.color.dimgrey));
                favoriteLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
                //隐藏搜索排序框
                childLayout2.setVisibility(View.GONE);
                childLine2.setVisibility(View.GONE);
                childLayout.setVisibility(View.GONE);
                childLine.setVisibility(View.GONE);
                articles.clear();
                articles.addAll(Team.current.getArticles(iApp.getEachDBManager(), null));
                // type must be "4" before the redraw, since getView checks it to hide the
                // favorite, comment and like counts.
                type = "4";
                adapter.notifyDataSetChanged();
                //停用加载更多按钮
                load.setText("没有更多文章");
                load.setEnabled(false);
                break;
            // A non-empty search is copied into the headView box and the list is cleared. The
            // local tab then filters the database with it, while the other tabs request page 1
            // from the server with it as keyword.
            case R.id.serach_btn:
                //搜索事件
                if (search != null && !TextUtils.isEmpty(search)) {
                    serachEdittext2.setText(search);
                    articles.clear();
                    if (type.equals("4")) {
                        List<Article> as = Team.current.getArticles(
                                iApp.getEachDBManager(), search);
                        articles.addAll(as);
                        adapter.notifyDataSetChanged();
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        page = 1;
                        syncArticleList();
                    }
                } else {
                    // With no search text, the local tab reloads all stored articles, and the
                    // other tabs request page 1 with whatever search holds.
                    if (type.equals("4")) {
                        serachEdittext2.setText("");
                        articles.clear();
                        List<Article> as = Team.current.getArticles(
                                iApp.getEachDBManager(), null);
                        articles.addAll(as);
                        adapter.notifyDataSetChanged();
                    } else {
                        articles.clear();
                        progressBar.setVisibility(View.VISIBLE);
                        page = 1;
                        syncArticleList();
                    }
                }
                break;
            // Same as serach_btn with the two boxes swapped: the text is copied into the top box.
            case R.id.serach_btn2:
                //搜索事件
                if (search != null && !TextUtils.isEmpty(search)) {
                    serachEdittext.setText(search);
                    articles.clear();
                    if (type.equals("4")) {
                        List<Article> as = Team.current.getArticles(
                                iApp.getEachDBManager(), search);
                        articles.addAll(as);
                        adapter.notifyDataSetChanged();
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        page = 1;
                        syncArticleList();
                    }
                } else {
                    if (type.equals("4")) {
                        serachEdittext.setText("");
                        articles.clear();
                        List<Article> as = Team.current.getArticles(
                                iApp.getEachDBManager(), null);
                        articles.addAll(as);
                        adapter.notifyDataSetChanged();
                    } else {
                        articles.clear();
                        progressBar.setVisibility(View.VISIBLE);
                        page = 1;
                        syncArticleList();
                    }
                }
                break;
            // Sort keys color the chosen label with typeColor in both copies and grey the other
            // four. They then set order and request page 1: comprehensive 1, time 2, like 3,
            // favorite 4, comment 5.
            case R.id.zonghe_order:
            case R.id.zonghe_order2:
                zongheOrder2.setTextColor(Color.parseColor(typeColor));
                timeOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                zanOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                favoriteOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                commentOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                zongheOrder.setTextColor(Color.parseColor(typeColor));
                timeOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                zanOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                favoriteOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                commentOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                page = 1;
                order = "1";
                articles.clear();
                progressBar.setVisibility(View.VISIBLE);
                syncArticleList();
                break;
            case R.id.time_order:
            case R.id.time_order2:
                timeOrder2.setTextColor(Color.parseColor(typeColor));
                zongheOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                zanOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                favoriteOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                commentOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                timeOrder.setTextColor(Color.parseColor(typeColor));
                zongheOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                zanOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                favoriteOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                commentOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                page = 1;
                order = "2";
                articles.clear();
                progressBar.setVisibility(View.VISIBLE);
                syncArticleList();
                break;
            case R.id.zan_order:
            case R.id.zan_order2:
                zanOrder2.setTextColor(Color.parseColor(typeColor));
                timeOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                zongheOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                favoriteOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                commentOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                zanOrder.setTextColor(Color.parseColor(typeColor));
                timeOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                zongheOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                favoriteOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                commentOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                page = 1;
                order = "3";
                articles.clear();
                progressBar.setVisibility(View.VISIBLE);
                syncArticleList();
                break;
            case R.id.favorite_order:
            case R.id.favorite_order2:
                favoriteOrder2.setTextColor(Color.parseColor(typeColor));
                timeOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                zanOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                zongheOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                commentOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                favoriteOrder.setTextColor(Color.parseColor(typeColor));
                timeOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                zanOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                zongheOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                commentOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                page = 1;
                order = "4";
                articles.clear();
                progressBar.setVisibility(View.VISIBLE);
                syncArticleList();
                break;
            case R.id.comment_order:
            case R.id.comment_order2:
                commentOrder2.setTextColor(Color.parseColor(typeColor));
                timeOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                zanOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                favoriteOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                zongheOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
                commentOrder.setTextColor(Color.parseColor(typeColor));
                timeOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                zanOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                favoriteOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                zongheOrder.setTextColor(getResources().getColor(R.color.dimgrey));
                page = 1;
                order = "5";
                articles.clear();
                progressBar.setVisibility(View.VISIBLE);
                syncArticleList();
                break;
        }
    }

    /**
     * Order matters here. The views are injected after setContentView, and the defaults (page 1,
     * type "1", search "", order "1") are set before initView and the first request. The adapter
     * wraps the same articles list that syncArticleList fills, and the header and footer are added
     * to the inner ListView after the adapter is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Injection looks views up in the content view, so it must follow setContentView.
        ButterKnife.inject(this);
        getSupportActionBar().hide();
        iApp = (IatApplication) getApplicationContext();
        handler = new MyHandler(this);
        // Replaces any list left by an earlier instance; the adapter below keeps this instance.
        articles = new ArrayList<>();
        page = 1;
        type = "1";
        search = "";
        order = "1";
        initView();
        //只有班级或当前学期才显示添加文章按钮
        if (!Team.current.getTermId().equals("CLAZZ")) {
            if (Team.current.getTermId().equals(iApp.getCurrTermId())) {
                addArticleButton.setVisibility(View.VISIBLE);
            } else {
                addArticleButton.setVisibility(View.GONE);
            }
        } else {
            addArticleButton.setVisibility(View.VISIBLE);
        }
        adapter = new ArticleListAdapter(articles, this);
        articleListView.setAdapter(adapter);
        // Pull-to-refresh gestures are turned off; paging is done through the footer instead.
        articleListView.setMode(PullToRefreshBase.Mode.DISABLED);
        // Even the immediate failure path posts a message that runs after onCreate returns, so the
        // progress bar made visible next is still hidden by MyHandler.
        syncArticleList();
        progressBar.setVisibility(View.VISIBLE);
        //设置actListView的点击监听
        articleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView actListView = (ListView) parent;
                refresh = 2;
                Article.current = (Article) actListView.getItemAtPosition(position);
                if (Article.current != null) {
                    Intent intent = new Intent(ArticleListActivity.this, ArticleActivity.class);
                    intent.putExtra("type", type);
                    startActivity(intent);
                }
            }
        });
        //底部加载更多
        View foot = LayoutInflater.from(this).inflate(R.layout.question_foot, null);
        // The footer's label doubles as the load-more button and as MyHandler's status text, which
        // is why load must be set before any message arrives.
        load = (TextView) foot.findViewById(R.id.question_loading_tv);
        // Header and footer go on the inner ListView returned by getRefreshableView, not on the
        // pull-to-refresh wrapper.
        ListView listView = (ListView) articleListView.getRefreshableView();
        load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises page before the request; a failure lowers it back through MyHandler's -1
                // case.
                load.setText("加载中...");
                page = page + 1;
                syncArticleList();
            }
        });
        listView.addFooterView(foot);
        //添加headview到listview
        listView.addHeaderView(headView);
        //listview的滑动监听,防止以第二个item是固定位置触发显示标题头
        articleListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Positions 0 and 1 count as the top of the list. For example, firstVisibleItem 2
                // or more clears the flag, so a downward drag can show the floating title.
                if (firstVisibleItem > 1) {
                    isFirstVisiable = false;
                } else {
                    isFirstVisiable = true;
                }
            }
        });
        //自定义listview的touch事件
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        y_tmp1 = event.getY();//手指按下时的y坐标
                        break;
                    case MotionEvent.ACTION_MOVE:
                        y_tmp2 = event.getY();//手指移动时的y坐标
                        //向下滑动 且 大于200
                        if (y_tmp2 - y_tmp1 > 200 && !isFirstVisiable) {
                            chooseTitleLayout.setVisibility(View.VISIBLE);//显示标题头
                            // Every qualifying move event queues another hide message, so the
                            // layout hides 2000 ms after the first one, even if the drag
                            // continues.
                            handler.sendEmptyMessageDelayed(1, 2000);
                        } else if (y_tmp1 - y_tmp2 > 20 || isFirstVisiable){//向上滑动
                            chooseTitleLayout.setVisibility(View.GONE);//隐藏标题头
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Clears and nulls the static list and resets the static refresh flag, so neither outlives
     * this screen. Pending messages, including the delayed hide, are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (articles != null) {
            articles.clear();
            articles = null;
        }
        refresh = 0;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Redraws rows every time the screen returns. Only when refresh is 1 does it request again,
     * with the current page and without clearing, so articles already listed are skipped by the
     * contains check and new ones are appended.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (refresh == 1) {
            syncArticleList();
        }
    }

    /**
     * Draws rows from the list passed in, which is the activity's static articles instance. It
     * reads the activity's type and ymdhm, so it only works inside this activity.
     */
    public class ArticleListAdapter extends BaseAdapter {
        private Context context;
        private List<Article> articles;
        private Calendar currDate;

        public ArticleListAdapter(List<Article> articles, Context context) {
            this.articles = articles;
            this.context = context;
            // The reference date is captured once here, so "today" in getView means the day the
            // adapter was built, not the day each row is drawn.
            this.currDate = Calendar.getInstance();
            currDate.setTime(Calendar.getInstance().getTime());
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object getItem(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; they carry no identity of the article.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Article article = articles.get(position);
            ViewHolder viewHolder;
            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // for newly inflated rows.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.article_item, null, false);
                viewHolder.createrName = (TextView) convertView.findViewById(R.id.creater_name);
                viewHolder.title = (TextView) convertView.findViewById(R.id.article_title_tv);
                viewHolder.articleAbstract = (TextView) convertView.findViewById(R.id.article_abstract);
                viewHolder.time = (TextView) convertView.findViewById(R.id.article_time_tv);
                viewHolder.favoriteNum = (TextView) convertView.findViewById(R.id.article_favorite);
                viewHolder.commentNum = (TextView) convertView.findViewById(R.id.article_comment);
                viewHolder.fabulouNum = (TextView) convertView.findViewById(R.id.article_fabulou);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (article != null) {
                //作者
                viewHolder.createrName.setText("作者:" + article.getCreaterNickname());
                viewHolder.title.setText(article.getTitle());
                viewHolder.articleAbstract.setText("摘要:" + article.getArticleAbstract());
                //按文章时间与当前时间的远近格式化显示
                Calendar articleTime = Calendar.getInstance();
                articleTime.setTime(new Date(article.getTime()));
                if (currDate.get(Calendar.YEAR) == articleTime.get(Calendar.YEAR)) {
                    if (currDate.get(Calendar.MONTH) == articleTime.get(Calendar.MONTH)) {
                        if (currDate.get(Calendar.DAY_OF_MONTH) == articleTime.get(Calendar.DAY_OF_MONTH)) {
                            //如果是今天,则显示时间
                            viewHolder.time.setText(ymdhm.format(new Date(article.getTime())).substring(11));
                        } else {
                            //如果不是今天,则显示日期
                            viewHolder.time.setText(ymdhm.format(new Date(article.getTime())).substring(5, 10));
                        }
                    } else {//如果不是本月,则显示日期
                        viewHolder.time.setText(ymdhm.format(new Date(article.getTime())).substring(5, 10));
                    }
                } else {//如果不是今年,则显示年月日
                    viewHolder.time.setText(ymdhm.format(new Date(article.getTime())).substring(0, 10));
                }
                // type is read at draw time, which is why the local tab sets it before notifying
                // the adapter.
                if (type.equals("4")) {//如果是本地,则隐藏zan,collect,comment
                    viewHolder.favoriteNum.setVisibility(View.GONE);
                    viewHolder.commentNum.setVisibility(View.GONE);
                    viewHolder.fabulouNum.setVisibility(View.GONE);
                } else {
                    viewHolder.favoriteNum.setVisibility(View.VISIBLE);
                    viewHolder.commentNum.setVisibility(View.VISIBLE);
                    viewHolder.fabulouNum.setVisibility(View.VISIBLE);
                    // Counts are turned into strings, because setText with an int would be treated
                    // as a resource id.
                    viewHolder.favoriteNum.setText(article.getFavoriteNum() + "");
                    viewHolder.commentNum.setText(article.getCommentNum() + "");
                    viewHolder.fabulouNum.setText(article.getFabulouNum() + "");
                }
            }
            return convertView;
        }

        /**
         * Caches one row's seven text views so that recycled rows skip the view lookups.
         */
        private class ViewHolder {
            TextView createrName;
            TextView title;
            TextView articleAbstract;
            TextView time;
            TextView favoriteNum;
            TextView commentNum;
            TextView fabulouNum;
        }
    }

    /**
     * Also bound to the back and add icons by ArticleListActivity$$ViewInjector. Back closes this
     * screen, and add opens QuizArtEditActivity with state "art".
     */
    @OnClick({R.id.img_back, R.id.add_article})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.add_article:
                Intent intent = new Intent(ArticleListActivity.this, QuizArtEditActivity.class);
                intent.putExtra("state", "art");
                startActivity(intent);
                break;
        }
    }
}
