package cn.cyronex.iat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.cyronex.iat.community.GroupFragment;
import cn.cyronex.iat.interaction.past.PastFragment;
import cn.cyronex.iat.interaction.present.PresentFragment;
import cn.cyronex.iat.own.MemberFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    @Test
    public void startsFromTheLauncherIntoThePresentTab() {
        Activity main = Start.launch();
        assertFalse(main.isFinishing());
        assertNotNull(PastFragment.current);
        assertNotNull(GroupFragment.current);
        assertNotNull(MemberFragment.current);
        assertTrue(PresentFragment.current.isVisible());
        assertFalse(PastFragment.current.isVisible());
        assertTrue(main.findViewById(R.id.foot_navigation).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRefusedPermissionClosesTheApp() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(4, asked.length);
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(main.isFinishing());

        // a request the user cancels answers with empty arrays: the app closes too
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        main.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theGroupTabShowsOnlyWithTheCommunityFlag() {
        Activity first = Start.launch();
        assertEquals(View.GONE, first.findViewById(R.id.nav_group).getVisibility());
        // the school server's login answers community:true
        Activity main = Start.login(server.address(), "2023001", "123456");
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_group).getVisibility());
        main.findViewById(R.id.nav_group).performClick();
        Start.run(1);
        assertTrue(GroupFragment.current.isVisible());
    }

    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        Activity main = Start.launch();
        back(main);
        assertFalse(main.isFinishing());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        Start.run(3);
        back(main);
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }
}
