/*
 * Fills speech request parameters from stored defaults kept in the private speech-defaults
 * preferences. resolve works on a copy of the request. When ForceDefaults is 1, stored values
 * replace request values; otherwise only missing keys are filled. Every stored number is read
 * through value, which clamps it.
 */
package org.peldevia.aisound;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Locale;

final class SpeechDefaults {
    final SharedPreferences preferences;

    public SpeechDefaults(Context context) {
        this.preferences = context.getSharedPreferences("speech-defaults", Context.MODE_PRIVATE);
    }

    public final Bundle resolve(Bundle request, boolean allowVoiceOverride) {
        Bundle resolved = request == null ? new Bundle() : new Bundle(request);
        boolean force = value("ForceDefaults") == 1;
        if (force || !resolved.containsKey("rate")) {
            // Stored rate and pitch are scaled, so the defaults of 50 become rate 200 and pitch
            // 100.
            resolved.putInt("rate", value("Rate") * 4);
        }
        if (force || !resolved.containsKey("pitch")) {
            resolved.putInt("pitch", value("Pitch") * 2);
        }
        int voice;
        // An unknown requested name (negative index) falls back to the stored voice, and value
        // keeps that index within voiceNames.
        if (force || !allowVoiceOverride) {
            voice = value("Voice");
        } else {
            voice = SunshineTtsServiceBase.indexOfVoice(resolved.getString("voiceName"));
        }
        if (voice < 0) {
            voice = value("Voice");
        }
        resolved.putString("voiceName", SunshineTtsServiceBase.voiceNames[voice]);
        Locale locale = SunshineTtsServiceBase.locales[voice];
        resolved.putString("language", locale.getISO3Language());
        resolved.putString("country", locale.getISO3Country());
        resolved.putString("variant", "");
        // With a stored volume of 60 and a request volume of 0.5, the result is round(0.5 × 60) =
        // 30. NaN, infinite or non-numeric requests keep 60.
        int volume = value("VolumeEnabled") == 1 ? value("Volume") : 100;
        if (!force && resolved.containsKey("volume")) {
            Object requested = resolved.get("volume");
            if (requested instanceof Number) {
                float fraction = ((Number) requested).floatValue();
                if (!Float.isNaN(fraction) && !Float.isInfinite(fraction)) {
                    volume = Math.round(Math.max(0.0f, Math.min(1.0f, fraction)) * volume);
                }
            }
        }
        // The standard fraction is reset to 1.0, leaving the scaled integer in the custom
        // parameter.
        resolved.putFloat("volume", 1.0f);
        resolved.putInt(SunshineTtsService.VOLUME_PARAMETER, volume);
        return resolved;
    }

    /**
     * Unset keys get per-key defaults (Volume 60, Rate and Pitch 50, VolumeEnabled 1, others 0),
     * and results are clamped to 0..maximum. For example, a stored Volume of 150 reads as 100, and
     * a Voice past the list reads as the last voice.
     */
    public final int value(String key) {
        int defaultValue = key.equals("Volume") ? 60
                : key.equals("Rate") || key.equals("Pitch") ? 50
                : key.equals("VolumeEnabled") ? 1 : 0;
        int maximum = key.equals("Voice") ? SunshineTtsServiceBase.voiceNames.length - 1
                : key.equals("ForceDefaults") || key.equals("VolumeEnabled") ? 1 : 100;
        return Math.max(0, Math.min(maximum, preferences.getInt(key, defaultValue)));
    }
}
