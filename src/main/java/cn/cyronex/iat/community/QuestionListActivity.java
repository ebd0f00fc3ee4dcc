/*
 * Shows a paged, filterable list of questions for Team.current, loaded from the school server.
 * syncQuestionList builds a query from page, type, order and search, appends the parsed results to
 * the static questions list, and posts a message to MyHandler. MyHandler then redraws the adapter,
 * shows or hides the load-more footer, and rolls the page back on failure. Filter tabs, sort
 * options and search exist twice, once in the list header and once in the activity layout, and
 * onClick keeps both copies highlighted alike. Every filter, sort or search change clears the list
 * and reloads page 1.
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
import cn.cyronex.iat.community.bean.Question;
import cn.cyronex.iat.community.bean.Team;
import cn.cyronex.iat.utils.MyHttpUtils;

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

public class QuestionListActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Set to 2 when a question is opened and to 0 in onDestroy; onResume re-fetches only when it
	 * equals 1.
	 */
	public static int refresh;//是否重新获取数据，获取数据类型
	/**
	 * Static and shared by reference with QuestionListAdapter, so adding to or clearing it here
	 * changes what the list shows after notifyDataSetChanged; created in onCreate, nulled in
	 * onDestroy.
	 */
	public static List<Question> questions;

	private Handler handler;
	private SimpleDateFormat ymdhm;
	private TextView all, all2;
	private TextView my, my2;
	private TextView favorite, favorite2;
	private TextView zongheOrder, zongheOrder2;
	private TextView timeOrder, timeOrder2;
	private TextView favoriteOrder, favoriteOrder2;
	private TextView replyOrder, replyOrder2;

	@InjectView(R.id.img_back)
	ImageView imgBack;
	@InjectView(R.id.addQuestion)
	ImageView addQuestion;
	@InjectView(R.id.act_top_layout)
	RelativeLayout actTopLayout;
	@InjectView(R.id.question_listview)
	PullToRefreshListView questionListview;
	@InjectView(R.id.question_progressBar)
	ProgressBar questionProgressBar;
	@InjectView(R.id.question_choose_title)
	LinearLayout questionChooseTitle;

	private QuestionListAdapter adapter;
	private IatApplication iApp;
	private EditText serachEdittext, serachEdittext2;
	private TextView load;
	private ImageView serachBtn, serachBtn2;

	/**
	 * One-based page number sent to the server; the footer click raises it and a failed load
	 * lowers it again, never below 1.
	 */
	private int page;
	/**
	 * Query values held between requests: type is "1", "2" or "3" from the tabs, order is "1",
	 * "2", "4" or "5" from the sort options, and search holds whatever was last typed into either
	 * search box.
	 */
	private String search, type, order;
	private View allLine, myLine, favoriteLine, all2Line, my2Line, favorite2Line, headView;
	/**
	 * Y positions of the last ACTION_DOWN and the latest ACTION_MOVE, compared to tell a downward
	 * drag from an upward one.
	 */
	private float y_tmp1, y_tmp2;
	/**
	 * True while the first visible list position is 0 or 1, updated from onScroll.
	 */
	private boolean isFirstVisiable = true;

	/**
	 * Both control sets register this activity as their click listener, so a tap on either copy
	 * reaches the same onClick case.
	 */
	private void initView() {

		headView = LayoutInflater.from(this).inflate(R.layout.question_head, null);

		serachEdittext2 = (EditText) headView.findViewById(R.id.serach_edittext2);
		serachBtn2 = (ImageView) headView.findViewById(R.id.serach_btn2);

		headView.findViewById(R.id.all2_layout).setOnClickListener(this);
		headView.findViewById(R.id.my2_layout).setOnClickListener(this);
		headView.findViewById(R.id.favorite2_layout).setOnClickListener(this);
		all2Line = headView.findViewById(R.id.all2_line);
		my2Line = headView.findViewById(R.id.my2_line);
		favorite2Line = headView.findViewById(R.id.favorite2_line);
		all2 = (TextView) headView.findViewById(R.id.all2);
		my2 = (TextView) headView.findViewById(R.id.my2);
		favorite2 = (TextView) headView.findViewById(R.id.favorite2);
		zongheOrder2 = (TextView) headView.findViewById(R.id.zonghe_order2);
		timeOrder2 = (TextView) headView.findViewById(R.id.time_order2);
		favoriteOrder2 = (TextView) headView.findViewById(R.id.favorite_order2);
		replyOrder2 = (TextView) headView.findViewById(R.id.reply_order2);

		serachEdittext = (EditText) findViewById(R.id.serach_edittext);
		serachBtn = (ImageView) findViewById(R.id.serach_btn);

		findViewById(R.id.all_layout).setOnClickListener(this);
		findViewById(R.id.my_layout).setOnClickListener(this);
		findViewById(R.id.favorite_layout).setOnClickListener(this);
		allLine = findViewById(R.id.all_line);
		myLine = findViewById(R.id.my_line);
		favoriteLine = findViewById(R.id.favorite_line);
		all = (TextView) findViewById(R.id.all);
		my = (TextView) findViewById(R.id.my);
		favorite = (TextView) findViewById(R.id.favorite);
		zongheOrder = (TextView) findViewById(R.id.zonghe_order);
		timeOrder = (TextView) findViewById(R.id.time_order);
		favoriteOrder = (TextView) findViewById(R.id.favorite_order);
		replyOrder = (TextView) findViewById(R.id.reply_order);

		serachBtn2.setOnClickListener(this);
		zongheOrder2.setOnClickListener(this);
		timeOrder2.setOnClickListener(this);
		favoriteOrder2.setOnClickListener(this);
		replyOrder2.setOnClickListener(this);

		serachBtn.setOnClickListener(this);
		zongheOrder.setOnClickListener(this);
		timeOrder.setOnClickListener(this);
		favoriteOrder.setOnClickListener(this);
		replyOrder.setOnClickListener(this);

		serachEdittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing only updates the keyword; the request is sent when a search button is
				// tapped.
				search = serachEdittext.getText().toString();
			}
		});
		serachEdittext2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				search = serachEdittext2.getText().toString();
			}
		});
	}

	/**
	 * Example: page 2, type "1", order "4", empty search gives
	 * "...?teamId=<id>&page=2&type=QUESTION&keyword=&own=1&orderKey=4"; the type field fills the
	 * own parameter, and the URL's type parameter is always QUESTION.
	 */
	private void syncQuestionList() {
		String url = String.format("http://%s/student/articleList?teamId=%s&page=%s&type=%s&keyword=%s&own=%s&orderKey=%s",
				iApp.getSchoolIp(), Team.current.getTeamId(), Integer.valueOf(page), "QUESTION", Uri.encode(search), type, order);
		// The callback does not touch views directly; it posts to the handler, which does all
		// list, footer and progress bar updates.
		MyHttpUtils.getInstance().get(url, iApp, this, new MyHttpUtils.OnListener() {
			/**
			 * 加载问题列表成功，更新数据
			 */
			@Override
			public void onSuccess(String s) {
				try {
					JSONObject json = new JSONObject(s);
					// A missing or empty articles array adds nothing but still counts as success,
					// so the handler hides the footer and progress bar.
					if (json.has("articles") && json.optJSONArray("articles").length() > 0) {
						JSONArray articles = json.optJSONArray("articles");
						for (int i = 0; i < articles.length(); i++) {
							JSONObject art = articles.optJSONObject(i);
							Question newQuestion = new Question(art);
							// Labels arrive as objects, and only their title strings are kept on
							// the question.
							if (art.has("labels") && art.optJSONArray("labels").length() > 0) {
								JSONArray array = art.optJSONArray("labels");
								List<String> label = new ArrayList<String>();
								for (int j = 0; j < array.length(); j++) {
									label.add(array.optJSONObject(j).optString("title"));
								}
								newQuestion.setLabels(label);
							}
							// contains uses Question.equals, so a question already in the list,
							// such as one re-fetched by onResume, is not added twice.
							if (!questions.contains(newQuestion)) {
								questions.add(newQuestion);
							}
						}
					}
					Team.current.setQuizCnt(0);// 未读问题数归零
					// The raw response rides along in msg.obj so the handler can count the
					// returned articles to decide whether another page exists.
					Message msg = new Message();
					msg.obj = s;
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					// On a parse error the failure message is sent, so the progress bar and footer
					// text are reset.
					if (iApp.isApkInDebug())
						System.out.println("***questionList文章列表json问题");
					handler.sendEmptyMessage(-1);
				}
			}

			/**
			 * 加载问题列表失败
			 */
			@Override
			public void onFailed() {
				handler.sendEmptyMessage(-1);
			}
		});
	}

	/**
	 * Tab cases change only type and sort cases change only order, so a filter and a sort combine;
	 * search keeps both. Each case resets page to 1 before fetching.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.all_layout:
			case R.id.all2_layout:
				all2.setTextColor(getResources().getColor(R.color.title_back_ground));
				all2Line.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
				my2.setTextColor(getResources().getColor(R.color.dimgrey));
				my2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
				favorite2.setTextColor(getResources().getColor(R.color.dimgrey));
				favorite2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));

				all.setTextColor(getResources().getColor(R.color.title_back_ground));
				allLine.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
				my.setTextColor(getResources().getColor(R.color.dimgrey));
				myLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
				favorite.setTextColor(getResources().getColor(R.color.dimgrey));
				favoriteLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
				// The list is cleared first because syncQuestionList only appends; without this
				// the new results would land after the old ones.
				questions.clear();
				questionProgressBar.setVisibility(View.VISIBLE);
				page = 1;
				type = "1";
				syncQuestionList();
				break;
			case R.id.my_layout:
			case R.id.my2_layout:
				my2.setTextColor(getResources().getColor(R.color.title_back_ground));
				my2Line.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
				all2.setTextColor(getResources().getColor(R.color.dimgrey));
				all2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
				favorite2.setTextColor(getResources().getColor(R.color.dimgrey));
				favorite2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));

				my.setTextColor(getResources().getColor(R.color.title_back_ground));
				myLine.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
				all.setTextColor(getResources().getColor(R.color.dimgrey));
				allLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
				favorite.setTextColor(getResources().getColor(R.color.dimgrey));
				favoriteLine.setBackgroundColor(getResources().getColor(R.color.back_ground));

				questions.clear();
				questionProgressBar.setVisibility(View.VISIBLE);
				page = 1;
				type = "2";
				syncQuestionList();
				break;
			case R.id.favorite_layout:
			case R.id.favorite2_layout:
				favorite2.setTextColor(getResources().getColor(R.color.title_back_ground));
				favorite2Line.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
				all2.setTextColor(getResources().getColor(R.color.dimgrey));
				all2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));
				my2.setTextColor(getResources().getColor(R.color.dimgrey));
				my2Line.setBackgroundColor(getResources().getColor(R.color.back_ground));

				favorite.setTextColor(getResources().getColor(R.color.title_back_ground));
				favoriteLine.setBackgroundColor(getResources().getColor(R.color.title_back_ground));
				all.setTextColor(getResources().getColor(R.color.dimgrey));
				allLine.setBackgroundColor(getResources().getColor(R.color.back_ground));
				my.setTextColor(getResources().getColor(R.color.dimgrey));
				myLine.setBackgroundColor(getResources().getColor(R.color.back_ground));

				questions.clear();
				questionProgressBar.setVisibility(View.VISIBLE);
				page = 1;
				type = "3";
				syncQuestionList();
				break;
			case R.id.zonghe_order:
			case R.id.zonghe_order2:
				zongheOrder2.setTextColor(Color.parseColor("#ea1616"));
				timeOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
				favoriteOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
				replyOrder2.setTextColor(getResources().getColor(R.color.dimgrey));

				zongheOrder.setTextColor(Color.parseColor("#ea1616"));
				timeOrder.setTextColor(getResources().getColor(R.color.dimgrey));
				favoriteOrder.setTextColor(getResources().getColor(R.color.dimgrey));
				replyOrder.setTextColor(getResources().getColor(R.color.dimgrey));

				questions.clear();
				questionProgressBar.setVisibility(View.VISIBLE);
				page = 1;
				order = "1";
				syncQuestionList();
				break;
			case R.id.time_order:
			case R.id.time_order2:

				timeOrder2.setTextColor(Color.parseColor("#ea1616"));
				zongheOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
				favoriteOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
				replyOrder2.setTextColor(getResources().getColor(R.color.dimgrey));

				timeOrder.setTextColor(Color.parseColor("#ea1616"));
				zongheOrder.setTextColor(getResources().getColor(R.color.dimgrey));
				favoriteOrder.setTextColor(getResources().getColor(R.color.dimgrey));
				replyOrder.setTextColor(getResources().getColor(R.color.dimgrey));

				questions.clear();
				questionProgressBar.setVisibility(View.VISIBLE);
				page = 1;
				order = "2";
				syncQuestionList();
				break;
			case R.id.favorite_order:
			case R.id.favorite_order2:
				favoriteOrder2.setTextColor(Color.parseColor("#ea1616"));
				timeOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
				zongheOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
				replyOrder2.setTextColor(getResources().getColor(R.color.dimgrey));

				favoriteOrder.setTextColor(Color.parseColor("#ea1616"));
				timeOrder.setTextColor(getResources().getColor(R.color.dimgrey));
				zongheOrder.setTextColor(getResources().getColor(R.color.dimgrey));
				replyOrder.setTextColor(getResources().getColor(R.color.dimgrey));

				questions.clear();
				questionProgressBar.setVisibility(View.VISIBLE);
				page = 1;
				// Sort values are sent as chosen here: "4" for favorites and "5" for replies; no
				// control sends "3".
				order = "4";
				syncQuestionList();
				break;
			case R.id.reply_order:
			case R.id.reply_order2:
				replyOrder2.setTextColor(Color.parseColor("#ea1616"));
				timeOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
				favoriteOrder2.setTextColor(getResources().getColor(R.color.dimgrey));
				zongheOrder2.setTextColor(getResources().getColor(R.color.dimgrey));

				replyOrder.setTextColor(Color.parseColor("#ea1616"));
				timeOrder.setTextColor(getResources().getColor(R.color.dimgrey));
				favoriteOrder.setTextColor(getResources().getColor(R.color.dimgrey));
				zongheOrder.setTextColor(getResources().getColor(R.color.dimgrey));

				questions.clear();
				questionProgressBar.setVisibility(View.VISIBLE);
				page = 1;
				order = "5";
				syncQuestionList();
				break;
			case R.id.serach_btn:
			case R.id.serach_btn2:
				// Uses the keyword the text watchers already stored in search.
				questions.clear();
				questionProgressBar.setVisibility(View.VISIBLE);
				page = 1;
				syncQuestionList();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_list);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Must run before any injected field is used, such as addQuestion below and
		// questionListview.
		ButterKnife.inject(this);
		getSupportActionBar().hide();

		iApp = (IatApplication) getApplicationContext();
		// Created before the adapter, which keeps this same list instance.
		questions = new ArrayList<Question>();
		ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The handler has to exist before syncQuestionList, because the request's callbacks post
		// to it.
		handler = new MyHandler(this);
		page = 1;
		type = "1";
		search = "";
		order = "1";

		initView();

		// The add button shows only when the team's term id is "CLAZZ" or equals the application's
		// current term.
		if (Team.current.getTermId().equals("CLAZZ") || Team.current.getTermId().equals(iApp.getCurrTermId())) {
			addQuestion.setVisibility(View.VISIBLE);
		} else {
			addQuestion.setVisibility(View.GONE);
		}

		adapter = new QuestionListAdapter(questions, this);
		questionListview.setAdapter(adapter);
		// Paging is done by the footer's load button instead.
		questionListview.setMode(PullToRefreshBase.Mode.DISABLED); // 禁止下拉刷新
		syncQuestionList();// 获取问题列表，从网络
		questionProgressBar.setVisibility(View.VISIBLE);
		questionListview.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 进入每个问题的详情界面
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView) parent;
				refresh = 2;
				// Header and footer rows added without data return null here, so the null check
				// ignores taps on them.
				Question.current = (Question) listView.getItemAtPosition(position);
				if (Question.current != null) {
					Intent intent = new Intent(QuestionListActivity.this, QuestionActivity.class);
					QuestionListActivity.this.startActivity(intent);
				}
			}
		});
		// The footer's text view works as both the load-more button and its status label.
		View foot = LayoutInflater.from(this).inflate(R.layout.question_foot, null);
		load = (TextView) foot.findViewById(R.id.question_loading_tv);
		ListView lv = questionListview.getRefreshableView();
		// 底部“点击加载更多”按钮监听
		load.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load.setText("加载中...");
				// The page advances before the request, and a failed load steps it back.
				page++;
				syncQuestionList();// 加载下一页
			}
		});
		// Positions passed to the item click listener include the header, which is why the lookup
		// above goes through the ListView.
		lv.addFooterView(foot);
		lv.addHeaderView(headView);
		questionListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem > 1) {
					isFirstVisiable = false;
				} else {
					isFirstVisiable = true;
				}
			}
		});
		// Example: press at y=100 and drag to y=350. The difference of 250 exceeds 200, so the bar
		// shows when the list is scrolled past the top. Dragging back up by more than 20, or being
		// at the top, hides it. Returning false lets the list still scroll.
		lv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						y_tmp1 = event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						y_tmp2 = event.getY();
						if (y_tmp2 - y_tmp1 > 200 && !isFirstVisiable) {
							questionChooseTitle.setVisibility(View.VISIBLE);
							// Each qualifying move event posts another hide message, and the first
							// one to arrive hides the bar after 2000 ms.
							handler.sendEmptyMessageDelayed(1, 2000);
						} else if (y_tmp1 - y_tmp2 > 20 || isFirstVisiable) {
							questionChooseTitle.setVisibility(View.GONE);
						}
						break;
					default:
						break;
				}
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the shared static list also empties the adapter's view of it.
		if (questions != null) {
			questions.clear();
			questions = null;
		}
		refresh = 0;
		// Drops pending messages, including delayed hide requests, so none are handled after the
		// activity is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 更新列表界面
		if (adapter != null) {
			// Redraws rows from the shared list so changes made to it while away are shown.
			adapter.notifyDataSetChanged();
		}
		if (refresh == 1) {// 重新获取问题列表数据
			// Re-fetches the current page without clearing; duplicates are skipped by the contains
			// check.
			syncQuestionList();
		}
	}

	/**
	 * 异步处理类，负责Toast提示，进度条，加载更多，隐藏筛选栏
	 */
	private class MyHandler extends Handler {
		/**
		 * The handler acts only while the activity can still be reached through this reference.
		 */
		private WeakReference<QuestionListActivity> activityWeakReference;

		public MyHandler(QuestionListActivity activity) {
			activityWeakReference = new WeakReference<QuestionListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			QuestionListActivity activity = activityWeakReference.get();
			if (activity != null) {
				switch (msg.what) {
					// On failure the page step made by the footer click is undone, so the next tap
					// asks for the same page; page stays at least 1.
					case -1:
						Toast.makeText(QuestionListActivity.this, "问题列表加载失败，请检查网络连接！", android.widget.Toast.LENGTH_SHORT).show();
						questionProgressBar.setVisibility(View.GONE);
						load.setText("点击加载更多");
						if (page > 1) {
							page--;
						}
						break;
					// Example: 20 articles returned keeps the footer showing "load more"; 7 or
					// none means the last page was reached, so the footer is hidden.
					case 0:
						try {
							JSONObject json = new JSONObject((String) msg.obj);
							adapter.notifyDataSetChanged();
							if (json.optJSONArray("articles") == null || json.optJSONArray("articles").length() < 20) { // 返回的列表数量少于20则说明一次加载完毕
								load.setVisibility(View.GONE);
							} else {
								load.setVisibility(View.VISIBLE);
								load.setText("点击加载更多");
							}
							questionProgressBar.setVisibility(View.GONE);
						} catch (JSONException e) {
							if (iApp.isApkInDebug())
								System.out.println("***questionList文章列表json问题");
						}
						break;
					// Sent with a 2000 ms delay by the touch listener to hide the bar again.
					case 1:
						questionChooseTitle.setVisibility(View.GONE);
						break;
				}
			}
		}
	}

	/**
	 * 问题列表Adapter类
	 */
	public class QuestionListAdapter extends BaseAdapter {
		/**
		 * The same list object the activity fills, so getCount follows its size.
		 */
		private List<Question> questions;
		private Context context;
		/**
		 * Captured once when the adapter is built and used as "now" for every row's date format.
		 */
		private Calendar currDate;

		public QuestionListAdapter(List<Question> questions, Context context) {
			this.questions = questions;
			this.context = context;
			this.currDate = Calendar.getInstance();
			currDate.setTime(Calendar.getInstance().getTime());
		}

		@Override
		public int getCount() {
			int cnt = questions.size();
			return cnt;

		}

		@Override
		public Object getItem(int position) {
			return questions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses inflated rows through the ViewHolder stored as the view's tag, so findViewById
		 * runs only once per new row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Question question = questions.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.question_item, null, false);
				holder.createrName = (TextView) convertView.findViewById(R.id.creater_name);
				holder.questionTitle = (TextView) convertView.findViewById(R.id.question_title_tv);
				holder.questionTime = (TextView) convertView.findViewById(R.id.question_time_tv);
				holder.questionTop = (TextView) convertView.findViewById(R.id.question_top);
				holder.questionReply = (TextView) convertView.findViewById(R.id.question_reply);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (question != null) {
				holder.createrName.setText("作者:" + question.getCreaterNickname());
				holder.questionTitle.setText(question.getTitle());
				Calendar artTime = Calendar.getInstance();
				artTime.setTime(new Date(question.getTime()));
				// ymdhm gives "yyyy-MM-dd HH:mm". On the same day, substring(11) keeps "HH:mm"; in
				// the same year, substring(5,10) keeps "MM-dd"; in another year, substring(0,10)
				// keeps "yyyy-MM-dd".
				if (currDate.get(Calendar.YEAR) == artTime.get(Calendar.YEAR)) {
					if (currDate.get(Calendar.MONTH) == artTime.get(Calendar.MONTH)) {
						if (currDate.get(Calendar.DAY_OF_MONTH) == artTime.get(Calendar.DAY_OF_MONTH)) {
							holder.questionTime.setText(ymdhm.format(new Date(question.getTime())).substring(11));
						} else {
							holder.questionTime.setText(ymdhm.format(new Date(question.getTime())).substring(5, 10));
						}
					} else {
						holder.questionTime.setText(ymdhm.format(new Date(question.getTime())).substring(5, 10));
					}
				} else {
					holder.questionTime.setText(ymdhm.format(new Date(question.getTime())).substring(0, 10));
				}
				// Counts are turned into strings because setText with an int would treat it as a
				// resource id.
				holder.questionTop.setText(question.getFavoriteNum() + "");
				holder.questionReply.setText(question.getReplyNum() + "");
			}
			return convertView;
		}

		private class ViewHolder {
			TextView createrName;
			TextView questionTitle;
			TextView questionTime;
			TextView questionTop;
			TextView questionReply;
		}
	}

	/**
	 * Reached through the listeners the view injector attaches. Back closes the screen; add opens
	 * the editor with state "quiz".
	 */
	@OnClick({R.id.img_back, R.id.addQuestion})
	public void onViewClicked(View view) {
		switch (view.getId()) {
			case R.id.img_back:
				finish();
				break;
			case R.id.addQuestion:
				Intent intent = new Intent(this, QuizArtEditActivity.class);
				intent.putExtra("state", "quiz");
				startActivity(intent);
				break;
		}
	}
}
