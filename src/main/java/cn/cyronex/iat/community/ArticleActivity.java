/*
 * Shows the article held in the static Article.current: its details, an HTML body in a WebView and
 * a two-level comment list. With an "art_id" extra, syncArticle fetches the article and initData
 * lays it out when message 1 arrives. Otherwise onCreate and initView use Article.current
 * directly, and type "4" shows the copy stored on the device with the social controls hidden. Each
 * network call posts a Message to MyHandler whose what code names the action, negated on failure;
 * the handler updates the views and the comments list that the adapter renders. Script injected
 * after each page load reports every image to JavascriptInterface, which saves it under tmp2 so a
 * tap can open it.
 */
package cn.cyronex.iat.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.View.OnClickListener;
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
import cn.cyronex.iat.community.bean.Article;
import cn.cyronex.iat.community.bean.Comment;
import cn.cyronex.iat.community.bean.Team;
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
 * View fields are filled by ButterKnife.inject in onCreate, and other fields are set there or
 * lazily. The activity is itself the click listener for the header and action views and dispatches
 * by view ID in onClick.
 */
public class ArticleActivity extends AppCompatActivity implements View.OnClickListener {
    @InjectView(R.id.img_back)
    ImageView imgBack;
    @InjectView(R.id.quote)
    ImageView quote;
    @InjectView(R.id.article_title)
    TextView articleTitle;
    @InjectView(R.id.creater_nickname)
    TextView createrNickname;
    @InjectView(R.id.time)
    TextView time;
    @InjectView(R.id.state)
    TextView state;
    /**
     * Snapshot of the current time, taken once in onCreate. Every date this screen shows, adapter
     * rows included, is compared against it, so it does not advance while the screen stays open.
     */
    private Calendar currDate;
    @InjectView(R.id.article_abstract1)
    TextView articleAbstract;
    @InjectView(R.id.article_wv)
    MyWebView articleWv;
    @InjectView(R.id.article_delete)
    ImageView articleDelete;
    @InjectView(R.id.favorite_num)
    TextView favoriteNum;
    @InjectView(R.id.comment_list)
    TextView commentList;
    @InjectView(R.id.comment)
    TextView comment;
    @InjectView(R.id.comment_listview)
    MyExpandableListView commentListview;

    /**
     * The adapter holds this same list object. MyHandler appends and removes top-level comments
     * here and then calls notifyDataSetChanged.
     */
    private List<Comment> comments = new ArrayList<>();
    /**
     * liveCommentEdit creates the popup and its content view on its first call and reuses them for
     * every later comment or reply.
     */
    private View commentView = null;
    private PopupWindow commentPopup = null;
    private String commentUri;
    private EditText comment_edit;
    private TextView comment_send;
    /**
     * Comment page number, starting at 1. A tap on the footer increments it and rebuilds
     * commentUri before the next page is requested.
     */
    private int page = 1;
    private TextView load;
    private CommentListAdapter adapter;
    /**
     * Pattern "yyyy-MM-dd HH:mm". substring(11) keeps "HH:mm", substring(5) keeps "MM-dd HH:mm"
     * and substring(0, 10) keeps "yyyy-MM-dd"; the date displays choose their form by these cuts.
     */
    private SimpleDateFormat ymdhm;
    private IatApplication iApp;
    /**
     * Image payloads in the order the page reports them. An entry's index i names its file
     * art<i>.png under tmp2, so readImageUrl and openImage must arrive at the same index.
     */
    private List<String> images;
    private Handler handler;
    /**
     * The "type" extra from the Intent. Only the value "4" is tested, and it switches the screen
     * to the stored copy.
     */
    private String type;
    @InjectView(R.id.labels)
    TextView labels;
    @InjectView(R.id.fabulou_num)
    TextView fabulouNum;
    @InjectView(R.id.linet)
    View linet;
    @InjectView(R.id.lineb)
    View lineb;
    @InjectView(R.id.favorite_img)
    ImageView favoriteImg;
    @InjectView(R.id.fabulou_img)
    ImageView fabulouImg;
    /**
     * The "art_id" extra. When it is null the caller must already have set Article.current;
     * otherwise syncArticle fetches the article.
     */
    private String artId;
    /**
     * dialog confirms deleting a comment; ddialog confirms deleting the article or its stored
     * copy. Each opening replaces the field with a new Dialog.
     */
    private Dialog dialog;
    private Dialog ddialog;
    /**
     * Per-team directory of stored article bodies, one file per article named by its data value
     * plus ".html".
     */
    private File htmlFile;

    /**
     * Must run after the page has loaded (onPageFinished calls it) so that the img elements exist.
     * Each image's src goes to readImageUrl at once, so its file can be written before any tap.
     * Each image's click handler then calls openImage with the same src.
     */
    private void addImageClickListner() {
        articleWv.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName(\"img\"); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "window.imagelistner.readImageUrl(objs[i].src);   " +
                "objs[i].onclick=function()   " +
                "{   " +
                "window.imagelistner.openImage(this.src);    " +
                "}  " +
                "}" +
                "})()");
    }

