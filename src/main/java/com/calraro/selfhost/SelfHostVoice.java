/*
 * Records microphone audio, uploads it, and downloads and plays voice files, all through
 * reflection on Android classes. Outcomes are reported by rewriting voice-state.json under the
 * latest root. invoke is the single entry point: it picks an action from the method name's suffix,
 * handles recording control on the caller's thread and queues network work on one background
 * thread. A shared epoch counter is bumped by start, play, stop-play and close, and each queued
 * task compares it with its own ticket so that superseded actions are not reported as success.
 * voiceStop needs a prior voiceStart, whose captured PCM it wraps into a WAV before upload.
 */
package com.calraro.selfhost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Android message voice: recording, upload, download and playback through reflection. */
public final class SelfHostVoice {
    /** Single worker thread: uploads and downloads run one at a time in submission order. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /** The capture loop has its own thread, so a running upload or download cannot stall it. */
    private static final ExecutorService CAPTURE = Executors.newSingleThreadExecutor();
    private static Object recorder;
    private static Object player;
    private static Future<?> capture;
    private static ByteArrayOutputStream pcm;
    private static String activeAccount = "";
    private static volatile boolean recording;
    /**
     * Background tasks keep the value seen when they were queued and report success only if it is
     * still unchanged.
     */
    private static volatile long epoch;
    /**
     * Incremented only inside the synchronized state method, so successive writes of
     * voice-state.json can be told apart.
     */
    private static long seq;
    private static File stateRoot;

    private SelfHostVoice() {
    }

    public static void invoke(String method, String arguments, final Object activity, final File root,
            final HttpTransport transport, final String base, final String session) {
        try {
            final Map<String, Object> arg = Json.object(arguments);
            // Set on every call so state writes under the most recent root; before the first call
            // it is null and state writes nothing.
            stateRoot = root;
            if (method.endsWith("voiceStart")) { start(activity, Json.optional(Json.object(session), "account", "")); return; }
            if (method.endsWith("voiceCancel")) { close(); state("cancelled", null); return; }
            if (method.endsWith("voiceStopPlay")) { epoch++; stopPlayer(); state("played", null); return; }
            // stop runs first, so recording ends even when upload is false; audio outside the
            // length limits throws and the outer catch reports error.
            if (method.endsWith("voiceStop")) {
                final byte[] wav=stop();
                if (!Boolean.TRUE.equals(arg.get("upload"))) { state("cancelled", null); return; }
                final long role=((Number) arg.get("role")).longValue();
                // The account at stop time is captured so the background task refuses to upload if
                // the session has since switched account.
                final String account=activeAccount;
                final long ticket=epoch;
                IO.execute(new Runnable() { public void run() {
                    try {
                        Map<String, Object> live=Json.object(session);
                        if (!account.equals(Json.optional(live, "account", ""))) {
                            throw new IOException("登录已变化");
                        }
                        byte[] response=transport.request("POST", HttpTransport.resolve(base, "/media/upload"),
                                multipart(live, role, wav), 65536, "multipart/form-data; boundary=SelfHostVoice");
                        Map<String, Object> result=Json.object(PatchStore.utf8(response));
                        if (((Number) result.get("error_code")).intValue() != 0) throw new IOException("上传失败");
                        Map<String, Object> file=Json.object(result.get("file"));
                        // Skipped when a newer action bumped epoch meanwhile, so a stale upload
                        // does not overwrite a later state; failures still write error.
                        if (ticket == epoch) state("uploaded", file);
                    } catch (Exception ignored) { state("error", null); }
                }});
                return;
            }
            if (method.endsWith("voicePlay")) {
                // Pre-incrementing invalidates any queued upload or playback, whose tickets now
                // differ.
                final long ticket=++epoch;
                final String id=Json.string(arg, "file");
                // Only 32 lowercase hex characters plus .wav pass, so the id is a plain file name
                // when play later uses it inside voice-cache.
                if (!id.matches("[a-f0-9]{32}[.]wav")) throw new IOException("语音地址无效");
                final long role=((Number) arg.get("role")).longValue();
                IO.execute(new Runnable() { public void run() {
                    try {
                        String body=credentials(Json.object(session), role) + "&file_id=" + id;
                        byte[] response=transport.request("POST", HttpTransport.resolve(base, "/media/voice"),
                                body.getBytes(StandardCharsets.UTF_8), 1920044, "application/x-www-form-urlencoded");
                        // Checked before play so a download finishing after a newer action does
                        // not start playing.
                        if (ticket != epoch) return;
                        play(root, id, response);
                        Map<String, Object> file=Json.map();
                        file.put("id", id);
                        if (ticket == epoch) state("playing", file);
                    } catch (Exception ignored) { state("error", null); }
                }});
                return;
            }
        } catch (Exception ignored) { state("error", null); }
    }

