/*
 * Robolectric tests of SettingsActivity covering startup status, preview, stored speech defaults,
 * engine controls built from a schema, tabs, settings shortcuts, switches, the licence dialog, the
 * diagnostics export and the lifecycle hooks. Views are found by button text, content description
 * or spinner label through a recursive search of the window. User input is simulated by calling
 * the slider and spinner listeners directly. await runs the main looper while the screen's
 * background threads finish, so anything they post gets handled before assertions.
 */
package org.peldevia.aisound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /** A package manager that refuses component changes while refuse is set. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class RefusingPackageManager extends ShadowApplicationPackageManager {
        /**
         * Static, so that a test can set it around a single call; the test resets it in a finally
         * block so later calls are not refused.
         */
        static boolean refuse;

        @Implementation
        @Override
        protected void setComponentEnabledSetting(ComponentName name, int state, int flags) {
            // Thrown before delegating, so a refused change leaves the component state untouched.
            if (refuse) throw new SecurityException("refused");
            super.setComponentEnabledSetting(name, state, flags);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 30 s and idles the main looper each round, so work posted
        // from background threads runs.
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.nanoTime() < end);
            // Without idling, results posted back to the main thread would never run and done
            // would stay false.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String status(SettingsActivity activity) {
        return activity.statusText.getText().toString();
    }

    /**
     * Opens the screen with nativeLibraryDir at dir and waits until its startup thread has prepared
     * the runtime or failed. The screen binds no channel, so TestHost's channel services are not
     * built (each would leave a warm worker running).
     */
    private static ActivityController<SettingsActivity> open(String dir) throws InterruptedException {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir;
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        // Startup is over once a TextToSpeech exists or the status shows the failure prefix.
        await(() -> activity.textToSpeech != null || status(activity).startsWith("语音准备失败："));
        return controller;
    }

    private static SettingsActivity screen() throws InterruptedException {
        return open(TestHost.STUBS).get();
    }

    // A button by its text, a slider by its description, a list by its label.
    private static View find(View view, String name) {
        // Matches a Button's text, a view's content description or a DescribedSpinner's label.
        // String.valueOf turns a missing description into "null". The search is depth-first and
        // returns the first match.
        if (view instanceof Button && name.equals(((Button) view).getText().toString())
                || name.equals(String.valueOf(view.getContentDescription()))
                || view instanceof DescribedSpinner && name.equals(((DescribedSpinner) view).label)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(SettingsActivity activity, String name) {
        return find(activity.getWindow().getDecorView(), name);
    }

    private static void slide(SeekBar bar, int progress) {
        // Calls the registered listener with fromUser true, as a drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private static void select(Spinner spinner, int position) {
        // Calls the selection listener directly, with the position also used as the id.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void startupReportsFailureOrReadiness() throws Exception {
        // No decoder where nativeLibraryDir points: the runtime cannot be unpacked.
        SettingsActivity failed = open(RuntimeEnvironment.getApplication().getCacheDir().getPath()).get();
        assertTrue(status(failed).startsWith("语音准备失败："));
        assertFalse(failed.previewButton.isEnabled());

        SettingsActivity activity = screen();
        // The engine's init callback is fired by hand, and only then does the screen report
        // readiness and enable preview.
        shadowOf(activity.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("离线语音已就绪。", status(activity));
        assertTrue(activity.previewButton.isEnabled());
    }

    @Test
    public void previewSpeaksWithTheChosenVoiceAndShowsProgress() throws Exception {
        SettingsActivity activity = screen();
        ShadowTextToSpeech tts = shadowOf(activity.textToSpeech);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Registers the voice with the shadow engine so that it can be found when preview runs.
        ShadowTextToSpeech.addVoice(new Voice("sunshine.catherine", Locale.US, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, null));
        // Spinner position 2 is the voice named sunshine.catherine, as the resolved voiceName in
        // the defaults test also shows.
        activity.voiceSpinner.setSelection(2);
        activity.previewInput.setText("Good morning");
        activity.previewButton.performClick();
        assertEquals("Good morning", tts.getLastSpokenText());
        assertEquals("sunshine.catherine", tts.getCurrentVoice().getName());
        find(activity, "停止").performClick();
        assertTrue(tts.isStopped());
        tts.getUtteranceProgressListener().onStart("preview");
        assertEquals("正在朗读…", status(activity));
        tts.getUtteranceProgressListener().onDone("preview");
        assertEquals("朗读完成。", status(activity));

        // Position 0 names a voice the shadow engine does not offer, so preview reports that the
        // voice is missing instead of speaking.
        activity.voiceSpinner.setSelection(0);
        activity.previewButton.performClick();
        assertEquals("当前语音服务未提供所选发音人，请刷新后重试。", status(activity));
    }

    @Test
    public void speechDefaultsAreStoredAndResolved() throws Exception {
        SettingsActivity activity = screen();
        // Moves the three speech sliders. With forcing on, they resolve as 70 to rate 280, 30 to
        // pitch 60 and 40 to volume 40, and the request's rate 100 is overridden.
        int[] moves = {70, 30, 40};
        for (int i = 0; i < 3; i++) slide(activity.speechSliders[i], moves[i]);
        ((CompoundButton) find(activity, "强制使用本应用设置")).setChecked(true);
        // The force switch refreshes the views from the stored values.
        assertEquals(70, activity.speechSliders[0].getProgress());
        // Choosing position 2 stores Voice 2, which resolves to the voiceName sunshine.catherine.
        select(activity.voiceSpinner, 2);
        SharedPreferences stored = activity.getSharedPreferences("speech-defaults", 0);
        assertEquals(1, stored.getInt("ForceDefaults", 0));
        assertEquals(2, stored.getInt("Voice", 0));
        Bundle request = new Bundle();
        request.putInt("rate", 100);
        Bundle resolved = activity.speechDefaults.resolve(request, true);
        assertEquals(280, resolved.getInt("rate"));
        assertEquals(60, resolved.getInt("pitch"));
        assertEquals("sunshine.catherine", resolved.getString("voiceName"));
        assertEquals(40, resolved.getInt(SunshineTtsService.VOLUME_PARAMETER));

        // Turning volume off stores 0, disables the volume slider and makes the resolved volume
        // 100, even with a null request.
        activity.volumeSwitch.setChecked(false);
        assertEquals(0, stored.getInt("VolumeEnabled", 1));
        assertFalse(activity.speechSliders[2].isEnabled());
        assertEquals(100, activity.speechDefaults.resolve(null, true).getInt(SunshineTtsService.VOLUME_PARAMETER));
    }

    @Test
    public void engineControlsFollowTheSchema() throws Exception {
        SettingsActivity activity = screen();
        // Every control label in the schema must appear somewhere on the screen.
        JSONArray schema = new Controls(activity).definitions;
        for (int i = 0; i < schema.length(); i++) {
            assertTrue(find(activity, schema.getJSONObject(i).getString("label")) != null);
        }
        CompoundButton loud = (CompoundButton) find(activity, "响度增强");
        SeekBar gain = (SeekBar) find(activity, "增强幅度");
        // The gain slider is enabled only while the loudness switch is on.
        assertFalse(gain.isEnabled());
        loud.setChecked(true);
        assertTrue(gain.isEnabled());
        slide(gain, 30);
        // Position 2 of the word-gap list is stored as the value 10.
        select((Spinner) find(activity, "词间停顿"), 2);
        SharedPreferences speech = activity.getSharedPreferences("speech", 0);
        assertEquals(1, speech.getInt("LoudVolume", 0));
        assertEquals(30, speech.getInt("LoudGain", 0));
        assertEquals(10, speech.getInt("WordGap", 0));
        loud.setChecked(false);
        assertFalse(gain.isEnabled());
        assertEquals(0, speech.getInt("LoudVolume", 1));
    }

    @Test
    public void tabsShowOnePageAndRestoreItsScroll() throws Exception {
        SettingsActivity activity = screen();
        ScrollView[] pages = activity.tabPages;
        // Idling lets the screen's posted work for the newly shown page run before the scroll
        // position is set.
        activity.tabButtons[1].setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        pages[1].scrollTo(0, 40);
        activity.tabButtons[2].setChecked(true);
        assertEquals(View.GONE, pages[0].getVisibility());
        assertEquals(View.GONE, pages[1].getVisibility());
        assertEquals(View.VISIBLE, pages[2].getVisibility());
        // The scroll is cleared while the page is hidden, so getting 40 back shows the screen
        // saved and restored it.
        pages[1].scrollTo(0, 0);
        activity.tabButtons[1].setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, pages[1].getScrollY());

        activity.tabButtons[2].setChecked(true);
        // DPAD right on tab 2 moves the selection to tab 0, which becomes the only visible page.
        activity.tabButtons[2].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, activity.currentTab);
        assertEquals(View.VISIBLE, pages[0].getVisibility());
        assertEquals(View.GONE, pages[2].getVisibility());
    }

    @Test
    public void shortcutsStartTheirIntentOrFallback() throws Exception {
        SettingsActivity activity = screen();
        // Each shortcut first tries the intent in first; the matching entry in fallback is used
        // only when that one cannot be started.
        String[] buttons = {"系统文字转语音设置", "电池优化", "应用详情"};
        String[] first = {"com.android.settings.TTS_SETTINGS", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS};
        String[] fallback = {Settings.ACTION_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                Settings.ACTION_SETTINGS};
        for (int i = 0; i < 3; i++) {
            find(activity, buttons[i]).performClick();
            assertEquals(first[i], shadowOf(activity).getNextStartedActivity().getAction());
        }
        // The manufacturer value decides which explanation the dialog shows and which intent its
        // positive button starts.
        ShadowBuild.setManufacturer("Xiaomi");
        find(activity, "自启动与后台运行").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("后台自启动"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the intent that the dialog click posted be started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("miui.intent.action.OP_AUTO_START", shadowOf(activity).getNextStartedActivity().getAction());
        ShadowBuild.setManufacturer("HUAWEI");
        find(activity, "自启动与后台运行").performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("应用启动管理"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Only the fallbacks resolve now.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String action : new String[] {Settings.ACTION_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.android.settings";
            info.activityInfo.name = action;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
        for (int i = 0; i < 3; i++) {
            find(activity, buttons[i]).performClick();
            assertEquals(fallback[i], shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    @Config(shadows = RefusingPackageManager.class)
    public void switchesStoreAndApplyTheirState() throws Exception {
        SettingsActivity activity = screen();
        // Registers an app task so that the hide-overview switch has a task to exclude from
        // recents.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(activity.getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
        for (String name : new String[] {"保持全部通道预热", "诊断日志", "在最近任务中隐藏"}) {
            ((CompoundButton) find(activity, name)).setChecked(true);
        }
        assertTrue(activity.getSharedPreferences("speech-channels", 0).getBoolean("keep-all-channels-warm", false));
        assertTrue(activity.getSharedPreferences("diagnostics", 0).getBoolean("logging-enabled", false));
        assertTrue(activity.preferences.getBoolean("hide-overview", false));
        assertTrue(shadowOf(task).isExcludedFromRecents());

        ComponentName launcher = new ComponentName(activity, "org.peldevia.aisound.Launcher");
        assertTrue(activity.launcherSwitch.isChecked());
        // Unchecking disables the launcher component through the package manager.
        activity.launcherSwitch.setChecked(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                activity.getPackageManager().getComponentEnabledSetting(launcher));
        RefusingPackageManager.refuse = true;
        try {
            // The refused change must flip the switch back to off and show the retry toast.
            activity.launcherSwitch.setChecked(true);
        } finally {
            RefusingPackageManager.refuse = false;
        }
        assertFalse(activity.launcherSwitch.isChecked());
        assertEquals("无法更改桌面图标，请重试。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licencesShowTheChosenText() throws Exception {
        SettingsActivity activity = screen();
        // Item i of the licence list must show licenses/names[i] exactly, and that text must name
        // components[i].
        String[] names = {"NOTICE.txt", "COPYING.LIB", "Box64-LICENSE", "XZ-Embedded-COPYING"};
        String[] components = {"Box64", "Wine", "Box64", "XZ Embedded"};
        for (int i = 0; i < names.length; i++) {
            find(activity, "开源许可").performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            ScrollView view = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            String text = ((TextView) view.getChildAt(0)).getText().toString();
            assertEquals(Controls.read(activity, "licenses/" + names[i]), text);
            assertTrue(text.contains(components[i]));
        }
    }

    @Test
    public void diagnosticsExportIsSharedReadOnly() throws Exception {
        SettingsActivity activity = screen();
        Button export = (Button) find(activity, "导出诊断日志");
        // Export runs in the background and keeps the button disabled until it is done; await
        // waits for it to be enabled again.
        export.performClick();
        assertFalse(export.isEnabled());
        await(export::isEnabled);
        assertEquals("已打开分享面板。", status(activity));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The log travels inside a chooser, as a stream extra of the wrapped send intent.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://org.peldevia.aisound.diagnostics/sunshine-diagnostics.log", uri.toString());
        // The provider is registered here so that the content URI can be opened.
        Robolectric.setupContentProvider(DiagnosticsProvider.class, "org.peldevia.aisound.diagnostics");
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream input = resolver.openInputStream(uri)) {
            assertTrue(new String(input.readAllBytes(), StandardCharsets.UTF_8).startsWith("Sunshine AiSound diagnostics"));
        }
        // Opening the URI for writing is refused with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "w"));
    }

    @Test
    public void leavingMirrorsPreferencesAndClosingShutsTheEngine() throws Exception {
        ActivityController<SettingsActivity> controller = open(TestHost.STUBS);
        SettingsActivity activity = controller.get();
        String[] names = {"speech-defaults", "speech", "speech-channels", "diagnostics"};
        // Marks each preferences file; pausing and stopping must copy all four into
        // device-protected storage.
        for (String name : names) activity.getSharedPreferences(name, 0).edit().putInt("mark", 7).apply();
        controller.pause().stop();
        Context device = activity.createDeviceProtectedStorageContext();
        for (String name : names) assertEquals(name, 7, device.getSharedPreferences(name, 0).getInt("mark", 0));
        // The engine is captured before destroy so that its shutdown can be checked afterwards.
        TextToSpeech tts = activity.textToSpeech;
        controller.destroy();
        assertTrue(activity.destroyed);
        assertTrue(shadowOf(tts).isShutdown());
    }
}
