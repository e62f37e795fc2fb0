/*
 * Settings screen for the voice features. Two switches save listen mode and the volume shortcut in
 * BubblePrefs. Four text fields edit the trigger phrases for assistant, voice, camera and gallery.
 * Turning listening on or off saves the preference and sends a LISTEN_ON or LISTEN_OFF action to
 * BubbleOverlayService as a foreground-service start. If the mic permission is missing,
 * pendingStartListen carries the wish to turn listening on through the permission dialog to
 * onRequestPermissionsResult. Other buttons restore default phrases, open shortcut or battery
 * settings, or ask the service to reset the bubble position.
 */
package com.pelrevio.finanzasvip;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class VoiceSettingsActivity extends AppCompatActivity {
    private static final int REQ_MIC = 7201;

    private BubblePrefs prefs;
    private Switch switchListen;
    private Switch switchVolume;
    private EditText editAssistant;
    private EditText editVoice;
    private EditText editCamera;
    private EditText editGallery;
    /**
     * True only while a permission request started from the listen switch is waiting for its
     * answer.
     */
    private boolean pendingStartListen;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_settings);
        prefs = new BubblePrefs(this);

        switchListen = findViewById(R.id.switch_listen);
        switchVolume = findViewById(R.id.switch_volume);
        editAssistant = findViewById(R.id.edit_assistant);
        editVoice = findViewById(R.id.edit_voice);
        editCamera = findViewById(R.id.edit_camera);
        editGallery = findViewById(R.id.edit_gallery);
        Button btnSave = findViewById(R.id.btn_save);
        Button btnDefaults = findViewById(R.id.btn_defaults);
        Button btnShortcuts = findViewById(R.id.btn_shortcuts);
        Button btnBattery = findViewById(R.id.btn_battery);
        Button btnReset = findViewById(R.id.btn_reset_bubble);

        loadFields();
        // The saved states are set before any listener is attached, so opening the screen neither
        // notifies the service nor shows toasts.
        switchListen.setChecked(prefs.isListenActive());
        switchVolume.setChecked(prefs.isVolumeShortcutEnabled());
        switchListen.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!hasMicPermission()) {
                    pendingStartListen = true;
                    // Unchecking here calls the listener again with isChecked false. That saves
                    // listening off, sends LISTEN_OFF and shows the off toast before the
                    // permission dialog appears.
                    buttonView.setChecked(false);
                    requestMic();
                    return;
                }
                prefs.setListenActive(true);
                notifyServiceListen(true);
                Toast.makeText(this, R.string.voice_listen_on, Toast.LENGTH_SHORT).show();
            } else {
                prefs.setListenActive(false);
                notifyServiceListen(false);
                Toast.makeText(this, R.string.voice_listen_off, Toast.LENGTH_SHORT).show();
            }
        });

        switchVolume.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setVolumeShortcutEnabled(isChecked);
            Toast.makeText(this, isChecked ? R.string.volume_shortcut_on : R.string.volume_shortcut_off,
                    Toast.LENGTH_SHORT).show();
        });

        btnShortcuts.setOnClickListener(v ->
                startActivity(new Intent(this, ShortcutSettingsActivity.class)));
        btnBattery.setOnClickListener(v -> openBatterySettings());

        btnReset.setOnClickListener(v -> {
            // The service is started with the reset action. The screen gets no confirmation back.
            Intent svc = new Intent(this, BubbleOverlayService.class);
            svc.setAction(BubbleOverlayService.ACTION_RESET_POSITION);
            ContextCompat.startForegroundService(this, svc);
        });

        btnSave.setOnClickListener(v -> savePhrases());
        btnDefaults.setOnClickListener(v -> {
            // Writes the defaults for every catalog action, not only the four shown, then reloads
            // the fields.
            for (String action : BubbleActions.CATALOG) {
                prefs.setPhrases(action, BubblePrefs.defaultPhrases(action));
            }
            loadFields();
            Toast.makeText(this, R.string.voice_defaults_restored, Toast.LENGTH_SHORT).show();
        });
    }

    private void loadFields() {
        editAssistant.setText(prefs.getPhrasesMultiline(BubbleActions.ASSISTANT));
        editVoice.setText(prefs.getPhrasesMultiline(BubbleActions.VOICE));
        editCamera.setText(prefs.getPhrasesMultiline(BubbleActions.CAMERA));
        editGallery.setText(prefs.getPhrasesMultiline(BubbleActions.GALLERY));
    }

    /**
     * Nothing is saved until this runs. Each field goes in as raw multiline text.
     */
    private void savePhrases() {
        prefs.setPhrasesMultiline(BubbleActions.ASSISTANT, editAssistant.getText().toString());
        prefs.setPhrasesMultiline(BubbleActions.VOICE, editVoice.getText().toString());
        prefs.setPhrasesMultiline(BubbleActions.CAMERA, editCamera.getText().toString());
        prefs.setPhrasesMultiline(BubbleActions.GALLERY, editGallery.getText().toString());
        Toast.makeText(this, R.string.voice_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * If the app is not yet exempt, this opens the exemption request for this package, and
     * otherwise the general optimization list. If either start throws, it tries the app details
     * page, and if that fails too it shows a toast.
     */
    private void openBatterySettings() {
        try {
            Intent i = new Intent();
            String pkg = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
                i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + pkg));
            } else {
                i.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            }
            startActivity(i);
        } catch (Exception e) {
            try {
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + getPackageName()));
                startActivity(fallback);
            } catch (Exception e2) {
                Toast.makeText(this, R.string.battery_settings_fail, Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean hasMicPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestMic() {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC);
    }

    /**
     * Uses a foreground-service start for both actions, so the service is started even when
     * listening is being switched off.
     */
    private void notifyServiceListen(boolean on) {
        Intent svc = new Intent(this, BubbleOverlayService.class);
        svc.setAction(on ? BubbleOverlayService.ACTION_LISTEN_ON : BubbleOverlayService.ACTION_LISTEN_OFF);
        ContextCompat.startForegroundService(this, svc);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_MIC) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only a grant asked for by the listen switch turns listening on. Checking the switch
            // here fires its listener, which now finds the permission held and saves, notifies
            // and shows the toast.
            if (pendingStartListen) {
                pendingStartListen = false;
                switchListen.setChecked(true);
            }
        } else {
            // On denial the pending flag is cleared and the switch stays off.
            pendingStartListen = false;
            Toast.makeText(this, R.string.voice_need_mic, Toast.LENGTH_LONG).show();
        }
    }
}
