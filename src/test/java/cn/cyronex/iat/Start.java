package cn.cyronex.iat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import cn.cyronex.iat.community.GroupFragment;
import cn.cyronex.iat.interaction.utils.SyncThread;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from the manifest's launcher intent, grants the permissions it
 * asks for and prints what the screen shows. With -Dschool=host:port (and -Dstudent, -Dpassword)
 * it goes on as a student does: member tab, login, and types them into the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The activities of the app's task, oldest first, so a restart with CLEAR_TASK can end them. */
    private static final List<ActivityController<?>> task = new ArrayList<>();

    /** Launches the launcher activity as the system does, answering the permission prompt with yes. */
    public static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // activities left by an earlier test of the class belong to another application; so do its
        // sync threads, which would go on writing into this test's data
        if (!task.isEmpty() && task.get(0).get().getApplication() != RuntimeEnvironment.getApplication()) {
            task.clear();
            // and its chat socket, which would pass for this test's until this app opens its own
            if (GroupFragment.wsManager != null)
                GroupFragment.wsManager.stopConnect();
            GroupFragment.wsManager = null;
            for (Thread t : syncs()) {
                t.interrupt();
                try {
                    t.join(15000);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            Assert.assertTrue("an earlier test's sync thread still runs", syncs().isEmpty());
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        task.add(controller);
        Activity activity = controller.get();
        if (shadowOf(activity).getLastRequestedPermission() == null) {   // granted at an earlier start
            run(1);
            return activity;
        }
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        for (int i = 0; i < granted.length; i++)
            granted[i] = PackageManager.PERMISSION_GRANTED;
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(1, asked, granted);
        run(1);
        return activity;
    }

    /** The app's sync threads that are running. */
    public static List<Thread> syncs() {
        List<Thread> syncs = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof SyncThread && t.isAlive())
                syncs.add(t);
        return syncs;
    }

    /** Lets the main looper run for the given seconds, so background answers arrive. */
    public static void run(int seconds) {
        for (int i = 0; i < seconds * 10 && step(); i++) ;
    }

    /** Lets the main looper run until what a background answer brings holds, for at most 20 seconds. */
    public static void until(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean() && step(); i++) ;
    }

    /** Waits (bounded) for what a background answer brings, then asserts it; until then it may not be readable. */
    public static <T> void expect(T expected, Supplier<T> actual) {
        until(() -> {
            try {
                return expected.equals(actual.get());
            } catch (RuntimeException notYet) {
                return false;
            }
        });
        Assert.assertEquals(expected, actual.get());
    }

    /** A tenth of a second of the main looper and of real time; false once interrupted. */
    private static boolean step() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(100);
            return true;
        } catch (InterruptedException e) {
            return false;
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

    /**
     * Logs in from the start as a student does: member tab, login, typed address, id and password.
     * Returns the restarted main screen, or the login screen when the login was refused.
     */
    public static Activity login(String school, String student, String password) {
        Activity main = launch();
        main.findViewById(R.id.nav_member).performClick();
        run(1);
        main.findViewById(R.id.login_btn).performClick();
        ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        task.add(loginController);
        Activity login = loginController.get();
        ((EditText) login.findViewById(R.id.login_ip)).setText(school);
        ((EditText) login.findViewById(R.id.login_id)).setText(student);
        ((EditText) login.findViewById(R.id.login_pwd)).setText(password);
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.login_submit).performClick();
        for (int i = 0; i < 50 && shadowOf(login).peekNextStartedActivity() == null && ShadowToast.shownToastCount() == toasts; i++)
            run(1);
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null)
            return login;
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class, next).setup();
        // FLAG_ACTIVITY_CLEAR_TASK: the system destroys the old task's activities once the new one has started
        for (ActivityController<?> old : task)
            old.pause().stop().destroy();
        task.clear();
        task.add(restarted);
        run(3);
        return restarted.get();
    }

    @Test
    public void start() {
        String school = System.getProperty("school");
        if (school == null) {
            print(launch());
            return;
        }
        print(login(school, System.getProperty("student", "2023001"), System.getProperty("password", "123456")));
    }
}
