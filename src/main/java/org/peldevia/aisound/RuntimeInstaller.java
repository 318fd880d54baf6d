/*
 * Makes sure the runtime for this build exists, then hands back its directory. prepare names the
 * directory from the build-info hash and returns it if present; otherwise, under a class lock, it
 * streams RuntimeUnpacker's output through untar into a temporary directory, calls verifyUnpacked,
 * and renames the result into place. environment then builds the variables that point the
 * runtime's processes at that directory, the server library and the device-protected cache.
 */
package org.peldevia.aisound;

import android.content.Context;
import android.system.ErrnoException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Unpacks the runtime-data.xz asset (a ustar archive) once per build into
 * runtime-&lt;16 hex&gt; in device-protected storage. The hex is the start of the SHA-256 of
 * build-info.json, so a new build gets a fresh runtime.
 */
public abstract class RuntimeInstaller {
    // The settings screen and the channels may prepare at the same time; one unpacks, the others
    // then find the directory.
    private static final Object lock = new Object();

    public static File prepare(Context context)
            throws ErrnoException, IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        // The first 8 digest bytes become 16 lowercase hex digits: bytes 0x0a and 0xff give
        // "0aff".
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(Controls.read(context, "build-info.json").getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder("runtime-");
        for (int index = 0; index < 8; index++) {
            name.append(String.format("%02x", digest[index]));
        }
        // Device-protected storage can be used before the first unlock.
        File root = context.createDeviceProtectedStorageContext().getFilesDir();
        File runtimeDir = new File(root, name.toString());
        synchronized (lock) {
            // Checked inside the lock, so a caller that waited while another unpacked finds the
            // finished directory and returns.
            if (runtimeDir.isDirectory()) {
                return runtimeDir;
            }
            // The temporary name never matches runtime-<16 hex>, so SpeechBackend does not delete
            // it as an old runtime. A leftover from an interrupted unpack is removed first.
            File temporary = new File(root, name + ".tmp");
            if (temporary.exists()) {
                Files.walkFileTree(temporary.toPath(), new DeleteVisitor());
            }
            // Closing the unpacker runs even if untar or verification throws; the half-written
            // temporary directory then stays until the next prepare removes it.
            try (RuntimeUnpacker unpacker = new RuntimeUnpacker(context)) {
                untar(new DataInputStream(unpacker.processOutput), temporary);
                unpacker.verifyUnpacked();
            }
            // The runtime name appears only once everything is in place; an interrupted run leaves
            // only the .tmp name.
            Files.move(temporary.toPath(), runtimeDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
            return runtimeDir;
        }
    }

    public static Map<String, String> environment(Context context, File runtimeDir) {
        Map<String, String> environment = new HashMap<>();
        environment.put("WINEPREFIX", new File(runtimeDir, "prefix").getAbsolutePath());
        environment.put("WINESERVER",
                context.getApplicationInfo().nativeLibraryDir + "/libwineserver.so");
        environment.put("HOME", runtimeDir.getAbsolutePath());
        environment.put("TMPDIR",
                context.createDeviceProtectedStorageContext().getCacheDir().getAbsolutePath());
        return environment;
    }

    /**
     * Reads directories and files up to the end-of-archive blocks and no further, so
     * verifyUnpacked sees any byte that follows them.
     */
    private static void untar(DataInputStream input, File target) throws IOException {
        byte[] block = new byte[512];
        while (true) {
            // readFully throws EOFException when the stream ends inside a block.
            input.readFully(block);
            // An empty name marks the first of the two zero blocks that end the archive.
            if (block[0] == 0) {
                input.readFully(block);
                return;
            }
            // A ustar path is the 155-byte prefix at 345 joined by "/" to the 100-byte name at 0.
            String prefix = text(block, 345, 155);
            String path = prefix.isEmpty() ? text(block, 0, 100) : prefix + "/" + text(block, 0, 100);
            // The size is 12 bytes of octal text: "00000001750" gives 1000.
            long size = Long.parseLong(text(block, 124, 12).trim(), 8);
            File entry = new File(target, path);
            // Type '5' is a directory; every other entry type is written out as a regular file.
            if (block[156] == '5') {
                entry.mkdirs();
                continue;
            }
            // The parent is created in case a file comes before its directory's entry.
            entry.getParentFile().mkdirs();
            // The data is padded to whole 512-byte blocks; only size bytes are written.
            try (OutputStream output = new FileOutputStream(entry)) {
                // A 1000-byte file reads two blocks, writing 512 bytes and then 488.
                for (long left = size; left > 0; left -= 512) {
                    input.readFully(block);
                    output.write(block, 0, (int) Math.min(512, left));
                }
            }
        }
    }

    /**
     * A field ends at its first zero byte, or fills its full length when it has none.
     */
    private static String text(byte[] block, int offset, int length) {
        int end = offset;
        while (end < offset + length && block[end] != 0) {
            end++;
        }
        return new String(block, offset, end - offset, StandardCharsets.UTF_8);
    }
}
