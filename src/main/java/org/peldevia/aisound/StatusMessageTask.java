/*
 * Sets the owning listener's activity status text from a code: 2 started, 1 done, 0 stopped, and
 * any other code gives the failure message.
 */
package org.peldevia.aisound;

public final class StatusMessageTask implements Runnable {
    public final int message;
    public final UiUtteranceListener owner;

    public StatusMessageTask(UiUtteranceListener owner, int message) {
        this.message = message;
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.activity.showStatus(switch (message) {
            case 2 -> "正在朗读…";
            case 1 -> "朗读完成。";
            case 0 -> "已停止。";
            default -> "朗读失败，请重试。";
        });
    }
}
