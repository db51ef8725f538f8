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
import com.talterel.ppa.utils.expProgram;

import actions.ActionHandler;
import alert.DialogController;
import alert.DialogParams;
import app.ble.BleManager;
import dialogs.DialogBuilder;
import menu.ExpandableMenuItem;
import toolbar.ExpandedItemPresenter;

/**
 * The target's type depends on kind: 0 MainActivity, 1 Prazi, 3 DialogController, 4 ActionHandler,
 * any other value Toolbar.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ButtonClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Only case 3 sets message and only the default case sets item.
        ExpandableMenuItem item = null;
        Message message = null;
        switch (this.kind) {
            case 0: {
                MainActivity dialog = (MainActivity) this.target;
                int id = view.getId();
                // Each of the four value fields passes its own index (0 to 3) and its current
                // value. Keep the index matched to the field.
                if (id == R.id.mainDlTimeValue) {
                    MainActivity.showValueDialog(dialog, dialog.getString(R.string.title_delay), 0, ((MainActivity) this.target).dlTime);
                } else if (id == R.id.mainCyclesValue) {
                    MainActivity.showValueDialog(dialog, dialog.getString(R.string.title_cycles), 1, ((MainActivity) this.target).loops);
                } else if (id == R.id.mainSpTimeValue) {
                    MainActivity.showValueDialog(dialog, dialog.getString(R.string.title_spacing), 2, ((MainActivity) this.target).spTime);
                } else if (id == R.id.mainExTimeValue) {
                    MainActivity.showValueDialog(dialog, dialog.getString(R.string.title_exposure), 3, ((MainActivity) this.target).exTime);
                } else if (id == R.id.btnPlay) {
                    expProgram program = MainActivity.currentProgram;
                    dialog.startProgram();
                } else if (id == R.id.btnToggleHeader) {
                    // This only flips the mode. Its effect shows when btnToggleVisibility is
                    // pressed.
                    dialog.forgetDeviceMode = !dialog.forgetDeviceMode;
                } else if (id == R.id.btnHeaderHelp) {
                    dialog.startActivity(new Intent((MainActivity) this.target, Help.class));
                } else if (id == R.id.btnToggleVisibility) {
                    // Forget mode clears the stored address to "" and the in-memory one to null.
                    // Both count as no device elsewhere. The UI resets before the disconnect call.
                    if (dialog.forgetDeviceMode) {
                        dialog.settings.prefs.edit().putString("last_device_address", "").apply();
                        dialog.lastDeviceAddress = null;
                        dialog.sendingPending = false;
                        dialog.updateStatusText(0);
                        dialog.deviceNameText.setText(dialog.getString(R.string.device_forgotten));
                        BleManager.getInstance().disconnect();
                    } else {
                        String address = dialog.lastDeviceAddress;
                        if (address != null && !address.isEmpty()) {
                            // Already connected: only a toast with the address, no reconnect.
                            if (dialog.sendingPending) {
                                Toast.makeText(dialog.appContext, dialog.getString(R.string.toast_connected_to) + " " + ((MainActivity) this.target).lastDeviceAddress, Toast.LENGTH_SHORT).show();
                            } else {
                                String deviceAddress = dialog.lastDeviceAddress;
                                // 17 characters is the length of a colon-separated MAC address
                                // such as "AA:BB:CC:DD:EE:FF". Other lengths do nothing silently.
                                if (deviceAddress != null && deviceAddress.length() == 17) {
                                    BleManager instance = BleManager.getInstance();
                                    if (instance != null) {
                                        // With Bluetooth off nothing happens and no message is
                                        // shown.
                                        if (instance.isBluetoothEnabled()) {
                                            dialog.updateStatusText(1);
                                            dialog.deviceList.setVisibility(View.INVISIBLE);
                                            instance.connect(dialog.lastDeviceAddress);
                                        }
                                    }
                                }
                            }
                        } else {
                            // No remembered device: the scan is marked pending and must pass the
                            // permission check first.
                            dialog.scanPending = true;
                            dialog.checkPermissions();
                        }
                    }
                } else if (id == R.id.btnToggleSound) {
                    MainActivity.soundEnabled = !MainActivity.soundEnabled;
                    // Saved at once. soundEnabled is static, so every MainActivity instance sees
                    // the change.
                    dialog.settings.prefs.edit().putBoolean("sound_enabled", MainActivity.soundEnabled).apply();
                    dialog.soundIcon.setImageResource(MainActivity.soundEnabled ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
                } else if (id == R.id.btnToggleNightMode) {
                    dialog.nightMode = !dialog.nightMode;
                    dialog.settings.prefs.edit().putBoolean("night_mode", dialog.nightMode).apply();
                    dialog.applyTheme(dialog.nightMode);
                } else if (id == R.id.btnShutterMinus) {
                    // shutterIndex stays within 0 to shutterSpeeds.length - 1. The text refreshes
                    // even when already at a bound.
                    if (dialog.shutterIndex > 0) {
                        dialog.shutterIndex--;
                    }
                    dialog.updateShutterText();
                } else if (id == R.id.btnShutterPlus) {
                    if (dialog.shutterIndex < dialog.shutterSpeeds.length - 1) {
                        dialog.shutterIndex++;
                    }
                    dialog.updateShutterText();
                } else if (id == R.id.btnStop) {
                    // A timer is null until it has been started.
                    if (dialog.dlTimer != null) {
                        dialog.dlTimer.cancel();
                    }
                    if (dialog.spTimer != null) {
                        dialog.spTimer.cancel();
                    }
                    if (dialog.exTimer != null) {
                        dialog.exTimer.cancel();
                    }
                    // Counters return to their configured values: loopsDone becomes loops and each
                    // remaining time becomes its set time.
                    dialog.loopsDone = dialog.loops;
                    dialog.dlRemaining = dialog.dlTime;
                    dialog.spRemaining = dialog.spTime;
                    dialog.exRemaining = dialog.exTime;
                    dialog.refreshProgramTexts();
                    dialog.countdownRunning = false;
                    dialog.btnPlay.setImageResource(R.drawable.ic_play);
                    dialog.sendPioCommand(1);
                } else if (id == R.id.tv_privacy) {
                    Intent privacy = new Intent((MainActivity) this.target, PrivacyActivity.class);
                    dialog.startActivity(privacy);
                } else if (id == R.id.btnMap) {
                    // Stays true when GPS is off. It is cleared only after the map activity
                    // starts.
                    dialog.openMapPending = true;
                    if (dialog.gpsSwitch.isChecked()) {
                        Intent map = new Intent((MainActivity) this.target, MapActivity.class);
                        // Sends the coordinates last stored from location broadcasts. Without any
                        // broadcast they keep their initial values.
                        map.putExtra("latitude", ((MainActivity) this.target).latitude);
                        map.putExtra("longitude", ((MainActivity) this.target).longitude);
                        dialog.startActivity(map);
                        dialog.openMapPending = false;
                    } else {
                        Toast.makeText(dialog.appContext, R.string.msg_gps_off_for_map, Toast.LENGTH_SHORT).show();
                    }
                } else if (id == R.id.btnTracks) {
                    Intent tracksIntent = new Intent((MainActivity) this.target, TrackManagerActivity.class);
                    dialog.startActivity(tracksIntent);
                } else if (id == R.id.btnEvToggle) {
                    dialog.evMode = !dialog.evMode;
                    dialog.applyPanelColors();
                    dialog.updateShutterText();
                } else if (id == R.id.btnToggleGps) {
                    // Turning GPS off while it is on asks for confirmation first. The negative
                    // button only closes the dialog. A null switch stops the services directly.
                    if (dialog.gpsSwitch != null && dialog.gpsSwitch.isChecked()) {
                        DialogBuilder builder = new DialogBuilder(dialog);
                        ((DialogParams) builder.params).title = ((DialogParams) builder.params).context.getText(R.string.power_off);
                        ((DialogParams) builder.params).message = ((DialogParams) builder.params).context.getText(R.string.power_off_message);
                        MainDialogClickListener listener = new MainDialogClickListener(dialog, 0);
                        builder.setPositiveButton(R.string.power_off, listener);
                        ((DialogParams) builder.params).negativeButtonText = ((DialogParams) builder.params).context.getText(R.string.action_cancel);
                        ((DialogParams) builder.params).negativeButtonListener = null;
                        builder.create().show();
                    } else {
                        dialog.stopServices();
                    }
                }
                return;
            }
            case 1: {
                Prazi prazi = (Prazi) this.target;
                int id = view.getId();
                if (id == R.id.btn_homepage) {
                    int i = Prazi.DEFAULT_FLAGS;
                    prazi.finish();
                } else if (id == R.id.btn_talterel) {
                    int i = Prazi.DEFAULT_FLAGS;
                    Uri uri = Uri.parse("https://vendor.example/products/");
                    prazi.startActivity(new Intent("android.intent.action.VIEW", uri));
                }
                return;
            }
            case 2: {
                com.google.android.material.datepicker.MaterialDatePicker dialog = (com.google.android.material.datepicker.MaterialDatePicker) this.target;
                if (dialog.inputMode == 2) {
                    dialog.setInputMode(1);
                    return;
                } else {
                    if (dialog.inputMode == 1) dialog.setInputMode(2);
                    return;
                }
            }
            case 3: {
                // send the pressed button's message, then notify the dialog's handler
                DialogController controller = (DialogController) this.target;
                if (view == controller.positiveButton && controller.positiveMessage != null) {
                    // Message.obtain copies the template, so the stored message stays reusable for
                    // later clicks after sendToTarget recycles the copy.
                    message = Message.obtain(controller.positiveMessage);
                } else if (view == controller.negativeButton && controller.negativeMessage != null) {
                    message = Message.obtain(controller.negativeMessage);
                } else if (view == controller.neutralButton && controller.neutralMessage != null) {
                    message = Message.obtain(controller.neutralMessage);
                }
                if (message != null) {
                    message.sendToTarget();
                }
                // Sent on every click, even when the button had no message.
                controller.handler.obtainMessage(1, controller.dialog).sendToTarget();
                return;
            }
            case 4:
                ((ActionHandler) this.target).perform();
                return;
            default: {
                Toolbar toolbar = (Toolbar) this.target;
                ExpandedItemPresenter menuView = toolbar.mExpandedMenuPresenter;
                // With no expanded item the click does nothing.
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
