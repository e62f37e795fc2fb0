/*
 * Persists the floating bubble's settings in one private SharedPreferences file: position, lock
 * and enabled flags, whether permission prompts were already shown, the volume-key shortcut, the
 * fan of shortcut actions and per-action voice phrases. Lists are stored as single strings joined
 * with |. Reads fall back to defaults when the stored value is missing or yields nothing usable,
 * so getFanShortcuts always returns a non-empty, modifiable list. Writes use apply, which updates
 * memory at once and saves to disk in the background.
 */
package com.pelrevio.finanzasvip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class BubblePrefs {
    private static final String NAME = "fv_bubble";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_LOCKED = "locked";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_ASKED = "asked_overlay";
    private static final String KEY_ASKED_BATTERY = "asked_battery";
    private static final String KEY_LISTEN = "listen_active";
    private static final String KEY_VOLUME_ON = "volume_shortcut";
    private static final String KEY_VOLUME_ACTION = "volume_action";
    private static final String KEY_FAN = "fan_shortcuts";
    /**
     * Joining separator; readers split on the regex-escaped form, because String.split treats a
     * bare | as alternation.
     */
    private static final String SEP = "|";

    /**
     * Values for the volume shortcut action; setVolumeShortcutAction stores whatever string it
     * receives without checking it against these.
     */
    static final String VOL_ASSISTANT = "assistant";
    static final String VOL_LISTEN = "listen";

    private final SharedPreferences prefs;

    BubblePrefs(Context context) {
        // Using the application context keeps an instance from holding an activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Callers supply the fallback because no position exists until savePosition first runs.
     */
    int getX(int fallback) {
        return prefs.getInt(KEY_X, fallback);
    }

    int getY(int fallback) {
        return prefs.getInt(KEY_Y, fallback);
    }

    void savePosition(int x, int y) {
        prefs.edit().putInt(KEY_X, x).putInt(KEY_Y, y).apply();
    }

    boolean isLocked() {
        return prefs.getBoolean(KEY_LOCKED, false);
    }

    void setLocked(boolean locked) {
        prefs.edit().putBoolean(KEY_LOCKED, locked).apply();
    }

    boolean isEnabled() {
        // Defaults to true, unlike the other flags here, which default to false.
        return prefs.getBoolean(KEY_ENABLED, true);
    }

    void setEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    boolean hasAskedOverlay() {
        return prefs.getBoolean(KEY_ASKED, false);
    }

    void setAskedOverlay(boolean asked) {
        prefs.edit().putBoolean(KEY_ASKED, asked).apply();
    }

    boolean hasAskedBattery() {
        return prefs.getBoolean(KEY_ASKED_BATTERY, false);
    }

    void setAskedBattery(boolean asked) {
        prefs.edit().putBoolean(KEY_ASKED_BATTERY, asked).apply();
    }

    boolean isListenActive() {
        return prefs.getBoolean(KEY_LISTEN, false);
    }

    void setListenActive(boolean active) {
        prefs.edit().putBoolean(KEY_LISTEN, active).apply();
    }

    boolean isVolumeShortcutEnabled() {
        return prefs.getBoolean(KEY_VOLUME_ON, false);
    }

    void setVolumeShortcutEnabled(boolean on) {
        prefs.edit().putBoolean(KEY_VOLUME_ON, on).apply();
    }

    String getVolumeShortcutAction() {
        return prefs.getString(KEY_VOLUME_ACTION, VOL_ASSISTANT);
    }

    void setVolumeShortcutAction(String action) {
        prefs.edit().putString(KEY_VOLUME_ACTION, action).apply();
    }

    /**
     * Parses the stored |-joined list, trimming each part and keeping only known keys, once each,
     * in first-seen order. For example, "camera| foo |camera|voice" yields [camera, voice]. A
     * missing, blank or fully filtered value gives a fresh copy of DEFAULT_FAN, so callers can
     * modify the result.
     */
    List<String> getFanShortcuts() {
        String raw = prefs.getString(KEY_FAN, null);
        if (raw == null || raw.trim().isEmpty()) {
            return new ArrayList<>(Arrays.asList(BubbleActions.DEFAULT_FAN));
        }
        List<String> out = new ArrayList<>();
        for (String part : raw.split("\\|")) {
            String value = part.trim();
            if (BubbleActions.isKnown(value) && !out.contains(value)) {
                out.add(value);
            }
        }
        if (out.isEmpty()) {
            return new ArrayList<>(Arrays.asList(BubbleActions.DEFAULT_FAN));
        }
        return out;
    }

    /**
     * Applies the same known-and-unique filter before saving and never stores an empty list: if
     * nothing survives, only assistant is saved. A null list throws in the loop.
     */
    void setFanShortcuts(List<String> actions) {
        List<String> clean = new ArrayList<>();
        for (String action : actions) {
            if (BubbleActions.isKnown(action) && !clean.contains(action)) {
                clean.add(action);
            }
        }
        if (clean.isEmpty()) {
            clean.add(BubbleActions.ASSISTANT);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < clean.size(); i++) {
            if (i > 0) {
                sb.append(SEP);
            }
            sb.append(clean.get(i));
        }
        prefs.edit().putString(KEY_FAN, sb.toString()).apply();
    }

    boolean isFanShortcutEnabled(String action) {
        return getFanShortcuts().contains(action);
    }

    /**
     * Read-modify-write over the stored list. Enabling appends at the end and ignores unknown
     * keys. Disabling the last entry leaves assistant, so the fan is never empty.
     */
    void setFanShortcutEnabled(String action, boolean enabled) {
        List<String> list = getFanShortcuts();
        if (enabled) {
            if (!list.contains(action) && BubbleActions.isKnown(action)) {
                list.add(action);
            }
        } else {
            list.remove(action);
            if (list.isEmpty()) {
                list.add(BubbleActions.ASSISTANT);
            }
        }
        setFanShortcuts(list);
    }

    /**
     * Each action's phrases live under their own key. Empty parts are dropped, and a missing or
     * empty value returns a modifiable copy of the defaults.
     */
    List<String> getPhrases(String action) {
        String key = phraseKey(action);
        String raw = prefs.getString(key, null);
        if (raw == null || raw.trim().isEmpty()) {
            return new ArrayList<>(defaultPhrases(action));
        }
        List<String> out = new ArrayList<>();
        for (String part : raw.split("\\|")) {
            String value = part.trim();
            if (!value.isEmpty()) {
                out.add(value);
            }
        }
        return out.isEmpty() ? new ArrayList<>(defaultPhrases(action)) : out;
    }

    /**
     * Null and blank phrases are skipped. If none remain, an empty string is stored, which
     * getPhrases treats as absent, so clearing every phrase brings back the defaults.
     */
    void setPhrases(String action, List<String> phrases) {
        StringBuilder sb = new StringBuilder();
        for (String phrase : phrases) {
            if (phrase == null) {
                continue;
            }
            String trimmed = phrase.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(SEP);
            }
            sb.append(trimmed);
        }
        prefs.edit().putString(phraseKey(action), sb.toString()).apply();
    }

    /**
     * Joins with newlines for editing; setPhrasesMultiline splits the text back into phrases.
     */
    String getPhrasesMultiline(String action) {
        List<String> list = getPhrases(action);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    void setPhrasesMultiline(String action, String multiline) {
        // Null text stores an empty value, which reads back as the defaults.
        if (multiline == null) {
            setPhrases(action, Collections.<String>emptyList());
            return;
        }
        List<String> list = new ArrayList<>();
        // Accepts both \n and \r\n line endings.
        for (String line : multiline.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                list.add(trimmed);
            }
        }
        setPhrases(action, list);
    }

    private static String phraseKey(String action) {
        return "phrases_" + action;
    }

    /**
     * Arrays.asList lists are fixed-size, which is why getPhrases copies them; unknown actions
     * have no defaults and get an empty list.
     */
    static List<String> defaultPhrases(String action) {
        if (BubbleActions.ASSISTANT.equals(action)) {
            return Arrays.asList("abrir asistente", "hola asistente", "asistente vip");
        }
        if (BubbleActions.VOICE.equals(action)) {
            return Arrays.asList("anotar gasto", "nota de voz", "dictar gasto");
        }
        if (BubbleActions.CAMERA.equals(action)) {
            return Arrays.asList("foto factura", "sacar foto", "abrir camara");
        }
        if (BubbleActions.GALLERY.equals(action)) {
            return Arrays.asList("cargar foto", "abrir galeria", "elegir foto");
        }
        if (BubbleActions.HOME.equals(action)) {
            return Arrays.asList("ir a inicio", "abrir inicio");
        }
        if (BubbleActions.MONEY.equals(action)) {
            return Arrays.asList("abrir dinero", "ir a dinero");
        }
        if (BubbleActions.DEBTS.equals(action)) {
            return Arrays.asList("abrir deudas", "ir a deudas");
        }
        if (BubbleActions.CHAT.equals(action)) {
            return Arrays.asList("abrir chat", "ir a chat");
        }
        if (BubbleActions.MORE.equals(action)) {
            return Arrays.asList("abrir mas", "ir a mas");
        }
        return Collections.emptyList();
    }

    /**
     * Returns the CATALOG array itself.
     */
    static String[] allActions() {
        return BubbleActions.CATALOG;
    }

    static Locale speechLocale() {
        // Spanish as used in Venezuela (es-VE).
        return new Locale("es", "VE");
    }
}
