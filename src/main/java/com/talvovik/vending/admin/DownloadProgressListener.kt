/*
 * Turns downloaded and total byte counts into a percentage status line. It updates the activity
 * only when the whole-number percent changes.
 */
package com.talvovik.vending.admin

/** 下载进度回调：把已下载/总字节数换算成百分比显示在更新状态里。 */
internal class DownloadProgressListener(
    private val activity: RestockActivity,
) : (Long, Long) -> Unit {
    /**
     * Starting at -1 makes the first call always update, even at 0%.
     */
    private var lastPercent = -1

    override fun invoke(downloaded: Long, total: Long) {
        // A zero or unknown total shows 0%. For example, 512 of 2048 bytes gives 25.
        val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
        // 只在百分比变化时刷新状态栏，避免每批数据都触发一次 UI 更新。
        if (percent == lastPercent) return
        lastPercent = percent
        activity.setUpdateStatus("下载中：${percent}%（${activity.mb(downloaded)} / ${activity.mb(total)}）")
    }
}
