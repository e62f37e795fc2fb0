/*
 * Lets the user pick which actions the floating bubble fan shows. onCreate builds one checkbox per
 * entry in BubbleActions.CATALOG, ticked from BubblePrefs, and keeps them in boxes. Both buttons
 * end in saveSelection, which reads the ticked boxes back and stores them. The defaults button
 * first ticks exactly the actions listed in DEFAULT_FAN. A successful save then sends START to the
 * bubble service.
 */
package com.pelrevio.finanzasvip;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** Choose which actions appear in the floating bubble fan. */
public class ShortcutSettingsActivity extends AppCompatActivity {

    private BubblePrefs prefs;
    /**
     * Filled once in onCreate in catalog order; both button handlers read only this list.
     */
    private final List<CheckBox> boxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_settings);
        prefs = new BubblePrefs(this);

        LinearLayout list = findViewById(R.id.shortcut_list);
        TextView hint = findViewById(R.id.shortcut_hint);
        hint.setText(R.string.shortcut_settings_hint);

        for (String action : BubbleActions.CATALOG) {
            CheckBox cb = new CheckBox(this);
            cb.setText(BubbleActions.label(this, action));
            // The tag holds the action id that is stored on save; the text is only the display
            // label.
            cb.setTag(action);
            cb.setChecked(prefs.isFanShortcutEnabled(action));
            cb.setTextColor(0xFFF5F5F5);
            cb.setPadding(8, 18, 8, 18);
            list.addView(cb);
            boxes.add(cb);
        }

        Button save = findViewById(R.id.btn_save_shortcuts);
        Button defaults = findViewById(R.id.btn_default_shortcuts);
        save.setOnClickListener(v -> saveSelection());
        defaults.setOnClickListener(v -> {
            // Each box is ticked only if its action appears in DEFAULT_FAN; catalog actions
            // outside that list are cleared.
            for (CheckBox cb : boxes) {
                String tagAction = String.valueOf(cb.getTag());
                boolean on = false;
                for (String d : BubbleActions.DEFAULT_FAN) {
                    if (d.equals(tagAction)) {
                        on = true;
                        break;
                    }
                }
                cb.setChecked(on);
            }
            saveSelection();
            Toast.makeText(this, R.string.shortcut_defaults_restored, Toast.LENGTH_SHORT).show();
        });
    }

    private void saveSelection() {
        List<String> selected = new ArrayList<>();
        for (CheckBox cb : boxes) {
            if (cb.isChecked()) {
                selected.add(String.valueOf(cb.getTag()));
            }
        }
        // An empty selection is refused: nothing is stored and the service is not started, so the
        // previous fan set stays in effect.
        if (selected.isEmpty()) {
            Toast.makeText(this, R.string.shortcut_need_one, Toast.LENGTH_LONG).show();
            return;
        }
        prefs.setFanShortcuts(selected);
        Toast.makeText(this, R.string.shortcut_saved, Toast.LENGTH_SHORT).show();
        // Runs only after the preferences are written, so the service receives START once the new
        // list is already stored.
        Intent svc = new Intent(this, BubbleOverlayService.class);
        svc.setAction(BubbleOverlayService.ACTION_START);
        ContextCompat.startForegroundService(this, svc);
    }
}
