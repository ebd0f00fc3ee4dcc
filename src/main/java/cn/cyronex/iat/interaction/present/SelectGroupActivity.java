/*
 * Screen where the user picks a group in the current lesson. onCreate takes the first group list
 * and size limit from the intent, gives them to a list adapter and starts a poll. getGroup sends
 * GET_GROUP on the shared socket, and its acknowledgement passes the JSON to MyHandler. The
 * handler rebuilds the group list that the adapter also holds, then asks again 1500 ms later. A
 * row's join button sends SELECT_GROUP and stores the id on Lesson.current, and both ways back are
 * held behind a dialog until a group id is set.
 */
package cn.cyronex.iat.interaction.present;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.interaction.bean.Group;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.utils.Utils;

import com.koushikdutta.async.http.socketio.Acknowledge;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectGroupActivity extends AppCompatActivity {
	@InjectView(R.id.img_back)
	ImageView imgBack;
	@InjectView(R.id.group_list)
	ListView groupList;
	@InjectView(R.id.lesson_layout)
	LinearLayout lessonLayout;
	/**
	 * Largest allowed group size. Zero hides the fill bars and join buttons, and the handler
	 * overwrites it with each server reply.
	 */
	private int max;
	/**
	 * The same list instance is held by the adapter, so the handler's clear-and-refill shows up
	 * after notifyDataSetChanged.
	 */
	private List<Group> groups;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists.
	 */
	public static SelectGroupActivity instance;
	private IatApplication iApp;
	private SelectGroupAdapter adapter;
	private Dialog edialog;
	/**
	 * Made in onCreate on the main thread, so every message posted from a socket callback is
	 * handled on the UI thread.
	 */
	private Handler handler;

	/**
	 * Rounds to the nearest pixel. At density 2.0, 122 dp gives 244.5, which truncates to 244.
	 */
	private int dp2px(float dip) {
		return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_select_group);
		ButterKnife.inject(this);
		getSupportActionBar().hide();
		instance = this;
		handler = new MyHandler(this);
		iApp = (IatApplication) getApplication();
		// Room left for a row's fill bar. A 1080 px wide screen at density 2.0 leaves 1080 - 244 =
		// 836 px.
		long jdtWidth = getWindowManager().getDefaultDisplay().getWidth() - dp2px(122);
		Bundle bundle = getIntent().getBundleExtra("group");
		// Requires the intent to carry a "group" bundle. Without it, bundle is null and this line
		// throws.
		max = bundle.getInt("maxNum");
		groups = (List<Group>) bundle.getSerializable("groups");
		adapter = new SelectGroupAdapter(jdtWidth, max, groups);
		groupList.setAdapter(adapter);
		// Starts the polling loop, which keeps going through MyHandler until the activity is
		// destroyed.
		getGroup();
	}

	/**
	 * 选择组
	 */
	private void selectGroup(final String groupId) {
		// With no socket client nothing is sent and no message appears.
		if (PersentLessonActivity.client != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("id", groupId);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			// The server's first reply argument is an object whose code 0 means the join was
			// accepted. Any other code is reported as a full group.
			PersentLessonActivity.client.emit("SELECT_GROUP", new JSONArray().put(json), new Acknowledge() {
				@Override
				public void acknowledge(JSONArray arguments) {
					try {
						JSONObject json = (JSONObject) arguments.get(0);
						int code = json.getInt("code");
						if (code == 0) {
							hite("成功加入到" + groupId + "组");
							// Saves the chosen id through the application's DB manager, so rows
							// and the back checks now see a group.
							Lesson.current.setGroupId(groupId, iApp.getEachDBManager());
						} else {
							hite("该组人已满不可加入！");
						}
						// Redraws the rows on the UI thread, so the highlight and disabled join
						// buttons follow the new group id.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						hite("发送失败，未处理的系统错误");
					}
				}
			});
		}
	}

	public void getGroup() {
		if (PersentLessonActivity.client != null) {
			PersentLessonActivity.client.emit("GET_GROUP", new JSONArray(), new Acknowledge() {
				@Override
				public void acknowledge(JSONArray arguments) {
					String mess = "getGroup失败";
					try {
						JSONObject json = (JSONObject) arguments.get(0);
						Message m = new Message();
						m.what = 1;
						// arg1 2 tells MyHandler this message carries a payload to parse, not a
						// request to fetch again.
						m.arg1 = 2;
						m.obj = json.toString();
						handler.sendMessage(m);
						mess = null;
					} catch (JSONException e) {
					}
					if (mess != null) {
						hite(mess);
					}
				}
			});
		}
	}

	/**
	 * Toasts are routed through the handler so that callers on any thread reach the UI thread.
	 */
	public void hite(String s) {
		Message m = new Message();
		m.what = 2;
		m.obj = s;
		handler.sendMessage(m);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		// Drops the pending delayed fetch, which ends the poll.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == event.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Only when no group id is recorded. Returning true below consumes the back press, so
			// the screen stays open unless the dialog's left button is used.
			if (!Utils.isNoEmpty(Lesson.current.getGroupId())) {
				edialog = new Dialog(SelectGroupActivity.this,
						R.style.Dialog_FS);
				LayoutInflater inflater = LayoutInflater
						.from(SelectGroupActivity.this);
				View v = inflater.inflate(R.layout.lesson_detailed_dialog, null);
				TextView ziliao = (TextView) v.findViewById(R.id.ziliao);
				TextView subName = (TextView) v.findViewById(R.id.sub_name);
				TextView classRoom = (TextView) v.findViewById(R.id.class_room);
				TextView teaName = (TextView) v.findViewById(R.id.tea_name);
				TextView close = (TextView) v.findViewById(R.id.close);

				subName.setText("退出选组");
				classRoom.setText("你当前还未选组，不能退出，请先选择加入一个组！");
				teaName.setVisibility(View.GONE);
				ziliao.setText("退出");
				close.setText("确定");
				ziliao.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						edialog.dismiss();
						// Unlike the back-image dialog, this button closes the screen even with no
						// group chosen.
						SelectGroupActivity.this.finish();
					}
				});
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						edialog.dismiss();
					}
				});
				edialog.setContentView(v);
				edialog.setCanceledOnTouchOutside(true);
				edialog.show();

				return true;
			}
		}
		// A repeated key event or a set group id falls through to the default back handling.
		return super.onKeyDown(keyCode, event);
	}

	@OnClick(R.id.img_back)
	public void onViewClicked(View view) {

		switch (view.getId()) {
		case R.id.img_back:
			// With no group id, both dialog buttons only dismiss, so the back image cannot leave
			// the screen until a group is joined.
			if (!Utils.isNoEmpty(Lesson.current.getGroupId())) {
				edialog = new Dialog(SelectGroupActivity.this,
						R.style.Dialog_FS);
				LayoutInflater inflater = LayoutInflater
						.from(SelectGroupActivity.this);
				View v = inflater.inflate(R.layout.lesson_detailed_dialog, null);
				TextView ziliao = (TextView) v.findViewById(R.id.ziliao);
				TextView subName = (TextView) v.findViewById(R.id.sub_name);
				TextView classRoom = (TextView) v.findViewById(R.id.class_room);
				TextView teaName = (TextView) v.findViewById(R.id.tea_name);
				TextView close = (TextView) v.findViewById(R.id.close);

				subName.setText("退出选组");
				classRoom.setText("你当前还未选组，不能退出，请先选择加入一个组！");
				teaName.setVisibility(View.GONE);
				ziliao.setText("取消");
				close.setText("确定");
				ziliao.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						edialog.dismiss();
					}
				});
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						edialog.dismiss();
					}
				});
				edialog.setContentView(v);
				edialog.setCanceledOnTouchOutside(true);
				edialog.show();
			} else {
				SelectGroupActivity.this.finish();
			}
			break;
		}
	}

	public class SelectGroupAdapter extends BaseAdapter {
		private long jdtWidth;
		private List<Group> groups;
		private int max;

		/**
		 * jdtWidth is the full bar width in pixels for a group that has max members.
		 */
		public SelectGroupAdapter(long jdtWidth, int max, List<Group> groups) {
			this.jdtWidth = jdtWidth;
			this.max = max;
			this.groups = groups;
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Group group = groups.get(position);

			ViewHolder holder;
			// Rows are recycled: a fresh row is inflated and its holder stored as the tag, and a
			// reused row gets its holder back from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectGroupActivity.this).inflate(R.layout.group_item, null, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The row of the group the user belongs to gets the other id background.
			if (Utils.isNoEmpty(Lesson.current.getGroupId()) && Lesson.current.getGroupId().equals(group.getId())) {
				holder.groupId.setBackgroundResource(R.drawable.group_shape3);
			} else {
				holder.groupId.setBackgroundResource(R.drawable.group_shape2);
			}
			if (group != null) {
				holder.groupId.setText(group.getId());
				if (max == 0) {
					holder.haveNum.setVisibility(View.GONE);
					holder.haveNum2.setVisibility(View.GONE);
				} else {
					holder.haveNum.setVisibility(View.VISIBLE);
					holder.haveNum2.setVisibility(View.VISIBLE);
					if (Lesson.current.getGroupId() != null && Lesson.current.getGroupId().equals(group.getId())) {
						holder.haveNum.setBackgroundColor(Color.parseColor("#E00505"));
					} else {
						holder.haveNum.setBackgroundColor(Color.parseColor("#4782e0"));
					}

					// The bar width grows with membership. With 3 of 6 members and 836 px, the
					// width is 3 * 836 / 6 = 418. The long arithmetic keeps the product from
					// overflowing an int, and max is non-zero in this branch.
					holder.haveNum.setWidth((int) (group.getNum() * jdtWidth / max));
				}

				// Member names are joined with the separator between them, so ["A","B","C"]
				// becomes "A、B、C" and an empty array gives "".
				String names = "";
				for (int i = 0; i < group.getNames().length; i++) {
					names += group.getNames()[i];
					if (i != group.getNames().length - 1) {
						names += "、";
					}
				}
				holder.names.setText(names);

				if (max == 0) {
					holder.join.setVisibility(View.GONE);
				} else {
					holder.join.setVisibility(View.VISIBLE);
					// Join is disabled when the user is already in this group, when the group
					// holds max members, or when a group is set and getCActs returns entries.
					if (Utils.isNoEmpty(Lesson.current.getGroupId()) && Lesson.current.getGroupId().equals(group.getId())
							|| group.getNum() == max
							|| Utils.isNoEmpty(Lesson.current.getGroupId()) && Lesson.current.getCActs(iApp.getEachDBManager(), -1).size() > 0) {
						holder.join.setBackgroundResource(R.drawable.join_shape2);
						holder.join.setTextColor(Color.BLACK);
						holder.join.setEnabled(false);
					} else {
						holder.join.setBackgroundResource(R.drawable.join_shape);
						holder.join.setTextColor(Color.WHITE);
						holder.join.setEnabled(true);
					}
					// The listener is set again on every bind so a recycled row never joins the
					// group it showed before.
					holder.join.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectGroup(group.getId());
						}
					});
				}
			}
			return convertView;
		}

		class ViewHolder {
			@InjectView(R.id.group_id)
			TextView groupId;
			@InjectView(R.id.have_num)
			TextView haveNum;
			@InjectView(R.id.have_num2)
			TextView haveNum2;
			@InjectView(R.id.re_layout_jdt)
			RelativeLayout reLayoutJdt;
			@InjectView(R.id.names)
			TextView names;
			@InjectView(R.id.join)
			TextView join;

			ViewHolder(View view) {
				ButterKnife.inject(this, view);
			}
		}
	}

	//  分组
	private class MyHandler extends Handler {


		/**
		 * Messages are acted on only while the referenced activity is still reachable and not destroyed.
		 */
		private WeakReference<SelectGroupActivity> activityWebReference;

		public MyHandler(SelectGroupActivity activity) {
			this.activityWebReference = new WeakReference<SelectGroupActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets the activity be collected while delayed polls are queued.
			SelectGroupActivity selectGroupActivity = activityWebReference.get();
			if (selectGroupActivity != null && !selectGroupActivity.isDestroyed()) {
				switch (msg.what) {
					case 1:
						// arg1 1 is the delayed poll tick, which only sends a new GET_GROUP
						// request.
						if (msg.arg1 == 1) {
							getGroup();
							break;
						}
						try {
							groups.clear();
							JSONObject json = new JSONObject((String) msg.obj);
							// optInt yields 0 when maxNum is absent, which hides the bars and join
							// buttons.
							max = json.optInt("maxNum");
							adapter.max = max;
							JSONArray groupsTemp = json.optJSONArray("groups");
							// A missing "groups" or "names" array makes optJSONArray return null.
							// The catch below then still redraws whatever entries were added.
							for (int i = 0; i < groupsTemp.length(); i++) {
								Group group = new Group();
								JSONObject jsonTemp = groupsTemp.optJSONObject(i);
								JSONArray namesTemp = jsonTemp.optJSONArray("names");
								// Each name element is expected to be an object carrying a "name"
								// field.
								String[] names = new String[namesTemp.length()];
								for (int j = 0; j < namesTemp.length(); j++) {
									names[j] = namesTemp.optJSONObject(j).optString("name");
								}
								group.setId(jsonTemp.optString("id"));
								group.setNum(jsonTemp.optInt("num"));
								group.setNames(names);
								groups.add(group);
							}
							adapter.notifyDataSetChanged();
						} catch (Exception e1) {
							e1.printStackTrace();
							adapter.notifyDataSetChanged();
						}
						// poll the group list again after a delay
						Message m2 = new Message();
						m2.what = 1;
						m2.arg1 = 1;
						sendMessageDelayed(m2, 1500);
						break;
					case 2:
						// A null message text is dropped without showing a toast.
						if (msg.obj == null) {
							return;
						}
						Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}

	}
}
