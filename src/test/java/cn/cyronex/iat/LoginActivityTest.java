package cn.cyronex.iat;

import android.app.Activity;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    @Test
    public void logsInAndRestartsWithTheStudentsData() {
        Activity main = Start.login(server.address(), "2023002", "123456");
        assertTrue(main instanceof MainActivity);
        IatApplication iApp = (IatApplication) main.getApplication();
        assertEquals("2023002", iApp.getLastStuId());
        assertEquals("李四", ((TextView) main.findViewById(R.id.stu_name)).getText().toString());
    }

    @Test
    public void wrongPasswordIsRefused() {
        Activity login = Start.login(server.address(), "2023001", "wrong");
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
    }
}
