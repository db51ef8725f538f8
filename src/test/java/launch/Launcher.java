/*
 * Runs the app as a scripted session. launch starts the first activity, and for each step word it
 * performs the user's action, lets host() act as the system until nothing more happens, then
 * records the screen with show(). The host's replies come from answer(), which does at most one
 * thing per call. Such a thing is granting a permission request, starting a requested activity on
 * the back stack, finishing a Page load, or reporting a remote's connection. loopers() runs every
 * Looper and waits out the app's pool threads. Page, Link and Documents take the place of the
 * WebView engine, part of the Bluetooth stack and the document provider; they are wired in through
 * the Config annotation and setupContentProvider.
 */
package launch;

import static com.talterel.ppa.TestSupport.dialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import hoststub.MediaStoreProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric and plays the host's part only: the phone's touch screen and
 * keyboard, its clock, its GPS, a Prazi remote, the system's prompts (runtime permissions granted
 * as asked), its document picker, the WebView's script engine, and the starting of activities,
 * with their lifecycle, and of services. After each step it prints the toasts and notifications
 * shown since the last one, saves a PNG of the screen under target/screens/ and prints its visible
 * texts. -Dlaunch.activity names the first activity (MainActivity by default); -Dlaunch.steps is a
 * comma-separated list of step words, which the README lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = {Launcher.Page.class, Launcher.Link.class})
public class Launcher {
    // This is the picker's authority: the Documents provider is registered under it, and picked
    // files come back as document URIs on it.
    private static final String DOCUMENTS = "com.android.externalstorage.documents";
    // The service and write characteristic the remote offers for the app to find after connecting.
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    /** The back stack, top first. */
    private final Deque<Screen> stack = new ArrayDeque<>();
    // Started services are kept by class name until stopped, so a repeated start reuses the same
    // instance and fix can reach each one.
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The views held down by press, until release lets go of them. */
    private final Map<String, View> pressed = new LinkedHashMap<>();
    // GATT connections the remote has accepted but not yet reported; answer reports them one per
    // call.
    private final List<BluetoothGatt> connecting = Collections.synchronizedList(new ArrayList<>());
    /** The last title and text printed of each notification, by tag and id. */
    private final Map<String, String> notes = new HashMap<>();
    // The number of the application's shown toasts that have already been printed.
    private int toasts;
    // The open document request that waits for a pick step, or null when none is open.
    private ShadowActivity.IntentForResult picker;
    // The time of the last ACTION_DOWN, carried into the following events so they form one
    // gesture.
    private long downTime;
    // Set once the last screen has been torn down, so it is not destroyed twice.
    private boolean closed;
    // The running number used in the screenshot file names.
    private int shot;

