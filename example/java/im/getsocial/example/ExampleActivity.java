/*
 * Builds a vertical menu of three buttons, each opening one SDK screen, then starts GetSocial with
 * an app key and a callback. On success the callback records "started" and opens the activity feed
 * titled "Feed". On failure it records and logs the exception message. ExampleRun polls
 * startResult and clicks the package-visible buttons, so the run depends on both being set here.
 */
package im.getsocial.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.UI.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.core.UI.builder.NotificationsViewBuilder;
import im.getsocial.sdk.core.UI.builder.SmartInviteViewBuilder;
import im.getsocial.sdk.core.UI.builder.UserListViewBuilder;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;

/**
 * A game's activity that uses the SDK: it starts GetSocial, opens the activity feed, and has a button for
 * each other screen.
 */
public class ExampleActivity extends Activity {

    private static final String TAG = "ExampleGame";

    /** What the start reported, for whoever watches the game. */
    public volatile String startResult;

    /**
     * Kept in fields, not only added to the menu, so a run on a simulated device can call
     * performClick on them.
     */
    Button notificationsButton;
    Button inviteButton;
    Button followersButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        notificationsButton = addButton(menu, "Notifications", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationsViewBuilder.construct().show();
            }
        });
        inviteButton = addButton(menu, "Invite friends", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SmartInviteViewBuilder.construct(PluginUtils.Source.Menu).show();
            }
        });
        followersButton = addButton(menu, "Followers", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The observer only logs the picked user's display name; cancelling the list does
                // nothing.
                UserListViewBuilder.construct(new UserListViewBuilder.UserListObserver() {
                    @Override
                    public void onUserSelected(User selectedUser) {
                        Log.i(TAG, "Picked " + selectedUser.getDisplayName());
                    }

                    @Override
                    public void onCancel() {
                    }
                }, UserListViewBuilder.UserListType.FOLLOWERS).setTitle("Followers").show();
            }
        });
        // The menu is shown before the start begins, so the buttons are on screen whatever the
        // start reports.
        setContentView(menu);

        // startResult stays null until one of these callbacks runs, and a caller waiting on it
        // relies on that.
        GetSocial.getInstance().init(this, "demo-app", new OperationVoidCallback() {
            @Override
            public void onSuccess() {
                startResult = "started";
                ActivitiesViewBuilder.construct().setTitle("Feed").show();
            }

            @Override
            public void onFailure(Exception exception) {
                // String concatenation turns a null message into "failed: null", so startResult is
                // never left null here.
                startResult = "failed: " + exception.getMessage();
                Log.e(TAG, "GetSocial did not start", exception);
            }
        });
    }

    /**
     * Each call appends below the buttons added before it, so the menu lists them in call order.
     */
    private Button addButton(LinearLayout menu, String text, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(onClick);
        menu.addView(button);
        return button;
    }
}
