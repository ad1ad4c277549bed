/*
 * Runs a push-to-talk voice channel for a WebView page, using a server API. The page sends JSON
 * commands through the JavascriptInterface method, signed with a random secret placed into the
 * injected bootstrap script. State changes run on the main-thread handler and network calls on one
 * background executor. After each change a JSON state snapshot is pushed back to the page. Joining
 * fetches a CSRF value and a token, then a 3 s poll loop fills a bounded queue of clip ids that
 * are downloaded and played one at a time; speaking claims a key, records a short clip, then
 * uploads it or cancels the claim. A generation counter, bumped by activate, pause and disconnect,
 * lets late background results see that they are stale and drop themselves.
 */
package net.alsazo.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable fields are read and written on the main thread; background tasks work on values captured
 * before submit, except csrf, which the join task writes and later requests read on the same
 * single executor thread.
 */
final class RadioController {
    private static final String ORIGIN = "https://app-server.example";
    private static final String API = "/radio64/api";

    private final MainActivity host;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    private final AudioManager audio;
    private final AudioFocusRequest focus;
    /**
     * Ids of other users' clips waiting to be played, oldest first; the poller caps it at 20
     * entries.
     */
    private final ArrayDeque<Message> queue = new ArrayDeque<>();
    private final String bootstrap;

    /**
     * active is true between activate and pause, closed becomes true once destroy runs, and
     * resumeJoin marks a join to retry once the microphone permission has been granted.
     */
    private boolean active, closed, requestingPermission, resumeJoin;
    /**
     * Each background result compares its captured copy against this value, so any increment makes
     * all in-flight results stale.
     */
    private int generation;
    /**
     * An empty string means "not set": an empty secret blocks both commands and emit, and an empty
     * token means not connected.
     */
    private String secret = "", csrf = "", token = "", key = "", cookie = "";
    /**
     * cursor is the highest message id seen and is sent as "after" in each poll; started is the
     * elapsedRealtime when recording began; talking is the user id the server reports as holding
     * the channel, with 0 meaning nobody.
     */
    private long user, cursor, started, talking;

    private MediaRecorder recorder;
    private File recording, playing;
    private MediaPlayer player;
    /**
     * held tracks whether the page still holds the talk button; busy covers claim, recording and
     * upload; finishing covers the 500 ms tail after release; loading covers download and prepare
     * before playback starts.
     */
    private boolean joining, busy, finishing, loading, muted, listenOnly, held;
    /**
     * One-shot flag: emit sends it once and then clears it.
     */
    private boolean settingsRequested;
    /**
     * Playback volume from 0 to 1; the page sees and sends it as 0 to 100.
     */
    private float volume;
    private String message = "Telsiz kapalı. Ayarlardan kanala katılın.", speaker = "";
    private JSONArray people = new JSONArray();

