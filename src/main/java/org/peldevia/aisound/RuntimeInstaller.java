package org.peldevia.aisound;

import android.content.Context;
import android.system.ErrnoException;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/** SKELETON: to be written (issue 4). */
public abstract class RuntimeInstaller {
    public static File prepare(Context context)
            throws ErrnoException, IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        throw new IOException("not yet");
    }

    public static Map<String, String> environment(Context context, File runtimeDir) {
        return new HashMap<>();
    }
}
