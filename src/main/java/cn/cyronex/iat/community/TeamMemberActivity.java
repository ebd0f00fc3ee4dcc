/*
 * Shows the members of Team.current in a grid with head image and true name, and a tap on one
 * opens a dialog with that member's details. Team.current must be set before this activity starts,
 * because onCreate reads its members from the database right away. The dialog's head image prefers
 * a file cached under the user data path, then the server image, then the default head. Tapping
 * that image opens ImageViewActivity with the file path and the server URL.
 */
package cn.cyronex.iat.community;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.community.bean.Member;
import cn.cyronex.iat.community.bean.Team;
import cn.cyronex.iat.interaction.common.ImageViewActivity;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.List;

public class TeamMemberActivity extends AppCompatActivity {
    @InjectView(R.id.img_back)
    ImageView imgBack;
    @InjectView(R.id.member_title)
    TextView memberTitle;
    /**
     * Found with findViewById rather than injected.
     */
    private GridView memberGridView;
    private MemberListAdapter adapter;
    private Dialog memberDialog;

    private IatApplication iApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ButterKnife.inject(this);
        getSupportActionBar().hide();
        iApp = (IatApplication) getApplication();
        memberGridView = (GridView) findViewById(R.id.member_gridview);
        // Read once in onCreate; the grid and the title count are not refreshed later.
        List<Member> memberList = Team.current.getMembers(iApp.getEachDBManager());
        adapter = new MemberListAdapter(memberList, this);
        memberGridView.setAdapter(adapter);
        memberGridView.setVerticalSpacing(30);
        // The title carries the member count, e.g. 5 members gives "成员信息(5)".
        memberTitle.setText("成员信息(" + memberList.size() + ")");

        memberGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Member member = (Member) ((GridView)parent).getItemAtPosition(position);
                if(member != null) {
                    memberDialog = new Dialog(TeamMemberActivity.this);
                    LayoutInflater inflater = LayoutInflater.from(TeamMemberActivity.this);
                    View detailedView = inflater.inflate(R.layout.member_detailed_dialog, null);
                    ImageView detImg = (ImageView) detailedView.findViewById(R.id.det_img);
                    TextView truename = (TextView) detailedView.findViewById(R.id.det_name);
                    TextView nickname = (TextView) detailedView.findViewById(R.id.det_nickname);
                    TextView department = (TextView)detailedView.findViewById(R.id.det_department);
                    TextView clazz = (TextView)detailedView.findViewById(R.id.det_claz);
                    // The cache path is built only from a non-empty head id, as
                    // <userData>/<current team id>/<headUrl>.jpg, the same layout QuoteActivity
                    // uses for team heads.
                    File file = null;
                    if(member.getHeadUrl() != null && !TextUtils.isEmpty(member.getHeadUrl())) {
                        file = new File(iApp.getUserDataPath() + "/" + Team.current.getTeamId() + "/" + member.getHeadUrl() + ".jpg");
                    }
                    DrawableRequestBuilder<?> builder = null;
                    // A file that exists is loaded from disk. Otherwise a non-empty head id goes
                    // to the server's img endpoint and an empty one to the default head.
                    if(file != null && file.exists()) {
                        builder = Glide.with(TeamMemberActivity.this).load(file);
                    } else {
                        if(member.getHeadUrl() != null && !TextUtils.isEmpty(member.getHeadUrl())) {
                            builder = Glide.with(TeamMemberActivity.this)
                                    .load(String.format("http://%s/control/control/img?dataResourceId=%s", iApp.getSchoolIp(), member.getHeadUrl()));
                        } else {
                            builder = Glide.with(TeamMemberActivity.this).load(R.drawable.default_head);
                        }
                    }

                    // Copied to a final local so the click listener can use it. It is non-null
                    // whenever the head id is set, even when the file is not on disk.
                    final File headFile = file;
                    builder.error(R.drawable.default_head)
                            .placeholder(R.drawable.default_head)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(detImg);
                    detImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without a head id there is nothing to enlarge, so a toast is shown
                            // instead.
                            if(member.getHeadUrl() != null && !TextUtils.isEmpty(member.getHeadUrl())) {
                                Intent intent = new Intent(TeamMemberActivity.this, ImageViewActivity.class);
                                Bundle bundle = new Bundle();
                                // The file path is passed only when one was built; the url is
                                // passed as well.
                                if(headFile != null) {
                                    bundle.putString("file", headFile.getAbsolutePath());
                                }
                                bundle.putString("url", String.format("http://%s/control/control/img?dataResourceId=%s", iApp.getSchoolIp(), member.getHeadUrl()));
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                Toast.makeText(TeamMemberActivity.this, "暂无头像", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    truename.setText("姓名: " + member.getTruename());
                    nickname.setText("昵称: " + member.getNickname());
                    department.setText("院系: " + member.getDepartment());
                    clazz.setText("班级: " + member.getClazz());
                    memberDialog.setContentView(detailedView);
                    // Each tap builds a new dialog, and memberDialog keeps only the latest one.
                    memberDialog.show();
                }
            }
        });
    }

    /**
     * Grid cells for the member list; the item id is the position.
     */
    public class MemberListAdapter extends BaseAdapter {
        private List<Member> members = null;
        private Context ctx;

        public MemberListAdapter(List<Member> members, Context ctx) {
            super();
            this.members = members;
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            Member member = members.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ctx).inflate(R.layout.member_item, null, false);
                holder.memberImage = (ImageView) convertView.findViewById(R.id.member_img);
                holder.nicknameText = (TextView) convertView.findViewById(R.id.member_nickname);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Cells always load from the server URL built from the head id, without the disk cache
            // that the dialog checks; default_head covers both loading and errors.
            if(member != null) {
                Glide.with(ctx).load(String.format("http://%s/control/control/img?dataResourceId=%s", iApp.getSchoolIp(), member.getHeadUrl()))
                        .error(R.drawable.default_head)
                        .centerCrop()
                        .placeholder(R.drawable.default_head)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.memberImage);
                // The cell text is the true name, although the field is called nicknameText.
                holder.nicknameText.setText(member.getTruename());
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView memberImage;
            TextView nicknameText;
        }
    }

    /**
     * Wired to the back image by the generated injector; it finishes the activity.
     */
    @OnClick(R.id.img_back)
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
        }
    }
}
