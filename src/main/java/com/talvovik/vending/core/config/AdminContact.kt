/*
 * Cleans, checks and formats the administrator's mobile number. normalize strips separators and
 * one country prefix. problem checks raw input against that normalized form. display groups a
 * valid number 3-4-4. configured runs the stored setting through normalize, so its result can go
 * straight to dialUri.
 */
package com.talvovik.vending.core.config

/**
 * 管理员联系方式：管理员手机号的归一化、校验、格式化显示，以及拼接拨号用的 `tel:` URI。
 *
 * 管理员手机号从 [AppConfig] 的 `ADMIN_PHONE` 读取；空字符串表示未配置。
 *
 * 这是纯逻辑层（只解析配置 + 拼 URI），不依赖任何 UI。
 */
object AdminContact {

    /** 中国大陆手机号：1 开头、第二位 3-9，共 11 位。 */
    private val MOBILE = Regex("^1[3-9]\\d{9}$")

    /** 输入里允许的字符集：数字、空白、连字符/横线、括号、加号。 */
    private val ALLOWED_RAW = Regex("^[\\d\\s+()\\-]+$")

    /**
     * 归一化：去掉首尾空白以及空格、横线、括号，再去掉前缀 `+86`，
     * 或在长度超过 11 位时去掉前缀 `86`。
     */
    fun normalize(raw: String): String {
        var s = raw.trim()
            .replace(" ", "")
            .replace("-", "")
            .replace("(", "")
            .replace(")", "")
        // Only one prefix is removed, and "+86" is tested first. "+8686…" therefore keeps its
        // second "86".
        s = when {
            s.startsWith("+86") -> s.removePrefix("+86")
            // Example: "8613800000000" (13 chars) becomes "13800000000". An 11-char string
            // starting with "86" is kept whole.
            s.startsWith("86") && s.length > 11 -> s.removePrefix("86")
            else -> s
        }
        return s
    }

    /**
     * 校验输入：有问题时返回提示文案，合法时返回 null。
     * 拒绝超长、含非法字符、以及不合规格的手机号。
     */
    fun problem(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null // 空 = 清空已保存手机号，合法
        // The length cap and charset check run before normalizing, so only short, plain input
        // reaches the regex.
        if (s.length > 20) return "手机号过长，请填写 11 位手机号"
        if (!ALLOWED_RAW.matches(s)) return "手机号只能包含数字、空格、横线，可带 +86 前缀"
        val norm = normalize(s)
        // Matching the normalized form lets "+86 138-0000-0000" pass.
        if (!MOBILE.matches(norm)) return "手机号格式不正确，请填写 11 位手机号（如 138 0000 0000）"
        return null
    }

    /** 格式化显示：138 0000 0000；不是合规手机号时原样返回。 */
    fun display(normalized: String): String {
        if (!MOBILE.matches(normalized)) return normalized
        // "13800000000" is cut at 3 and 7 to give "138 0000 0000".
        return "${normalized.substring(0, 3)} ${normalized.substring(3, 7)} ${normalized.substring(7)}"
    }

    /** 已配置的手机号（归一化后）；空字符串表示未配置。 */
    fun configured(): String = normalize(AppConfig.string(AppConfig.Key.ADMIN_PHONE))

    /** 拼系统拨号盘 URI。 */
    fun dialUri(normalized: String): String = "tel:$normalized"
}
