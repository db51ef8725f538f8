/*
 * Helpers shared by the Robolectric tests. They reach the application and its settings, drive the
 * paused main looper by hand, start MainActivity as a returning user, and read dialogs, toasts and
 * visible text the way a user would. Nothing runs on the main looper unless idle or advance is
 * called.
 */
package com.talterel.ppa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talterel.ppa.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: the app's settings, the main looper, dialogs and toasts as a person sees them. */
public final class TestSupport {
    private TestSupport() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's settings file, as ConfigManager opens it. */
    public static SharedPreferences prefs() {
        return app().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Runs what is due on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on by ms, running what falls due. */
    public static void advance(long ms) {
        // Tasks that fall due within ms run in time order, including timers set during the wait
        // that also fall inside it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** A later start: privacy accepted and the runtime permissions granted, then MainActivity. */
    public static ActivityController<MainActivity> startMain() {
        // Storing the accepted policy and granting every listed permission means the start meets
        // no unaccepted policy and no missing permission.
        prefs().edit().putBoolean("privacy_policy_accepted", true).apply();
        shadowOf(app()).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // setup runs create, start and resume, and idle then runs what those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** The dialog on top, or null when none is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already have been dismissed, so only one that is still showing
        // counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button of the dialog on top: android.R.id.button1 positive, button2 negative. */
    public static void tapDialog(int buttonId) {
        // This throws NullPointerException when no dialog is showing, which fails the test at the
        // tap.
        dialog().findViewById(buttonId).performClick();
        idle();
    }

    /** All visible text of a view tree, joined by newlines. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view drops its whole subtree. Every visible TextView, buttons included, adds a
        // line even when it is empty, so an empty title produces a leading newline.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The text of the last toast, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