    private static synchronized void start(final Object activity, String account) throws Exception {
        if (recording) throw new IOException("正在录音");
        stopPlayer();
        if (recorder != null) stop();
        epoch++;
        // On API 23 and later a missing microphone grant triggers a request on the UI thread and
        // the call fails at once; the user must start again after granting.
        if (Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null) >= 23 && ((Integer) activity.getClass().getMethod("checkSelfPermission", String.class).invoke(activity, "android.permission.RECORD_AUDIO")).intValue() != 0) {
            activity.getClass().getMethod("runOnUiThread", Runnable.class).invoke(activity, new Runnable() { public void run() {
                try { activity.getClass().getMethod("requestPermissions", String[].class, int.class).invoke(activity, new String[]{"android.permission.RECORD_AUDIO"}, 7301); } catch (Exception ignored) {}
            } });
            throw new IOException("请授权麦克风后重试");
        }
        final Class<?> record = Class.forName("android.media.AudioRecord");
        int min=((Integer) record.getMethod("getMinBufferSize", int.class, int.class, int.class).invoke(null, 16000, 16, 2)).intValue();
        if (min < 1) throw new IOException("麦克风不可用");
        // The buffer is at least 6400 bytes, or the platform minimum if that is larger.
        final Object instance = record.getConstructor(int.class, int.class, int.class, int.class, int.class).newInstance(1, 16000, 16, 2, Math.max(6400, min));
        // A state other than 1 means initialisation failed; it is released here because no field
        // refers to it yet.
        if (((Integer) record.getMethod("getState").invoke(instance)).intValue() != 1) {
            record.getMethod("release").invoke(instance);
            throw new IOException("录音初始化失败");
        }
        pcm=new ByteArrayOutputStream();
        recorder=instance;
        activeAccount=account;
        record.getMethod("startRecording").invoke(instance);
        recording=true;
        // The loop writes to this local buffer rather than the field, so a later start that
        // replaces pcm cannot receive old samples.
        final ByteArrayOutputStream target=pcm;
        capture=CAPTURE.submit(new Runnable() { public void run() {
            byte[] chunk=new byte[3200];
            try {
                // At 32000 bytes per second (16 kHz, 2 bytes per sample) the 1920000-byte cap is
                // 60 seconds; the last read is shortened so the buffer never exceeds it.
                while (recording && target.size() < 1920000) {
                    int read=((Integer) record.getMethod("read", byte[].class, int.class, int.class).invoke(instance, chunk, 0, Math.min(chunk.length, 1920000 - target.size()))).intValue();
                    if (read < 0) throw new IOException("录音读取失败");
                    if (read > 0) target.write(chunk, 0, read);
                }
            } catch (Exception ignored) { recording=false; state("error", null); }
            finally {
                // Runs on normal end, cap reached or error, so a recorder that hits the cap stops
                // itself while stop may still be called later.
                recording=false;
                try { record.getMethod("stop").invoke(instance); } catch (Exception ignored) {}
            }
        }});
        state("recording", null);
    }

    private static byte[] stop() throws Exception {
        final Object instance; final Future<?> task; final ByteArrayOutputStream data;
        // Fields are taken and cleared under the class lock; the slow stop, wait and release then
        // run outside it.
        synchronized (SelfHostVoice.class) {
            instance=recorder; task=capture; data=pcm;
            if (instance == null) throw new IOException("未在录音");
            recording=false;
            recorder=null;
        }
        try {
            try { instance.getClass().getMethod("stop").invoke(instance); } catch (Exception ignored) {}
            // Waits up to 3 seconds for the capture loop; the release in finally runs even if the
            // wait times out or fails.
            if (task != null) task.get(3, TimeUnit.SECONDS);
        } finally { instance.getClass().getMethod("release").invoke(instance); }
        byte[] audio=data.toByteArray();
        // 32000 bytes is one second at the header's byte rate, so clips shorter than 1 s or longer
        // than 60 s are rejected.
        if (audio.length < 32000 || audio.length > 1920000) throw new IOException("语音须为1至60秒");
        // 44-byte WAV header for 16 kHz mono 16-bit PCM
        ByteBuffer out=ByteBuffer.allocate(audio.length + 44).order(ByteOrder.LITTLE_ENDIAN);
        // The first size field is the total length minus 8: for 32000 audio bytes the array holds
        // 32044 bytes and this field 32036; the last size field is the raw PCM length.
        out.putInt(0x46464952).putInt(audio.length + 36).putInt(0x45564157).putInt(0x20746d66)
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000)
                .putInt(32000).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(audio.length).put(audio);
        return out.array();
    }

    private static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }
    private static String credentials(Map<String, Object> current, long role) throws Exception {
        // loginToken takes precedence over token; an empty result or a role below 1 fails.
        String token=Json.optional(current, "loginToken", Json.optional(current, "token", ""));
        if (token.isEmpty() || role < 1) throw new IOException("登录凭据缺失");
        return "account=" + enc(Json.string(current, "account")) +
                "&login_token=" + enc(token) + "&player_id=" + role;
    }
    private static byte[] multipart(Map<String, Object> current, long role, byte[] wav) throws Exception {
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        // The encoded credential string is split back into fields, which works because enc escapes
        // any & or = inside values; each value is decoded into a plain multipart part.
        for (String field : (credentials(current, role) + "&purpose=voice").split("&")) {
            String[] parts=field.split("=", 2);
            out.write(("--SelfHostVoice\r\nContent-Disposition: form-data; name=\"" + parts[0] + "\"\r\n\r\n" +
                    URLDecoder.decode(parts[1], "UTF-8") + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The boundary must match the one named in the upload's Content-Type.
        out.write(("--SelfHostVoice\r\nContent-Disposition: form-data; name=\"post\"; filename=\"voice.wav\"\r\n" +
                "Content-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(wav); out.write("\r\n--SelfHostVoice--\r\n".getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static synchronized void play(File root, String id, byte[] wav) throws Exception {
        stopPlayer();
        // The lower bound is a bare 44-byte header; the upper bound matches the download limit.
        if (wav.length < 44 || wav.length > 1920044) throw new IOException("录音文件无效");
        File dir=new File(root, "voice-cache");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("缓存不可用");
        File file=new File(dir, id);
        PatchStore.atomicWrite(file, wav);
        Class<?> clazz=Class.forName("android.media.MediaPlayer");
        final Object instance=clazz.newInstance();
        // Stored before setup so that stopPlayer in the catch releases this instance too.
        player=instance;
        try {
            clazz.getMethod("setDataSource", String.class).invoke(instance, file.getCanonicalPath());
            final Class<?> listener=Class.forName("android.media.MediaPlayer$OnCompletionListener");
            Object proxy=Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("onCompletion")) synchronized (SelfHostVoice.class) {
                        // A completion from a player that was since replaced or stopped is
                        // ignored, so it cannot release the newer player or report played.
                        if (player != instance) return null;
                        stopPlayer(); state("played", null);
                    }
                    return null;
                }
            });
            clazz.getMethod("setOnCompletionListener", listener).invoke(instance, proxy);
            clazz.getMethod("prepare").invoke(instance); clazz.getMethod("start").invoke(instance);
        } catch (Exception exception) { stopPlayer(); throw exception; }
    }
    private static synchronized void stopPlayer() {
        // Clearing the field before release makes any pending completion callback see a different
        // player and do nothing.
        Object local=player; player=null;
        if (local != null) try { local.getClass().getMethod("release").invoke(local); } catch (Exception ignored) {}
    }
    public static void close() {
        // Bumping epoch drops pending results; errors from stop, such as a too-short clip, are
        // ignored here.
        epoch++; recording=false;
        try { if (recorder != null) stop(); } catch (Exception ignored) {}
        stopPlayer(); activeAccount="";
    }
    private static synchronized void state(String name, Map<String, Object> file) {
        try {
            // Write failures are swallowed, so callers never see them.
            if (stateRoot == null) return;
            Map<String, Object> value=Json.map();
            value.put("seq", ++seq); value.put("state", name);
            if (file != null) value.put("file", file);
            PatchStore.atomicWrite(new File(stateRoot, "voice-state.json"), Json.write(value).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }
}
