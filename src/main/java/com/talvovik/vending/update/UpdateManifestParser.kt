/*
 * Turns the text of an update-check response into a ManifestResult: Bad with a reason, NoUpdate
 * with a message, or Ok with an UpdateManifest. parse first decides whether the root is a platform
 * envelope (both code and data present) or a flat manifest. For an envelope it checks the code and
 * has_update before handing data on. Both paths end in parseManifest, which reads each field
 * through the value helper and returns at the first failed check. urlProblem vets the download
 * address against the two host sets.
 */
package com.talvovik.vending.update

import java.net.URI
import java.util.Locale
import org.json.JSONObject

/**
 * 解析升级清单两种形状（均走同一校验链，拿到的是同一个 [UpdateManifest]）：
 *
 * - 平台 check 响应 `{code, msg, data}`：顶层含 `code`+`data`
 * - 扁平清单：顶层直接是版本字段
 *
 * 有 `code`+`data` 就把 `code≠0` 当平台错误，
 * 只在 `data.has_update` 为真（或缺省）时落到 `data` 取版本；否则直接按顶层字段取。
 */
object UpdateManifestParser {

    /**
     * 清单里允许的下载域名。
     * 只有 [HTTP_HOSTS] 里的域名允许 HTTP，其余必须 HTTPS。
     */
    val ALLOWED_HOSTS = setOf("dl.vendor.example", "docs.vendor.example")

    /** 无 SSL 证书的域名，特例允许 HTTP 明文下载。 */
    private val HTTP_HOSTS = setOf("dl.vendor.example")

    /**
     * Anchored at both ends, so exactly 64 hex characters of either case pass; parseManifest
     * lowercases the stored value afterwards.
     */
    private val SHA256 = Regex("^[0-9a-fA-F]{64}$")

    fun parse(text: String): ManifestResult {
        // Any throwable from the constructor becomes Bad, including a top level that is a JSON
        // array rather than an object.
        val root = try {
            JSONObject(text)
        } catch (t: Throwable) {
            return ManifestResult.Bad("不是合法 JSON")
        }

        // 两种响应的分叉点：顶层有 code+data 是平台响应，扁平清单两键都没有
        val platform = root.has("code") && root.has("data")
        if (platform) {
            // A missing or non-numeric code becomes Int.MIN_VALUE, which is nonzero, so it is
            // reported as a platform error carrying that number.
            val code = (root.value("code") as? Number)?.toInt() ?: Int.MIN_VALUE
            val platformMsg = (root.value("msg") as? String).orEmpty()
            if (code != 0) return ManifestResult.Bad(platformError(code, platformMsg))

            val data = root.value("data") as? JSONObject
                ?: return ManifestResult.Bad("data 不是对象")
            // has_update 接受布尔值或 0/1 数字；缺省视为有更新
            val hasUpdate = when (val h = data.value("has_update")) {
                null -> true
                is Boolean -> h
                is Number -> h.toInt() == 1
                else -> return ManifestResult.Bad("has_update 不是布尔值")
            }
            if (!hasUpdate) {
                // data.msg 优先，其次外层 msg，都空才给兜底。
                val msg = (data.value("msg") as? String).orEmpty()
                    .ifBlank { platformMsg }
                    .ifBlank { "当前已是最新版本" }
                return ManifestResult.NoUpdate(msg)
            }
            return parseManifest(data)
        }
        return parseManifest(root)
    }

