/*
 * Builds the update-check address. configuredBase returns the configured URL, or the default check
 * API when none is set, and checkUrl appends the app key and current version unless the base is a
 * static .json manifest.
 */
package com.talvovik.vending.update

import com.talvovik.vending.core.config.AppConfig

/** 更新平台常量与 check 地址拼装。默认指向平台 check API，版本号由查询参数携带。 */
object UpdatePlatform {
    const val DEFAULT_CHECK_URL = "http://dl.vendor.example/index.php/api/update/check"

    /** 静态清单 URL。 */
    const val LEGACY_CHECK_URL = "https://docs.vendor.example/update/manifest.json"

    /**
     * 以 `.json` 结尾的静态清单地址原样返回；
     * 否则追加 `app_key=…&version_code=…` 查询参数。
     */
    fun checkUrl(base: String, currentVersionCode: Int): String {
        val trimmed = base.trim()
        // A query string after .json defeats this test, and parameters are then appended.
        if (trimmed.endsWith(".json", ignoreCase = true)) return trimmed
        // With a base ending in check?x=1 and version 12, the result ends in
        // ?x=1&app_key=…&version_code=12. Values are not URL-encoded.
        val sep = if (trimmed.contains("?")) "&" else "?"
        return "$trimmed${sep}app_key=$APP_KEY&version_code=$currentVersionCode"
    }

    const val APP_KEY = "YOUR_APP_KEY"
    const val BASE_URL = "http://dl.vendor.example"

    fun configuredBase(): String {
        val raw = AppConfig.string(AppConfig.Key.UPDATE_MANIFEST_URL).trim()
        // A value made only of whitespace also falls back to the default.
        return raw.ifEmpty { DEFAULT_CHECK_URL }
    }
}
