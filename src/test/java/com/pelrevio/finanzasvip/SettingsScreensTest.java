/*
 * Drives the shortcut and voice settings screens through their views. After each tap it checks
 * what BubblePrefs holds, which toast showed last, and which action was sent to a started service.
 * lastServiceAction empties Robolectric's queue of started services, so each call sees only the
 * starts made since the previous call. box finds a shortcut checkbox by the action key stored as
 * its tag. The permission test answers the mic request by hand with request code 7201 and then
 * checks both the switch and the saved listen flag.
 */
package com.pelrevio.finanzasvip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Jobs 10 and 11: the shortcut and voice settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Drains the queue and returns the action of the last service started, or null if none started
     * since the last drain; without draining, a later check would see older starts.
     */
    private String lastServiceAction() {
        String action = null;
        for (android.content.Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            action = i.getAction();
        }
        return action;
    }

    /**
     * Each checkbox is tagged with its action key. The method fails with an AssertionError when no
     * child has that tag, so a catalog key without a row is caught.
     */
    private static CheckBox box(LinearLayout list, String action) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (action.equals(list.getChildAt(i).getTag())) return (CheckBox) list.getChildAt(i);
        }
        throw new AssertionError("no box " + action);
    }

    @Test
    public void shortcutSelectionIsSavedAndAnEmptyOneIsRefused() {
        ShortcutSettingsActivity activity = Robolectric.buildActivity(ShortcutSettingsActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.shortcut_list);
        // One row for each CATALOG entry, no more and no fewer.
        assertEquals(BubbleActions.CATALOG.length, list.getChildCount());
        assertEquals(app.getString(R.string.bubble_action_camera), box(list, "camera").getText().toString());
        // On a fresh install gallery starts checked and money does not, following the default fan.
        assertTrue(box(list, "gallery").isChecked());
        assertFalse(box(list, "money").isChecked());

        for (String action : BubbleActions.CATALOG) box(list, action).setChecked(false);
        activity.findViewById(R.id.btn_save_shortcuts).performClick();
        // Saving with nothing checked is refused: a toast, no service start, and the stored
        // shortcuts stay at DEFAULT_FAN.
        assertEquals(app.getString(R.string.shortcut_need_one), ShadowToast.getTextOfLatestToast());
        assertNull(lastServiceAction());
        assertEquals(Arrays.asList(BubbleActions.DEFAULT_FAN), new BubblePrefs(app).getFanShortcuts());

        box(list, "money").setChecked(true);
        box(list, "camera").setChecked(true);
        activity.findViewById(R.id.btn_save_shortcuts).performClick();
        // The saved order is camera then money even though money was checked first, so the stored
        // order does not follow the order of the clicks.
        assertEquals(Arrays.asList("camera", "money"), new BubblePrefs(app).getFanShortcuts());
        assertEquals(app.getString(R.string.shortcut_saved), ShadowToast.getTextOfLatestToast());
        // A successful save sends START to the bubble service.
        assertEquals("com.pelrevio.finanzasvip.bubble.START", lastServiceAction());

        // The defaults button resets both the stored list and the checkboxes, so money goes back
        // to unchecked.
        activity.findViewById(R.id.btn_default_shortcuts).performClick();
        assertEquals(Arrays.asList(BubbleActions.DEFAULT_FAN), new BubblePrefs(app).getFanShortcuts());
        assertFalse(box(list, "money").isChecked());
        assertEquals(app.getString(R.string.shortcut_defaults_restored), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listenSwitchAsksForTheMicAndStartsListeningOnlyWhenGranted() {
        VoiceSettingsActivity activity = Robolectric.buildActivity(VoiceSettingsActivity.class).setup().get();
        Switch listen = activity.findViewById(R.id.switch_listen);
        String[] mic = {Manifest.permission.RECORD_AUDIO};

        // The first click only asks for the mic; the switch stays off until the request is
        // answered.
        listen.performClick();
        assertFalse(listen.isChecked());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial leaves the switch off, stores no listen flag and shows the mic toast.
        activity.onRequestPermissionsResult(7201, mic, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.voice_need_mic), ShadowToast.getTextOfLatestToast());
        assertFalse(listen.isChecked());
        assertFalse(new BubblePrefs(app).isListenActive());

        // A new screen, because a request answered outside the framework stays pending on the first.
        activity = Robolectric.buildActivity(VoiceSettingsActivity.class).setup().get();
        listen = activity.findViewById(R.id.switch_listen);
        listen.performClick();
        // Grants the mic in the shadow application as well as in the answer below, so both agree
        // that it is granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(7201, mic, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(listen.isChecked());
        assertTrue(new BubblePrefs(app).isListenActive());
        // Granting turns listening on and sends LISTEN_ON to the bubble service.
        assertEquals("com.pelrevio.finanzasvip.bubble.LISTEN_ON", lastServiceAction());
        assertEquals(app.getString(R.string.voice_listen_on), ShadowToast.getTextOfLatestToast());

        // A second click turns listening off and sends LISTEN_OFF.
        listen.performClick();
        assertFalse(new BubblePrefs(app).isListenActive());
        assertEquals("com.pelrevio.finanzasvip.bubble.LISTEN_OFF", lastServiceAction());
    }

    @Test
    public void phrasesVolumeShortcutAndButtonsAreSaved() {
        VoiceSettingsActivity activity = Robolectric.buildActivity(VoiceSettingsActivity.class).setup().get();
        BubblePrefs prefs = new BubblePrefs(app);
        EditText camera = activity.findViewById(R.id.edit_camera);
        EditText voice = activity.findViewById(R.id.edit_voice);
        assertEquals(prefs.getPhrasesMultiline("camera"), camera.getText().toString());

        // A CRLF line break, a blank line and padding around words: on save this becomes two
        // trimmed phrases, with the empty line dropped.
        camera.setText("foto ya\r\n\n  recibo  ");
        // A box holding only whitespace and a line break saves as the default phrases for that
        // action, not as an empty list.
        voice.setText(" \n ");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(Arrays.asList("foto ya", "recibo"), prefs.getPhrases("camera"));
        assertEquals(BubblePrefs.defaultPhrases("voice"), prefs.getPhrases("voice"));
        assertEquals(app.getString(R.string.voice_saved), ShadowToast.getTextOfLatestToast());

        // The defaults button resets the stored phrases and refills the text box with them.
        activity.findViewById(R.id.btn_defaults).performClick();
        assertEquals(BubblePrefs.defaultPhrases("camera"), prefs.getPhrases("camera"));
        assertEquals(prefs.getPhrasesMultiline("camera"), camera.getText().toString());

        activity.findViewById(R.id.switch_volume).performClick();
        assertTrue(prefs.isVolumeShortcutEnabled());
        assertEquals(app.getString(R.string.volume_shortcut_on), ShadowToast.getTextOfLatestToast());

        // The shortcuts button opens ShortcutSettingsActivity, and the reset button sends
        // RESET_POSITION to the bubble service.
        activity.findViewById(R.id.btn_shortcuts).performClick();
        assertEquals(ShortcutSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_reset_bubble).performClick();
        assertEquals("com.pelrevio.finanzasvip.bubble.RESET_POSITION", lastServiceAction());
    }
}
