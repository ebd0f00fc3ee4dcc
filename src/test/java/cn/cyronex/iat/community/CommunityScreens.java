package cn.cyronex.iat.community;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.cyronex.iat.R;
import cn.cyronex.iat.Start;

import static org.robolectric.Shadows.shadowOf;

/** The way the community tests reach a team's screens, as a student taps them. */
final class CommunityScreens {
    private CommunityScreens() {
    }

    /** From a started main screen: group tab → 高等数学讨论组 → more → the given entry. */
    static <T extends Activity> ActivityController<T> openFromChat(Activity main, int entry, Class<T> screen) {
        main.findViewById(R.id.nav_group).performClick();
        Start.run(1);
        ListView teams = (ListView) GroupFragment.current.getView().findViewById(R.id.group_list);
        Start.until(() -> teams.getCount() > 0);
        teams.performItemClick(null, 0, 0);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        chat.findViewById(R.id.more).performClick();
        popup().findViewById(entry).performClick();
        return Robolectric.buildActivity(screen, shadowOf(chat).getNextStartedActivity());
    }

    /** What the latest popup shows. */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
