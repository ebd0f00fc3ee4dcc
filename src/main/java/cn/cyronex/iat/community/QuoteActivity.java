/*
 * Lets the user quote an article or quiz into a team chat. It lists the current chat term's teams,
 * and tapping one opens a confirm dialog whose send button posts the quote to the server. On start
 * the list is filled from DataModule's cached teams. syncGroup then fetches team and member
 * changes since the last sync, merges them into DataModule and the database, and rebuilds the
 * list. The sync and send callbacks report only by posting result codes to the handler, which
 * shows toasts, swaps the adapter or closes the activity. Team head images are cached as files
 * under the user data path, and a flag on each Team stops a second download from starting while
 * one is running.
 */
package cn.cyronex.iat.community;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.community.bean.Member;
import cn.cyronex.iat.community.bean.Team;
import cn.cyronex.iat.interaction.bean.SyncTime;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteActivity extends AppCompatActivity implements View.OnClickListener {
    @InjectView(R.id.img_back)
    ImageView imgBack;
    @InjectView(R.id.team_list)
    ListView teamList;
    private TeamListAdapter adapter;
    /**
     * Holds the dialog for the last tapped team; the cancel button dismisses whatever this field
     * holds, which is the newest dialog.
     */
    private Dialog ddialog;
    /**
     * Extras from the launching intent. Whether quizId is non-null decides both the message type
     * and which id is sent as articleId.
     */
    private String artId;
    private String quizId;
    /**
     * Shown as the title in the dialog and sent as the message data.
     */
    private String aQtitle;

    private IatApplication iApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ButterKnife.inject(this);
        iApp = (IatApplication) getApplication();
        getSupportActionBar().hide();

        artId = getIntent().getStringExtra("art_id");
        quizId = getIntent().getStringExtra("quiz_id");
        aQtitle = getIntent().getStringExtra("title");

        imgBack.setOnClickListener(this);
        // Created before syncGroup and before any send can happen, because their callbacks post to
        // this handler.
        handler = new MyHandler(this);

        // Shows the cached teams right away; message 10 replaces this adapter once the sync has
        // merged the server's changes.
        adapter = new TeamListAdapter(DataModule.instance.getTermTeams(GroupFragment.chatTermId), this);
        teamList.setAdapter(adapter);
        teamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the adapter's getItem, so this is the tapped
                // Team.
                final Team team = (Team) ((ListView) parent).getItemAtPosition(position);
                if (team != null) {
                    ddialog = new Dialog(QuoteActivity.this);
                    LayoutInflater inflater = LayoutInflater.from(QuoteActivity.this);
                    View quoteView = inflater.inflate(R.layout.quote_dialog, null);

                    ImageView teamImg = (ImageView) quoteView.findViewById(R.id.team_img);
                    TextView teamName = (TextView) quoteView.findViewById(R.id.team_name);
                    TextView quizTitle = (TextView) quoteView.findViewById(R.id.art_quiz_title);
                    TextView quoteCancel = (TextView) quoteView.findViewById(R.id.quote_cancel);
                    TextView quoteSend = (TextView) quoteView.findViewById(R.id.send);

                    // With a head id, the dialog fetches the image from the server's img endpoint,
                    // not from the file cache that the list rows use.
                    if (team.getHeadUrl() != null && !TextUtils.isEmpty(team.getHeadUrl())) {
                        Glide.with(QuoteActivity.this)
                                .load(String.format("http://%s/control/control/img?dataResourceId=%s", iApp.getSchoolIp(), team.getHeadUrl()))
                                .error(R.drawable.team_def_img)
                                .placeholder(R.drawable.team_def_img)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(teamImg);
                    } else {
                        teamImg.setImageResource(R.drawable.team_def_img);
                    }
                    // The member count comes from the database through getMembers, e.g. a team
                    // named A with 3 stored members reads "A (3人)".
                    teamName.setText(team.getName() + " (" + team.getMembers(iApp.getEachDBManager()).size() + "人)");
                    quizTitle.setText(aQtitle);
                    quoteCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ddialog.dismiss();
                        }
                    });
                    quoteSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // If the activity was opened without quiz_id, it sends type 4 with
                            // artId as articleId; with quiz_id it sends type 5 with quizId.
                            if (quizId == null) {
                                submitMsg("TEAM", "4", team.getTeamId());
                            } else {
                                submitMsg("TEAM", "5", team.getTeamId());
                            }
                        }
                    });
                    ddialog.setContentView(quoteView);
                    ddialog.setCanceledOnTouchOutside(false);
                    ddialog.show();
                }
            }
        });
        // Runs after the list is set up, so a failed sync still leaves the cached teams on screen.
        syncGroup();
    }

    /**
     * Receives the result codes posted by syncGroup (-1, 10) and by submitMsg (20, -20).
     */
    private Handler handler;

    /**
     * Acts on results on the main thread: -1 means the sync failed, 10 means the sync was merged
     * and the list is rebuilt, 20 means the send succeeded and the activity finishes, and -20
     * means the send failed.
     */
    private class MyHandler extends Handler {
        private WeakReference<QuoteActivity> activityWeakReference;

        public MyHandler(QuoteActivity activity) {
            activityWeakReference = new WeakReference<QuoteActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are ignored.
            QuoteActivity activity = activityWeakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case -1:
                        Toast.makeText(QuoteActivity.this, "群列表信息更新失败，无法引用，请检查网络连接！", Toast.LENGTH_SHORT).show();
                        break;
                    case 10:
                        // A fresh adapter calls getTermTeams again, so it picks up the teams that
                        // syncGroup added or updated.
                        adapter = new TeamListAdapter(DataModule.instance.getTermTeams(GroupFragment.chatTermId), QuoteActivity.this);
                        teamList.setAdapter(adapter);
                        break;
                    case 20:
                        Toast.makeText(QuoteActivity.this, "引用成功！", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case -20:
                        Toast.makeText(QuoteActivity.this, "引用失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Posts one chat message to chatSave. toType and toId address the recipient, creatorNo is the
     * logged-in student, data is the quoted title, and articleId is quizId when set, otherwise
     * artId. The response body is not read: any success shows the success toast and finishes the
     * activity.
     */
    private void submitMsg(String toType, String type, String toId) {
        String urlp = "http://%s/student/chatSave";
        String url = String.format(urlp, iApp.getSchoolIp());
        HashMap<String, Object> params = new HashMap<>();
        params.put("toType", toType);
        params.put("toId", toId);
        params.put("type", type);
        params.put("creatorNo", iApp.getLastStuId());
        params.put("data", aQtitle);
        params.put("articleId", (quizId != null) ? quizId : artId);
        MyHttpUtils.getInstance().post(url, iApp, this, params, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                handler.sendEmptyMessage(-20);
            }

            @Override
            public void onSuccess(String result) {
                handler.sendEmptyMessage(20);
            }
        });
    }

    /**
     * Builds rows of team name and head image. It keeps the list it was given, so showing a new
     * list needs a new adapter, which is what handler code 10 does.
     */
    public class TeamListAdapter extends BaseAdapter {
        private List<Team> teams = null;
        private Context context;

        public TeamListAdapter(List<Team> teams, Context context) {
            super();
            this.teams = teams;
            this.context = context;
        }

        @Override
        public int getCount() {
            return teams.size();
        }

        @Override
        public Object getItem(int position) {
            return teams.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            Team team = teams.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.quote_item, null, false);
                holder.headImage = (ImageView) convertView.findViewById(R.id.group_head_img);
                holder.nameText = (TextView) convertView.findViewById(R.id.group_name_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (team != null) {
                holder.nameText.setText(team.getName());
            }
            // Tags the image with the team id so a finished download can tell whether this
            // recycled row still shows the same team; the tag is null for a null team.
            holder.headImage.setTag(R.id.group_head_img, team != null ? team.getTeamId() : null);
            DrawableRequestBuilder requestBuilder = null;
            // The cached head file is used only when the head id is non-empty and both the team
            // folder and the file path pass isInUserDataPath.
            if (team != null && team.getHeadUrl() != null && !TextUtils.isEmpty(team.getHeadUrl())
                    && GroupFragment.isInUserDataPath(iApp, new File(iApp.getUserDataPath() + "/" + team.getTeamId()))
                    && GroupFragment.isInUserDataPath(iApp, new File(iApp.getUserDataPath() + "/" + team.getTeamId() + "/" + team.getHeadUrl() + ".jpg"))) {
                final File headFile = new File(iApp.getUserDataPath() + "/" + team.getTeamId() + "/" + team.getHeadUrl() + ".jpg");
                // Makes sure the team folder exists before a download writes into it.
                Utils.makeDir(iApp.getUserDataPath() + "/" + team.getTeamId());
                if (headFile.exists()) {
                    requestBuilder = Glide.with(QuoteActivity.this).load(headFile)
                            .error(R.drawable.team_def_img)
                            .placeholder(R.drawable.team_def_img)
                            .centerCrop();
                } else {
                    // headIsDown stays set while a download runs, so rows redrawn in the meantime
                    // do not start a second download for the same team.
                    if (!team.isHeadIsDown()) {
                        team.setHeadIsDown(true);
                        downImg(holder.headImage, headFile, team.getHeadUrl(), team);
                    }
                    // Shows the default image meanwhile. The finished download loads the picture
                    // into this holder's ImageView if it still shows this team.
                    Glide.with(QuoteActivity.this).load(R.drawable.team_def_img).into(holder.headImage);
                    // Returns early because requestBuilder is still null on this branch.
                    return convertView;
                }
            } else {
                // A team with no head id, or whose head would lie outside the user data folder, gets
                // the default team image.
                requestBuilder = Glide.with(context).load(R.drawable.team_def_img)
                        .error(R.drawable.pic_loading)
                        .centerCrop()
                        .placeholder(R.drawable.pic_loading);
            }
            // Both remaining branches set requestBuilder, so it is non-null here.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.headImage);
            return convertView;
        }

        private class ViewHolder {
            ImageView headImage;
            TextView nameText;
        }
    }


    /**
     * headUrl is the resource id; downFile builds the control/img URL from it. On failure the
     * file is deleted, so getView's exists() check does not treat a partial file as cached.
     * Clearing the flag lets the next getView try again.
     */
    private void downImg(ImageView imgView, final File file, String headUrl, final Team team) {
        MyHttpUtils.getInstance().downFile(headUrl, file, null, iApp, null, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                team.setHeadIsDown(false);
                file.delete();
            }

            @Override
            public void onSuccess(String result) {
                // The flag is cleared on success too; the file now exists, so the next getView
                // loads it from disk instead of downloading it.
                team.setHeadIsDown(false);
                if (team.getTeamId().equals(imgView.getTag(R.id.group_head_img))) {
                    Glide.with(QuoteActivity.this).load(file)
                            .error(R.drawable.team_def_img)
                            .placeholder(R.drawable.team_def_img)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imgView);
                }
            }
        });
    }


    /**
     * Returns the stored sync time for the given data id and term, scanning every entry so a later
     * match overrides an earlier one. It returns 0 when nothing matches, e.g. a first run sends
     * last_sync_time=0.
     */
    private long getLastSyncTime(int dataId, String termId) {
        List<SyncTime> syncTimes = iApp.getSyncTimes();
        long lastSyncTime = 0;
        for (int i = 0; i < syncTimes.size(); i++) {
            if (syncTimes.get(i).getDataId() == dataId && syncTimes.get(i).getTermId().equals(termId)) {
                lastSyncTime = syncTimes.get(i).getLastSyncTime();
            }
        }
        return lastSyncTime;
    }

    /**
     * Fetches team and member changes since the time stored for data id 7 and term "common", then
     * merges them. Teams that DataModule already contains are updated; the others are saved to the
     * database and added.
     */
    private void syncGroup() {
        String urlp = "http://%s/student/syncTeam?last_sync_time=%s";
        String url = String.format(urlp, iApp.getSchoolIp(), getLastSyncTime(7, "common"));
        MyHttpUtils.getInstance().get(url, iApp, this, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                handler.sendEmptyMessage(-1);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The server's new sync time is stored before the lists are merged.
                    Utils.updateTime(iApp, 7, "common", jsonObject.optLong("last_sync_time"));
                    if (jsonObject.has("teams") && jsonObject.optJSONArray("teams").length() > 0) {
                        JSONArray jsonArray = jsonObject.optJSONArray("teams");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            Team team = new Team(object);
                            // contains relies on Team's equals, so whichever fields make two teams
                            // equal decide between update and insert.
                            if (DataModule.instance.getTeams().contains(team)) {
                                DataModule.instance.updateTeam(iApp.getEachDBManager(), team);
                            } else {
                                team.save(iApp.getEachDBManager());
                                DataModule.instance.addTeam(team);
                            }
                        }
                    }

                    // Members are handled after teams because each one is attached through getTeam
                    // by its team id and skipped when no team matches.
                    if (jsonObject.has("members") && jsonObject.optJSONArray("members").length() > 0) {
                        JSONArray jsonArray = jsonObject.optJSONArray("members");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            String status = object.optString("statusId");
                            Member member = new Member(object);
                            Team team = DataModule.instance.getTeam(member.getTeamId());
                            if (team != null) {
                                // A statusId of NORMAL adds or updates the member. Any other
                                // status removes it, including a missing one, which optString
                                // reads as an empty string.
                                if (status.equals("NORMAL")) {
                                    team.addUpdateMember(member, iApp.getEachDBManager(), iApp);
                                } else {
                                    team.delMember(member, iApp.getEachDBManager(), iApp);
                                }
                            }
                        }
                    }
                    // Sent even when both lists are empty, so the adapter is rebuilt after every
                    // successful sync.
                    handler.sendEmptyMessage(10);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is reported as a sync failure; changes merged before the
                    // error stay in place.
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops results still queued, so none of them shows a toast or finishes the activity after
        // destroy; callbacks that arrive later still post to this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
        }
    }
}
