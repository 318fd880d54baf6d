/*
 * Dispatches taps on the settings screen by a mode fixed at construction. Mode 0 previews the
 * chosen voice through the activity's TextToSpeech and mode 4 stops speech. Modes 1, 5 and the
 * default show explanatory dialogs, and mode 3 opens a license list handled by
 * LicenseDialogListener. Modes 2, 6 and 7 open system settings, trying intents in order and
 * falling back when one cannot start. Failures are reported through the activity's status line or
 * a toast rather than thrown.
 */
package org.peldevia.aisound;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;
import java.util.Set;

public final class SettingsClickHandler implements View.OnClickListener {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsClickHandler(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case 0:
            // Before the engine has been created the tap does nothing.
            if (activity.textToSpeech == null) return;
            int selected = activity.voiceSpinner.getSelectedItemPosition();
            // The spinner position is clamped into VOICE_NAMES, so INVALID_POSITION (-1) becomes 0
            // and an index past the end becomes the last name.
            selected = Math.max(0, Math.min(selected, SunshineTtsService.VOICE_NAMES.length - 1));
            String name = SunshineTtsService.VOICE_NAMES[selected];
            Voice match = null;
            Set<Voice> voices = activity.textToSpeech.getVoices();
            if (voices == null) {
                activity.showStatus("暂时无法获取发音人，请重试。");
                break;
            }
            // Voices are matched by exact name, and the first match wins.
            for (Voice voice : voices) {
                if (voice.getName().equals(name)) {
                    match = voice;
                    break;
                }
            }
            if (match == null) {
                activity.showStatus("当前语音服务未提供所选发音人，请刷新后重试。");
                break;
            }
            // The voice is set again on every tap, so the preview follows the current spinner
            // choice.
            if (activity.textToSpeech.setVoice(match) != TextToSpeech.SUCCESS) {
                activity.showStatus("所选发音人暂时无法使用，请重试。");
                break;
            }
            // QUEUE_FLUSH drops any preview still playing so only the newest text is spoken; the
            // utterance id is "preview".
            if (activity.textToSpeech.speak(activity.previewInput.getText().toString(), TextToSpeech.QUEUE_FLUSH,
                    new Bundle(), "preview") != TextToSpeech.SUCCESS)
                activity.showStatus("试听未能开始，请重试。");
            break;
        case 1:
            new AlertDialog.Builder(activity).setTitle("音量与调用方规则")
                .setMessage("未强制时：音量为本应用基准音量乘以调用方比例。例如基准 60、调用方 50%，实际为 30。语速、语调和发音人由调用方指定值优先。\n"
                + "\n强制时：只使用本应用设置。\n"
                + "\n音量 0 为静音；关闭音量控制时，基准按 100 计算。修改从下一次朗读生效。")
                .setPositiveButton("知道了", null).show();
            break;
        case 2:
            // The speech settings screen is tried first, then general settings. The first one that
            // starts ends the handler, and the toast appears only when both fail.
            Intent[] intents = {new Intent("com.android.settings.TTS_SETTINGS"),
                new Intent(Settings.ACTION_SETTINGS)};
            for (Intent intent : intents) {
                try {
                    // Both a missing activity and a permission refusal move on to the next intent.
                    activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException ignored) {
                } catch (SecurityException ignored) {
                }
            }
            Toast.makeText(activity, "无法打开系统语音设置，请在设置中搜索“文字转语音”。",
                Toast.LENGTH_LONG).show();
            break;
        case 3:
            // The item order here must match the file array in LicenseDialogListener, which
            // indexes by position.
            new AlertDialog.Builder(activity).setTitle("开源许可与组件说明").setItems(new String[] {
                "组件与源码说明",
                "Wine / Hangover 许可",
                "Box64 许可",
                "XZ Embedded 许可"
            }, new LicenseDialogListener(activity)).show();
            break;
        case 4:
            if (activity.textToSpeech != null) activity.textToSpeech.stop();
            break;
        case 5:
            new AlertDialog.Builder(activity).setTitle("性能统计说明")
                .setMessage("内存统计包含阳光语音及原生语音进程，按比例分摊共享内存（PSS），单位为 MiB。CPU 为全部处理器总容量的占用比例，100% 表示全部核心满载。\n"
                + "\n当天平均按实际采样时长加权；仅统计页面或语音服务运行期间，未运行和深度休眠的时段不计入。短暂进程和采样间的波动可能未被捕获，数值为估算。\n"
                + "\n页面可见时约 2 秒刷新，后台约 30 秒采样；关闭“后台性能采样”后完全停止。数据保存在本机，每分钟保存及停止监测时保存，跨天自动重新统计。"
                ).setPositiveButton("知道了", null).show();
            break;
        case 6:
            // If the app is not yet exempt, the direct exemption request is tried first. If that
            // cannot start, or the app is already exempt, the battery optimization list opens, and
            // the app's own settings page is the last fallback.
            if (!Diagnostics.isBatteryOptimizationIgnored(activity)) {
                Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + activity.getPackageName()));
                try {
                    activity.startActivity(request);
                    return;
                } catch (ActivityNotFoundException ignored) {
                } catch (SecurityException ignored) {
                }
            }
            Intent settings = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            try {
                activity.startActivity(settings);
            } catch (ActivityNotFoundException ignored) {
                Diagnostics.openAppSettings(activity);
            } catch (SecurityException ignored) {
                Diagnostics.openAppSettings(activity);
            }
            break;
        case 7:
            Diagnostics.openAppSettings(activity);
            break;
        default:
            // The manufacturer is lowercased with Locale.ROOT so matching does not depend on the
            // device language.
            String brand = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
            // Three brand substrings select the first hint and also set the flag passed to
            // AutoStartClickListener. One further brand gets its own hint, and every other device
            // gets the generic one.
            boolean vendorSettingsHint = brand.contains("xiaomi") || brand.contains("redmi")
                || brand.contains("poco");
            String vendorHint = vendorSettingsHint
                ? "在系统设置中找到应用管理或权限管理，开启阳光语音的后台自启动，并将省电策略设为无限制。"
                : brand.contains("huawei")
                ? "在系统设置中搜索“应用启动管理”，找到阳光语音，关闭自动管理，手动允许自启动、关联启动和后台活动。"
                : "在系统设置或手机管家中找到阳光语音，允许后台活动，并查找自启动或启动管理选项。不同机型名称可能不同；部分系统没有单独的自启动开关。";
            // The positive button hands off to AutoStartClickListener; cancel only closes the
            // dialog.
            new AlertDialog.Builder(activity).setTitle("自启动与后台运行")
                .setMessage(vendorHint + "\n\n如需避免一键清理，可在最近任务中锁定本应用。设置后返回即可，不会显示常驻通知。")
                .setPositiveButton("前往设置", new AutoStartClickListener(vendorSettingsHint, activity))
                .setNegativeButton("取消", null).show();
            break;
        }
    }
}