    //将base64数据写入文件
    public static boolean base64ToFile(String base64, String name) {
        // "%2B" sequences become "+" again; the replacement "\\+" is a literal plus, so input
        // whose plus signs were percent-encoded still decodes. Malformed Base64 makes decode throw
        // IllegalArgumentException, which none of the catch blocks below handles.
        base64 = base64.replaceAll("%2B", "\\+");
        byte[] data = Base64.decode(base64, Base64.DEFAULT);

        for (int i = 0; i < data.length; ++i) {
            if (data[i] < 0) {
                data[i] += 256;
            }
        }

        OutputStream out = null;

        // Returns true only after the whole array is written and flushed. A missing directory or a
        // write error prints the trace and returns false. The finally block closes the stream on
        // every path, so after success the close is repeated.
        try {
            out = new FileOutputStream(name);
            out.write(data);
            out.flush();
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Parses com's child comments from a page response and attaches them with com's ID as their
     * parent, then posts 12 so the adapter redraws. With a missing or empty "comments" array
     * nothing is attached and com.getComments() stays null. The next expand in getGroupView then
     * asks the server again.
     */
    private void doComments(Comment com, JSONObject json) {
        List<Comment> sonComments = new ArrayList<>();
        if (json.has("comments") && json.optJSONArray("comments").length() > 0) {
            JSONArray sonArray = json.optJSONArray("comments");
            for (int j = 0; j < sonArray.length(); j++) {
                JSONObject sJSON = sonArray.optJSONObject(j);
                Comment sCom = new Comment(sJSON, com.getCommentId());
                sonComments.add(sCom);
            }
            com.setComments(sonComments);
            handler.sendEmptyMessage(12);
        }
    }

    /**
     * Cuts s so its weighted length stays within 400: a character that encodes to three UTF-8
     * bytes (most CJK text) counts 2, any other counts 1. For 201 such characters, m reaches 400
     * at index 199 and 402 at index 200, so the first 200 are kept. If the limit is never passed,
     * ret stays empty and s is returned whole; an empty s returns empty.
     */
    private String getLimitSubstring(String s) {
        String ret = "";

        int strLen = s.length();
        int m = 0;

        for (int i = 0; i < strLen; ++i) {
            String cs = s.substring(i, i + 1);
            try {
                if (cs.getBytes("utf-8").length == 3) {
                    m += 2;
                } else {
                    ++m;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (m > 400) {
                ret = s.substring(0, i);
                break;
            }
        }

        if (ret.length() == 0)
            ret = s;

        return ret;
    }

    /**
     * A null token, as for a view never attached to a window, skips the call.
     */
    private void hideSoftInput(Context mContext, IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            //隐藏键盘
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Lays out the screen after syncArticle succeeds (message 1). It repeats the non-"4" branch of
     * initView plus the header and WebView setup from onCreate, with two differences. onTop and
     * onLow here send the vote without checking getTopState, and the article is not saved to the
     * database or to an HTML file.
     */
    private void initData() {
        // Built before the request at the end of this method, which reads it.
        commentUri = String.format("http://%s/student/articleComment?articleId=%s&page=%s", iApp.getSchoolIp(), Article.current.getArticleId(), page);

        imgBack.setOnClickListener(this);
        quote.setOnClickListener(this);
        quote.setImageResource(R.drawable.yinyong);

        // Only the author sees the delete button. The author's state label is hidden while the
        // article is "NORMAL" and otherwise shows the deleted text; every other reader sees
        // neither.
        if (Article.current.getCreaterId().equals(iApp.getLastStuId())) {
            if (Article.current.getState().equals("NORMAL")) {
                state.setVisibility(View.GONE);
            } else
                state.setText("已删除");

            articleDelete.setVisibility(View.VISIBLE);
        } else {
            articleDelete.setVisibility(View.GONE);
            state.setVisibility(View.GONE);
        }

        articleDelete.setOnClickListener(this);
        favoriteNum.setOnClickListener(this);
        favoriteImg.setOnClickListener(this);
        fabulouNum.setOnClickListener(this);
        fabulouImg.setOnClickListener(this);

        // isfavorite 1 shows grey text with the pressed icon; any other value shows blue text with
        // the plain icon. MyHandler case 30 flips the same pair once the server answers.
        if (Article.current.getIsfavorite() == 1) {
            favoriteNum.setTextColor(Color.parseColor("#707070"));
            favoriteImg.setImageResource(R.drawable.shoucang_p);
        } else {
            favoriteNum.setTextColor(Color.parseColor("#1296db"));
            favoriteImg.setImageResource(R.drawable.shoucang_n);
        }

        favoriteNum.setText("" + Article.current.getFavoriteNum());

        if (Article.current.getIsfabulou() == 1) {
            fabulouNum.setTextColor(Color.parseColor("#707070"));
            fabulouImg.setImageResource(R.drawable.ding_p);
        } else {
            fabulouNum.setTextColor(Color.parseColor("#1296db"));
            fabulouImg.setImageResource(R.drawable.ding_n);
        }

        fabulouNum.setText("" + Article.current.getFabulouNum());

        commentList.setText("评论列表(" + Article.current.getCommentNum() + ")");
        comment.setOnClickListener(this);

        // Connects adapter rows to actions. onReply opens the input popup in reply mode (type 2).
        // onDelAccept confirms, then sends "forbid" as message 50 with n passed on as arg1 (1
        // top-level, 2 reply). onTop and onLow send "praise" and "criticize" as 70 and 80. The
        // comment's ID goes into the articleId parameter of the same endpoint the article uses.
        adapter = new CommentListAdapter(comments, this, new CommentResult() {
            @Override
            public void onReply(final Comment comment) {
                if (comment != null) {
                    liveCommentEdit(ArticleActivity.this, ArticleActivity.this.comment, 2, comment);
                }
            }

            @Override
            public void onDelAccept(final Comment comment, final int n) {
                // lesson_detailed_dialog serves as a confirm box: sub_name holds the title and
                // class_room the question, ziliao cancels and close confirms.
                dialog = new Dialog(ArticleActivity.this, R.style.Dialog_FS);
                View view = LayoutInflater.from(ArticleActivity.this).inflate(R.layout.lesson_detailed_dialog, null);
                // 设置写字
                TextView ziliao = (TextView) view.findViewById(R.id.ziliao);
                TextView sub_name = (TextView) view.findViewById(R.id.sub_name);
                TextView class_room = (TextView) view.findViewById(R.id.class_room);
                TextView tea_name = (TextView) view.findViewById(R.id.tea_name);
                TextView close = (TextView) view.findViewById(R.id.close);

                sub_name.setText("删除评论");
                class_room.setText("确定删除该评论？");
                tea_name.setVisibility(View.GONE);
                ziliao.setText("取消");
                close.setText("确定");

                ziliao.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                close.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (comment != null) {
                            String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s", iApp.getSchoolIp(), comment.getCommentId(), "forbid");
                            request(uri, 50, comment, n);
                            dialog.dismiss();
                        }
                    }
                });
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }

            @Override
            public void onTop(final Comment comment) {
                if (comment != null) {
                    String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s", iApp.getSchoolIp(), comment.getCommentId(), "praise");
                    request(uri, 70, comment, 0);
                }
            }

            @Override
            public void onLow(final Comment comment) {
                if (comment != null) {
                    String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s", iApp.getSchoolIp(), comment.getCommentId(), "criticize");
                    request(uri, 80, comment, 0);
                }
            }
        });

        // Consumes group clicks, so tapping a row never expands it. Expansion happens only through
        // the row's "more" control in getGroupView.
        commentListview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        // Footer "load more" control. Each tap requests the next page as message 10, and case 10
        // decides whether the footer stays visible.
        View v = LayoutInflater.from(this).inflate(R.layout.question_foot, null);

        load = (TextView) (v.findViewById(R.id.question_loading_tv));
        load.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                load.setText("加载中...");
                page++;
                commentUri = String.format("http://%s/student/articleComment?articleId=%s&page=%s", iApp.getSchoolIp(), Article.current.getArticleId(), page);
                request(commentUri, 10, null, 0);
            }
        });

        // The footer is added before setAdapter, the order ListView requires on older platform
        // versions.
        commentListview.addFooterView(v);
        commentListview.setAdapter(adapter);

        articleTitle.setText(Article.current.getTitle());
        articleAbstract.setText("摘要:" + Article.current.getArticleAbstract());
        createrNickname.setText("作者:" + Article.current.getCreaterNickname());

        // Labels are shown as "[a] [b] ". A null label list hides the row, while an empty list
        // shows only the prefix.
        if (Article.current.getLabels() != null) {
            String lab = "";
            for (int i = 0; i < Article.current.getLabels().size(); i++) {
                lab += "[" + Article.current.getLabels().get(i) + "] ";
            }
            labels.setText("标签:" + lab);
        } else {
            labels.setVisibility(View.GONE);
        }

        // The same day shows only "HH:mm", another day of the same year shows "MM-dd HH:mm", and
        // another year shows just "yyyy-MM-dd". The same-month and other-month branches produce
        // the same form.
        Calendar currDate2 = Calendar.getInstance();
        currDate2.setTime(new Date(Article.current.getTime()));

        if (currDate.get(Calendar.YEAR) == currDate2.get(Calendar.YEAR)) {
            if (currDate.get(Calendar.MONTH) == currDate2.get(Calendar.MONTH)) {
                if (currDate.get(Calendar.DATE) == currDate2.get(Calendar.DATE))
                    time.setText(ymdhm.format(new Date(Article.current.getTime())).substring(11));
                else
                    time.setText(ymdhm.format(new Date(Article.current.getTime())).substring(5));
            } else
                time.setText(ymdhm.format(new Date(Article.current.getTime())).substring(5));
        } else
            time.setText(ymdhm.format(new Date(Article.current.getTime())).substring(0, 10));

