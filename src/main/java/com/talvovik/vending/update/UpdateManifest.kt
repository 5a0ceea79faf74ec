package com.talvovik.vending.update

/**
 * 更新清单。
 */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sizeBytes: Long,
    val sha256: String,
    /** 更新日志。 */
    val notes: String,
    val force: Boolean,
)
