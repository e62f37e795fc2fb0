/*
 * Defines the set of bubble action keys and maps each one to a web deep link and a localized
 * label. isKnown is the membership check that BubblePrefs uses to filter stored shortcuts.
 * deepLinkUrl and label both fall through to a default for keys outside the catalog.
 */
package com.pelrevio.finanzasvip;

import android.content.Context;

final class BubbleActions {
    static final String HOME = "home";
    static final String MONEY = "money";
    static final String DEBTS = "debts";
    static final String CHAT = "chat";
    static final String MORE = "more";
    static final String ASSISTANT = "assistant";
    static final String VOICE = "voice";
    static final String CAMERA = "camera";
    static final String GALLERY = "gallery";

    /**
     * Full list of valid keys; isKnown accepts exactly these nine strings.
     */
    static final String[] CATALOG = new String[]{
            ASSISTANT, VOICE, CAMERA, GALLERY, HOME, MONEY, DEBTS, CHAT, MORE
    };

    /**
     * Shortcuts used when none are stored; every entry also appears in CATALOG.
     */
    static final String[] DEFAULT_FAN = new String[]{ASSISTANT, VOICE, CAMERA, GALLERY};

    static final String WEB_BASE = "https://app.example/";

    private BubbleActions() {
    }

    /**
     * Linear scan with exact, case-sensitive equals; null is rejected before the loop.
     */
    static boolean isKnown(String action) {
        if (action == null) {
            return false;
        }
        for (String item : CATALOG) {
            if (item.equals(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The four capture-style keys each get their own query. The five navigation keys share
     * ?open=<key>, e.g. debts gives the base plus ?open=debts. Null or unknown keys get the bare
     * base URL.
     */
    static String deepLinkUrl(String action) {
        if (ASSISTANT.equals(action)) {
            return WEB_BASE + "?open=assistant";
        }
        if (VOICE.equals(action)) {
            return WEB_BASE + "?capture=voice";
        }
        if (CAMERA.equals(action)) {
            return WEB_BASE + "?capture=camera";
        }
        if (GALLERY.equals(action)) {
            return WEB_BASE + "?capture=gallery";
        }
        if (HOME.equals(action) || MONEY.equals(action) || DEBTS.equals(action) || CHAT.equals(action) || MORE.equals(action)) {
            return WEB_BASE + "?open=" + action;
        }
        return WEB_BASE;
    }

    /**
     * Unknown keys fall back to the raw key itself, and null returns null.
     */
    static String label(Context context, String action) {
        if (ASSISTANT.equals(action)) {
            return context.getString(R.string.bubble_action_assistant);
        }
        if (VOICE.equals(action)) {
            return context.getString(R.string.bubble_action_voice);
        }
        if (CAMERA.equals(action)) {
            return context.getString(R.string.bubble_action_camera);
        }
        if (GALLERY.equals(action)) {
            return context.getString(R.string.bubble_action_gallery);
        }
        if (HOME.equals(action)) {
            return context.getString(R.string.bubble_action_home);
        }
        if (MONEY.equals(action)) {
            return context.getString(R.string.bubble_action_money);
        }
        if (DEBTS.equals(action)) {
            return context.getString(R.string.bubble_action_debts);
        }
        if (CHAT.equals(action)) {
            return context.getString(R.string.bubble_action_chat);
        }
        if (MORE.equals(action)) {
            return context.getString(R.string.bubble_action_more);
        }
        return action;
    }
}
