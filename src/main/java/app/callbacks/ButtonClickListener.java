/*
 * Handles button clicks for several screens, with kind choosing the handler and the type target is
 * cast to. Kind 0 dispatches MainActivity clicks by view id: it opens value dialogs, starts and
 * stops the program, connects to or forgets the remembered device, flips settings and saves them
 * to preferences, steps the shutter index, and opens other screens. Kind 1 serves Prazi's two
 * buttons, kind 2 switches a MaterialDatePicker between input modes 1 and 2, kind 3 sends
 * DialogController button messages, kind 4 calls ActionHandler.perform, and every other kind
 * collapses the toolbar's expanded action view.
 */
package app.callbacks;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.Help;
import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.activity.MapActivity;
import com.talterel.ppa.activity.Prazi;
import com.talterel.ppa.activity.PrivacyActivity;
import com.talterel.ppa.activity.TrackManagerActivity;

import actions.ActionHandler;
import alert.DialogController;
import app.ble.BleManager;
import dialogs.DialogBuilder;
import menu.ExpandableMenuItem;
import toolbar.ExpandedItemPresenter;

public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ButtonClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // These are declared once for the whole switch; only kind 3 and the default branch assign
        // them.
        ExpandableMenuItem item = null;
        Message message = null;
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                int id = view.getId();
                // The four value dialogs differ only by title, an index from 0 to 3 and the
                // current value passed in.
                if (id == R.id.mainDlTimeValue) {
                    MainActivity.showValueDialog(activity, activity.getString(R.string.title_delay), 0, activity.dlTime);
                } else if (id == R.id.mainCyclesValue) {
                    MainActivity.showValueDialog(activity, activity.getString(R.string.title_cycles), 1, activity.loops);
                } else if (id == R.id.mainSpTimeValue) {
                    MainActivity.showValueDialog(activity, activity.getString(R.string.title_spacing), 2, activity.spTime);
                } else if (id == R.id.mainExTimeValue) {
                    MainActivity.showValueDialog(activity, activity.getString(R.string.title_exposure), 3, activity.exTime);
                } else if (id == R.id.btnPlay) {
                    activity.startProgram();
                } else if (id == R.id.btnToggleHeader) {
                    // This flag decides whether btnToggleVisibility forgets the device or connects
                    // to it.
                    activity.forgetDeviceMode = !activity.forgetDeviceMode;
                } else if (id == R.id.btnHeaderHelp) {
                    activity.startActivity(new Intent(activity, Help.class));
                } else if (id == R.id.btnToggleVisibility) {
                    // Forgetting stores an empty string but sets the in-memory address to null;
                    // both fail the null-or-empty checks used for the remembered address.
                    if (activity.forgetDeviceMode) {
                        activity.settings.prefs.edit().putString("last_device_address", "").apply();
                        activity.lastDeviceAddress = null;
                        activity.deviceConnected = false;
                        activity.updateStatusText(0);
                        activity.deviceNameText.setText(activity.getString(R.string.device_forgotten));
                        BleManager.getInstance().disconnect();
                    } else {
                        // With no remembered address, a scan is flagged and permissions are
                        // checked. If connected, only a toast is shown; otherwise a connect is
                        // tried.
                        String address = activity.lastDeviceAddress;
                        if (address != null && !address.isEmpty()) {
                            if (activity.deviceConnected) {
                                Toast.makeText(activity.appContext, activity.getString(R.string.toast_connected_to) + " " + activity.lastDeviceAddress, Toast.LENGTH_SHORT).show();
                            } else {
                                String deviceAddress = activity.lastDeviceAddress;
                                // A connect is attempted only for a 17-character address with
                                // Bluetooth enabled; otherwise the click does nothing, with no
                                // message.
                                if (deviceAddress != null && deviceAddress.length() == 17) {
                                    BleManager instance = BleManager.getInstance();
                                    if (instance != null) {
                                        if (instance.isBluetoothEnabled()) {
                                            activity.updateStatusText(1);
                                            // The scan list is hidden while connecting to the
                                            // remembered device.
                                            activity.deviceList.setVisibility(View.INVISIBLE);
                                            instance.connect(activity.lastDeviceAddress);
                                        }
                                    }
                                }
                            }
                        } else {
                            activity.scanPending = true;
                            activity.checkPermissions();
                        }
                    }
                } else if (id == R.id.btnToggleSound) {
                    // soundEnabled is static and is read by ActivityReceiver's beep check, so the
                    // change takes effect there at once and is saved as sound_enabled.
                    MainActivity.soundEnabled = !MainActivity.soundEnabled;
                    activity.settings.prefs.edit().putBoolean("sound_enabled", MainActivity.soundEnabled).apply();
                    activity.soundIcon.setImageResource(MainActivity.soundEnabled ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
                } else if (id == R.id.btnToggleNightMode) {
                    activity.nightMode = !activity.nightMode;
                    activity.settings.prefs.edit().putBoolean("night_mode", activity.nightMode).apply();
                    activity.applyTheme(activity.nightMode);
                } else if (id == R.id.btnShutterMinus) {
                    // The index is clamped to the range 0 to shutterSpeeds.length - 1. The text is
                    // refreshed even at a bound.
                    if (activity.shutterIndex > 0) {
                        activity.shutterIndex--;
                    }
                    activity.updateShutterText();
                } else if (id == R.id.btnShutterPlus) {
                    if (activity.shutterIndex < activity.shutterSpeeds.length - 1) {
                        activity.shutterIndex++;
                    }
                    activity.updateShutterText();
                } else if (id == R.id.btnStop) {
                    // Each timer is null-checked, since a timer may not exist yet if the program
                    // was never started.
                    if (activity.dlTimer != null) {
                        activity.dlTimer.cancel();
                    }
                    if (activity.spTimer != null) {
                        activity.spTimer.cancel();
                    }
                    if (activity.exTimer != null) {
                        activity.exTimer.cancel();
                    }
                    // Stop resets the counters to their full values: loopsDone becomes loops and
                    // each remaining time becomes its configured time, before the texts are
                    // redrawn.
                    activity.loopsDone = activity.loops;
                    activity.dlRemaining = activity.dlTime;
                    activity.spRemaining = activity.spTime;
                    activity.exRemaining = activity.exTime;
                    activity.refreshProgramTexts();
                    activity.countdownRunning = false;
                    activity.btnPlay.setImageResource(R.drawable.ic_play);
                    activity.sendPioCommand(1);
                } else if (id == R.id.tv_privacy) {
                    Intent privacy = new Intent(activity, PrivacyActivity.class);
                    activity.startActivity(privacy);
                } else if (id == R.id.btnMap) {
                    // The flag is cleared only when the map actually opens, so it stays true after
                    // the GPS-off toast.
                    activity.openMapPending = true;
                    if (activity.gpsSwitch.isChecked()) {
                        Intent map = new Intent(activity, MapActivity.class);
                        map.putExtra("latitude", activity.latitude);
                        map.putExtra("longitude", activity.longitude);
                        activity.startActivity(map);
                        activity.openMapPending = false;
                    } else {
                        Toast.makeText(activity.appContext, R.string.msg_gps_off_for_map, Toast.LENGTH_SHORT).show();
                    }
                } else if (id == R.id.btnTracks) {
                    Intent tracksIntent = new Intent(activity, TrackManagerActivity.class);
                    activity.startActivity(tracksIntent);
                } else if (id == R.id.btnEvToggle) {
                    activity.evMode = !activity.evMode;
                    activity.applyPanelColors();
                    activity.updateShutterText();
                } else if (id == R.id.btnToggleGps) {
                    // With GPS on, power-off needs confirmation: the positive button uses
                    // MainDialogClickListener kind 0, and the negative button only closes the
                    // dialog. With GPS off, or with no switch, services stop at once.
                    if (activity.gpsSwitch != null && activity.gpsSwitch.isChecked()) {
                        DialogBuilder builder = new DialogBuilder(activity);
                        builder.params.title = builder.params.context.getText(R.string.power_off);
                        builder.params.message = builder.params.context.getText(R.string.power_off_message);
                        MainDialogClickListener listener = new MainDialogClickListener(activity, 0);
                        builder.setPositiveButton(R.string.power_off, listener);
                        builder.params.negativeButtonText = builder.params.context.getText(R.string.action_cancel);
                        builder.params.negativeButtonListener = null;
                        builder.create().show();
                    } else {
                        activity.stopServices();
                    }
                }
                return;
            }
            case 1: {
                Prazi prazi = (Prazi) this.target;
                int id = view.getId();
                if (id == R.id.btn_homepage) {
                    prazi.finish();
                } else if (id == R.id.btn_talterel) {
                    Uri uri = Uri.parse("https://vendor.example/products/");
                    prazi.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                return;
            }
            case 2: {
                com.google.android.material.datepicker.MaterialDatePicker picker = (com.google.android.material.datepicker.MaterialDatePicker) this.target;
                // Only modes 1 and 2 swap; any other mode is left as it is.
                if (picker.inputMode == 2) {
                    picker.setInputMode(1);
                    return;
                } else {
                    if (picker.inputMode == 1) picker.setInputMode(2);
                    return;
                }
            }
            case 3: {
                // send the pressed button's message, then notify the dialog's handler
                DialogController controller = (DialogController) this.target;
                if (view == controller.positiveButton && controller.positiveMessage != null) {
                    // Message.obtain copies the stored message, so the template stays reusable for
                    // later clicks.
                    message = Message.obtain(controller.positiveMessage);
                } else if (view == controller.negativeButton && controller.negativeMessage != null) {
                    message = Message.obtain(controller.negativeMessage);
                } else if (view == controller.neutralButton && controller.neutralMessage != null) {
                    message = Message.obtain(controller.neutralMessage);
                }
                if (message != null) {
                    message.sendToTarget();
                }
                // This runs for every click, even when no button message matched.
                controller.handler.obtainMessage(1, controller.dialog).sendToTarget();
                return;
            }
            case 4:
                ((ActionHandler) this.target).perform();
                return;
            default: {
                Toolbar toolbar = (Toolbar) this.target;
                // The item is collapsed only when both a presenter and an expanded item exist;
                // otherwise the click does nothing.
                ExpandedItemPresenter menuView = toolbar.mExpandedMenuPresenter;
                if (menuView != null) {
                    item = menuView.expandedItem;
                }
                if (item != null) {
                    item.collapseActionView();
                    return;
                }
                return;
            }
        }
    }
}
