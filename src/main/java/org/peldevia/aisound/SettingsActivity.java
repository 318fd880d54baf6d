/*
 * Builds the settings screen entirely in code in onCreate, then starts a background thread that
 * prepares the offline voice. The three build methods fill one page each and wire each control to
 * a listener class, which gets this activity, or the engine Controls, and a number that picks its
 * action. Those listeners reach back through the public fields and the public methods at the end.
 * onStart and onStop attach the screen to the performance monitor and release it, and onStop also
 * copies preferences to device-protected storage.
 */
package org.peldevia.aisound;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings screen, built in code: one status line over a row of three tabs, each showing one
 * scrolling page (0 speech, 1 engine and system, 2 performance).
 */
public final class SettingsActivity extends Activity {
    // Preview samples: the English one for voice 2, the Chinese one for the others.
    private static final String CHINESE_PREVIEW = "你好，这是阳光语音的试听。";
    private static final String ENGLISH_PREVIEW = "Hello, this is a preview of the offline voice.";
    // The speech sliders, in the order of speechSliders.
    private static final String[] SPEECH_KEYS = {"Rate", "Pitch", "Volume"};

    /**
     * Shut down in onDestroy when it has been created.
     */
    public TextToSpeech textToSpeech;
    /**
     * Volatile so a background thread sees that the activity has been destroyed.
     */
    public volatile boolean destroyed;
    public EditText previewInput;
    public Button previewButton;
    public Spinner voiceSpinner;
    public int currentTab;
    public final ScrollView[] tabPages = new ScrollView[3];
    /**
     * One slot per page, indexed like tabPages.
     */
    public final int[] tabScrollPositions = new int[3];
    public final RadioButton[] tabButtons = new RadioButton[3];
    public CompoundButton launcherSwitch;
    public boolean updatingLauncherSwitch;
    public CompoundButton overviewSwitch;
    public boolean updatingOverviewSwitch;
    public SharedPreferences preferences;
    public SpeechDefaults speechDefaults;
    public TextView performanceCurrentText;
    public TextView performanceAverageText;
    public TextView statusText;
    public final SeekBar[] speechSliders = new SeekBar[3];
    public CompoundButton volumeSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same "appearance" file PerformanceMonitor reads for the sampling switch.
        preferences = getSharedPreferences("appearance", Context.MODE_PRIVATE);
        speechDefaults = new SpeechDefaults(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, root));
        RadioGroup tabs = new RadioGroup(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        String[] tabNames = {"语音", "引擎与系统", "性能"};
        for (int i = 0; i < 3; i++) {
            // RadioGroup gives each button an id, which keeps exactly one tab checked.
            tabButtons[i] = new RadioButton(this);
            tabButtons[i].setText(tabNames[i]);
            tabButtons[i].setOnCheckedChangeListener(new TabSelectListener(this, i));
            tabButtons[i].setOnKeyListener(new RadioKeyListener(this, i));
            tabs.addView(tabButtons[i]);
        }
        root.addView(tabs);
        statusText = new TextView(this);
        // A screen reader announces each new status without moving focus.
        statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(statusText);
        LinearLayout[] pages = new LinearLayout[3];
        for (int i = 0; i < 3; i++) {
            pages[i] = new LinearLayout(this);
            pages[i].setOrientation(LinearLayout.VERTICAL);
            tabPages[i] = new ScrollView(this);
            tabPages[i].addView(pages[i]);
            // Height 0 with weight 1 lets the pages share the height left under the tabs and the
            // status line.
            root.addView(tabPages[i], new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        // The pages exist before the first tab is checked, since that check changes their
        // visibility.
        buildSpeechPage(pages[0]);
        buildSystemPage(pages[1]);
        buildPerformancePage(pages[2]);
        // Checking the first tab runs TabSelectListener, which hides the other two pages.
        tabButtons[0].setChecked(true);
        setContentView(root);
        // Each launch may start a new task, so the stored choice is applied again.
        setHideOverview(preferences.getBoolean("hide-overview", false));
        showStatus("正在准备离线语音…");
        // Preview stays disabled until TtsInitListener enables it.
        new Thread(new StartupRunnable(this, 0), "runtime-prepare").start();
    }

    private void buildSpeechPage(LinearLayout page) {
        addLabel(page, "发音人");
        voiceSpinner = new DescribedSpinner(this, "发音人", "");
        // The order follows SunshineTtsServiceBase.voiceNames: the position is the stored Voice.
        voiceSpinner.setAdapter(adapter(Arrays.<CharSequence>asList(
                "晓燕 · 普通话", "晓美 · 粤语", "Catherine · 英语", "双语 · 中英混读")));
        // The stored Voice is the list position: Voice 2 selects the third entry.
        voiceSpinner.setSelection(speechDefaults.value("Voice"));
        voiceSpinner.setOnItemSelectedListener(new VoiceSpinnerListener(this));
        page.addView(voiceSpinner);
        previewInput = new EditText(this);
        previewInput.setHint("试听文字");
        page.addView(previewInput);
        // The number passed to SettingsClickHandler picks which action this button runs.
        previewButton = addButton(page, "试听", new SettingsClickHandler(this, 0));
        previewButton.setEnabled(false);
        addButton(page, "停止", new SettingsClickHandler(this, 4));
        String[] titles = {"语速", "语调", "音量"};
        for (int i = 0; i < 3; i++) {
            // The volume switch sits right above the volume slider.
            if (i == 2) volumeSwitch = addSwitch(page, "音量控制", speechDefaults.value("VolumeEnabled") == 1, null);
            // Range 0 to 100 with base 0, so the value label shows the stored number as it is.
            speechSliders[i] = addSlider(page, titles[i], 100, speechDefaults.value(SPEECH_KEYS[i]), 0,
                    new ValueHolder(this, SPEECH_KEYS[i], 0));
        }
        // The slider starts disabled when volume control is off.
        speechSliders[2].setEnabled(volumeSwitch.isChecked());
        volumeSwitch.setOnCheckedChangeListener(new VolumeToggleListener(this, speechSliders[2]));
        addSwitch(page, "强制使用本应用设置", speechDefaults.value("ForceDefaults") == 1,
                new SettingToggleListener(this, 1));
        addButton(page, "音量与调用方规则", new SettingsClickHandler(this, 1));
    }

    private void buildSystemPage(LinearLayout page) {
        addLabel(page, "引擎设置");
        // If Controls cannot be read, an error line stands in for the engine controls and the rest
        // of the page still builds.
        try {
            addEngineControls(page, new Controls(this));
        } catch (IOException | JSONException e) {
            addLabel(page, "无法读取引擎设置：" + e.getMessage());
        }
        addLabel(page, "系统");
        addButton(page, "系统文字转语音设置", new SettingsClickHandler(this, 2));
        addButton(page, "电池优化", new SettingsClickHandler(this, 6));
        addButton(page, "应用详情", new SettingsClickHandler(this, 7));
        addButton(page, "自启动与后台运行", new SettingsClickHandler(this, 8));
        addSwitch(page, "保持全部通道预热", getSharedPreferences("speech-channels", Context.MODE_PRIVATE)
                .getBoolean("keep-all-channels-warm", false), new SettingToggleListener(this, 3));
        // DEFAULT counts as shown, so the switch is on until the launcher entry is explicitly
        // disabled.
        int launcher = getPackageManager().getComponentEnabledSetting(
                new ComponentName(this, getPackageName() + ".Launcher"));
        launcherSwitch = addSwitch(page, "显示桌面图标",
                launcher == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        || launcher == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                new SettingToggleListener(this, 4));
        overviewSwitch = addSwitch(page, "在最近任务中隐藏", preferences.getBoolean("hide-overview", false),
                new SettingToggleListener(this, 5));
        addSwitch(page, "诊断日志", Diagnostics.isDiagnosticsEnabled(this), new SettingToggleListener(this, 2));
        Button export = addButton(page, "导出诊断日志", null);
        // The export listener gets its own button, built without a listener first so it can be
        // passed in.
        export.setOnClickListener(new DiagnosticsExportClickListener(this, export));
        addButton(page, "开源许可", new SettingsClickHandler(this, 3));
    }

    /**
     * One view per schema entry. A switch's listener gets a one-slot array that its dependent
     * entry fills later, so the schema must list the gating switch before the control it gates.
     */
    private void addEngineControls(LinearLayout page, Controls controls) throws JSONException {
        Map<String, View> views = new HashMap<>();
        Map<String, View[]> dependents = new HashMap<>();
        for (int index = 0; index < controls.definitions.length(); index++) {
            JSONObject definition = controls.definitions.getJSONObject(index);
            String key = definition.getString("key");
            String label = definition.getString("label");
            // A slider spans 0 to max − min, shifted by min: min −10, max 10, value 3 gives max
            // 20, progress 13 and a label of 3.
            int value = controls.resolveValue(definition);
            int min = definition.getInt("min");
            View view;
            switch (definition.getString("kind")) {
            case "switch":
                View[] gated = new View[1];
                dependents.put(key, gated);
                view = addSwitch(page, label, value == 1, new PreferenceToggleListener(controls, key, gated));
                break;
            case "list":
                JSONArray values = definition.getJSONArray("values");
                JSONArray labels = definition.getJSONArray("labels");
                List<CharSequence> items = new ArrayList<>();
                int selected = 0;
                for (int i = 0; i < labels.length(); i++) {
                    items.add(labels.getString(i));
                    // With no matching value the first item stays selected.
                    if (values.getInt(i) == value) selected = i;
                }
                addLabel(page, label);
                Spinner spinner = new DescribedSpinner(this, label, "");
                spinner.setAdapter(adapter(items));
                spinner.setSelection(selected);
                spinner.setOnItemSelectedListener(new SpinnerPreferenceListener(controls, key, values, index));
                page.addView(spinner);
                view = spinner;
                break;
            default:
                view = addSlider(page, label, definition.getInt("max") - min, value - min, min,
                        new ValueHolder(controls, key, 1));
            }
            views.put(key, view);
            String gate = definition.optString("dependsOn");
            if (!gate.isEmpty()) {
                // Filling the switch's slot lets its listener reach this control; its enabled
                // state follows the switch's state now.
                dependents.get(gate)[0] = view;
                view.setEnabled(((CompoundButton) views.get(gate)).isChecked());
            }
        }
    }

    private void buildPerformancePage(LinearLayout page) {
        boolean sampling = preferences.getBoolean("background-performance-sampling", true);
        // Off, the texts carry the same wording SettingToggleListener gives them.
        performanceCurrentText = addLabel(page, sampling ? "正在统计…" : "性能采样已关闭");
        performanceAverageText = addLabel(page, sampling ? "" : "性能采样已关闭");
        addSwitch(page, "后台性能采样", sampling, new SettingToggleListener(this, 0));
        addButton(page, "统计说明", new SettingsClickHandler(this, 5));
        refreshPerformanceTab();
    }

    /**
     * Shared by every spinner on the screen: the plain platform layouts for the closed item and
     * the drop-down.
     */
    private NonAccessibleArrayAdapter adapter(List<CharSequence> items) {
        NonAccessibleArrayAdapter adapter = new NonAccessibleArrayAdapter(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private TextView addLabel(LinearLayout page, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setPadding(0, dp(8), 0, 0);
        page.addView(view);
        return view;
    }

    private Button addButton(LinearLayout page, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        page.addView(button);
        return button;
    }

    // The listener is attached after the initial state, so building stores nothing.
    private Switch addSwitch(LinearLayout page, String text, boolean checked,
                             CompoundButton.OnCheckedChangeListener listener) {
        Switch view = new Switch(this);
        view.setText(text);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(listener);
        page.addView(view);
        return view;
    }

    // The value label shows base + progress; the listener keeps it current.
    private SeekBar addSlider(LinearLayout page, String title, int max, int progress, int base,
                              ValueHolder binding) {
        addLabel(page, title);
        TextView value = addLabel(page, String.valueOf(base + progress));
        SeekBar bar = new SeekBar(this);
        bar.setContentDescription(title);
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(new ProgressPrefListener(value, base, binding));
        page.addView(bar);
        return bar;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start attaches again with a new listener; release in onStop removes it through the
        // same owner.
        PerformanceMonitor.get(this).acquire(this, new PerformanceStatusListener(this));
    }

    @Override
    protected void onStop() {
        // Released before the copies, so monitoring for this screen ends first; super.onStop runs
        // last.
        PerformanceMonitor.get(this).release(this);
        // The engine reads these copies before the first unlock, when normal storage is locked.
        Context deviceStorage = createDeviceProtectedStorageContext();
        for (String name : new String[] {"speech-defaults", "speech", "speech-channels", "diagnostics"}) {
            Diagnostics.copyPreferences(this, deviceStorage, name);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set before shutdown, so work on another thread can see the activity is gone.
        destroyed = true;
        if (textToSpeech != null) textToSpeech.shutdown();
        super.onDestroy();
    }

    public void showStatus(String text) {
        statusText.setText(text);
    }

    /**
     * With density 2.75, dp(8) gives 22 pixels.
     */
    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Shows the stored speech defaults again; the force switch calls this after it changes. */
    public void updateControls() {
        // Setting these fires the attached listeners as a user change would, though SeekBar
        // reports fromUser as false.
        for (int i = 0; i < 3; i++) speechSliders[i].setProgress(speechDefaults.value(SPEECH_KEYS[i]));
        volumeSwitch.setChecked(speechDefaults.value("VolumeEnabled") == 1);
        voiceSpinner.setSelection(speechDefaults.value("Voice"));
    }

    /** Puts the sample suited to the chosen voice in the preview field, never over typed text. */
    public void onVoiceChanged() {
        String text = previewInput.getText().toString();
        // Only an empty field or one still holding either sample is replaced.
        if (text.isEmpty() || text.equals(CHINESE_PREVIEW) || text.equals(ENGLISH_PREVIEW)) {
            previewInput.setText(voiceSpinner.getSelectedItemPosition() == 2 ? ENGLISH_PREVIEW : CHINESE_PREVIEW);
        }
    }

    /** The usage texts show only while background sampling is on. */
    public void refreshPerformanceTab() {
        int visibility = preferences.getBoolean("background-performance-sampling", true) ? View.VISIBLE : View.GONE;
        performanceCurrentText.setVisibility(visibility);
        performanceAverageText.setVisibility(visibility);
    }

    public void setHideOverview(boolean hide) {
        // Applies to every task of this app, not only the one showing this screen.
        for (ActivityManager.AppTask task : getSystemService(ActivityManager.class).getAppTasks()) {
            task.setExcludeFromRecents(hide);
        }
    }

    /** One decimal, in the root locale: 12.345 and " MiB" give "12.3 MiB". */
    public static String formatValue(double value, String suffix) {
        return String.format(Locale.ROOT, "%.1f", value) + suffix;
    }

    /** 3,900,000 ms gives "1 小时 5 分", 200,000 ms "3 分 20 秒", 20,000 ms "20 秒". */
    public static String formatDuration(long durationMs) {
        long seconds = durationMs / 1000;
        // The hour form drops the seconds: 3 900 s gives 1 hour and 3 900 / 60 % 60 = 5 minutes.
        if (seconds >= 3600) return seconds / 3600 + " 小时 " + seconds / 60 % 60 + " 分";
        if (seconds >= 60) return seconds / 60 + " 分 " + seconds % 60 + " 秒";
        return seconds + " 秒";
    }

    /** The spoken form of a percentage: 12.5 gives "百分之 12.5". */
    public static String speechPercent(double value) {
        return "百分之 " + formatValue(value, "");
    }
}