    /** 取版本字段并逐项校验。 */
    private fun parseManifest(json: JSONObject): ManifestResult {
        // value returns null for both an absent key and JSON null, so an explicit null is reported
        // as missing.
        val versionCode = json.value("version_code")
            ?: return ManifestResult.Bad("缺少 version_code")
        val versionCodeNum = versionCode as? Number
            ?: return ManifestResult.Bad("version_code 不是数字")
        // Rejects fractions and out-of-range values: 3.5 truncates to 3, and 3.0 differs from 3.5.
        // Zero and negatives fail the second test.
        if (versionCodeNum.toInt().toDouble() != versionCodeNum.toDouble() || versionCodeNum.toInt() <= 0) {
            return ManifestResult.Bad("version_code 不是正整数")
        }

        val versionName = json.value("version_name") as? String
            ?: return ManifestResult.Bad("缺少 version_name")
        if (versionName.isBlank()) return ManifestResult.Bad("缺少 version_name")

        // download_url 优先，其次 url
        val url = (json.value("download_url") ?: json.value("url")) as? String
            ?: return ManifestResult.Bad("缺少 download_url")
        if (url.isBlank()) return ManifestResult.Bad("缺少 download_url")
        val urlError = urlProblem(url)
        if (urlError != null) return ManifestResult.Bad("下载地址$urlError")

        // The fallback key is read only when the first key yields null, so a non-numeric file_size
        // fails here without trying size; download_url and url behave the same way.
        val size = (json.value("file_size") ?: json.value("size"))
            ?: return ManifestResult.Bad("缺少 file_size")
        val sizeNum = size as? Number
            ?: return ManifestResult.Bad("file_size 不是数字")
        // toLong truncates, so 0.5 becomes 0 and is rejected, while 1.5 passes as 1.
        if (sizeNum.toLong() <= 0) return ManifestResult.Bad("file_size 必须大于 0")

        // sha256 可为空；非空时必须是 64 位十六进制
        val sha256 = json.value("sha256") as? String ?: ""
        // A missing or non-string sha256 is treated as empty and skips the check.
        if (sha256.isNotEmpty() && !SHA256.matches(sha256)) {
            return ManifestResult.Bad("sha256 不是 64 位十六进制")
        }

        // A non-string changelog or notes value becomes empty text rather than an error.
        val notes = ((json.value("changelog") ?: json.value("notes")) as? String).orEmpty()
        // Uses the same Boolean-or-1 rule as has_update, but an absent value means the update is
        // not forced.
        val force = when (val f = json.value("force_update") ?: json.value("force")) {
            null -> false
            is Boolean -> f
            is Number -> f.toInt() == 1
            else -> return ManifestResult.Bad("force_update 不是布尔值")
        }

        return ManifestResult.Ok(
            UpdateManifest(
                versionCode = versionCodeNum.toInt(),
                versionName = versionName,
                url = url,
                sizeBytes = sizeNum.toLong(),
                sha256 = sha256.lowercase(Locale.US),
                notes = notes,
                force = force,
            ),
        )
    }

    /** 平台错误码映射，未知码兜底带码号；有 msg 时附在后面。 */
    private fun platformError(code: Int, msg: String): String {
        // Only these four codes get their own label.
        val label = when (code) {
            400 -> "参数错误（400）"
            403 -> "签名校验失败（403）"
            404 -> "应用或版本不存在（404）"
            429 -> "请求过于频繁（429）"
            else -> "平台返回错误码 $code"
        }
        return if (msg.isNotBlank()) "$label：$msg" else label
    }

    /** 取字段值；字段缺失、读取失败或是 JSON null 时都返回 null。 */
    private fun JSONObject.value(key: String): Any? =
        if (!has(key)) null else runCatching { get(key) }.getOrNull().takeUnless { it == JSONObject.NULL }

    /** 返回 null 表示这地址放行；否则是拒绝原因。 */
    fun urlProblem(raw: String): String? {
        // A string that parses as a relative URI has no scheme and fails on the next line.
        val uri = runCatching { URI(raw.trim()) }.getOrElse { return "格式不对" }
        val scheme = uri.scheme?.lowercase(Locale.US) ?: return "缺少协议"
        // Case-insensitive check. A URI whose authority does not parse as a server has a null host
        // and is rejected.
        val host = uri.host?.lowercase(Locale.US) ?: return "缺少域名"
        if (host !in ALLOWED_HOSTS) {
            return "域名不在允许列表（$host）"
        }
        // http is accepted only for hosts in HTTP_HOSTS. Any other scheme, such as ftp, gets the
        // https reason.
        return when {
            scheme == "https" -> null
            scheme == "http" && host in HTTP_HOSTS -> null
            else -> "必须是 https（仅 $host 这类无证书站点允许 http）"
        }
    }
}
