/*
 * Shows one notice on a portrait screen with the action bar hidden: its title, author, body and
 * time. A back image finishes the activity.
 */
package cn.cyronex.iat.community;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.cyronex.iat.R;
import cn.cyronex.iat.community.bean.Notice;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Displays Notice.current, which must be set before this activity starts. Finishing clears it; a
 * screen recreated without it (the process was restored) closes.
 */
public class NoticeActivity extends AppCompatActivity {

    @InjectView(R.id.notice_title)
    TextView noticeTitle;
    @InjectView(R.id.creater_name)
    TextView createrName;
    @InjectView(R.id.notice_time)
    TextView noticeTime;
    @InjectView(R.id.notice_data)
    TextView noticeData;
    @InjectView(R.id.img_back)
    ImageView imgBack;

    private SimpleDateFormat ymdhm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        // Must follow setContentView, since injection looks up views in the inflated layout.
        ButterKnife.inject(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();
        ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The back listener is attached before this check. Calling finish and then returning keeps
        // the lines below from reading a null notice.
        if (Notice.current == null) {
            finish();
            return;
        }
        // A null or empty title shows the generic heading 通知.
        if (Notice.current.getTitle() != null && !TextUtils.isEmpty(Notice.current.getTitle())) {
            noticeTitle.setText(Notice.current.getTitle());
        } else {
            noticeTitle.setText("通知");
        }
        createrName.setText(Notice.current.getCreaterName());
        noticeData.setText(Notice.current.getData());
        // Date takes milliseconds since the epoch, so getTime is read that way. It is shown as
        // year-month-day hour:minute in the device's default time zone.
        noticeTime.setText(ymdhm.format(new Date(Notice.current.getTime())));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, reopening the screen needs Notice.current to be set again. A screen recreated
        // for a rotation keeps it.
        if (isFinishing()) {
            Notice.current = null;
        }
    }

}
