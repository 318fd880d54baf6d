/*
 * Runs the whole app once on the host under Robolectric. It opens SettingsActivity until the
 * activity has a TextToSpeech or shows a status, reports init success to it, and prints the screen
 * state. It then speaks the chosen text through the front binder with a recorder callback, pumping
 * the main looper until the request ends. Afterward it prints the voice the channel logged, shuts
 * the client down with a null callback, and writes the collected PCM as a 16 kHz mono 16-bit WAV
 * file.
 */
package org.peldevia.aisound;

import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does what Android does for this app and no more. Not part of the default test run:
 * mvn -B test -Dtest=HostRun -Dtext=… -Dvoice=… -Dout=…
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
    @Test
    public void run() throws Exception {
        // Text, voice and output path come from -D system properties, with these defaults when a
        // property is absent.
        String text = System.getProperty("text", "今天天气很好。");
        String voice = System.getProperty("voice", "sunshine.xiaoyan");
        String out = System.getProperty("out", "target/speech.wav");
        TestHost.install();

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The main looper is pumped until the activity has created its TextToSpeech or shown a
        // status text, whichever comes first.
        while (screen.textToSpeech == null && screen.statusText.getText().length() == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ITextToSpeechService engine = TestHost.bindFront();
        // The framework's TextToSpeech reports init once the engine's binder answers.
        if (screen.textToSpeech != null && TestHost.call(engine::getVoices) != null) {
            // Init is reported by hand through the shadow, and only when the engine answers
            // getVoices.
            shadowOf(screen.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        System.out.println("screen status: " + screen.statusText.getText());
        for (int i = 0; i < screen.tabButtons.length; i++) {
            System.out.println("screen page " + i + ": " + screen.tabButtons[i].getText());
        }

        // The channel's own log line shows which voice, rate and pitch the engine chose.
        screen.getSharedPreferences("diagnostics", 0).edit().putBoolean("logging-enabled", true).commit();
        TestHost.Recorder client = new TestHost.Recorder();
        IBinder identity = new Binder();
        Bundle params = new Bundle();
        params.putString("voiceName", voice);
        TestHost.call(() -> { engine.setCallback(identity, client); return null; });
        int queued = TestHost.call(() -> engine.speak(identity, text, TextToSpeech.QUEUE_FLUSH, params, "host-run"));
        System.out.println("speak \"" + text + "\" voice=" + voice + " -> " + (queued == TextToSpeech.SUCCESS ? "queued" : "error " + queued));
        // The main looper is idled between 50 ms waits so work posted to it can run while the
        // request is in flight.
        while (queued == TextToSpeech.SUCCESS && !client.ended.await(50, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SunshineChannel")) {
            // The voice index is read from the channel's start line and mapped through voiceNames,
            // which shows whether the requested name was used or replaced.
            Matcher voiceUsed = Pattern.compile("^start .* voice=(\\d+)").matcher(item.msg);
            if (voiceUsed.find()) {
                System.out.println("engine: " + item.msg);
                System.out.println("engine voice: " + SunshineTtsServiceBase.voiceNames[Integer.parseInt(voiceUsed.group(1))]);
            }
        }
        System.out.println("callback events: " + client.events);
        // The null callback releases the connection, as an app's shutdown would.
        TestHost.call(() -> { engine.setCallback(identity, null); return null; });

        byte[] pcm = client.pcm.toByteArray();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The header fields are: RIFF size = data size + 36, a 16-byte fmt chunk, format 1 (PCM),
        // 1 channel, 16000 Hz, 32000 bytes per second (16000 × 2), block align 2, and 16 bits per
        // sample.
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        try (FileOutputStream wav = new FileOutputStream(out)) {
            wav.write(header.array());
            wav.write(pcm);
        }
        // Seconds are bytes divided by 32000, so 64000 PCM bytes prints 2.00 s.
        System.out.printf("wrote %s: %d PCM bytes, %.2f s of 16 kHz mono audio%n", out, pcm.length, pcm.length / 32000.0);
        Log.i("HostRun", "done");
    }
}
