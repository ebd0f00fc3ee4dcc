/*
 * Checks how the app meets connectivity broadcasts. With no network and the server process
 * stopped, a team's article editor lists no labels and the answers' sync time stays where it was.
 * Once the server runs again and an online broadcast arrives, the labels load and that sync time
 * moves forward. Network state is faked through the ConnectivityManager shadow, and each broadcast
 * is followed by one second of looper.
 */
package cn.cyronex.iat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.community.QuizArtEditActivity;
import cn.cyronex.iat.community.bean.Team;
import cn.cyronex.iat.interaction.bean.SyncTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The network lost and back, as the system broadcasts it (WifiReceiver). */
@RunWith(RobolectricTestRunner.class)
public class WifiReceiverTest {
    /**
     * A per-test rule whose after and before the test calls itself; the second before finds the
     * port already set and restarts on that same port, so the address the app logged in with stays
     * valid.
     */
    @Rule
    public StandInServer server = new StandInServer();

    private static void broadcast(Activity main, NetworkInfo info) {
        main.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        Start.run(1);
    }

    /**
     * Last sync time of the entry with data id 4 for the current term, or 0 when there is no such
     * entry.
     */
    private static long answersSynced(IatApplication iApp) {
        for (SyncTime t : iApp.getSyncTimes())
            if (t.getDataId() == 4 && t.getTermId().equals(iApp.getTermId()))
                return t.getLastSyncTime();
        return 0;
    }

    @Test
    public void whenTheNetworkComesBackTheLabelsReloadAndTheSyncGoesOn() throws Throwable {
        Activity main = Start.login(server.address(), "2023001", "123456");
        IatApplication iApp = (IatApplication) main.getApplication();
        // Waits up to 20 seconds for team G1, which the editor below needs as the current team.
        for (int i = 0; i < 20 && DataModule.instance.getTeam("G1") == null; i++)
            Start.run(1);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The shadow's default active network serves as the online state.
        NetworkInfo online = ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        NetworkInfo offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        // the sticky broadcast at registration
        broadcast(main, online);

        // offline: no network, the school server out of reach
        connectivity.setActiveNetworkInfo(null);
        // Stops the server process, so requests fail rather than merely being flagged offline.
        server.after();
        broadcast(main, offline);
        // in a lesson the answers are fetched every 10 s (PastLessonActivity)
        iApp.getSysConfig().setAnswerRefresh(10000L);
        // Taken after the offline broadcast; it must not change while offline.
        long synced = answersSynced(iApp);
        // the article editor of a team (ArticleListActivity's add button)
        Team.current = DataModule.instance.getTeam("G1");
        QuizArtEditActivity edit = Robolectric.buildActivity(QuizArtEditActivity.class,
                new Intent(main, QuizArtEditActivity.class).putExtra("state", "art")).setup().get();
        // Twelve seconds exceed the 10-second refresh, so a sync round had time to run and fail.
        Start.run(12);
        edit.findViewById(R.id.add_label).performClick();
        PopupWindow labels = shadowOf(main.getApplication()).getLatestPopupWindow();
        ExpandableListView list = labels.getContentView().findViewById(R.id.label_listview);
        // Offline, the label list opens with no groups.
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals(synced, answersSynced(iApp));

        // Restarts the server on the same port.
        server.before();
        connectivity.setActiveNetworkInfo(online);
        broadcast(main, online);
        // Polls up to 30 seconds until both labels and a newer sync time are present.
        for (int i = 0; i < 30 && (list.getExpandableListAdapter().getGroupCount() == 0 || answersSynced(iApp) == synced); i++)
            Start.run(1);
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
        assertTrue(answersSynced(iApp) > synced);
    }
}
