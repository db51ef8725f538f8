package launch;

import static com.talterel.ppa.TestSupport.dialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import hoststub.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric and plays the host's part only: the phone's touch screen and
 * keyboard, its clock, its GPS, a Prazi remote, the system's prompts (runtime permissions granted
 * as asked), its document picker, and the starting of activities and services. After each step it
 * saves a PNG of the screen under target/screens/ and prints its visible texts. -Dlaunch.activity
 * names the first activity (MainActivity by default); -Dlaunch.steps is a comma-separated list of
 * step words, which the README lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launcher {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The views held down by press, until release lets go of them. */
    private final Map<String, View> pressed = new LinkedHashMap<>();
    private final List<BluetoothGatt> connecting = Collections.synchronizedList(new ArrayList<>());
    private ShadowActivity.IntentForResult picker;
    private long downTime;
    private boolean closed;
    private int shot;

    @Test
    public void launch() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String name = System.getProperty("launch.activity", "com.talterel.ppa.activity.MainActivity");
        stack.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get());
        host();
        show("start");
        for (String step : System.getProperty("launch.steps", "").split(",(?=[a-z]+(:|,|$))")) {
            if (step.isBlank()) continue;
            String word = step.split(":")[0];
            String arg = step.substring(Math.min(step.length(), word.length() + 1));
            Dialog dialog = dialog();
            switch (word) {
                case "back" -> {
                    if (dialog != null) dialog.onBackPressed(); else stack.peek().onBackPressed();
                }
                case "click", "longpress" -> {
                    View view = view(arg);
                    touch(view, MotionEvent.ACTION_DOWN);
                    run(word.equals("click") ? 60 : ViewConfiguration.getLongPressTimeout() + 100);
                    touch(view, MotionEvent.ACTION_UP);
                    run(100);
                }
                case "press" -> touch(pressed.computeIfAbsent(arg, this::view), MotionEvent.ACTION_DOWN);
                case "release" -> touch(pressed.containsKey(arg) ? pressed.remove(arg) : view(arg), MotionEvent.ACTION_UP);
                case "type" -> {
                    TextView field = focused();
                    field.getEditableText().replace(0, field.length(), arg);
                }
                case "done" -> focused().onEditorAction(EditorInfo.IME_ACTION_DONE);
                case "select" -> ((AdapterView<?>) view(arg.substring(0, arg.lastIndexOf(':'))))
                        .setSelection(Integer.parseInt(arg.substring(arg.lastIndexOf(':') + 1)));
                case "wait" -> run(Long.parseLong(arg));
                case "fix" -> fix(arg.split(","));
                case "prazi" -> prazi(arg.split(",")[0], arg.split(",")[1]);
                case "pick" -> {
                    if (picker == null) throw new IllegalStateException("no document picker is open");
                    shadowOf(stack.peek()).receiveResult(picker.intent, Activity.RESULT_OK,
                            new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile())));
                    picker = null;
                }
                default -> throw new IllegalArgumentException("unknown step " + step);
            }
            host();
            show(step.replaceAll("[^A-Za-z0-9.-]", "-"));
        }
    }

    /** The top dialog's window, or else the top screen's. */
    private View root() {
        return dialog() != null ? dialog().getWindow().getDecorView() : stack.peek().getWindow().getDecorView();
    }

    /** The view with that id name (an app id, or an android one such as button1) on the top window. */
    private View view(String name) {
        Activity top = stack.peek();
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
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        int[] at = new int[2];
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
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Set<LocationManager> managers = Collections.newSetFromMap(new IdentityHashMap<>());
        managers.add(stack.peek().getApplication().getSystemService(LocationManager.class));
        for (Activity activity : stack) managers.add(activity.getSystemService(LocationManager.class));
        for (ServiceController<? extends Service> service : services.values()) managers.add(service.get().getSystemService(LocationManager.class));
        for (LocationManager manager : managers) shadowOf(manager).simulateLocation(location);
    }

    /** A Prazi remote that advertises to the app's scans and accepts a connection; it prints what it is sent. */
    private void prazi(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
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
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            connecting.add(gatt);
        });
        ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** Runs every looper and answers what the app asked of the system until all is quiet. */
    private void host() throws Exception {
        for (int quiet = 0; quiet < 3; ) {
            boolean busy = answer();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                if (looper.getThread().isAlive() && !shadow.isIdle()) {
                    shadow.idle();
                    busy = true;
                }
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                Thread.sleep(20);
            }
        }
    }

    private boolean answer() throws Exception {
        Activity top = stack.peek();
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        if (next != null) {
            Intent intent = next.intent;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                System.out.println("host: grants " + Arrays.toString(names));
                shadowOf(top.getApplication()).grantPermissions(names);
                shadow.receiveResult(intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
            } else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(top.getPackageName())) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                requests.push(next);
                stack.push(Robolectric.buildActivity(cls, intent).setup().get());
                System.out.println("host: started " + cls.getSimpleName());
            } else if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
                picker = next;
                System.out.println("host: document picker open");
            } else {
                System.out.println("host: asked to open " + intent);
            }
            return true;
        }
        if (top.isFinishing() && stack.size() > 1) {
            stack.pop();
            ShadowActivity.IntentForResult request = requests.pop();
            System.out.println("host: " + top.getClass().getSimpleName() + " finished");
            if (request.requestCode >= 0) {
                shadowOf(stack.peek()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            return true;
        }
        if (top.isFinishing() && !closed) {
            closed = true;
            System.out.println("host: " + top.getClass().getSimpleName() + " finished, the app is closed");
        }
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
            if (!shadowOf(gatt).isClosed()) shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
            return true;
        }
        return stopped != null;
    }

    /** Saves the top dialog, or else the top screen, as a PNG and prints its visible texts. */
    private void show(String label) throws Exception {
        View root = root();
        File file = new File("target/screens", String.format("%02d-%s.png", shot++, label));
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + stack.peek().getClass().getSimpleName() + (dialog() == null ? "" : " (dialog)") + ": " + file);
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
