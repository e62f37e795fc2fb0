/*
 * Turns dictated text and configured phrases into lowercase ASCII letters, digits and single
 * spaces, then maps the text to an action. matchAction checks every phrase of every action from
 * BubblePrefs.allActions. It keeps the action whose phrase is longest among those that equal, sit
 * inside, or contain the heard text. On a tie the earlier action stays.
 */
package com.pelrevio.finanzasvip;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/** Empareja texto dictado con frases clave por acción. */
final class VoicePhraseMatcher {
    private VoicePhraseMatcher() { }

    /**
     * Strips accents by decomposing and then dropping marks, and turns every other symbol into a
     * space. For example, "¡Cámara, ya!" becomes "camara ya". Null gives an empty string.
     */
    static String normalize(String input) {
        if (input == null) return "";
        String s = input.toLowerCase(Locale.ROOT).trim();
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("\\p{M}+", "");
        s = s.replaceAll("[^a-z0-9\\s]", " ");
        s = s.replaceAll("\\s+", " ").trim();
        return s;
    }

    /**
     * Returns null for empty text or when no phrase qualifies.
     */
    static String matchAction(String transcript, BubblePrefs prefs) {
        String heard = normalize(transcript);
        if (heard.isEmpty()) return null;
        String bestAction = null;
        int bestLen = 0;
        for (String action : BubblePrefs.allActions()) {
            List<String> phrases = prefs.getPhrases(action);
            for (String phrase : phrases) {
                String p = normalize(phrase);
                if (p.isEmpty()) continue;
                if (heard.equals(p) || heard.contains(p) || p.contains(heard)) {
                    // One-character phrases never count.
                    if (p.length() < 2) continue;
                    // A two-character phrase must be the whole text or a first or last word. "ok
                    // foto" matches "ok", but "book" does not.
                    if (p.length() == 2 && !heard.equals(p) && !heard.startsWith(p + " ") && !heard.endsWith(" " + p)) continue;
                    if (p.length() > bestLen) {
                        bestLen = p.length();
                        bestAction = action;
                    }
                }
            }
        }
        return bestAction;
    }
}
