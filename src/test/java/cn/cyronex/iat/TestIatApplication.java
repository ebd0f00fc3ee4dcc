package cn.cyronex.iat;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric's test application: mounts external storage so that the app's data lands in the
 * test's own folder, not under the machine's /data.
 */
public class TestIatApplication extends IatApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