    @Test
    public void launch() throws Exception {
        // Both providers and Bluetooth must be in place before the first activity is created.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String name = System.getProperty("launch.activity", "com.talterel.ppa.activity.MainActivity");
        // setup creates, starts and resumes the first screen. It has no request, so it never
        // delivers a result.
        stack.push(new Screen(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup(), null));
        host();
        show("start");
        // Steps are split at a comma only when a lowercase word follows it, ended by a colon, a
        // comma or the end, so commas inside an argument stay put. For example,
        // fix:45.0,7.0,100,wait:500 gives fix:45.0,7.0,100 and wait:500.
        for (String step : System.getProperty("launch.steps", "").split(",(?=[a-z]+(:|,|$))")) {
            if (step.isBlank()) continue;
            String word = step.split(":")[0];
            // The argument is everything after the first colon and is empty when there is none:
            // click:btnPlay gives btnPlay, and back gives an empty argument.
            String arg = step.substring(Math.min(step.length(), word.length() + 1));
            // The dialog is read before acting, so back goes to a showing dialog rather than to
            // the screen under it.
            Dialog dialog = dialog();
            switch (word) {
                case "back" -> {
                    if (dialog != null) dialog.onBackPressed(); else top().onBackPressed();
                }
                case "up" -> {
                    ActionBar bar = top().getActionBar();
                    if (bar == null || (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0) {
                        throw new IllegalStateException("no up arrow on " + top().getClass().getSimpleName());
                    }
                    shadowOf(top()).clickMenuItem(android.R.id.home);
                }
                case "drag" -> drag();
                // A click holds the finger for 60 ms and a long press for 100 ms past the system's
                // long-press timeout. run lets the app's timers see that time pass.
                case "click", "longpress" -> {
                    View view = view(arg);
                    touch(view, MotionEvent.ACTION_DOWN);
                    run(word.equals("click") ? 60 : ViewConfiguration.getLongPressTimeout() + 100);
                    touch(view, MotionEvent.ACTION_UP);
                    run(100);
                }
                // A pressed view is remembered by name, so release lets go of the very view that
                // was pressed. A release of a name that was never pressed looks the view up fresh.
                case "press" -> touch(pressed.computeIfAbsent(arg, this::view), MotionEvent.ACTION_DOWN);
                case "release" -> touch(pressed.containsKey(arg) ? pressed.remove(arg) : view(arg), MotionEvent.ACTION_UP);
                case "type" -> {
                    TextView field = focused();
                    // Replaces all of the field's text in one edit.
                    field.getEditableText().replace(0, field.length(), arg);
                }
                case "done" -> focused().onEditorAction(EditorInfo.IME_ACTION_DONE);
                // The view name is everything before the last colon and the position is everything
                // after it, so select:ndSpinner:3 selects position 3.
                case "select" -> ((AdapterView<?>) view(arg.substring(0, arg.lastIndexOf(':'))))
                        .setSelection(Integer.parseInt(arg.substring(arg.lastIndexOf(':') + 1)));
                case "wait" -> run(Long.parseLong(arg));
                case "fix" -> fix(arg.split(","));
                case "prazi" -> prazi(arg.split(",")[0], arg.split(",")[1]);
                case "pick" -> {
                    if (picker == null) throw new IllegalStateException("no document picker is open");
                    // The document id is the file's absolute path, which Documents reads back as
                    // the file.
                    shadowOf(top()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                            .setData(DocumentsContract.buildDocumentUri(DOCUMENTS, new File(arg).getAbsolutePath())));
                    picker = null;
                }
                default -> throw new IllegalArgumentException("unknown step " + step);
            }
            // After every step the host answers until quiet. The screen is then recorded under the
            // step, with every character except letters, digits, dots and dashes turned into a
            // dash, as in fix-45.0-7.0-100.
            host();
            show(step.replaceAll("[^A-Za-z0-9.-]", "-"));
        }
    }

    /** An activity on the back stack, and the request that started it (null for the first). */
    private record Screen(ActivityController<? extends Activity> controller, ShadowActivity.IntentForResult request) {
        Activity activity() {
            return controller.get();
        }
    }

    private Activity top() {
        return stack.peek().activity();
    }

    /** The top dialog's window, or else the top screen's. */
    private View root() {
        return dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The view with that id name (an app id, or an android one such as button1) on the top window. */
    private View view(String name) {
        Activity top = top();
        // getIdentifier returns 0 when the name is not an app id, so the framework's ids are tried
        // next. A name found in neither fails the step.
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        View view = root().findViewById(id != 0 ? id : top.getResources().getIdentifier(name, "id", "android"));
        if (view == null) throw new IllegalArgumentException("no view " + name);
        return view;
    }

    private TextView focused() {
        if (root().findFocus() instanceof TextView field) return field;
        throw new IllegalStateException("no text field has focus yet (wait:MS lets the app focus one)");
    }

    /** A finger at the middle of the view, dispatched to its window as the screen does. */
    private void touch(View view, int action) {
        // Only a down starts a new gesture time; a later up reuses it.
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        int[] at = new int[2];
        // The touch point is the view's centre in window coordinates. The event goes to the root
        // view, so the window's own dispatch finds the target.
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Lets ms pass, a tenth of a second at a time, with the host answering as it goes: the main
     * looper's clock runs on, and the run keeps pace with the wall clock, which the app also reads.
     */
    private void run(long ms) throws Exception {
        // Simulated time runs in steps of at most 100 ms; run(250), for example, takes steps of
        // 100, 100 and 50. After each step the host answers, and the thread sleeps until wall time
        // has caught up with the simulated time so far, or not at all if wall time is already
        // ahead.
        long start = System.nanoTime();
        for (long done = 0; done < ms; ) {
            long tick = Math.min(ms - done, 100);
            shadowOf(Looper.getMainLooper()).idleFor(tick, java.util.concurrent.TimeUnit.MILLISECONDS);
            done += tick;
            host();
            Thread.sleep(Math.max(0, done - (System.nanoTime() - start) / 1_000_000));
        }
    }

    /** A fix from the phone's GPS, to every location manager the app holds. */
    private void fix(String[] value) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(value[0]));
        location.setLongitude(Double.parseDouble(value[1]));
        location.setAltitude(Double.parseDouble(value[2]));
        // Each fix has a fixed 5 m accuracy and carries both a wall-time stamp and an
        // elapsed-realtime stamp of now.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // An identity set means a manager shared by several contexts gets the fix once. The
        // application's manager, every screen's and every running service's are all included.
        Set<LocationManager> managers = Collections.newSetFromMap(new IdentityHashMap<>());
        managers.add(top().getApplication().getSystemService(LocationManager.class));
        for (Screen screen : stack) managers.add(screen.activity().getSystemService(LocationManager.class));
        for (ServiceController<? extends Service> service : services.values()) managers.add(service.get().getSystemService(LocationManager.class));
        for (LocationManager manager : managers) shadowOf(manager).simulateLocation(location);
    }

    /** A Prazi remote that advertises to the app's scans and accepts a connection; it prints what it is sent. */
    private void prazi(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The name set on this device is what the app sees in the scan result.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                System.out.println("prazi got: " + new String(value).trim());
                return super.setValue(value);
            }
        });
        // When the app connects, the interceptor makes the service discoverable and queues the
        // connection. answer later reports it as connected unless the app has closed it first.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            connecting.add(gatt);
        });
        // The result is stored with the scanner for scans started later, and also handed to every
        // callback of a scan already running.
        ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** Runs every looper and answers what the app asked of the system until all is quiet. */
    private void host() throws Exception {
        // Quiet means three rounds in a row in which neither answer nor the loopers did anything,
        // with 20 ms between rounds for other threads to post work. The single | runs both calls
        // every round, so an answer never skips the loopers.
        for (int quiet = 0; quiet < 3; ) {
            if (answer() | loopers()) {
                quiet = 0;
            } else {
                quiet++;
                Thread.sleep(20);
            }
        }
    }

    /** Runs what is due on every looper and lets the app's worker threads finish; true when anything ran. */
    private boolean loopers() throws InterruptedException {
        boolean busy = false;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            ShadowLooper shadow = shadowOf(looper);
            // Dead loopers are skipped, and a looper with nothing due is left alone.
            if (looper.getThread().isAlive() && !shadow.isIdle()) {
                shadow.idle();
                busy = true;
            }
        }
        // Then come up to 400 checks 5 ms apart, two seconds at most, while any thread named like
        // the default executor's pool- threads is runnable. A pool thread that is waiting for work
        // counts as done.
        for (int i = 0; i < 400 && Thread.getAllStackTraces().keySet().stream().anyMatch(
                thread -> thread.getName().startsWith("pool-") && thread.getState() == Thread.State.RUNNABLE); i++) {
            Thread.sleep(5);
            busy = true;
        }
        return busy;
    }

    // Does at most one thing the system would do, in this order: answer an activity request,
    // finish a page load, close a screen, close the app, start or stop a service, or report a
    // pending Bluetooth connection. It returns true when it acted, so host goes round again.
    private boolean answer() throws Exception {
        Activity top = top();
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        if (next != null) {
            Intent intent = next.intent;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                System.out.println("host: grants " + Arrays.toString(names));
                // Every requested permission is granted, and the result reports all zeros, which
                // is PERMISSION_GRANTED.
                shadowOf(top.getApplication()).grantPermissions(names);
                shadow.receiveResult(intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
            } else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(top.getPackageName())) {
                // An activity of the app's own package is started on top in the system's order.
                // The screen below pauses, the new one runs through resume with the intent, and
                // then the one below stops. The request is kept so the result can be delivered
                // later.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Screen below = stack.peek();
                below.controller().pause();
                stack.push(new Screen(Robolectric.buildActivity(cls, intent).setup(), next));
                below.controller().stop();
                System.out.println("host: started " + cls.getSimpleName());
            } else if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
                // The picker stays open until a pick step answers it.
                picker = next;
                System.out.println("host: document picker open");
            } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                // A chooser is only printed, along with the intent it wraps and that intent's
                // stream.
                Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                System.out.println("host: chooser for " + shared + " with stream "
                        + shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            } else {
                System.out.println("host: asked to open " + intent);
            }
            return true;
        }
        // Page loads are finished one per call, after requests and before any change of screens.
        if (Page.finishLoad()) return true;
        if (top.isFinishing() && stack.size() > 1) {
            // As the system does: the closing screen pauses, the one beneath comes back and gets
            // its result before it resumes, then the closing one stops and is destroyed.
            Screen closing = stack.pop();
            closing.controller().pause();
            // The switch of screens takes the system a moment, in which the work the closing
            // screen's pause handed to its worker threads (saving edits) gets done.
            Thread.sleep(50);
            loopers();
            Screen back = stack.peek();
            back.controller().restart();
            // A negative requestCode means startActivity was used and no result is wanted.
            // Otherwise the result code and intent the closing screen set are delivered to the
            // screen below before it resumes.
            if (closing.request().requestCode >= 0) {
                shadowOf(back.activity()).receiveResult(closing.request().intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            back.controller().resume();
            closing.controller().stop().destroy();
            System.out.println("host: " + top.getClass().getSimpleName() + " finished");
            return true;
        }
        // The last screen finishing means the app has closed. That screen is torn down once and
        // stays on the stack.
        if (top.isFinishing() && !closed) {
            closed = true;
            stack.peek().controller().pause().stop().destroy();
            System.out.println("host: " + top.getClass().getSimpleName() + " finished, the app is closed");
        }
        // The first start of a class creates the service, and every start, the first included,
        // delivers its intent to onStartCommand.
        Intent started = shadowOf(top.getApplication()).getNextStartedService();
        if (started != null) {
            String cls = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(cls);
            if (service == null) {
                services.put(cls, service = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), started).create());
                System.out.println("host: started service " + started.getComponent().getShortClassName());
            }
            service.withIntent(started).startCommand(0, 1);
            return true;
        }
        Intent stopped = shadowOf(top.getApplication()).getNextStoppedService();
        // A service is destroyed and forgotten if the app stopped it by class name or if it
        // stopped itself. Only one is handled per call, and the loop returns as soon as it has
        // removed one.
        for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet()) {
            if (stopped != null && entry.getKey().equals(stopped.getComponent().getClassName())
                    || shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                services.remove(entry.getKey()).destroy();
                System.out.println("host: stopped service " + entry.getKey());
                return true;
            }
        }
        if (!connecting.isEmpty()) {
            BluetoothGatt gatt = connecting.remove(0);
            // A connection the app has already closed is dropped without a report.
            if (!shadowOf(gatt).isClosed()) shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
            return true;
        }
        // A stop request that matched no known service still counts as activity, so host looks
        // once more.
        return stopped != null;
    }

    /**
     * Prints the toasts shown and the notifications posted or changed since the last step, then
     * saves the top dialog, or else the top screen, as a PNG and prints its visible texts.
     */
    private void show(String label) throws Exception {
        // Only toasts past the count already printed are new, and each toast's text is read from
        // its shadow's text field.
        List<Toast> shown = shadowOf(top().getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
        Map<String, String> posted = new HashMap<>();
        for (StatusBarNotification note : top().getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = note.getNotification();
            String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            // Notifications are keyed by tag and id, and one is printed when its title and text
            // differ from what was printed last. The map is replaced each time, so a removed and
            // then re-posted notification prints again.
            String key = note.getTag() + ":" + note.getId();
            if (!text.equals(notes.get(key))) System.out.println("notification: " + text);
            posted.put(key, text);
        }
        notes.clear();
        notes.putAll(posted);
        View root = root();
        // Files are numbered in order, so the first is 00-start.png and the fourth, after a
        // wait:500 step, would be 03-wait-500.png.
        File file = new File("target/screens", String.format("%02d-%s.png", shot++, label));
        file.getParentFile().mkdirs();
        // The size is at least 1×1 because a bitmap cannot be created with zero width or height,
        // which is the size a window has before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + top().getClass().getSimpleName() + (dialog() == null ? "" : " (dialog)") + ": " + file);
        texts(root);
    }

    private void texts(View view) {
        // isShown also checks every ancestor. Texts with line breaks print on one line, and empty
        // texts do not print at all.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }

    /** A finger dragging the map: the page calls its bridge's onMapDragged, on the page's own thread. */
    private void drag() throws Exception {
        // The page is the first WebView found depth-first in the top window.
        WebView page = webView(root());
        if (page == null) throw new IllegalStateException("no page on the screen");
        // The bridge must be registered as AndroidBridge, and its onMapDragged must carry
        // @JavascriptInterface.
        Object bridge = shadowOf(page).getJavascriptInterface("AndroidBridge");
        Method method = bridge.getClass().getMethod("onMapDragged");
        if (!method.isAnnotationPresent(JavascriptInterface.class)) throw new IllegalStateException("onMapDragged is not exposed to the page");
        Exception[] failure = new Exception[1];
        // The call runs on its own thread named JavaBridge, so it is not on the main thread. The
        // join waits for it, and any exception it threw is rethrown here.
        Thread thread = new Thread(() -> {
            try {
                method.invoke(bridge);
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "JavaBridge");
        thread.start();
        thread.join();
        if (failure[0] != null) throw failure[0];
    }

    private static WebView webView(View view) {
        if (view instanceof WebView page) return page;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView page = webView(group.getChildAt(i));
                if (page != null) return page;
            }
        }
        return null;
    }

    /**
     * The WebView's page engine, as far as the host plays it: a load (or reload) finishes when the
     * host next answers, a newer load replacing one still under way, and each script the app sends
     * is printed.
     */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Holds the pages with a load under way, oldest first, and is shared by every WebView. A
         * page that loads again keeps its one place, so only its last URL is finished.
         */
        private static final Set<Page> loading = new LinkedHashSet<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            load();
        }

        @Implementation
        @Override
        protected void reload() {
            super.reload();
            load();
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("page got: " + script);
            super.evaluateJavascript(script, callback);
        }

        private void load() {
            loading.add(this);
        }

        /** Finishes one page's load; false when none is loading. */
        static boolean finishLoad() {
            // Finishing a page reports the start and then the finish of its last loaded URL to its
            // WebViewClient. A page without a client is just taken off the set.
            if (loading.isEmpty()) return false;
            Page page = loading.iterator().next();
            loading.remove(page);
            WebViewClient client = page.getWebViewClient();
            if (client != null) {
                client.onPageStarted((WebView) page.realView, page.getLastLoadedUrl(), null);
                client.onPageFinished((WebView) page.realView, page.getLastLoadedUrl());
            }
            return true;
        }
    }

    /**
     * The phone's Bluetooth stack: a disconnect is reported after the call returns, as the stack
     * does from its own thread, and not at all once the app has closed the connection.
     */
    @Implements(BluetoothGatt.class)
    public static class Link extends ShadowBluetoothGatt {
        @RealObject private BluetoothGatt gatt;

        @Implementation
        @Override
        protected void disconnect() {
            // The call does nothing when there is no callback or the link is not connected.
            BluetoothGattCallback callback = getGattCallback();
            if (callback == null || !isConnected()) return;
            // The callback is held back during the shadow's own disconnect, so the app gets no
            // report from inside its call, and is then put back.
            setGattCallback(null);
            super.disconnect();
            setGattCallback(callback);
            // The report comes later from the main looper and is dropped if the app closed the
            // connection in between.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isClosed()) callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
            });
        }
    }

    /** The phone's document provider behind the picker: local files by path, read-only; deletes are refused. */
    public static class Documents extends ContentProvider {
        private static File file(Uri uri) {
            // The document id is the file's absolute path, as the pick step builds it.
            return new File(DocumentsContract.getDocumentId(uri));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // Returns one row with the file's name and its size in bytes, whatever columns were
            // asked for.
            cursor.addRow(new Object[] {file(uri).getName(), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is always opened read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every kind of write (insert, update, delete) throws.
            throw new UnsupportedOperationException("Insert not supported");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("Update not supported");
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("Delete not supported");
        }
    }
}
