package im.getsocial.sdk.core.UI.builder;

import static im.getsocial.sdk.core.SdkTestSupport.currentUserGuid;
import static im.getsocial.sdk.core.UI.Screens.await;
import static im.getsocial.sdk.core.UI.Screens.described;
import static im.getsocial.sdk.core.UI.Screens.layer;
import static im.getsocial.sdk.core.UI.Screens.open;
import static im.getsocial.sdk.core.UI.Screens.shown;
import static im.getsocial.sdk.core.UI.Screens.shownHost;
import static im.getsocial.sdk.core.UI.Screens.text;
import static im.getsocial.sdk.core.UI.Screens.title;
import static im.getsocial.sdk.core.UI.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.Screens;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.User;
import im.getsocial.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserListViewBuilderTest {

    /**
     * Log of observer calls; each entry ends in a space.
     */
    private final StringBuilder told = new StringBuilder();

    private final UserListViewBuilder.UserListObserver observer = new UserListViewBuilder.UserListObserver() {
        @Override
        public void onUserSelected(User selectedUser) {
            told.append(selectedUser.getGuid()).append(' ');
        }

        @Override
        public void onCancel() {
            told.append("cancel ");
        }
    };

    @After
    public void closeTheWindow() {
        Screens.closeWindow();
    }

    @Test
    public void listsFollowingAndFollowersPicksAUserAndCancels() {
        shownHost();
        String me = currentUserGuid();
        // The current user follows u-bob and u-carol follows the current user; both are created
        // directly on the server, so each list should hold exactly one name.
        StandInServer.running().act(me, "users/u-bob/followers", "CREATE", null);
        StandInServer.running().act("u-carol", "users/" + me + "/followers", "CREATE", null);

        ContentView following = open(UserListViewBuilder.construct(observer, UserListViewBuilder.UserListType.FOLLOWING)
                .setTitle("Following"));
        // text joins the shown TextViews with "|", so "Bob|" means exactly one name is shown.
        await("the users I follow", () -> text(following).equals("Bob|"));
        assertEquals("Following", title());
        ListView list = shown(following, ListView.class).get(0);
        // Clicking the first child at position 0 should call onUserSelected with u-bob.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("u-bob ", told.toString());

        ContentView followers = open(UserListViewBuilder.construct(observer, UserListViewBuilder.UserListType.FOLLOWERS));
        await("my followers", () -> text(followers).equals("Carol|"));
        // Closing the window with its Close Button counts as a cancel: told gains "cancel" and no
        // view is left on top.
        described(layer(), "Close Button").performClick();
        assertNull(top());
        assertEquals("u-bob cancel ", told.toString());

        // The serialized FOLLOWERS builder is shown as a new window and must list the same single
        // follower.
        ViewBuilder.deserializeAndShow(UserListViewBuilder.construct(observer, UserListViewBuilder.UserListType.FOLLOWERS).serialize(), null);
        await("my followers again, from the serialized builder", () -> top() != null && text(top()).equals("Carol|"));
    }
}
