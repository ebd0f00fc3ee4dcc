package cn.cyronex.iat;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
    public void anEmptyFieldIsRefusedAndTheAddressMayBeTypedAsAUrl() {
        Activity login = Start.login("", "2023003", "123456");
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("学校服务器地址不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.login_ip)).setText("http://" + server.address() + "/");
        ((EditText) login.findViewById(R.id.login_id)).setText(" ");
        login.findViewById(R.id.login_submit).performClick();
        assertEquals("学号不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.login_id)).setText("2023003");
        ((EditText) login.findViewById(R.id.login_pwd)).setText("");
        login.findViewById(R.id.login_submit).performClick();
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
        login.findViewById(R.id.login_submit).performClick();
        for (int i = 0; i < 50 && shadowOf(login).peekNextStartedActivity() == null; i++)
            Start.run(1);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(server.address(), ((IatApplication) login.getApplication()).getSchoolIp());
    }

    @Test
    public void wrongPasswordIsRefused() {
        Activity login = Start.login(server.address(), "2023001", "wrong");
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
    }
}
