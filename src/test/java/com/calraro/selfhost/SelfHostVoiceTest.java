/*
 * Drives SelfHostVoice's recording, upload and playback commands inside a Robolectric activity and
 * checks the result through voice-state.json in the activity's files directory. The Capture
 * transport stands in for HTTP: it keeps the last URL and body it was given and returns a fixed
 * reply. The state helper issues one command and then waits for the state file's text to change.
 * @After calls SelfHostVoice.close() after each test.
 */
package com.calraro.selfhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** WAV framing, upload form and the state file of voice messages. */
@RunWith(RobolectricTestRunner.class)
public class SelfHostVoiceTest {
    /**
     * Each test instance builds its own activity, so permissions granted in one test do not carry
     * into another.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final File root = activity.getFilesDir();
    private final Capture transport = new Capture();

    private static final class Capture extends HttpTransport {
        String url;
        byte[] body;
        /**
         * The default reply reports success with file id "f". A test swaps it for bytes that are
         * not this JSON.
         */
        byte[] reply = "{\"error_code\":0,\"file\":{\"id\":\"f\"}}".getBytes(StandardCharsets.UTF_8);

        /**
         * Only the last URL and body are kept, so a later request overwrites an earlier one.
         */
        @Override
        public byte[] request(String method, String url, byte[] body, int limit, String contentType) {
            this.url = url;
            this.body = body;
            return reply;
        }
    }

    @After
    public void close() {
        SelfHostVoice.close();
    }

    /**
     * Returns the "state" field only after the file's text differs from what it was before the
     * call. It polls 100 times at 50 ms, about 5 s, and otherwise throws, so a command that leaves
     * the file text unchanged fails here.
     */
    private String state(String method, String arguments, String account) throws Exception {
        File file = new File(root, "voice-state.json");
        String before = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        // The credentials carry the given account and token "t1". The base URL is never contacted,
        // because Capture answers every request.
        SelfHostVoice.invoke(method, arguments, activity, root, transport, "http://127.0.0.1:9",
                "{\"account\":\"" + account + "\",\"token\":\"t1\"}");
        for (int i = 0; i < 100; i++) {
            String now = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            if (!now.equals(before)) return Json.string(Json.object(now), "state");
            Thread.sleep(50);
        }
        throw new AssertionError("state unchanged");
    }

    @Test
    public void recordingIsUploadedAsWavWithCredentials() throws Exception {
        shadowOf(activity).grantPermissions("android.permission.RECORD_AUDIO");
        assertEquals("recording", state("voiceStart", "{}", "g1"));
        // Lets the recorder run for a while before stopping.
        Thread.sleep(200);
        assertEquals("uploaded", state("voiceStop", "{\"upload\":true,\"role\":7}", "g1"));
        assertEquals("http://127.0.0.1:9/media/upload", transport.url);
        // ISO-8859-1 maps each byte to one char, so string indexes below equal byte offsets into
        // the body.
        String form = new String(transport.body, StandardCharsets.ISO_8859_1);
        for (String field : new String[] {"name=\"account\"\r\n\r\ng1\r\n", "name=\"login_token\"\r\n\r\nt1\r\n",
                "name=\"player_id\"\r\n\r\n7\r\n", "name=\"purpose\"\r\n\r\nvoice\r\n", "filename=\"voice.wav\""}) {
            assertTrue(field, form.contains(field));
        }
        int start = form.indexOf("RIFF");
        int end = form.lastIndexOf("\r\n--SelfHostVoice--");
        // The WAV part runs from "RIFF" up to the CRLF before the closing boundary, read
        // little-endian as in the WAV header.
        ByteBuffer wav = ByteBuffer.wrap(transport.body, start, end - start).slice().order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF chunk size is the total length minus the 8 bytes of "RIFF" and the size field.
        assertEquals(end - start - 8, wav.getInt(4));
        assertEquals(0x45564157, wav.getInt(8));
        // Offset 22 is the channel count, so the audio is mono.
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        // Byte rate = 16000 samples/s × 1 channel × 2 bytes = 32000.
        assertEquals(32000, wav.getInt(28));
        assertEquals(16, wav.getShort(34));
        // The data size is the total minus the 44-byte header.
        assertEquals(end - start - 44, wav.getInt(40));
        // At the 32000-byte rate checked above, this means at least one second of audio.
        assertTrue(wav.getInt(40) >= 32000);
    }

    @Test
    public void refusedActionsReportErrorOrCancel() throws Exception {
        // Without RECORD_AUDIO the start fails and asks for that permission.
        assertEquals("error", state("voiceStart", "{}", "g1"));
        assertEquals("android.permission.RECORD_AUDIO", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is recording, so stopping reports an error.
        assertEquals("error", state("voiceStop", "{\"upload\":true,\"role\":7}", "g1"));
        shadowOf(activity).grantPermissions("android.permission.RECORD_AUDIO");
        state("voiceStart", "{}", "g1");
        Thread.sleep(200);
        // Recording was started for account "g1", so stopping it as "g2" is refused.
        assertEquals("error", state("voiceStop", "{\"upload\":true,\"role\":7}", "g2"));
        state("voiceStart", "{}", "g1");
        Thread.sleep(200);
        assertEquals("cancelled", state("voiceStop", "{\"upload\":false}", "g1"));
        // A file name with a parent step is refused.
        assertEquals("error", state("voicePlay", "{\"file\":\"../x.wav\",\"role\":7}", "g1"));
        // Playback now receives 40 zero bytes instead of the JSON reply, and the play call still
        // ends in error.
        transport.reply = new byte[40];
        assertEquals("error", state("voicePlay", "{\"file\":\"" + "a".repeat(32) + ".wav\",\"role\":7}", "g1"));
        // Cancel with nothing in progress still moves the state to "cancelled".
        assertEquals("cancelled", state("voiceCancel", "{}", "g1"));
    }
}