    /**
     * While a recording runs, pushes state every 100 ms so the page can show elapsedMs; it stops
     * once recorder is null or the controller is inactive.
     */
    private final Runnable counter = new Runnable() {
        @Override public void run() {
            if (recorder != null && active) {
                emit();
                ui.postDelayed(this, 100);
            }
        }
    };
    /**
     * Poll loop: only one poll is in flight at a time, because the next one is scheduled only
     * after this result has been handled on the main thread.
     */
    private final Runnable poller = new Runnable() {
        @Override public void run() {
            if (!active || !connected()) return;
            // Captured now so the background call uses the token and cursor from scheduling time,
            // not values changed later on the main thread.
            final int thisGeneration = generation;
            final String currentToken = token;
            final long currentCursor = cursor;
            submit(() -> {
                try {
                    final JSONObject data = request("poll", params("token", currentToken,
                            "after", String.valueOf(currentCursor)), null);
                    ui.post(() -> {
                        // A stale result returns without rescheduling, which ends this loop;
                        // disconnect or join starts a new one.
                        if (!active || thisGeneration != generation) return;
                        people = data.optJSONArray("members");
                        if (people == null) people = new JSONArray();
                        talking = data.optLong("talking", 0);
                        JSONArray items = data.optJSONArray("messages");
                        if (items != null) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.optJSONObject(i);
                                if (item == null) continue;
                                long id = item.optLong("id");
                                // The cursor advances even for skipped clips, so own or muted
                                // messages are never returned again.
                                cursor = Math.max(cursor, id);
                                if (item.optLong("user_id") != user && !muted) {
                                    // Example: with 20 clips already waiting, the 21st is dropped
                                    // and only the message tells the user.
                                    if (queue.size() < 20) queue.add(new Message(id,
                                            item.optString("name", "Katılımcı")));
                                    else message = "Dinleme kuyruğu doldu; yeni ses atlandı.";
                                }
                            }
                        }
                        emit();
                        playNext();
                        ui.postDelayed(poller, 3000);
                    });
                } catch (Exception ignored) {
                    // Any poll failure, such as a timeout or an error response, drops the
                    // connection instead of retrying.
                    ui.post(() -> {
                        if (active && thisGeneration == generation)
                            disconnect("Bağlantı kesildi. Ayarlardan yeniden katılın.");
                    });
                }
            });
        }
    };
    /**
     * Runs 500 ms after release; if finish already ran in the meantime it cleared finishing, so
     * this does nothing.
     */
    private final Runnable releaseStop = () -> {
        if (finishing) {
            finishing = false;
            finish(true);
        }
    };

    /**
     * Restores the saved preferences, reads the bootstrap script asset and throws IOException if
     * that asset cannot be read.
     */
    RadioController(MainActivity host) throws IOException {
        this.host = host;
        prefs = host.getSharedPreferences("farm_radio65", Context.MODE_PRIVATE);
        muted = prefs.getBoolean("muted", false);
        listenOnly = prefs.getBoolean("listen", false);
        volume = prefs.getFloat("volume", .8f);
        audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        // A single transient focus request is shared by recording and playback and is abandoned by
        // finish and stopPlayback.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setOnAudioFocusChangeListener(change -> {
                    // Focus-loss codes are negative; any loss cancels the recording without
                    // sending, stops playback and drops the queued clips.
                    if (change < 0) ui.post(() -> {
                        held = false;
                        finish(false);
                        stopPlayback();
                        queue.clear();
                        message = "Telefon görüşmesi veya başka ses nedeniyle duraklatıldı.";
                        emit();
                    });
                }).build();
        try (InputStream input = host.getAssets().open("farm-radio65.js")) {
            // The script is read with a 64 KiB cap through read.
            bootstrap = new String(read(input, 65536), StandardCharsets.UTF_8);
        }
        // Deletes temp clips left in the cache by earlier runs, matching both file prefixes.
        clearCache();
    }

    /**
     * Each activation makes a new secret from two random UUIDs and injects it into the bootstrap
     * script, so commands signed with an older secret are rejected.
     */
    void activate() {
        if (closed || active || !host.radioTrusted()) return;
        active = true;
        generation++;
        secret = UUID.randomUUID() + UUID.randomUUID().toString();
        host.radioScript(bootstrap.replace("__RADIO65_KEY__", secret));
        // The first state push, and a join waiting on a permission grant, run 100 ms after the
        // script is injected.
        ui.postDelayed(() -> {
            emit();
            if (resumeJoin) {
                resumeJoin = false;
                settingsRequested = true;
                join();
            }
        }, 100);
    }

    /**
     * Clearing the secret stops both command handling and emit; the generation bump makes pending
     * join, claim, poll and download results discard themselves.
     */
    void pause() {
        active = false;
        secret = "";
        generation++;
        held = false;
        // finish runs while token is still set so that it can cancel a claimed key on the server.
        finish(false);
        stopPlayback();
        queue.clear();
        ui.removeCallbacks(poller);
        ui.removeCallbacks(counter);
        // The token is kept long enough to tell the server this client left.
        String oldToken = token;
        token = "";
        joining = busy = false;
        people = new JSONArray();
        talking = 0;
        message = "Telsiz kapandı. Ayarlardan yeniden katılabilirsiniz.";
        leave(oldToken);
    }

    /**
     * pause queues the leave request before shutdown, and an executor that has been shut down
     * still runs tasks already queued.
     */
    void destroy() {
        pause();
        closed = true;
        ui.removeCallbacksAndMessages(null);
        network.shutdown();
    }

    /**
     * Called after the microphone permission dialog; if the permission was granted it joins now,
     * otherwise the user is told to use listen-only.
     */
    void permissionResult() {
        requestingPermission = false;
        resumeJoin = host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        if (!resumeJoin) message = "Mikrofon izni verilmedi. Sadece dinle seçeneğiyle katılabilirsiniz.";
        settingsRequested = true;
        emit();
        // If the controller is not active now, resumeJoin stays true and activate performs the
        // join later.
        if (resumeJoin && active && host.radioTrusted()) {
            resumeJoin = false;
            join();
        }
    }

    /**
     * Called on a WebView binder thread, so only cheap null and size checks (2048 chars at most)
     * run here; the secret check runs on the main thread, where the secret changes.
     */
    @JavascriptInterface
    public void command(final String sentSecret, final String raw) {
        if (raw == null || raw.length() > 2048 || sentSecret == null) return;
        ui.post(() -> {
            // The secret is compared after posting, so a command queued just before pause is
            // rejected once pause has cleared the secret.
            if (closed || !active || secret.isEmpty() || !secret.equals(sentSecret)
                    || !host.radioTrusted()) return;
            try {
                JSONObject data = new JSONObject(raw);
                // Unknown actions and malformed JSON are ignored without a reply.
                switch (data.optString("action")) {
                    case "join": join(); break;
                    case "start": begin(); break;
                    case "end": release(); break;
                    case "cancel": held = false; finish(false); break;
                    case "leave": disconnect("Telsiz kapalı."); break;
                    case "preferences": preferences(data); break;
                    case "state": emit(); break;
                }
            } catch (Exception ignored) { }
        });
    }

    /**
     * Keys missing from the command keep their current values. Example: volume 0.8 is sent as 80;
     * an input of 150 clamps to 100, giving 1.0, and -5 becomes 0.
     */
    private void preferences(JSONObject data) {
        muted = data.optBoolean("muted", muted);
        listenOnly = data.optBoolean("listenOnly", listenOnly);
        volume = Math.max(0, Math.min(100, data.optInt("volume", Math.round(volume * 100f)))) / 100f;
        prefs.edit().putBoolean("muted", muted).putBoolean("listen", listenOnly)
                .putFloat("volume", volume).apply();
        // Muting drops queued clips and stops the current one, and the poller stops queuing new
        // ones.
        if (muted) {
            queue.clear();
            stopPlayback();
        }
        // Switching to listen-only aborts any recording in progress without sending it.
        if (listenOnly) {
            held = false;
            finish(false);
        }
        if (player != null) player.setVolume(volume, volume);
        emit();
    }

    private boolean connected() {
        return !token.isEmpty();
    }

    /**
     * Sends nothing unless the page is active, trusted and has a secret; the page may leave
     * FarmRadioReceive undefined, and the script checks for that before calling it.
     */
    private void emit() {
        if (!active || closed || !host.radioTrusted() || secret.isEmpty()) return;
        try {
            JSONObject data = new JSONObject();
            data.put("connected", connected());
            data.put("joining", joining);
            data.put("busy", busy);
            data.put("recording", recorder != null);
            data.put("finishing", finishing);
            data.put("playing", player != null || loading);
            data.put("muted", muted);
            data.put("listenOnly", listenOnly);
            data.put("volume", Math.round(volume * 100f));
            data.put("message", message);
            data.put("members", people);
            data.put("speaker", speaker);
            // True only when someone other than this user holds the channel.
            data.put("otherTalking", talking > 0 && talking != user);
            // Live recording length, for example 3200 when recording began 3.2 s ago.
            data.put("elapsedMs", recorder != null ? SystemClock.elapsedRealtime() - started : 0);
            // openSettings is sent at most once per request because the flag is cleared right
            // after it is read.
            data.put("openSettings", settingsRequested);
            settingsRequested = false;
            data.put("micAllowed", host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED);
            // JSONObject.toString yields a valid JavaScript object literal, so the snapshot is
            // passed as a direct argument.
            host.radioScript("window.FarmRadioReceive&&window.FarmRadioReceive(" + data + ")");
        } catch (JSONException ignored) { }
    }

    /**
     * A task submitted after shutdown is silently dropped and never posts a result.
     */
    private void submit(Runnable task) {
        if (!network.isShutdown()) try {
            network.execute(task);
        } catch (RejectedExecutionException ignored) { }
    }

    /**
     * Listen-only joins skip the microphone check; otherwise a missing permission starts the
     * dialog with request code 650, and permissionResult continues the join.
     */
    private void join() {
        if (!active || joining || connected() || !host.radioTrusted()) return;
        if (!listenOnly && host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestingPermission = true;
            message = "Mikrofon izninden sonra kanala katılacağız.";
            emit();
            host.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 650);
            return;
        }
        joining = true;
        message = "Çiftlik kanalı kontrol ediliyor…";
        emit();
        // Reuses the WebView's cookies for this origin so that API calls run in the page's
        // signed-in session.
        cookie = CookieManager.getInstance().getCookie(ORIGIN);
        final int thisGeneration = generation;
        submit(() -> {
            try {
                // The GET state call must come first: it supplies the csrf value that the join
                // POST sends in its header.
                JSONObject state = request("state", null, null);
                String nextCsrf = state.getString("csrf");
                long nextUser = state.optLong("user");
                // A refusal becomes the error message, using the server's reason when it gives
                // one.
                if (!state.optBoolean("allowed")) throw new IOException(
                        state.optString("reason", "Telsiz kapalı."));
                csrf = nextCsrf;
                JSONObject joined = request("join", params(), null);
                String nextToken = joined.getString("token");
                ui.post(() -> {
                    // If the controller went stale while joining, the new server session is ended
                    // at once instead of being kept.
                    if (!active || thisGeneration != generation || !host.radioTrusted()) {
                        leave(nextToken);
                        return;
                    }
                    user = nextUser;
                    token = nextToken;
                    cursor = joined.optLong("cursor");
                    joining = false;
                    message = "Kanala bağlısınız. Ayarları kapatıp mikrofonu basılı tutun.";
                    emit();
                    // The first poll runs right away; later ones run every 3 s.
                    ui.post(poller);
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (thisGeneration != generation) return;
                    joining = false;
                    message = e.getMessage();
                    emit();
                });
            }
        });
    }

    /**
     * A turn is refused while not connected, while already busy, in listen-only mode, during
     * playback or a download, or while another user holds the channel.
     */
    private void begin() {
        if (!active || !connected() || busy || joining || listenOnly || player != null
                || loading || (talking > 0 && talking != user)) return;
        if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            message = "Konuşmak için ayarlardan ayrılıp yeniden katılarak mikrofon izni verin.";
            settingsRequested = true;
            emit();
            return;
        }
        // If the page releases the button before the claim returns, held becomes false and the
        // claimed key is cancelled below.
        held = true;
        busy = true;
        message = "Konuşma sırası alınıyor…";
        emit();
        final int thisGeneration = generation;
        final String currentToken = token;
        submit(() -> {
            try {
                String claimed = request("claim", params("token", currentToken), null)
                        .getString("key");
                ui.post(() -> {
                    // busy is reset only for the same generation, because pause and disconnect
                    // have already reset it otherwise.
                    if (!active || thisGeneration != generation || !held || !host.radioTrusted()) {
                        cancel(currentToken, claimed);
                        if (thisGeneration == generation) {
                            busy = false;
                            emit();
                        }
                        return;
                    }
                    key = claimed;
                    startRecording();
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (thisGeneration != generation) return;
                    busy = false;
                    message = e.getMessage();
                    emit();
                });
            }
        });
    }

    /**
     * Needs the normal audio mode, so not during a call, and granted focus. Mono AAC at 16 kHz and
     * 32 kbit/s means 14.5 s is about 58,000 bytes, below the 120,000-byte cap; reaching either
     * limit sends the clip.
     */
    private void startRecording() {
        try {
            if (audio.getMode() != AudioManager.MODE_NORMAL
                    || audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                throw new IOException("Mikrofon şu an kullanılamıyor.");
            recording = File.createTempFile("radio65-", ".m4a", host.getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(32000);
            recorder.setOutputFile(recording.getAbsolutePath());
            recorder.setMaxDuration(14500);
            recorder.setMaxFileSize(120000);
            recorder.setOnInfoListener((source, what, extra) -> {
                // Ignores callbacks from a recorder that has already been replaced or cleared, and
                // any info events other than the two limits.
                if (source != recorder || (what != MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        && what != MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) return;
                held = false;
                finish(true);
            });
            recorder.setOnErrorListener((source, what, extra) -> {
                if (source != recorder) return;
                held = false;
                finish(false);
            });
            recorder.prepare();
            recorder.start();
            started = SystemClock.elapsedRealtime();
            message = "Kaydediliyor. Bırakınca gönderilecek.";
            emit();
            ui.post(counter);
        } catch (Exception e) {
            // finish cleans up when a recorder exists; if creation failed before recorder was set,
            // finish returns early, so the key, busy flag and temp file are handled here.
            finish(false);
            if (recorder == null) {
                cancel(token, key);
                key = "";
                busy = false;
                if (recording != null) recording.delete();
                recording = null;
            }
            message = "Kayıt başlatılamadı. Mikrofonu kontrol edin.";
            emit();
        }
    }

    /**
     * Called when the page lets go. While recording, a 500 ms tail keeps the last words; before
     * recording starts it only clears held, which makes the pending claim cancel itself.
     */
    private void release() {
        held = false;
        if (finishing) return;
        if (recorder == null) {
            finish(true);
            return;
        }
        finishing = true;
        message = "Son sesler tamamlanıyor…";
        emit();
        ui.postDelayed(releaseStop, 500);
    }

    /**
     * Safe to call more than once: the recorder is taken and nulled first. With no recorder it
     * only emits, and only when no turn is held or pending.
     */
    private void finish(boolean send) {
        ui.removeCallbacks(releaseStop);
        finishing = false;
        MediaRecorder current = recorder;
        if (current == null) {
            if (!held && !busy) emit();
            return;
        }
        recorder = null;
        ui.removeCallbacks(counter);
        boolean ok = true;
        try {
            // MediaRecorder.stop throws when no valid audio was captured, for example after a very
            // short press; the clip is then discarded.
            current.stop();
        } catch (Exception e) {
            ok = false;
        }
        current.release();
        audio.abandonAudioFocusRequest(focus);

        File file = recording;
        recording = null;
        String currentKey = key;
        String currentToken = token;
        key = "";
        final int thisGeneration = generation;
        // A clip is uploaded only when sending was asked for, stop succeeded, a file exists and
        // the session is still active and joined; otherwise the claim is cancelled and the next
        // clip may play.
        if (!send || !ok || file == null || !active || currentToken.isEmpty()) {
            if (file != null) file.delete();
            cancel(currentToken, currentKey);
            busy = false;
            message = "Kayıt iptal edildi.";
            emit();
            playNext();
            return;
        }
        message = "Ses gönderiliyor…";
        emit();
        // A fresh 32-hex-character id is generated for each upload and sent with it.
        final String requestKey = UUID.randomUUID().toString().replace("-", "");
        submit(() -> {
            String result;
            try {
                request("upload", params("token", currentToken, "key", currentKey,
                        "request_key", requestKey), file);
                result = "Ses gönderildi.";
            } catch (Exception e) {
                // A failed upload releases the claimed key so the channel does not stay held.
                cancel(currentToken, currentKey);
                result = "Gönderilemedi: " + e.getMessage();
            } finally {
                // The temp file is deleted whether the upload succeeded or failed.
                file.delete();
            }
            String finalMessage = result;
            ui.post(() -> {
                // For a stale generation, pause or disconnect has already reset busy and the
                // message.
                if (thisGeneration != generation) return;
                busy = false;
                message = finalMessage;
                emit();
                playNext();
            });
        });
    }

    /**
     * Fire-and-forget: errors are ignored, and nothing is sent if either the token or the key is
     * empty.
     */
    private void cancel(String currentToken, String currentKey) {
        if (currentToken.isEmpty() || currentKey.isEmpty()) return;
        submit(() -> {
            try {
                request("cancel", params("token", currentToken, "key", currentKey), null);
            } catch (Exception ignored) { }
        });
    }

    /**
     * Plays at most one clip at a time and never while muted, talking, joining or loading; the
     * item is removed before downloading, so a failed clip is skipped, not retried.
     */
    private void playNext() {
        if (!active || !connected() || muted || busy || joining || loading || player != null
                || queue.isEmpty()) return;
        Message message = queue.removeFirst();
        loading = true;
        final int thisGeneration = generation;
        final String currentToken = token;
        emit();
        submit(() -> {
            File output = null;
            try {
                // The radio65- prefix lets clearCache remove files left behind if the app dies
                // mid-download.
                output = File.createTempFile("radio65-", ".m4a", host.getCacheDir());
                byte[] bytes = download(message.id, currentToken);
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    stream.write(bytes);
                }
                File ready = output;
                ui.post(() -> {
                    // Conditions may have changed during the download, so the file is dropped if
                    // the controller went stale or muted or started talking.
                    if (!active || thisGeneration != generation || muted || busy) {
                        ready.delete();
                        if (thisGeneration == generation) {
                            loading = false;
                            emit();
                        }
                        return;
                    }
                    try {
                        // An exception without a message is enough here; the catch block sets its
                        // own text.
                        if (audio.getMode() != AudioManager.MODE_NORMAL
                                || audio.requestAudioFocus(focus)
                                != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                            throw new IOException();
                        // Keeping the file in playing lets stopPlayback delete it when playback
                        // ends by any path.
                        playing = ready;
                        player = new MediaPlayer();
                        player.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                        player.setDataSource(ready.getAbsolutePath());
                        player.setVolume(volume, volume);
                        speaker = message.name;
                        // A prepare that finishes after a mute or a generation change is cancelled
                        // instead of started.
                        player.setOnPreparedListener(media -> {
                            if (!active || thisGeneration != generation || muted) {
                                stopPlayback();
                                return;
                            }
                            loading = false;
                            media.start();
                            this.message = message.name + " konuşuyor.";
                            emit();
                        });
                        // Each finished clip chains into the next one in the queue.
                        player.setOnCompletionListener(media -> {
                            stopPlayback();
                            this.message = "Kanal hazır.";
                            emit();
                            playNext();
                        });
                        player.setOnErrorListener((media, what, extra) -> {
                            stopPlayback();
                            this.message = "Ses oynatılamadı.";
                            emit();
                            playNext();
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            return true;
                        });
                        player.prepareAsync();
                        emit();
                    } catch (Exception e) {
                        ready.delete();
                        stopPlayback();
                        this.message = "Ses oynatılamadı.";
                        emit();
                        playNext();
                    }
                });
            } catch (Exception ignored) {
                // A download or write failure drops this clip and moves on to the next.
                if (output != null) output.delete();
                ui.post(() -> {
                    if (thisGeneration != generation) return;
                    loading = false;
                    this.message = "Ses alınamadı veya temizlendi.";
                    emit();
                    playNext();
                });
            }
        });
    }

    /**
     * Focus is abandoned only if a player existed; loading and speaker are always reset.
     */
    private void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) { }
            player.release();
            player = null;
            audio.abandonAudioFocusRequest(focus);
        }
        loading = false;
        speaker = "";
        if (playing != null) {
            playing.delete();
            playing = null;
        }
    }

    /**
     * Unlike pause, the controller stays active with its secret, so the page keeps receiving state
     * and can join again.
     */
    private void disconnect(String reason) {
        String oldToken = token;
        held = false;
        // finish runs before the token is cleared so that the claimed key can still be cancelled
        // with it.
        finish(false);
        token = "";
        generation++;
        joining = busy = false;
        talking = 0;
        people = new JSONArray();
        ui.removeCallbacks(poller);
        stopPlayback();
        queue.clear();
        message = reason;
        leave(oldToken);
        emit();
    }

    /**
     * Tells the server the token is no longer used; errors are ignored and an empty token is
     * skipped.
     */
    private void leave(String oldToken) {
        if (oldToken.isEmpty()) return;
        submit(() -> {
            try {
                request("leave", params("token", oldToken), null);
            } catch (Exception ignored) { }
        });
    }

    /**
     * Arguments are alternating key and value; the order is kept. An empty call still returns a
     * map, which makes request use POST.
     */
    private static Map<String, String> params(String... values) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put(values[i], values[i + 1]);
        return result;
    }

    /**
     * Null fields send a GET with the action in the query; otherwise a POST carrying the action
     * field and the CSRF header. The reply must be JSON of at most 64 KiB; an HTTP error or an
     * "error" key raises IOException with the server's text.
     */
    private JSONObject request(String action, Map<String, String> fields, File audioFile)
            throws Exception {
        boolean post = fields != null;
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + API
                + (post ? "" : "?action=" + action)).openConnection();
        try {
            // Redirects are not followed, so the session cookie and CSRF header go only to this
            // origin.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Cookie", cookie == null ? "" : cookie);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("X-Radio-CSRF", csrf);
                // Copies the fields so that adding action does not change the caller's map; action
                // ends up as the last field.
                Map<String, String> all = new LinkedHashMap<>(fields);
                all.put("action", action);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                if (audioFile == null) {
                    StringJoiner form = new StringJoiner("&");
                    for (Map.Entry<String, String> entry : all.entrySet())
                        form.add(URLEncoder.encode(entry.getKey(), "UTF-8") + '='
                                + URLEncoder.encode(entry.getValue(), "UTF-8"));
                    buffer.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                } else {
                    // A random boundary per request keeps it from matching bytes in the audio
                    // data.
                    String boundary = "FS64" + UUID.randomUUID().toString().replace("-", "");
                    connection.setRequestProperty("Content-Type",
                            "multipart/form-data; boundary=" + boundary);
                    for (Map.Entry<String, String> entry : all.entrySet())
                        buffer.write(("--" + boundary + "\r\n"
                                + "Content-Disposition: form-data; name=\"" + entry.getKey()
                                + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes(
                                StandardCharsets.UTF_8));
                    buffer.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"audio\"; filename=\"voice.m4a\"\r\n"
                            + "Content-Type: audio/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    try (InputStream fileInput = new FileInputStream(audioFile)) {
                        byte[] chunk = new byte[4096];
                        int len;
                        while ((len = fileInput.read(chunk)) != -1) {
                            buffer.write(chunk, 0, len);
                            // The cap counts the whole buffered body, form headers included, and
                            // stops reading once it passes 150,000 bytes.
                            if (buffer.size() > 150000) throw new IOException("Dosya çok büyük.");
                        }
                    }
                    buffer.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
                byte[] bytes = buffer.toByteArray();
                // The exact body length is known, so it is sent with a fixed Content-Length
                // instead of chunked encoding.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            String mime = connection.getContentType();
            if (mime == null || !mime.contains("application/json"))
                throw new IOException("Telsiz modülü açılamadı. Kurulumu kontrol edin.");
            // Error statuses are read from the error stream so the server's JSON error text can be
            // shown.
            byte[] bytes = read(status < 400 ? connection.getInputStream()
                    : connection.getErrorStream(), 65536);
            JSONObject data;
            try {
                data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (JSONException malformed) {
                throw new IOException("Sunucu yaniti okunamadi. Yeniden katilin.");
            }
            if (status >= 400 || data.has("error"))
                throw new IOException(data.optString("error", "İşlem tamamlanamadı."));
            return data;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Fetches one clip by id with the token in a header; anything other than status 200 with
     * exactly audio/mp4 is rejected, and the body is capped at 128 KiB.
     */
    private byte[] download(long id, String currentToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + API +
                "?action=file&id=" + id).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Cookie", cookie == null ? "" : cookie);
            connection.setRequestProperty("X-Radio-Token", currentToken);
            connection.setRequestProperty("Cache-Control", "no-store");
            if (connection.getResponseCode() != 200 ||
                    !"audio/mp4".equals(connection.getContentType())) throw new IOException();
            return read(connection.getInputStream(), 131072);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Buffers the whole stream, closing it even on failure, and throws as soon as the size passes
     * the limit; with limit 65536, reading byte 65,537 throws.
     */
    private byte[] read(InputStream stream, int limit) throws IOException {
        if (stream == null) throw new IOException("Yanıt alınamadı.");
        try (InputStream input = stream; ByteArrayOutputStream output =
                new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int len;
            while ((len = input.read(chunk)) != -1) {
                output.write(chunk, 0, len);
                if (output.size() > limit) throw new IOException("Yanıt çok büyük.");
            }
            return output.toByteArray();
        }
    }

    /**
     * listFiles returns null if the cache directory cannot be listed, and then nothing is deleted.
     */
    private void clearCache() {
        File directory = host.getCacheDir();
        File[] files = directory.listFiles((dir, name) -> name.startsWith("radio65-")
                || name.startsWith("radio64-"));
        if (files != null) for (File file : files) file.delete();
    }

    /**
     * One queued clip: the server message id used for download and the sender name shown while it
     * plays.
     */
    private static final class Message {
        final long id;
        final String name;

        Message(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
