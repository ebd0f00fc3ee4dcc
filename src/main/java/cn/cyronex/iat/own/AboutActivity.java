/*
 * Shows the about screen in portrait with the action bar hidden, binds its back image and version
 * text through ButterKnife, and fills the text with the installed app's version name; tapping the
 * back image closes the screen.
 */
package cn.cyronex.iat.own;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import cn.cyronex.iat.R;

public class AboutActivity extends AppCompatActivity {

    @InjectView(R.id.img_back)
    ImageView backImage;
    @InjectView(R.id.textView2)
    TextView versionText;

    /**
     * Reads versionName from the PackageInfo of this app's own package; throws
     * NameNotFoundException if the package manager cannot find it.
     */
    private String getVersionName() throws PackageManager.NameNotFoundException
    {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是当前应用的包名，0表示不附加额外标志
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
        String version = packInfo.versionName;
        return version;
    }

    @OnClick(R.id.img_back)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.about_activity);
        getSupportActionBar().hide();

        // Must run after setContentView, because injection looks the views up in the inflated
        // layout; until it runs, versionText is null.
        ButterKnife.inject(this);

        // A failure reading the version is only logged, so the text view keeps whatever the layout
        // gave it and the screen still opens.
        try {
            versionText.setText(getVersionName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
