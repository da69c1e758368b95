/*
 * Drives ExampleActivity on a Robolectric device. It registers apps for two send intents, builds
 * the activity, waits for its start, then prints the app, the current user and the rows of the
 * feed, of the feed after a post, and of the three menu screens. Screens are read by walking their
 * view trees and finding controls by content description. Every wait polls a condition while
 * running the main looper. If the start fails, only its result is printed.
 */
package im.getsocial.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs {@link ExampleActivity} on a simulated device (Robolectric) against the stand-in GetSocial server and
 * prints what the player sees: the start, the user, and the rows of each screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        StandInServer.start();
        // Registers one app per scheme: "mailto:" gives package com.example.mail and "smsto:"
        // gives com.example.smst. A query for a SENDTO intent with that scheme then finds an app
        // on the simulated device.
        for (String scheme : new String[]{"mailto:", "smsto:"}) {
            ResolveInfo app = new ResolveInfo();
            app.activityInfo = new ActivityInfo();
            app.activityInfo.packageName = "com.example." + scheme.substring(0, 4);
            app.activityInfo.name = "Send";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme)), app);
        }

        final ExampleActivity game = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // startResult is set only by the init callbacks, so this waits until the start has either
        // succeeded or failed.
        waitFor(() -> game.startResult != null);
        System.out.println("Start: " + game.startResult);
        // The remaining steps read the session and the current user, so a failed start ends the
        // run here.
        if (!GetSocial.getInstance().isInitialized()) {
            return;
        }
        AuthGame app = (AuthGame) Session.getInstance().get(Session.Entity.Type.APP).getResource();
        User user = GetSocial.getInstance().getCurrentUser();
        System.out.println("App: " + app.getDisplayName());
        System.out.println("Current user: " + user.getDisplayName() + " (" + user.getGuid() + ")");

        ContentView feed = screen("Feed");
        print(feed);

        // "Input Text" and "Post Button" are the descriptions Input sets. Setting the text enables
        // the post button; without text the click submits nothing.
        EditText input = (EditText) find(feed, "Input Text");
        input.setText("Hello from the example");
        find(feed, "Post Button").performClick();
        // The wait expects the new post as the first row of the feed list.
        waitFor(() -> rowsOf(feed).size() > 0 && rowsOf(feed).get(0).contains("Hello from the example"));
        System.out.println("After posting \"Hello from the example\":");
        print(feed);

        game.notificationsButton.performClick();
        print(screen("Notifications"));
        game.inviteButton.performClick();
        print(screen("Invite friends"));
        game.followersButton.performClick();
        print(screen("Followers"));
    }

    /** Waits for the screen with this title on top of the SDK window, showing its rows or its placeholder. */
    private static ContentView screen(final String title) {
        waitFor(() -> {
            ContentView top = GetSocial.getController().getCurrentContentView();
            // Requiring some rows makes the wait last until the list has items or, with none, the
            // placeholder shows its texts.
            return top != null && top.getTitle().equals(title) && !rowsOf(top).isEmpty();
        });
        return GetSocial.getController().getCurrentContentView();
    }

    private static void print(ContentView screen) {
        System.out.println("== " + screen.getTitle() + " ==");
        for (String row : rowsOf(screen)) {
            System.out.println("  " + row);
        }
    }

    /** A list's items, each as one line of its texts; else each text the screen shows but its input bar. */
    private static List<String> rowsOf(View screen) {
        List<String> rows = new ArrayList<>();
        ListView list = findList(screen);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        // Counts only real items: an adapter with 5 entries, 1 header and 1 footer gives 3,
        // fetched at positions 1 to 3.
        int items = adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        List<View> itemViews = new ArrayList<>();
        for (int i = 0; i < items; i++) {
            itemViews.add(adapter.getView(list.getHeaderViewsCount() + i, null, list));
        }
        // Runs what the item views queued on the main looper before their texts are read.
        ShadowLooper.idleMainLooper();
        for (View item : itemViews) {
            rows.add(String.join(" | ", texts(item, new ArrayList<String>())));
        }
        if (items == 0) {
            // With no items the whole screen's visible texts are taken; List.remove(Object) then
            // drops only the first row equal to "Post".
            texts(screen, rows);
            rows.remove("Post");
        }
        return rows;
    }

    private static List<String> texts(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped with all it contains. EditText is skipped too, so
        // typed text and hints never appear.
        if (view.getVisibility() != View.VISIBLE || view instanceof EditText) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /**
     * Searches depth first in child order, so the first ListView met is returned, or null when
     * there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static View find(View screen, String contentDescription) {
        ArrayList<View> found = new ArrayList<>();
        screen.findViewsWithText(found, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws IndexOutOfBoundsException when no view has a matching content description.
        return found.get(0);
    }

    private static void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 30000;
        try {
            // Polls for at most 30 seconds of wall time. Between checks it runs the main looper's
            // tasks due within 100 ms and sleeps 10 ms so other threads can make progress.
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    // An AssertionError is an Error, so the catch below does not wrap it; only
                    // exceptions from the condition or the sleep are wrapped.
                    throw new AssertionError("the example got stuck");
                }
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
