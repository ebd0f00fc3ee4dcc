package cn.cyronex.iat;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.cyronex.iat.community.GroupFragment;
import cn.cyronex.iat.interaction.past.PastFragment;
import cn.cyronex.iat.interaction.present.PresentFragment;
import cn.cyronex.iat.own.MemberFragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
}
