/*
 * Loads a list of setting definitions and a schema hash from the app's assets. It reads each
 * setting's current value from the private "speech" preferences and packs all the values into a
 * little-endian binary block. Construction throws if either asset is missing or lacks the expected
 * JSON keys. serialize and resolveValue then rely on the parsed definitions and the preferences
 * handle.
 */
package org.peldevia.aisound;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Controls {
    final JSONArray definitions;
    public final String schemaHash;
    final SharedPreferences preferences;

    public Controls(Context context) throws IOException, JSONException {
        definitions = new JSONObject(read(context, "control-schema.json")).getJSONArray("settings");
        schemaHash = new JSONObject(read(context, "build-info.json")).getString("controlSchemaHash");
        preferences = context.getSharedPreferences("speech", Context.MODE_PRIVATE);
    }

    /**
     * Reads a whole asset into memory in 8 KB chunks and decodes it as UTF-8. Try-with-resources
     * closes both streams even when a read fails.
     */
    public static String read(Context context, String name) throws IOException {
        try (InputStream input = context.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * The layout is a 4-byte count followed by an 8-byte pair of id and clamped value for each
     * definition. Two settings therefore give 4 + 2*8 = 20 bytes.
     */
    public final byte[] serialize() {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(4 + definitions.length() * 8).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(definitions.length());
            for (int index = 0; index < definitions.length(); index++) {
                JSONObject definition = definitions.getJSONObject(index);
                buffer.putInt(definition.getInt("id"));
                buffer.putInt(resolveValue(definition));
            }
            return buffer.array();
        } catch (JSONException error) {
            throw Controls.<RuntimeException>sneakyThrow(error);
        }
    }

    /**
     * A missing key yields the definition's default, and the stored or default value is clamped to
     * min..max. With min 0, max 100 and a stored 150, the result is 100.
     */
    public final int resolveValue(JSONObject definition) throws JSONException {
        int value = preferences.getInt(definition.getString("key"), definition.getInt("default"));
        return Math.max(definition.getInt("min"), Math.min(definition.getInt("max"), value));
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
