/*
 * Hosts the web app inside a Capacitor WebView and connects it to native Android features: a
 * JavaScript interface named FinanzasVipNative, a replacement for the page's SpeechRecognition
 * backed by the system speech recognizer, and a floating bubble service. Data arriving as Intent
 * extras (deep link, image, transcript, review JSON) is parked in pending fields and later pushed
 * into the page by flushPendingToWeb through evaluateJavascript, often after a short delay so a
 * freshly loaded page can define its handlers. A voice capture starts in startNativeVoiceCapture,
 * may detour through the RECORD_AUDIO permission callback, and reports back through
 * onActivityResult to deliverTranscriptToWeb. Pending agenda notices are shared with the page
 * through the "fv_agenda" SharedPreferences file. Notification and overlay prompts are offered in
 * onCreate, and the battery prompt whenever the bubble is started from onCreate, onResume or the
 * overlay result.
 */
package com.pelrevio.finanzasvip;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /**
     * Intent extra keys that handleDeepLinkIntent reads and then removes from the Intent, so an
     * Intent that is handled again does not replay the same payload.
     */
    public static final String EXTRA_DEEP_LINK = "fv_deep_link";
    public static final String EXTRA_START_VOICE = "fv_start_voice";
    public static final String EXTRA_NATIVE_IMAGE_B64 = "fv_native_image_b64";
    public static final String EXTRA_NATIVE_IMAGE_NAME = "fv_native_image_name";
    public static final String EXTRA_NATIVE_TRANSCRIPT = "fv_native_transcript";
    public static final String EXTRA_REVIEW_JSON = "fv_review_json";
    /**
     * Request codes only need to differ from each other; they route results in onActivityResult
     * and onRequestPermissionsResult.
     */
    private static final int REQ_OVERLAY = 7102;
    private static final int REQ_NOTIF = 7103;
    private static final int REQ_MIC_VOICE = 7104;
    private static final int REQ_SPEECH_UI = 7105;

    /** Doble clic en volume − (ventana en ms). Más chico = más exigente, menos falsos positivos. */
    private static final long VOLUME_DOUBLE_MS = 480L;

    /**
     * Created in onCreate; onKeyDown and isBubbleEnabled still check for null, and
     * setBubbleEnabled recreates it if missing.
     */
    private BubblePrefs prefs;
    /**
     * Pending payloads wait here until a WebView exists; flushPendingToWeb clears each one before
     * sending it, so each is handed to the page at most once.
     */
    private String pendingImageB64;
    private String pendingImageName;
    private String pendingTranscript;
    /**
     * Set when a capture is waiting on the microphone permission; the permission callback restarts
     * capture only while this is true.
     */
    private boolean pendingStartVoice;
    private String pendingReviewJson;
    /**
     * Guards one-time setup, because attachNativeBridge runs on every onStart and onResume.
     */
    private boolean bridgeReady;
    private boolean speechShimReady;
    /**
     * Time of the last unpaired volume-down press; reset to 0 after a double press fires so a
     * third press starts a new pair.
     */
    private long lastVolumeDownAt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new BubblePrefs(this);
        maybeAskNotificationPermission();
        // The WebView may not exist yet here; flushPendingToWeb then returns early and the pending
        // fields wait for the delayed flush in attachNativeBridge.
        handleDeepLinkIntent(getIntent());
        maybeOfferOverlay();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Repeated in onResume because the bridge's WebView may only become available after
        // onCreate; the ready flags keep the setup from repeating.
        attachNativeBridge();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest Intent, whose extras handleDeepLinkIntent then
        // strips.
        setIntent(intent);
        handleDeepLinkIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        attachNativeBridge();
        // Re-injecting on each resume is harmless: the script returns at once when
        // __fvSpeechShimInstalled is already set on the page.
        injectNativeSpeechShim();
        // The bubble is restarted only when the user enabled it and the overlay permission is
        // still granted.
        if (prefs.isEnabled() && Settings.canDrawOverlays(this)) {
            startBubbleService();
            maybeOfferBattery();
        }
    }

    private void attachNativeBridge() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        WebView webView = getBridge().getWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        if (!bridgeReady) {
            // Registered only once per activity instance; the 600 ms delayed flush then sends
            // anything parked before the interface existed.
            webView.addJavascriptInterface(new NativeBridge(), "FinanzasVipNative");
            bridgeReady = true;
            webView.postDelayed(this::flushPendingToWeb, 600);
        }
        if (!speechShimReady) {
            speechShimReady = true;
            // Each page load gives a fresh window without the replacement, so the shim is injected
            // again after every load as well as right now.
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView view) {
                    injectNativeSpeechShim();
                }
            });
            injectNativeSpeechShim();
        }
    }

    /**
     * Reemplaza SpeechRecognition en el WebView por uno que usa el reconocimiento
     * nativo vía startVoiceCapture. Si el bridge no lo expone, no hace nada.
     */
    private void injectNativeSpeechShim() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        // The script does nothing unless the bridge exposes startVoiceCapture. NativeSpeech.start
        // stores the caller's onresult, onerror and onend in window.__fvPendingSpeech for
        // deliverTranscriptToWeb to call later; if the native call throws, onerror and then onend
        // run at once. stop and abort do nothing, and interim and continuous results are fixed
        // off.
        String js =
                "(function(){try{"
                        + "if(!window.FinanzasVipNative||typeof window.FinanzasVipNative.startVoiceCapture!=='function')return;"
                        + "if(window.__fvSpeechShimInstalled)return;window.__fvSpeechShimInstalled=1;"
                        + "function NativeSpeech(){this.lang='es-CO';this.interimResults=false;this.continuous=false;"
                        + "this.onresult=null;this.onerror=null;this.onend=null;}"
                        + "NativeSpeech.prototype.start=function(){var self=this;"
                        + "window.__fvPendingSpeech={onresult:self.onresult,onerror:self.onerror,onend:self.onend};"
                        + "try{window.FinanzasVipNative.startVoiceCapture();}catch(e){"
                        + "try{if(self.onerror)self.onerror();}catch(_e){}try{if(self.onend)self.onend();}catch(_e2){}}};"
                        + "NativeSpeech.prototype.stop=function(){};NativeSpeech.prototype.abort=function(){};"
                        + "window.SpeechRecognition=window.webkitSpeechRecognition=NativeSpeech;"
                        + "}catch(e){}})();";
        evalJs(js);
    }

    /** Doble clic en volume − dispara la acción configurada. */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Only the first key-down counts (repeat count 0); holding the key produces repeats that
        // are ignored here.
        if (prefs != null
                && prefs.isVolumeShortcutEnabled()
                && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                && event.getRepeatCount() == 0) {
            long now = System.currentTimeMillis();
            // Example: presses at 1000 ms and 1400 ms are 400 apart, within 480, so the shortcut
            // fires and returning true consumes the second press. A second press at 1600 ms is 600
            // apart, so it becomes the new first press. A first press always falls through to
            // super and still changes the volume.
            if (now - lastVolumeDownAt <= VOLUME_DOUBLE_MS) {
                lastVolumeDownAt = 0L;
                fireVolumeShortcut();
                return true;
            }
            lastVolumeDownAt = now;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void fireVolumeShortcut() {
        // Any action other than "listen", including null, opens the assistant.
        String action = prefs.getVolumeShortcutAction();
        if (BubblePrefs.VOL_LISTEN.equals(action)) {
            Intent svc = new Intent(this, BubbleOverlayService.class);
            svc.setAction(BubbleOverlayService.ACTION_TOGGLE_LISTEN);
            ContextCompat.startForegroundService(this, svc);
            Toast.makeText(this, R.string.volume_shortcut_fired_listen, Toast.LENGTH_SHORT).show();
            return;
        }
        // This Intent is never started; it only carries the assistant deep link into
        // handleDeepLinkIntent, which loads it in the current WebView.
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        open.putExtra(EXTRA_DEEP_LINK, BubbleActions.deepLinkUrl(BubbleActions.ASSISTANT));
        handleDeepLinkIntent(open);
        Toast.makeText(this, R.string.volume_shortcut_fired_assistant, Toast.LENGTH_SHORT).show();
    }

    /**
     * Extras are handled in a fixed order: voice start, image, transcript, review, then deep link.
     * The first four only fill pending fields, except voice, so a deep link's delayed flush or the
     * final flush delivers them after the page is ready.
     */
    private void handleDeepLinkIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra(EXTRA_START_VOICE, false)) {
            intent.removeExtra(EXTRA_START_VOICE);
            // Loads the voice capture page and starts native capture 700 ms later; without a
            // WebView, capture starts right away.
            runOnUiThread(() -> {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv != null) {
                    wv.loadUrl("https://app.example/?capture=voice");
                    wv.postDelayed(this::startNativeVoiceCapture, 700);
                } else {
                    startNativeVoiceCapture();
                }
            });
        }
        if (intent.hasExtra(EXTRA_NATIVE_IMAGE_B64)) {
            pendingImageB64 = intent.getStringExtra(EXTRA_NATIVE_IMAGE_B64);
            // The name may be null; flushPendingToWeb falls back to a default file name.
            pendingImageName = intent.getStringExtra(EXTRA_NATIVE_IMAGE_NAME);
            intent.removeExtra(EXTRA_NATIVE_IMAGE_B64);
            intent.removeExtra(EXTRA_NATIVE_IMAGE_NAME);
        }
        if (intent.hasExtra(EXTRA_NATIVE_TRANSCRIPT)) {
            pendingTranscript = intent.getStringExtra(EXTRA_NATIVE_TRANSCRIPT);
            intent.removeExtra(EXTRA_NATIVE_TRANSCRIPT);
        }
        if (intent.hasExtra(EXTRA_REVIEW_JSON)) {
            pendingReviewJson = intent.getStringExtra(EXTRA_REVIEW_JSON);
            intent.removeExtra(EXTRA_REVIEW_JSON);
        }
        // A null or empty deep link skips to the immediate flush at the end. So does any link
        // before the Bridge has a WebView (onCreate): it stays on the Intent, and the
        // onNewIntent(getIntent()) that BridgeActivity.load() makes once the WebView exists
        // loads it.
        String url = intent.getStringExtra(EXTRA_DEEP_LINK);
        if (url != null && !url.isEmpty()
                && getBridge() != null && getBridge().getWebView() != null) {
            intent.removeExtra(EXTRA_DEEP_LINK);
            // A URL from another origin is dropped and not loaded, but pending data is still
            // flushed into the page already shown.
            if (!esUrlDeLaApp(url)) {
                flushPendingToWeb();
                return;
            }
            // Si la URL trae un aviso, queda pendiente hasta que la web lo aplique.
            guardarAvisoPendiente(url);
            runOnUiThread(() -> {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().loadUrl(url);
                    // The 900 ms delay gives the new page time to define its receivers before
                    // pending data is evaluated.
                    getBridge().getWebView().postDelayed(this::flushPendingToWeb, 900);
                }
            });
            return;
        }
        flushPendingToWeb();
    }

    /**
     * Sends image, transcript, review and the stored notice in that order. With no WebView it
     * returns without clearing anything, so a later call can still deliver.
     */
    private void flushPendingToWeb() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        if (pendingImageB64 != null && !pendingImageB64.isEmpty()) {
            String name = pendingImageName != null && !pendingImageName.isEmpty()
                    ? pendingImageName
                    : "captura.jpg";
            // The payload is JSON text that is then passed through jsonString again, so the page
            // receives one JavaScript string to parse rather than an object. The mime type is
            // always image/jpeg.
            String json = "{\"kind\":\"image\",\"mime\":\"image/jpeg\",\"name\":"
                    + jsonString(name)
                    + ",\"dataBase64\":"
                    + jsonString(pendingImageB64)
                    + "}";
            pendingImageB64 = null;
            pendingImageName = null;
            // The field is cleared before the script runs; if the page has no __fvNativeCapture,
            // the image is discarded.
            evalJs("window.__fvNativeCapture && window.__fvNativeCapture(" + jsonString(json) + ");");
        }
        // Only null is skipped, so an empty transcript is still delivered and lets a waiting shim
        // call end.
        if (pendingTranscript != null) {
            String t = pendingTranscript;
            pendingTranscript = null;
            deliverTranscriptToWeb(t);
        }
        if (pendingReviewJson != null && !pendingReviewJson.isEmpty()) {
            String r = pendingReviewJson;
            pendingReviewJson = null;
            evalJs("window.__fvNativeReview && window.__fvNativeReview(" + jsonString(r) + ");");
        }
        // Aviso pendiente guardado del lado nativo; se avisa a la web con un evento.
        String aviso = getSharedPreferences("fv_agenda", MODE_PRIVATE).getString("pendiente", "");
        if (aviso != null && !aviso.isEmpty()) {
            evalJs("window.__fvAvisoPendiente=" + jsonString(aviso) + ";window.dispatchEvent(new Event('fv-aviso-nativo'));");
        }
    }

    /** Solo se abren URLs del propio origen de la app (el de la web o el cargado en el WebView). */
    private boolean esUrlDeLaApp(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        if ("https".equalsIgnoreCase(scheme) && "app.example".equalsIgnoreCase(host)) {
            return true;
        }
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        String actual = wv != null ? wv.getUrl() : null;
        if (actual == null || actual.isEmpty()) {
            return false;
        }
        Uri actualUri = Uri.parse(actual);
        return scheme.equalsIgnoreCase(actualUri.getScheme())
                && host.equalsIgnoreCase(actualUri.getHost())
                && uri.getPort() == actualUri.getPort();
    }

    /** Si la URL es "abrir asistente con un aviso", guarda ese aviso para la web. */
    private void guardarAvisoPendiente(String url) {
        // The substring test is a cheap early exit; both aviso and id must be present, and a new
        // notice replaces any stored one.
        if (url == null || !url.contains("aviso=")) {
            return;
        }
        Uri uri = Uri.parse(url);
        String aviso = uri.getQueryParameter("aviso");
        String id = uri.getQueryParameter("id");
        if (aviso == null || id == null) {
            return;
        }
        getSharedPreferences("fv_agenda", MODE_PRIVATE).edit()
                .putString("pendiente", aviso + "|" + id)
                .apply();
    }

    private void deliverTranscriptToWeb(String t) {
        // If the page is waiting on a shim call, a non-empty text goes to onresult as
        // results[0][0].transcript with confidence 1, an empty one goes to onerror, and onend runs
        // either way. The pending call is cleared first so a later transcript is not delivered to
        // it twice. With nothing waiting, non-empty text arrives as an audio capture with empty
        // data and a transcript, and empty text is dropped.
        String trimmed = t == null ? "" : t.trim();
        // Si la web espera un reconocimiento, recibe el texto; si no, llega como captura de audio con transcripción.
        String json = "{\"kind\":\"audio\",\"mime\":\"audio/m4a\",\"name\":\"nota.m4a\","
                + "\"dataBase64\":\"\",\"transcript\":" + jsonString(trimmed) + "}";
        String js = "(function(){try{var text=" + jsonString(trimmed) + ";"
                + "var p=window.__fvPendingSpeech;window.__fvPendingSpeech=null;"
                + "if(p){if(text){if(p.onresult)p.onresult({results:[[{transcript:text,confidence:1}]]});}else{if(p.onerror)p.onerror();}"
                + "if(p.onend)p.onend();return;}"
                + "if(text&&window.__fvNativeCapture)window.__fvNativeCapture(" + jsonString(json) + ");"
                + "}catch(e){}})();";
        evalJs(js);
    }

    private void startNativeVoiceCapture() {
        // The bubble's own listening is paused before the recognizer uses the microphone; this
        // also runs again when capture restarts after the permission grant.
        pauseBubbleListenTemp();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Capture resumes from onRequestPermissionsResult once the user answers.
            pendingStartVoice = true;
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQ_MIC_VOICE
            );
            return;
        }
        pendingStartVoice = false;
        // Uses the device's default locale and asks for up to 3 results; onActivityResult keeps
        // only the first.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_note_prompt));
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        try {
            startActivityForResult(intent, REQ_SPEECH_UI);
        } catch (Exception e) {
            Toast.makeText(this, R.string.voice_unavailable_help, Toast.LENGTH_LONG).show();
            // When no recognizer can be started, an empty transcript lets a waiting shim call
            // reach onerror and onend.
            deliverTranscriptToWeb("");
        }
    }

    private void pauseBubbleListenTemp() {
        // Any failure is swallowed so a pause that cannot be delivered never blocks the capture.
        try {
            Intent svc = new Intent(this, BubbleOverlayService.class);
            svc.setAction(BubbleOverlayService.ACTION_PAUSE_LISTEN_TEMP);
            ContextCompat.startForegroundService(this, svc);
        } catch (Exception ignored) {
            // Un fallo al pausar la escucha no impide la captura.
        }
    }

    private void evalJs(String script) {
        // WebView calls must run on the UI thread, and callers include bridge methods and delayed
        // callbacks. The script is skipped when there is no WebView, and its result is ignored.
        runOnUiThread(() -> {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().evaluateJavascript(script, null);
            }
        });
    }

    private static String jsonString(String s) {
        if (s == null) {
            return "\"\"";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    sb.append('\\').append(c);
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    private void maybeAskNotificationPermission() {
        // Below API 33 notifications need no runtime permission. On newer versions the explanation
        // dialog shows on every onCreate while the permission is missing, and "later" does
        // nothing.
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.notif_permission_title)
                .setMessage(R.string.notif_permission_message)
                .setPositiveButton(R.string.notif_permission_allow, (d, w) ->
                        ActivityCompat.requestPermissions(
                                this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF))
                .setNegativeButton(R.string.overlay_permission_later, null)
                .show();
    }

    private void maybeOfferOverlay() {
        // The overlay is offered only when the bubble is enabled in the preferences.
        if (!prefs.isEnabled()) {
            return;
        }
        if (Settings.canDrawOverlays(this)) {
            startBubbleService();
            maybeOfferBattery();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.overlay_permission_title)
                .setMessage(R.string.overlay_permission_message)
                .setPositiveButton(R.string.overlay_permission_open_settings, (d, w) ->
                        openOverlaySettings())
                .setNegativeButton(R.string.overlay_permission_later, null)
                .show();
    }

    /** Pide una sola vez quedar exentos de la optimización de batería. */
    private void maybeOfferBattery() {
        // The flag is saved before the dialog is shown, so dismissing it also counts as asked. A
        // phone already exempt returns earlier without setting the flag.
        if (prefs.hasAskedBattery()) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
            return;
        }
        prefs.setAskedBattery(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.battery_title)
                .setMessage(R.string.battery_message)
                .setPositiveButton(R.string.battery_open_settings, (d, w) ->
                        openBatterySettings())
                .setNegativeButton(R.string.overlay_permission_later, null)
                .show();
    }

    private void openBatterySettings() {
        // Tries the per-app exemption request first, then the general optimization list, and only
        // shows a toast if both fail.
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception e2) {
                Toast.makeText(this, R.string.battery_settings_fail, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openOverlaySettings() {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        try {
            // The result comes back to onActivityResult under REQ_OVERLAY, which reads the outcome
            // from Settings.canDrawOverlays rather than the result code.
            startActivityForResult(intent, REQ_OVERLAY);
        } catch (Exception e) {
            Toast.makeText(this, R.string.overlay_permission_denied, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_OVERLAY) {
            if (Settings.canDrawOverlays(this)) {
                // Granting the overlay permission also turns the bubble on in the preferences.
                prefs.setEnabled(true);
                startBubbleService();
                Toast.makeText(this, R.string.overlay_permission_granted, Toast.LENGTH_LONG).show();
                maybeOfferBattery();
            } else {
                Toast.makeText(this, R.string.overlay_permission_denied, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (requestCode == REQ_SPEECH_UI) {
            // A cancelled or empty recognition sends an empty text, which a waiting shim call
            // receives as onerror. The bubble is restarted afterwards because it was paused before
            // capture.
            String text = "";
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> results =
                        data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && !results.isEmpty() && results.get(0) != null) {
                    text = results.get(0);
                }
            }
            deliverTranscriptToWeb(text);
            if (prefs.isEnabled() && Settings.canDrawOverlays(this)) {
                startBubbleService();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_NOTIF) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.notif_permission_denied, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (requestCode == REQ_MIC_VOICE) {
            // Capture restarts only if one was waiting; a denial resets the flag and sends an
            // empty transcript so a waiting shim call still ends.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingStartVoice) {
                    startNativeVoiceCapture();
                }
            } else {
                pendingStartVoice = false;
                Toast.makeText(this, R.string.voice_need_mic, Toast.LENGTH_LONG).show();
                deliverTranscriptToWeb("");
            }
        }
    }

    private void startBubbleService() {
        // The service is told what to do by the Intent action; START, STOP, TOGGLE_LISTEN,
        // PAUSE_LISTEN_TEMP and RESET_POSITION are the actions sent from here.
        Intent svc = new Intent(this, BubbleOverlayService.class);
        svc.setAction(BubbleOverlayService.ACTION_START);
        ContextCompat.startForegroundService(this, svc);
    }

    private void stopBubbleService() {
        Intent svc = new Intent(this, BubbleOverlayService.class);
        svc.setAction(BubbleOverlayService.ACTION_STOP);
        ContextCompat.startForegroundService(this, svc);
    }

    public void requestEnableBubble() {
        // The preference is set before the permission is checked, so a later grant in
        // onActivityResult or the next onResume starts the bubble.
        prefs.setEnabled(true);
        if (Settings.canDrawOverlays(this)) {
            startBubbleService();
        } else {
            openOverlaySettings();
        }
    }

    public void openOverlayPermissionSettings() {
        openOverlaySettings();
    }

    /**
     * Exposed to the page as FinanzasVipNative. Its methods run off the UI thread, so those that
     * change UI, start activities or request permissions post their work with runOnUiThread, while
     * simple getters read state directly.
     */
    public class NativeBridge {
        @JavascriptInterface
        public boolean isAndroidShell() {
            // Always true, letting the page detect that it runs inside the Android shell.
            return true;
        }

        @JavascriptInterface
        public boolean isBubbleEnabled() {
            return prefs != null && prefs.isEnabled();
        }

        @JavascriptInterface
        public boolean hasOverlayPermission() {
            return Settings.canDrawOverlays(MainActivity.this);
        }

        @JavascriptInterface
        public void startVoiceCapture() {
            runOnUiThread(MainActivity.this::startNativeVoiceCapture);
        }

        @JavascriptInterface
        public void setBubbleEnabled(boolean enabled) {
            // Saves the choice first; enabling either starts the service or opens overlay
            // settings, while disabling stops the service.
            runOnUiThread(() -> {
                if (prefs == null) {
                    prefs = new BubblePrefs(MainActivity.this);
                }
                prefs.setEnabled(enabled);
                if (enabled) {
                    if (Settings.canDrawOverlays(MainActivity.this)) {
                        startBubbleService();
                        Toast.makeText(MainActivity.this, R.string.overlay_permission_granted, Toast.LENGTH_LONG).show();
                    } else {
                        openOverlaySettings();
                    }
                } else {
                    stopBubbleService();
                    Toast.makeText(MainActivity.this, R.string.bubble_disabled_toast, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void openOverlayPermission() {
            runOnUiThread(MainActivity.this::openOverlaySettings);
        }

        @JavascriptInterface
        public void openBubbleSettings() {
            runOnUiThread(() -> {
                Intent i = new Intent(MainActivity.this, VoiceSettingsActivity.class);
                startActivity(i);
            });
        }

        @JavascriptInterface
        public void resetBubblePosition() {
            runOnUiThread(() -> {
                Intent svc = new Intent(MainActivity.this, BubbleOverlayService.class);
                svc.setAction(BubbleOverlayService.ACTION_RESET_POSITION);
                ContextCompat.startForegroundService(MainActivity.this, svc);
            });
        }

        // --- Alarmas de la agenda ---

        @JavascriptInterface
        public boolean hasAlarmasV1() {
            // A constant capability flag the page can check before using the agenda alarm methods.
            return true;
        }

        @JavascriptInterface
        public boolean canExactAlarms() {
            return AgendaAlerts.canExact(MainActivity.this);
        }

        @JavascriptInterface
        public void openExactAlarmSettings() {
            runOnUiThread(() -> AgendaAlerts.openExactSettings(MainActivity.this));
        }

        @JavascriptInterface
        public void scheduleAgendaAlert(int id, String title, String body, String channel, double whenMs) {
            // JavaScript numbers arrive as double; the cast to long drops any fractional
            // milliseconds.
            AgendaAlerts.schedule(MainActivity.this, id, title, body, channel, (long) whenMs);
        }

        @JavascriptInterface
        public void cancelAgendaAlert(int id) {
            AgendaAlerts.cancel(MainActivity.this, id);
        }

        /** Crea una alarma en el reloj del teléfono. */
        @JavascriptInterface
        public boolean setClockAlarm(int hour, int minute, String message, String daysCsv) {
            return AgendaAlerts.setClock(MainActivity.this, hour, minute, message, daysCsv);
        }

        /** Abre la vista del reloj de alarmas del teléfono. */
        @JavascriptInterface
        public void openClock() {
            runOnUiThread(() -> AgendaAlerts.showAlarms(MainActivity.this));
        }

        @JavascriptInterface
        public boolean tieneAvisos() {
            // Below API 33 there is no runtime notification permission, so notices count as
            // allowed.
            if (Build.VERSION.SDK_INT < 33) {
                return true;
            }
            return ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public void pedirPermisoAvisos() {
            runOnUiThread(() -> {
                // Below API 33 there is nothing to request, so the call does nothing.
                if (Build.VERSION.SDK_INT < 33) {
                    return;
                }
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
            });
        }

        @JavascriptInterface
        public void openBatterySettings() {
            runOnUiThread(() -> {
                Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            });
        }

        /** La web confirma que aplicó el aviso pendiente, así no vuelve a mostrarlo. */
        @JavascriptInterface
        public void avisoAplicado() {
            // Removing the stored notice stops flushPendingToWeb from sending it again.
            getSharedPreferences("fv_agenda", MODE_PRIVATE).edit().remove("pendiente").apply();
        }

        /** La web pide mostrar el aviso "revisar y aplicar". */
        @JavascriptInterface
        public void showReviewNotification(String title, String body, String reviewJson) {
            runOnUiThread(() -> {
                // A null title or body falls back to string resources; reviewJson is passed on as
                // given.
                ReviewNotifier.show(
                        MainActivity.this,
                        title != null ? title : getString(R.string.review_title),
                        body != null ? body : getString(R.string.review_body),
                        reviewJson
                );
            });
        }
    }
}
