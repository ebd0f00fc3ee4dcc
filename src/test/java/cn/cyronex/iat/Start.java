package cn.cyronex.iat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from the manifest's launcher intent, grants the permissions it
 * asks for and prints what the screen shows. With -Dschool=host:port (and -Dstudent, -Dpassword)
 * it goes on as a student does: member tab, login, and types them into the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Launches the launcher activity as the system does, answering the permission prompt with yes. */
    public static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        for (int i = 0; i < granted.length; i++)
            granted[i] = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(1, asked, granted);
        run(1);
        return activity;
    }

    /** Lets the main looper run for the given seconds, so background answers arrive. */
    public static void run(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Prints the visible texts of a screen, one per line. */
    public static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + " ");
    }

    @Test
    public void start() {
        Activity main = launch();
        print(main);
        String school = System.getProperty("school");
        if (school == null)
            return;
        main.findViewById(R.id.nav_member).performClick();
        run(1);
        main.findViewById(R.id.login_btn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.login_ip)).setText(school);
        ((EditText) login.findViewById(R.id.login_id)).setText(System.getProperty("student", "2023001"));
        ((EditText) login.findViewById(R.id.login_pwd)).setText(System.getProperty("password", "123456"));
        print(login);
        login.findViewById(R.id.login_submit).performClick();
        run(5);
        next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            print(login);
            return;
        }
        Activity restarted = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        run(5);
        print(restarted);
    }
}