        // JavaScript must be on for addImageClickListner's script and the imagelistner bridge. The
        // body is loaded from the server by the article's data value.
        WebSettings setting = articleWv.getSettings();
        setting.setDefaultTextEncodingName("UTF-8");
        setting.setJavaScriptEnabled(true);
        articleWv.loadUrl(String.format("http://%s/control/control/img?dataResourceId=%s", iApp.getSchoolIp(), Article.current.getData()));

        // "imagelistner" is the window property that the injected script calls.
        articleWv.addJavascriptInterface(new JavascriptInterface(this), "imagelistner");
        // Script is injected after every finished load, including pages reached through links.
        // Link clicks load inside this WebView rather than handing off to another app.
        articleWv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String s) {
                super.onPageFinished(view, s);
                addImageClickListner();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        articleWv.setWebChromeClient(new WebChromeClient());
        // Requests the first comment page; the handler fills comments and shows or hides the
        // footer.
        request(commentUri, 10, null, 0);
    }

    //在线程池中将base64数据写入图片文件
    private void initImg(final String imgs, final String path) {
        // The write runs on MainActivity's shared executor, off the calling thread. When that
        // executor is null no file is written, and openImage finds nothing for that image.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                base64ToFile(imgs, path);
            }
        };
        if (MainActivity.executorService != null) {
            MainActivity.executorService.execute(runnable);
        }
    }

    /**
     * Lays out the screen for an Article.current handed in by the caller. For type "4" only the
     * header, title and body remain: the social views are hidden and the quote button becomes the
     * button that deletes the stored copy. For any other type it sets up the same controls as
     * initData and requests comments. It also stores the article in the database and as an HTML
     * file and adds it to Team.current.
     */
    private void initView() {
        imgBack.setOnClickListener(this);
        quote.setOnClickListener(this);

        if (type != null && type.equals("4")) {
            state.setVisibility(View.GONE);
            articleDelete.setVisibility(View.GONE);
            favoriteNum.setVisibility(View.GONE);
            favoriteImg.setVisibility(View.GONE);
            fabulouNum.setVisibility(View.GONE);
            fabulouImg.setVisibility(View.GONE);
            commentList.setVisibility(View.GONE);
            comment.setVisibility(View.GONE);
            commentListview.setVisibility(View.GONE);
            linet.setVisibility(View.GONE);
            lineb.setVisibility(View.GONE);
            quote.setImageResource(R.drawable.aq_shanchu);
        } else {
            quote.setImageResource(R.drawable.yinyong);

            if (Article.current.getCreaterId().equals(iApp.getLastStuId())) {
                if (Article.current.getState().equals("NORMAL")) {
                    state.setVisibility(View.GONE);
                } else
                    state.setText("已删除");

                articleDelete.setVisibility(View.VISIBLE);
            } else {
                articleDelete.setVisibility(View.GONE);
                state.setVisibility(View.GONE);
            }

            articleDelete.setOnClickListener(this);
            favoriteNum.setOnClickListener(this);
            favoriteImg.setOnClickListener(this);
            fabulouNum.setOnClickListener(this);
            fabulouImg.setOnClickListener(this);

            if (Article.current.getIsfavorite() == 1) {
                favoriteNum.setTextColor(Color.parseColor("#707070"));
                favoriteImg.setImageResource(R.drawable.shoucang_p);
            } else {
                favoriteNum.setTextColor(Color.parseColor("#1296db"));
                favoriteImg.setImageResource(R.drawable.shoucang_n);
            }

            favoriteNum.setText("" + Article.current.getFavoriteNum());

            if (Article.current.getIsfabulou() == 1) {
                fabulouNum.setTextColor(Color.parseColor("#707070"));
                fabulouImg.setImageResource(R.drawable.ding_p);
            } else {
                fabulouNum.setTextColor(Color.parseColor("#1296db"));
                fabulouImg.setImageResource(R.drawable.ding_n);
            }

            fabulouNum.setText("" + Article.current.getFabulouNum());

            commentList.setText("评论列表(" + Article.current.getCommentNum() + ")");
            comment.setOnClickListener(this);

            adapter = new CommentListAdapter(comments, this, new CommentResult() {
                @Override
                public void onReply(final Comment comment) {
                    if (comment != null) {
                        liveCommentEdit(ArticleActivity.this, ArticleActivity.this.comment, 2, comment);
                    }
                }

                @Override
                public void onDelAccept(final Comment comment, final int n) {
                    dialog = new Dialog(ArticleActivity.this, R.style.Dialog_FS);
                    View view = LayoutInflater.from(ArticleActivity.this).inflate(R.layout.lesson_detailed_dialog, null);
                    // 设置写字
                    TextView ziliao = (TextView) view.findViewById(R.id.ziliao);
                    TextView sub_name = (TextView) view.findViewById(R.id.sub_name);
                    TextView class_room = (TextView) view.findViewById(R.id.class_room);
                    TextView tea_name = (TextView) view.findViewById(R.id.tea_name);
                    TextView close = (TextView) view.findViewById(R.id.close);

                    sub_name.setText("删除评论");
                    class_room.setText("确定删除该评论？");
                    tea_name.setVisibility(View.GONE);
                    ziliao.setText("取消");
                    close.setText("确定");

                    ziliao.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    close.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (comment != null) {
                                String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s", iApp.getSchoolIp(), comment.getCommentId(), "forbid");
                                request(uri, 50, comment, n);
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.setContentView(view);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }

                @Override
                public void onTop(final Comment comment) {
                    if (comment != null) {
                        // topState 1 means already voted up and 2 already voted down. Only 0 sends
                        // a request, so from this screen a comment takes one vote in either
                        // direction, and case 70 or 80 records it after success.
                        if (comment.getTopState() == 1) {
                            Toast.makeText(ArticleActivity.this, "你已经顶过", Toast.LENGTH_SHORT).show();
                        } else if (comment.getTopState() == 2) {
                            Toast.makeText(ArticleActivity.this, "你已经踩过", Toast.LENGTH_SHORT).show();
                        } else {
                            String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s", iApp.getSchoolIp(), comment.getCommentId(), "praise");
                            request(uri, 70, comment, 0);
                        }
                    }
                }

                @Override
                public void onLow(final Comment comment) {
                    if (comment != null) {
                        if (comment.getTopState() == 1) {
                            Toast.makeText(ArticleActivity.this, "你已经顶过", Toast.LENGTH_SHORT).show();
                        } else if (comment.getTopState() == 2) {
                            Toast.makeText(ArticleActivity.this, "你已经踩过", Toast.LENGTH_SHORT).show();
                        } else {
                            String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s", iApp.getSchoolIp(), comment.getCommentId(), "criticize");
                            request(uri, 80, comment, 0);
                        }
                    }
                }
            });

            commentListview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });

            View v = LayoutInflater.from(this).inflate(R.layout.question_foot, null);

            load = (TextView) (v.findViewById(R.id.question_loading_tv));
            load.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    load.setText("加载中...");
                    page++;
                    commentUri = String.format("http://%s/student/articleComment?articleId=%s&page=%s", iApp.getSchoolIp(), Article.current.getArticleId(), page);
                    request(commentUri, 10, null, 0);
                }
            });

            commentListview.addFooterView(v);
            commentListview.setAdapter(adapter);

            // onCreate set commentUri before calling initView.
            request(commentUri, 10, null, 0);

            // This file name must match the one onCreate reads for type "4" and the one the
            // quote-button delete removes.
            File file = new File(htmlFile, Article.current.getData() + ".html");
            saveArticle(file);
            Team.current.addArticle(iApp.getEachDBManager(), Article.current);
        }
    }

    /**
     * Shows the input popup at the bottom of the screen: type 1 comments on the article, type 2
     * replies to replyed. The popup, its view and the length watcher are built once. The send and
     * dismiss listeners are replaced on every call, so they always carry the latest type and
     * replyed.
     */
    @SuppressLint("WrongConstant")
    private void liveCommentEdit(final Activity pareActivity, View v, final int type, final Comment replyed) {

        // firstShow is read before commentView is created, so it is true only on the first call.
        // The TextWatcher below is therefore added once, not once per opening.
        boolean firstShow = commentView == null;
        if (commentView == null)
            commentView = pareActivity.getLayoutInflater().inflate(R.layout.reply, null);

        if (commentPopup == null)
            commentPopup = new PopupWindow(commentView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        commentPopup.setFocusable(true);
        commentPopup.setOutsideTouchable(true);
        // A non-null background lets outside touches and the back key dismiss the popup on older
        // platform versions.
        commentPopup.setBackgroundDrawable(new BitmapDrawable());

        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // 在屏幕底部弹出
        commentPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);

        comment_edit = (EditText) commentView.findViewById(R.id.comment_edit);
        comment_send = (TextView) commentView.findViewById(R.id.comment_send);

        if (replyed != null)
            comment_edit.setHint("回复" + replyed.getCreaterNickname() + ":");

        // Keeps the text within getLimitSubstring's limit. Pasting 250 CJK characters shows the
        // toast and leaves the first 200, with the cursor at the end. setText fires this watcher
        // again, but on that pass tmp2 equals tmp and nothing more happens.
        if (firstShow) comment_edit.addTextChangedListener(new TextWatcher() {
            private String tmp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tmp = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(tmp)) {
                    String tmp2 = getLimitSubstring(tmp);
                    if (!TextUtils.isEmpty(tmp2) && !tmp2.equals(tmp)) {
                        Toast.makeText(ArticleActivity.this, "单条评论不能超过200字", Toast.LENGTH_SHORT).show();
                        comment_edit.setText(tmp2);
                        comment_edit.setSelection(tmp2.length());
                    }
                }
            }
        });

        // Empty input shows a toast. Otherwise send stays disabled until MyHandler case 40 or -40
        // enables it, so one tap sends one request.
        comment_send.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isNoEmpty(comment_edit.getText().toString())) {
                    Toast.makeText(ArticleActivity.this, "回复内容不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                    comment_send.setEnabled(false);
                    submitComment(type, replyed);
                }
            }
        });

        // Closing the popup hides the keyboard and clears the draft, so the next opening starts
        // empty.
        commentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hideSoftInput(pareActivity, comment_edit.getWindowToken());

                comment_edit.setText("");
            }
        });

        // The keyboard is requested 200 ms later, so the popup is already showing when its
        // EditText asks for input.
        comment_edit.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(comment_edit);
            }
        }, 200);
    }

    /**
     * Bridge object exposed to the page as "imagelistner". The WebView calls its annotated methods
     * on its own background thread, not the main thread.
     */
    public class JavascriptInterface {
        private Context context;

        public JavascriptInterface(Context context) {
            this.context = context;
        }

        @android.webkit.JavascriptInterface
        public void openImage(String img) {
            // Drops the first 22 characters of the src, the same cut readImageUrl makes, so the
            // remainder matches the stored entry. An unmatched src leaves m at 0, which opens the
            // first image's file. For the third image m is 2, and art2.png is opened.
            String s = img.substring(22);

            int m = 0;

            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).equals(s)) {
                    m = i;
                    break;
                }
            }

            Intent intent = new Intent();

            Bundle bundle = new Bundle();

            // The viewer starts only when the file exists. If the executor is still writing the
            // file, or the write failed, the tap does nothing.
            if (new File(iApp.getUserDataPath() + "/tmp2" + "/art" + m + ".png").exists()) {
                bundle.putString("file", iApp.getUserDataPath() + "/tmp2" + "/art" + m + ".png");
                intent.putExtras(bundle);

                intent.setClass(context, ImageViewActivity.class);

                context.startActivity(intent);
            }
        }

        @android.webkit.JavascriptInterface
        public void readImageUrl(String img) {
            // A repeated src keeps a single entry and index, so identical images share one file.
            // The loop finds the index of the entry just added or already present and writes that
            // file again.
            String s = img.substring(22);

            if (!images.contains(s))
                images.add(s);

            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).equals(s)) {
                    initImg(s, iApp.getUserDataPath() + "/tmp2" + "/art" + i + ".png");
                    break;
                }
            }
        }
    }

    /**
     * Sends a GET and reports to MyHandler: what on success, -what on failure or on any exception
     * while handling the body. A child-comment fetch (what 40 with a comment) is parsed here by
     * doComments instead of being posted. Its failure lands on -40, the branch shared with posting
     * a comment.
     */
    private void request(String uri, final int what, final Comment com, final int arg1) {

        MyHttpUtils.getInstance().get(uri, iApp, this, new MyHttpUtils.OnListener() {
            @Override
            public void onSuccess(String result) {
                JSONObject json;
                try {
                    // Only getGroupView passes a comment together with 40; submitComment posts its
                    // own 40 message directly.
                    if (com != null && what == 40) {

                        json = new JSONObject(result);

                        doComments(com, json);

                    } else {
                        Message message = new Message();

                        message.obj = result;

                        message.what = what;

                        message.arg1 = arg1;

                        // Per-comment actions carry their Comment in the message data under "com"
                        // and the top-level/reply flag in arg1. Cases 50, 70 and 80 read both
                        // back.
                        if (what == 50 || what == 60 || what == 70 || what == 80) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("com", com);
                            message.setData(bundle);
                        }

                        handler.sendMessage(message);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-what);
                }
            }

            @Override
            public void onFailed() {
                handler.sendEmptyMessage(-what);
            }
        });
    }

    /**
     * Saves the article row and its labels through the per-user database manager, then downloads
     * the body into file. A failed download deletes the file, so the type "4" path has no partial
     * copy to read.
     */
    private void saveArticle(final File file) {
        Article.current.saveArticle(iApp.getEachDBManager());
        Article.current.saveLabel(iApp.getEachDBManager());

        MyHttpUtils.getInstance().downFile(Article.current.getData(), file, null, iApp, null, new MyHttpUtils.OnListener() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailed() {
                file.delete();
            }
        });
    }

    private void showKeyboard(EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    }

    /**
     * pId is the article ID for a new comment (type 1) and the replied comment's ID for a reply,
     * so replyed must be non-null for type 2. Success posts 40 with type in arg1 and, for a reply,
     * replyed under "com".
     */
    private void submitComment(final int type, final Comment replyed) {
        String uri = String.format("http://%s/student/articleSave", iApp.getSchoolIp());
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("pId", type == 1 ? Article.current.getArticleId() : replyed.getCommentId());
        map.put("txt", comment_edit.getText().toString());

        MyHttpUtils.getInstance().post(uri, iApp, this, map, new MyHttpUtils.OnListener() {
            @Override
            public void onSuccess(String result) {
                Message message = new Message();

                message.obj = result;

                message.arg1 = type;

                if (type == 2) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com", replyed);
                    message.setData(bundle);
                }

                message.what = 40;

                handler.sendMessage(message);
            }

            @Override
            public void onFailed() {
                handler.sendEmptyMessage(-40);
            }
        });
    }

    /**
     * Fetches the article named by artId and replaces Article.current with it, attaching the
     * "title" of each label object. It then posts 1 so initData lays out the screen. A bad body or
     * a failed call posts -1, and nothing is laid out.
     */
    private void syncArticle() {
        String uri = String.format("http://%s/student/articleDetail?articleId=%s", iApp.getSchoolIp(), artId);

        MyHttpUtils.getInstance().get(uri, iApp, this, new MyHttpUtils.OnListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject artJson = json.optJSONObject("article");
                    Article.current = new Article(artJson, Team.current.getTeamId());

                    if (artJson.has("labels") && artJson.optJSONArray("labels").length() > 0) {
                        JSONArray lArray = artJson.optJSONArray("labels");

                        List<String> labels = new ArrayList<String>();
                        for (int i = 0; i < lArray.length(); i++) {
                            JSONObject labJson = lArray.optJSONObject(i);
                            labels.add(labJson.optString("title"));
                        }

                        Article.current.setLabels(labels);
                    }

                    handler.sendEmptyMessage(1);
                } catch (JSONException e) {
                    e.printStackTrace();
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.favorite_num:
            case R.id.favorite_img:
                // Both favourite controls stay disabled until case 30 or -30 answers, so the state
                // cannot toggle twice while a request is pending. optType follows the current
                // state: 1 sends "unfavorite", anything else "favorite". Passing an Object[] fills
                // the three placeholders as the varargs array.
                favoriteImg.setEnabled(false);
                favoriteNum.setEnabled(false);
                String url = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s",
                        Article.current.getIsfavorite() == 1 ? new Object[]{iApp.getSchoolIp(), Article.current.getArticleId(), "unfavorite"} :
                                new Object[]{iApp.getSchoolIp(), Article.current.getArticleId(), "favorite"});

                request(url, 30, null, 0);

                break;
            case R.id.fabulou_num:
            case R.id.fabulou_img:
                // A like cannot be undone here; once isfabulou is 1, a tap only shows a toast.
                if (Article.current.getIsfabulou() == 1) {
                    Toast.makeText(ArticleActivity.this, "你已经赞过", Toast.LENGTH_SHORT).show();
                } else {
                    fabulouImg.setEnabled(false);
                    fabulouNum.setEnabled(false);
                    String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s",
                            iApp.getSchoolIp(), Article.current.getArticleId(), "praise");
                    request(uri, 100, null, 0);
                }
                break;
            case R.id.comment:
                // Opens the popup in article-comment mode (type 1), anchored to the comment view.
                if (comment != null) {
                    liveCommentEdit(this, comment, 1, null);
                }
                break;
            // Asks for confirmation, then sends "forbid" for the whole article as message 20; on
            // success the screen closes.
            case R.id.article_delete:

                ddialog = new Dialog(ArticleActivity.this, R.style.Dialog_FS);
                View view = LayoutInflater.from(ArticleActivity.this).inflate(R.layout.lesson_detailed_dialog, null);
                // 设置写字
                TextView ziliao = (TextView) view.findViewById(R.id.ziliao);
                TextView sub_name = (TextView) view.findViewById(R.id.sub_name);
                TextView class_room = (TextView) view.findViewById(R.id.class_room);
                TextView tea_name = (TextView) view.findViewById(R.id.tea_name);
                TextView close = (TextView) view.findViewById(R.id.close);

                sub_name.setText("删除文章");
                class_room.setText("确定删除该文章?删除后不可找回,请谨慎操作！");
                tea_name.setVisibility(View.GONE);
                ziliao.setText("取消");
                close.setText("确定");

                ziliao.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ddialog.dismiss();
                    }
                });
                close.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String uri = String.format("http://%s/student/articleOpt?articleId=%s&optType=%s", iApp.getSchoolIp(), Article.current.getArticleId(), "forbid");
                        request(uri, 20, null, 0);
                        ddialog.dismiss();
                    }
                });
                ddialog.setContentView(view);
                ddialog.setCanceledOnTouchOutside(true);
                ddialog.show();
                break;
            case R.id.quote:
                // For type "4" this button deletes the stored copy: the database row, the HTML
                // file and the entry in ArticleListActivity.articles. It then closes without
                // contacting the server. Otherwise it opens QuoteActivity with the article's ID
                // and title.
                if (type != null && type.equals("4")) {

                    ddialog = new Dialog(ArticleActivity.this, R.style.Dialog_FS);
                    View view2 = LayoutInflater.from(ArticleActivity.this).inflate(R.layout.lesson_detailed_dialog, null);
                    // 设置写字
                    TextView ziliao2 = (TextView) view2.findViewById(R.id.ziliao);
                    TextView sub_name2 = (TextView) view2.findViewById(R.id.sub_name);
                    TextView class_room2 = (TextView) view2.findViewById(R.id.class_room);
                    TextView tea_name2 = (TextView) view2.findViewById(R.id.tea_name);
                    TextView close2 = (TextView) view2.findViewById(R.id.close);

                    sub_name2.setText("删除本地文章");
                    class_room2.setText("确定删除该本地文章?删除后可在全部文章中查看并缓存！");
                    tea_name2.setVisibility(View.GONE);
                    ziliao2.setText("取消");
                    close2.setText("确定");

                    ziliao2.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ddialog.dismiss();
                        }
                    });

                    close2.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Article.current.deleteArticle(iApp.getEachDBManager());

                            File file = new File(htmlFile, Article.current.getData() + ".html");

                            if (file.exists()) {
                                file.delete();
                            }

                            ArticleListActivity.articles.remove(Article.current);

                            ddialog.dismiss();
                            finish();
                        }
                    });

                    ddialog.setContentView(view2);
                    ddialog.setCanceledOnTouchOutside(true);
                    ddialog.show();
                } else {
                    Intent intent = new Intent(this, QuoteActivity.class);
                    intent.putExtra("art_id", Article.current.getArticleId());
                    intent.putExtra("title", Article.current.getTitle());
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Views must be bound before anything below touches them, and the handler must exist
        // before the first request is sent.
        ButterKnife.inject(this);
        getSupportActionBar().hide();

        ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        iApp = (IatApplication) getApplication();
        type = getIntent().getStringExtra("type");
        artId = getIntent().getStringExtra("art_id");
        handler = new MyHandler(this);

        // Per-team directory for stored bodies, created when missing; initView and the type "4"
        // paths build file names under it.
        htmlFile = new File(iApp.getUserDataPath() + "/" + Team.current.getTeamId() + "/articleHtml");
        Utils.makeDir(iApp.getUserDataPath() + "/" + Team.current.getTeamId() + "/articleHtml");

        // tmp2 is emptied and recreated, so image files art0.png, art1.png, ... left by an earlier
        // article cannot be opened for this one's indices.
        Utils.deleteDir(new File(iApp.getUserDataPath() + "/tmp2"));
        Utils.makeDir(iApp.getUserDataPath() + "/tmp2");

        images = new ArrayList<>();

        currDate = Calendar.getInstance();
        currDate.setTime(Calendar.getInstance().getTime());

        // Order matters: commentUri must be built before initView, whose final request reads it.
        if (artId == null) {
            commentUri = String.format("http://%s/student/articleComment?articleId=%s&page=%s", iApp.getSchoolIp(), Article.current.getArticleId(), page);

            initView();
            articleTitle.setText(Article.current.getTitle());
            articleAbstract.setText("摘要:" + Article.current.getArticleAbstract());
            createrNickname.setText("作者:" + Article.current.getCreaterNickname());

            if (type != null && type.equals("4")) {
                // For type "4" the labels come from the "data" column of the "label" table row
                // with this article's ID. With no row, the labels view keeps its layout text.
                Cursor cursor = iApp.getEachDBManager().rawQuery("label", new String[]{"data"}, "id = ?", new String[]{Article.current.getArticleId()}, null, null);

                if (cursor.moveToNext()) {
                    String lab = cursor.getString(0);
                    labels.setText("标签:" + lab);
                }

                cursor.close();

            } else {
                if (Article.current.getLabels() != null) {
                    String lab = "";
                    for (int i = 0; i < Article.current.getLabels().size(); i++) {
                        lab += "[" + Article.current.getLabels().get(i) + "] ";
                    }
                    labels.setText("标签:" + lab);
                } else {
                    labels.setVisibility(View.GONE);
                }
            }

            Calendar currDate2 = Calendar.getInstance();
            currDate2.setTime(new Date(Article.current.getTime()));

            if (currDate.get(Calendar.YEAR) == currDate2.get(Calendar.YEAR)) {
                if (currDate.get(Calendar.MONTH) == currDate2.get(Calendar.MONTH)) {
                    if (currDate.get(Calendar.DATE) == currDate2.get(Calendar.DATE))
                        time.setText(ymdhm.format(new Date(Article.current.getTime())).substring(11));
                    else
                        time.setText(ymdhm.format(new Date(Article.current.getTime())).substring(5));
                } else
                    time.setText(ymdhm.format(new Date(Article.current.getTime())).substring(5));
            } else
                time.setText(ymdhm.format(new Date(Article.current.getTime())).substring(0, 10));

            WebSettings setting = articleWv.getSettings();
            setting.setDefaultTextEncodingName("UTF-8");
            setting.setJavaScriptEnabled(true);

            // Type "4" renders the stored HTML file with no base URL. If that file is absent it
            // loads the data value directly as a URL. Every other type loads the body from the
            // server.
            if (type != null && type.equals("4")) {
                File file = new File(htmlFile, Article.current.getData() + ".html");

                if (file.exists()) {
                    String html = Utils.readFile(file.getAbsolutePath());

                    articleWv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                } else {
                    articleWv.loadUrl(Article.current.getData());
                }
            } else {
                articleWv.loadUrl(String.format("http://%s/control/control/img?dataResourceId=%s", iApp.getSchoolIp(), Article.current.getData()));
            }

            articleWv.addJavascriptInterface(new JavascriptInterface(this), "imagelistner");
            articleWv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String s) {
                    super.onPageFinished(view, s);
                    addImageClickListner();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
            articleWv.setWebChromeClient(new WebChromeClient());
        } else {
            // With art_id set, all other setup waits for syncArticle's message 1.
            syncArticle();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing Article.current means a later launch without art_id needs it set again.
        // Dropping pending handler messages keeps queued cases from reaching the null
        // Article.current.
        Article.current = null;

        Utils.deleteDir(new File(iApp.getUserDataPath() + "/tmp2"));

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a finished activity alive. A
     * message that arrives after the activity has been collected is ignored.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ArticleActivity> activityWeakReference;

        public MyHandler(ArticleActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ArticleActivity activity = activityWeakReference.get();

            if (activity != null) {
                String txt;

                switch (msg.what) {
                    // Posted by syncArticle when the call fails or the body is not valid JSON.
                    case -1:
                        txt = "连接失败，请稍后重试！";
                        Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        activity.initData();
                        break;
                    // Adds each comment on the page unless the list already holds an equal one, so
                    // a repeated page adds no duplicate rows. The footer stays only when the page
                    // held 20 or more comments: 20 shows "load more", while 7 or none hides it.
                    // Top-level comments get "-1" as their parent, the same marker case 40 gives
                    // new comments.
                    case 10:
                        try {
                            JSONObject json = new JSONObject((String) msg.obj);
                            if (json.has("comments") && json.optJSONArray("comments").length() > 0) {
                                JSONArray array = json.optJSONArray("comments");
                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject jsonObject = array.optJSONObject(j);
                                    Comment comment = new Comment(jsonObject, "-1");
                                    if (!activity.comments.contains(comment))
                                        activity.comments.add(comment);
                                }

                                activity.adapter.notifyDataSetChanged();
                            }

                            if (json.optJSONArray("comments") == null || json.optJSONArray("comments").length() < 20)
                                activity.load.setVisibility(View.GONE);
                            else {
                                activity.load.setVisibility(View.VISIBLE);
                                activity.load.setText("点击加载更多");
                            }

                        } catch (JSONException e) {
                            if (activity.iApp.isApkInDebug())
                                System.out.println("***Article评论列表json问题");
                        }
                        break;
                    // Posted by doComments once a group's replies are attached.
                    case 12:
                        activity.adapter.notifyDataSetChanged();
                        break;
                    case -10:
                        txt = "评论列表加载失败，请稍后重试！";
                        Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show();
                        break;
                    case 20:
                        Toast.makeText(activity, "文章删除成功！", Toast.LENGTH_SHORT).show();

                        // Removes the article from the list ArticleListActivity shows, then closes
                        // the screen.
                        if (ArticleListActivity.articles.contains(Article.current))
                            ArticleListActivity.articles.remove(Article.current);

                        activity.finish();
                        break;
                    case -20:
                        txt = "删除文章失败，请稍后重试！";
                        Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show();
                        break;
                    // The direction follows the current flag, which still matches the request
                    // onClick sent because the controls were disabled meanwhile. From 1 the count
                    // drops by one and the flag becomes 0; from 0 the count rises by one and the
                    // flag becomes 1.
                    case 30:
                        if (Article.current.getIsfavorite() == 1) {
                            Article.current.setIsfavorite(0);
                            activity.favoriteNum.setTextColor(Color.parseColor("#1296db"));
                            Article.current.setFavoriteNum(Article.current.getFavoriteNum() - 1);
                            activity.favoriteImg.setImageResource(R.drawable.shoucang_n);
                        } else {
                            activity.favoriteNum.setTextColor(Color.parseColor("#707070"));
                            Article.current.setFavoriteNum(Article.current.getFavoriteNum() + 1);
                            Article.current.setIsfavorite(1);
                            activity.favoriteImg.setImageResource(R.drawable.shoucang_p);
                        }

                        activity.favoriteNum.setText("" + Article.current.getFavoriteNum());
                        activity.favoriteImg.setEnabled(true);
                        activity.favoriteNum.setEnabled(true);
                        break;
                    case -30:
                        // On failure the flag is unchanged, so it still picks the message for the
                        // attempted action.
                        if (Article.current.getIsfavorite() == 1)
                            Toast.makeText(activity, "取消收藏失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(activity, "收藏失败，请稍后重试！", Toast.LENGTH_SHORT).show();

                        activity.favoriteImg.setEnabled(true);
                        activity.favoriteNum.setEnabled(true);
                        break;
                    // The new Comment is built locally, with its text read from comment_edit when
                    // the response arrives. A top-level comment (arg1 1) is appended and the count
                    // raised. A reply is added to replyed's children only when they are already
                    // loaded; otherwise it appears when the group's replies are fetched on expand.
                    case 40:
                        Toast.makeText(activity, "评论成功", Toast.LENGTH_SHORT).show();
                        activity.hideSoftInput(activity, activity.comment_edit.getWindowToken());

                        try {
                            JSONObject json1 = new JSONObject((String) msg.obj);

                            Student student = activity.iApp.getStudent();

                            if (msg.arg1 == 1) {
                                Comment comment = new Comment(json1.optString("articleId"), activity.iApp.getLastStuId(),
                                        student.getTruename(), student.getHeadPicUrl(), activity.comment_edit.getText().toString(), System.currentTimeMillis(),
                                        0, 0, 0, 0, "-1");

                                activity.comments.add(comment);
                                Article.current.setCommentNum(Article.current.getCommentNum() + 1);
                                activity.commentList.setText("评论列表(" + Article.current.getCommentNum() + ")");
                            } else {
                                Comment replyed = (Comment) msg.getData().getSerializable("com");
                                Comment comment = new Comment(json1.optString("articleId"), activity.iApp.getLastStuId(),
                                        student.getTruename(), student.getHeadPicUrl(), activity.comment_edit.getText().toString(), System.currentTimeMillis(),
                                        0, 0, 0, 0, replyed.getCommentId());

                                if (replyed.getComments() != null)
                                    replyed.getComments().add(comment);
                            }

                            activity.comment_edit.setText("");
                            activity.comment_send.setEnabled(true);
                            activity.adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            activity.comment_send.setEnabled(true);
                            activity.adapter.notifyDataSetChanged();
                            if (activity.iApp.isApkInDebug())
                                System.out.println("***Article评论json问题");
                        }
                        break;
                    // comment_send is null until the popup has opened once, and -40 can also come
                    // from a failed reply fetch before that.
                    case -40:
                        if (activity.comment_send != null)
                            activity.comment_send.setEnabled(true);
                        txt = "评论失败，请稍后重试！";
                        Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show();
                        break;
                    // With arg1 1, removes a top-level comment and lowers the count. With arg1 2,
                    // removes the reply from whichever loaded child list contains it.
                    case 50:
                        final Comment com = (Comment) msg.getData().getSerializable("com");
                        if (msg.arg1 == 1) {
                            if (activity.comments.contains(com)) {
                                activity.comments.remove(com);
                                Article.current.setCommentNum(Article.current.getCommentNum() - 1);
                                activity.commentList.setText("评论列表(" + Article.current.getCommentNum() + ")");
                            }

                            activity.adapter.notifyDataSetChanged();
                        } else {
                            for (int i = 0; i < activity.comments.size(); i++) {
                                if (activity.comments.get(i).getComments() != null && activity.comments.get(i).getComments().contains(com)) {
                                    activity.comments.get(i).getComments().remove(com);
                                }
                            }

                            activity.adapter.notifyDataSetChanged();
                        }
                        break;
                    case -50:
                        txt = "评论删除失败，请稍后重试！";
                        Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show();
                        break;
                    // Marks the comment as voted up and raises its count; the vote icons and
                    // colours in getGroupView and getChildView redraw from these fields.
                    case 70:
                        Comment com2 = (Comment) msg.getData().getSerializable("com");
                        com2.setTopState(1);
                        com2.setTopNum(com2.getTopNum() + 1);

                        activity.adapter.notifyDataSetChanged();
                        break;
                    case -70:
                        txt = "顶失败，请稍后重试！";
                        Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show();
                        break;
                    // Marks the comment as voted down (state 2) and raises its down count.
                    case 80:
                        Comment com3 = (Comment) msg.getData().getSerializable("com");
                        com3.setTopState(2);
                        com3.setLowNum(com3.getLowNum() + 1);

                        activity.adapter.notifyDataSetChanged();
                        break;
                    case -80:
                        txt = "踩失败，请稍后重试！";
                        Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show();
                        break;
                    // Re-enables the like controls, raises the count by one and sets the flag to
                    // 1, which later taps check in onClick.
                    case 100:
                        activity.fabulouNum.setEnabled(true);
                        activity.fabulouImg.setEnabled(true);
                        Article.current.setFabulouNum(Article.current.getFabulouNum() + 1);
                        Article.current.setIsfabulou(1);
                        activity.fabulouImg.setImageResource(R.drawable.ding_p);
                        activity.fabulouNum.setText("" + Article.current.getFabulouNum());
                        activity.fabulouNum.setTextColor(Color.parseColor("#707070"));
                        break;
                    case -100:
                        activity.fabulouImg.setEnabled(true);
                        activity.fabulouNum.setEnabled(true);
                        txt = "点赞失败，请稍后重试！";
                        Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Callbacks that the adapter's row listeners use to ask the activity for an action.
     * onDelAccept's n is 1 for a top-level comment and 2 for a reply, and becomes arg1 of message
     * 50.
     */
    private interface CommentResult {
        void onReply(Comment comment);//回复评论

        void onDelAccept(Comment comment, int n);//删除评论

        void onTop(Comment comment);//顶

        void onLow(Comment comment);//踩
    }

    /**
     * Groups are top-level comments and children are their replies, fetched the first time a group
     * is expanded. The adapter keeps a reference to the activity's comments list, so handler
     * changes show after notifyDataSetChanged.
     */
    public class CommentListAdapter extends BaseExpandableListAdapter {
        private List<Comment> comments;
        private Context context;
        private CommentResult commentResult;

        public CommentListAdapter(List<Comment> comments, Context context,
                                  CommentResult commentResult) {

            this.comments = comments;
            this.context = context;
            this.commentResult = commentResult;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // null while a group's replies have not been fetched.
            return comments.get(groupPosition).getComments() != null ?
                    comments.get(groupPosition).getComments().get(childPosition) : null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            // Called only for positions below getChildrenCount, which is 0 while replies are null,
            // so the reply list exists here.
            final Comment reply = comments.get(groupPosition).getComments().get(childPosition);

            SViewHolder sViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.reply_son_item, null, false);
                sViewHolder = new SViewHolder(convertView);
                convertView.setTag(sViewHolder);
            } else {
                sViewHolder = (SViewHolder) convertView.getTag();
            }

            // Replies are numbered from 1 within their group.
            sViewHolder.nickname.setText((childPosition + 1) + ". " + (reply != null ? reply.getCreaterNickname() : ""));

            Calendar currDate2 = Calendar.getInstance();
            if (reply != null)
                currDate2.setTime(new Date(reply.getTime()));

            // Uses the same relative date forms as the article header, except that another year
            // shows the full "yyyy-MM-dd HH:mm".
            if (reply != null && currDate.get(Calendar.YEAR) == currDate2.get(Calendar.YEAR)) {
                if (currDate.get(Calendar.MONTH) == currDate2.get(Calendar.MONTH)) {
                    if (currDate.get(Calendar.DATE) == currDate2.get(Calendar.DATE))
                        sViewHolder.time.setText(ymdhm.format(new Date(reply.getTime())).substring(11));
                    else
                        sViewHolder.time.setText(ymdhm.format(new Date(reply.getTime())).substring(5));
                } else
                    sViewHolder.time.setText(ymdhm.format(new Date(reply.getTime())).substring(5));
            } else
                sViewHolder.time.setText(ymdhm.format(new Date(reply.getTime())));

            sViewHolder.content.setText(reply != null ? reply.getData() : "");
            sViewHolder.top.setText(reply != null ? "(" + reply.getTopNum() + ")" : "");
            sViewHolder.low.setText(reply != null ? "(" + reply.getLowNum() + ")" : "");
            // The delete icon shows only on the current student's own replies.
            sViewHolder.delete.setVisibility(reply != null && reply.getCreaterId().equals(iApp.getLastStuId()) ? View.VISIBLE : View.GONE);

            if (reply != null && reply.getTopState() == 0) {
                sViewHolder.ding.setImageResource(R.drawable.ding_n);
                sViewHolder.cai.setImageResource(R.drawable.cai_n);

                sViewHolder.top.setTextColor(Color.parseColor("#1296db"));
                sViewHolder.low.setTextColor(Color.parseColor("#1296db"));
            } else if (reply != null && reply.getTopState() == 1) {
                sViewHolder.ding.setImageResource(R.drawable.ding_p);
                sViewHolder.cai.setImageResource(R.drawable.cai_n);

                sViewHolder.top.setTextColor(Color.parseColor("#707070"));
                sViewHolder.low.setTextColor(Color.parseColor("#1296db"));
            } else if (reply != null && reply.getTopState() == 2) {
                sViewHolder.ding.setImageResource(R.drawable.ding_n);
                sViewHolder.cai.setImageResource(R.drawable.cai_p);

                sViewHolder.low.setTextColor(Color.parseColor("#707070"));
                sViewHolder.top.setTextColor(Color.parseColor("#1296db"));
            }

            // Listeners are set on every bind because recycled rows are reused for other comments;
            // each listener captures the reply the row now shows.
            sViewHolder.delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reply != null) {
                        commentResult.onDelAccept(reply, 2);
                    }
                }
            });

            sViewHolder.top.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reply != null) {
                        commentResult.onTop(reply);
                    }
                }
            });

            sViewHolder.low.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reply != null) {
                        commentResult.onLow(reply);
                    }
                }
            });

            sViewHolder.ding.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reply != null) {
                        commentResult.onTop(reply);
                    }
                }
            });

            sViewHolder.cai.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reply != null) {
                        commentResult.onLow(reply);
                    }
                }
            });

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns 0 until replies are loaded, so an expanded group stays empty until case 12
            // refreshes it.
            return comments.get(groupPosition).getComments() != null ?
                    comments.get(groupPosition).getComments().size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return comments.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return comments.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            final Comment item = comments.get(groupPosition);

            GViewHolder gViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.reply_parent_item, null, false);
                gViewHolder = new GViewHolder(convertView);
                convertView.setTag(gViewHolder);
            } else {
                gViewHolder = (GViewHolder) convertView.getTag();
            }

            // Top-level comments are numbered from 1 by list position.
            gViewHolder.numNickname.setText((groupPosition + 1) + ". " + (item != null ? item.getCreaterNickname() : ""));

            Calendar currDate2 = Calendar.getInstance();
            if (item != null)
                currDate2.setTime(new Date(item.getTime()));

            if (item != null && currDate.get(Calendar.YEAR) == currDate2.get(Calendar.YEAR)) {
                if (currDate.get(Calendar.MONTH) == currDate2.get(Calendar.MONTH)) {
                    if (currDate.get(Calendar.DATE) == currDate2.get(Calendar.DATE))
                        gViewHolder.time.setText(ymdhm.format(new Date(item.getTime())).substring(11));
                    else
                        gViewHolder.time.setText(ymdhm.format(new Date(item.getTime())).substring(5));
                } else
                    gViewHolder.time.setText(ymdhm.format(new Date(item.getTime())).substring(5));
            } else
                gViewHolder.time.setText(ymdhm.format(new Date(item.getTime())));

            gViewHolder.content.setText(item != null ? item.getData() : "");
            gViewHolder.top.setText(item != null ? "(" + item.getTopNum() + ")" : "");
            gViewHolder.low.setText(item != null ? "(" + item.getLowNum() + ")" : "");

            // Delete appears only on the current student's own comments.
            if (item != null && item.getCreaterId().equals(iApp.getLastStuId())) {
                gViewHolder.delAccept.setVisibility(View.VISIBLE);
                gViewHolder.delAccept.setImageResource(R.drawable.shanchu);
            } else
                gViewHolder.delAccept.setVisibility(View.GONE);

            if (item != null && item.getTopState() == 0) {
                gViewHolder.ding.setImageResource(R.drawable.ding_n);
                gViewHolder.cai.setImageResource(R.drawable.cai_n);

                gViewHolder.top.setTextColor(Color.parseColor("#1296db"));
                gViewHolder.low.setTextColor(Color.parseColor("#1296db"));
            } else if (item != null && item.getTopState() == 1) {
                gViewHolder.ding.setImageResource(R.drawable.ding_p);
                gViewHolder.cai.setImageResource(R.drawable.cai_n);

                gViewHolder.top.setTextColor(Color.parseColor("#707070"));
                gViewHolder.low.setTextColor(Color.parseColor("#1296db"));
            } else if (item != null && item.getTopState() == 2) {
                gViewHolder.ding.setImageResource(R.drawable.ding_n);
                gViewHolder.cai.setImageResource(R.drawable.cai_p);

                gViewHolder.low.setTextColor(Color.parseColor("#707070"));
                gViewHolder.top.setTextColor(Color.parseColor("#1296db"));
            }

            // Tapping the text of a top-level comment opens a reply to it.
            gViewHolder.content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        commentResult.onReply(item);
                    }
                }
            });

            gViewHolder.delAccept.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        commentResult.onDelAccept(item, 1);
                    }
                }
            });

            gViewHolder.top.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        commentResult.onTop(item);
                    }
                }
            });

            gViewHolder.ding.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        commentResult.onTop(item);
                    }
                }
            });

            gViewHolder.low.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        commentResult.onLow(item);
                    }
                }
            });

            gViewHolder.cai.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        commentResult.onLow(item);
                    }
                }
            });

            // isExpanded is the value at bind time. Expanding or collapsing redraws the group, so
            // the label and the branch taken stay current. The first expand of a comment whose
            // replies are null fetches page 1 of its replies as message 40, with the comment's ID
            // in the articleId parameter.
            gViewHolder.more.setText(isExpanded ? "收起" : "展开");
            gViewHolder.more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpanded) {
                        commentListview.collapseGroup(groupPosition);
                    } else {
                        commentListview.expandGroup(groupPosition);
                        if (item != null && item.getComments() == null) {
                            // 展开时加载子评论
                            String uri = String.format("http://%s/student/articleComment?articleId=%s&page=%s", iApp.getSchoolIp(), item.getCommentId(), 1);
                            request(uri, 40, item, 0);
                        }
                    }
                }
            });

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Holder for a top-level comment row. The constructor binds its fields from the row view
         * with ButterKnife.inject, and getGroupView stores it as the row's tag for reuse.
         */
        class GViewHolder {
            @InjectView(R.id.num_nickname)
            TextView numNickname;
            @InjectView(R.id.time)
            TextView time;
            @InjectView(R.id.content)
            TextView content;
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
         * Holder for a reply row. It is bound the same way from reply_son_item and kept as that
         * row's tag.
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
}
