/*
 * Wraps ActivityManager's historical exit-reason query for one package; pid 0 matches every
 * process of that package.
 */
package org.peldevia.aisound;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

public abstract class ExitReasons {
    /** 读取指定包最近的进程退出记录，最多5条。 */
    public static List<ApplicationExitInfo> getExitReasons(ActivityManager manager, String packageName) {
        return manager.getHistoricalProcessExitReasons(packageName, 0, 5);
    }
}
