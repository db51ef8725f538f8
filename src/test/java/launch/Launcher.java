package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hoststub.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric and plays the host's part only: it starts the activities the
 * app asks for, hands results back, grants the runtime permissions the app requests, and after
 * each step saves a PNG of the screen under target/screens/ and prints its visible texts.
 * -Dlaunch.activity names the first activity (MainActivity by default); -Dlaunch.steps is a
 * comma-separated list of what a person does: "click:ID" taps the view with that id name on the
 * top dialog or screen (button1/button2 are a dialog's positive/negative buttons), "back" presses
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launcher {
    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
    private ShadowActivity.PermissionsRequest answered;
    private int shot;

    @Test
    public void launch() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String name = System.getProperty("launch.activity", "com.talterel.ppa.activity.MainActivity");
        stack.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get());
        host();
        show("start");
        for (String step : System.getProperty("launch.steps", "").split(",")) {
            if (step.isBlank()) continue;
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean onDialog = dialog != null && dialog.isShowing();
            if (step.equals("back")) {
                if (onDialog) dialog.onBackPressed(); else stack.peek().onBackPressed();
            } else if (step.startsWith("click:")) {
                String id = step.substring(6);
                View root = onDialog ? dialog.getWindow().getDecorView() : stack.peek().getWindow().getDecorView();
                View view = root.findViewById(idOf(id));
                if (view == null) throw new IllegalArgumentException("no view " + id);
                view.performClick();
            }
            host();
            show(step.replace(':', '-'));
        }
    }

    private int idOf(String name) {
        Activity top = stack.peek();
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        return id != 0 ? id : top.getResources().getIdentifier(name, "id", "android");
    }

    /** Runs the main looper and answers what the app asked of the system until nothing is left. */
    private void host() {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Activity top = stack.peek();
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                System.out.println("host: grants " + Arrays.toString(asked.requestedPermissions));
                shadowOf(top.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                busy = true;
            }
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null) {
                Intent intent = next.intent;
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(top.getPackageName())) {
                    try {
                        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                        requests.push(next);
                        stack.push(Robolectric.buildActivity(cls, intent).setup().get());
                        System.out.println("host: started " + cls.getSimpleName());
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    System.out.println("host: asked to open " + intent);
                }
                busy = true;
            }
            if (top.isFinishing() && stack.size() > 1) {
                stack.pop();
                ShadowActivity.IntentForResult request = requests.pop();
                System.out.println("host: " + top.getClass().getSimpleName() + " finished");
                if (request.requestCode >= 0) {
                    shadowOf(stack.peek()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                busy = true;
            }
        }
    }

    /** Saves the top dialog, or else the top screen, as a PNG and prints its visible texts. */
    private void show(String label) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : stack.peek().getWindow().getDecorView();
        File file = new File("target/screens", String.format("%02d-%s.png", shot++, label));
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + stack.peek().getClass().getSimpleName() + (root == stack.peek().getWindow().getDecorView() ? "" : " (dialog)") + ": " + file);
        texts(root);
    }

    private void texts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
