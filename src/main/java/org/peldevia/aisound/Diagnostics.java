/*
 * Gathers the app's diagnostics helpers. One boolean switch in the diagnostics preferences file
 * gates the logInfo, logWarning, logError and logLifecycle calls, while buildReport produces an
 * exported report whatever the switch says. The report joins a header, a full logcat dump and the
 * tail of engine.log, each read through readLimited so no source exceeds MAX_EXPORTED_LOG_BYTES.
 * The other helpers copy preference files between contexts, open system settings for the app,
 * check battery-optimization exemption and turn exit-reason codes into names.
 */
package org.peldevia.aisound;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** 集中处理诊断设置与诊断日志。 */
public abstract class Diagnostics {
    /**
     * Name of the preferences file that holds the switch; isDiagnosticsEnabled picks credential or
     * device-protected storage for it depending on unlock state.
     */
    private static final String SETTINGS_NAME = "diagnostics";

    /**
     * Key of the logging switch; an absent key reads as false.
     */
    private static final String ENABLED_KEY = "logging-enabled";

    /**
     * Replaces the target context's preference file of the same name with a copy of the
     * activity's: the editor is cleared first, so keys missing from the source disappear, and
     * apply writes asynchronously.
     */
    public static void copyPreferences(final SettingsActivity activity,
                                       final Context target,
                                       final String name) {
        final SharedPreferences source = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor
                = target.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear();
        for (final Map.Entry<String, ?> entry : source.getAll().entrySet()) {
            final Object value = entry.getValue();
            final String key = entry.getKey();
            // Each stored type needs its own put method; a value of none of these types is not
            // copied.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Set) {
                // SharedPreferences stores only string sets, so this unchecked cast holds for the
                // values it returns.
                editor.putStringSet(key, (Set<String>) value);
            }
        }
        editor.apply();
    }

    /**
     * Tries the app's own details page and returns on success; if no activity handles it or the
     * start is refused, it falls back to the general settings page, and if that also fails it
     * shows a toast asking the user to find the app by hand.
     */
    public static void openAppSettings(final Activity activity) {
        final Intent detailsIntent
                = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(detailsIntent);
            return;
        } catch (final ActivityNotFoundException | SecurityException ignored) {
            // 退到系统设置总页。
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        } catch (final ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(activity, "请手动打开系统设置，找到阳光语音的应用信息。",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing power service yields false, so it counts as not exempt.
     */
    public static boolean isBatteryOptimizationIgnored(final Context context) {
        final PowerManager manager
                = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return manager != null && manager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * The switch is read from preferences on every call rather than cached; a null UserManager is
     * treated as an unlocked user.
     */
    public static boolean isDiagnosticsEnabled(final Context context) {
        final UserManager userManager
                = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // 用户尚未解锁时，从设备保护存储读取开关。
        final Context storageContext =
                userManager == null || userManager.isUserUnlocked()
                        ? context : context.createDeviceProtectedStorageContext();
        return storageContext.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
                .getBoolean(ENABLED_KEY, false);
    }

    public static void logError(final Context context, final String tag, final String message,
                                final Exception exception) {
        if (isDiagnosticsEnabled(context)) {
            Log.e(tag, message, exception);
        }
    }

    public static void logInfo(final Context context, final String tag, final String message) {
        if (isDiagnosticsEnabled(context)) {
            Log.i(tag, message);
        }
    }

    public static void logWarning(final Context context, final String tag, final String message,
                                  final Exception exception) {
        if (isDiagnosticsEnabled(context)) {
            Log.w(tag, message, exception);
        }
    }

    /**
     * Writes one line under the SunshineLifecycle tag: component and event, then pid, PSS in KiB,
     * available memory, low-memory flag, screen interactivity, keyguard state and the default TTS
     * engine.
     */
    public static void logLifecycle(final Context context, final String component, final String event) {
        if (!isDiagnosticsEnabled(context)) {
            return;
        }
        final ActivityManager activityManager
                = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final PowerManager powerManager
                = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final KeyguardManager keyguardManager
                = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Without an ActivityManager the MemoryInfo keeps its defaults, logged as availMem=0
        // lowMemory=false.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        String defaultTts;
        // A failed read is logged as a marker naming the exception class, for example
        // <unreadable:SecurityException>, instead of dropping the line.
        try {
            defaultTts = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.TTS_DEFAULT_SYNTH);
        } catch (final RuntimeException ex) {
            defaultTts = "<unreadable:" + ex.getClass().getSimpleName() + ">";
        }
        Log.i("SunshineLifecycle",
                "component=" + component
                        + " event=" + event
                        + " pid=" + android.os.Process.myPid()
                        + " pssKiB=" + Debug.getPss()
                        + " availMem=" + memoryInfo.availMem
                        + " lowMemory=" + memoryInfo.lowMemory
                        + " interactive="
                        + (powerManager != null && powerManager.isInteractive())
                        + " keyguard="
                        + (keyguardManager != null && keyguardManager.isKeyguardLocked())
                        + " defaultTts=" + defaultTts);
    }

    /**
     * Cap of 2,097,152 bytes kept from each exported stream; buildReport also trims the whole
     * report to twice this many characters.
     */
    private static final int MAX_EXPORTED_LOG_BYTES = 2 * 1024 * 1024;

    /**
     * Reads the stream to its end but keeps only the first MAX_EXPORTED_LOG_BYTES bytes, decoded
     * as UTF-8; data past the cap is read and discarded, so the source is still drained to end of
     * stream.
     */
    public static String readLimited(final InputStream input) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream(
                Math.min(MAX_EXPORTED_LOG_BYTES, 32768));
        int copied = 0;
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // With 2,097,000 bytes already copied and 8192 read, allowed is 152; once the cap is
            // reached it stays 0.
            final int allowed = Math.min(read, Math.max(0, MAX_EXPORTED_LOG_BYTES - copied));
            if (allowed > 0) {
                output.write(buffer, 0, allowed);
                copied += allowed;
            }
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Failures in either log source become a line of text in the report instead of an exception.
     */
    public static String buildReport(final Context context) {
        final StringBuilder report = new StringBuilder();
        report.append("Sunshine AiSound diagnostics\n");
        report.append("package=").append(context.getPackageName())
                .append(" sdk=").append(Build.VERSION.SDK_INT)
                .append(" pid=").append(android.os.Process.myPid()).append('\n');
        report.append("diagnosticsEnabled=").append(isDiagnosticsEnabled(context)).append("\n\n");
        report.append("=== complete logcat (all buffers) ===\n");
        String logcatText;
        try {
            // 全量导出完整日志；诊断开关只控制应用自身额外写出的日志。
            final Process logcat = new ProcessBuilder("logcat", "-b", "all",
                    "-d", "-v", "threadtime").redirectErrorStream(true).start();
            logcatText = readLimited(logcat.getInputStream());
            // readLimited has already read logcat's output to the end; the process then gets 5
            // seconds to exit before it is killed.
            if (!logcat.waitFor(5, TimeUnit.SECONDS)) {
                logcat.destroyForcibly();
            }
        } catch (final Exception ex) {
            logcatText = "logcat unavailable: " + ex + '\n';
        }
        report.append(logcatText);
        report.append("\n=== engine.log tail ===\n");
        final File engineLog = new File(context.getFilesDir(), "engine.log");
        String engineLogText;
        if (!engineLog.isFile()) {
            engineLogText = "engine.log unavailable\n";
        } else {
            try (FileInputStream input = new FileInputStream(engineLog)) {
                // Skips all but the last MAX_EXPORTED_LOG_BYTES bytes, so a 5 MiB file skips 3
                // MiB; skip may move less than asked, hence the loop, which stops when it makes no
                // progress.
                for (long skipped, toSkip = Math.max(0L, engineLog.length()
                        - MAX_EXPORTED_LOG_BYTES); toSkip > 0L; toSkip -= skipped) {
                    skipped = input.skip(toSkip);
                    if (skipped <= 0L) {
                        break;
                    }
                }
                engineLogText = readLimited(input);
            } catch (final IOException ex) {
                engineLogText = "engine.log unavailable: " + ex + '\n';
            }
        }
        report.append(engineLogText);
        // length counts chars, so the cap is 4,194,304 characters, not bytes.
        if (report.length() > MAX_EXPORTED_LOG_BYTES * 2) {
            report.setLength(MAX_EXPORTED_LOG_BYTES * 2);
        }
        return report.toString();
    }

    /**
     * These ApplicationExitInfo constants exist only from API 30, so older devices always get
     * unknown; an unlisted code such as 99 becomes reason-99.
     */
    public static String exitReasonName(final int reason) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "unknown";
        }
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return "anr";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "crash-native";
            case ApplicationExitInfo.REASON_CRASH:
                return "crash";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "dependency-died";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "excessive-resource-usage";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "initialization-failure";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "low-memory";
            case ApplicationExitInfo.REASON_OTHER:
                return "other";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "permission-change";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "user-requested";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "user-stopped";
            default:
                return "reason-" + reason;
        }
    }
}
