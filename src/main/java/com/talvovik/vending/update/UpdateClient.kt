/*
 * Fetches an update manifest as text and streams an installer package to disk over HTTP GET,
 * returning every outcome as a sealed result instead of throwing. Both calls build the request
 * through open, require status 200, and pass error codes and caught throwables to UpdateFailure to
 * get a reason and a kind. The download writes a sibling .part file and renames it onto the target
 * only after its checks pass. Every call blocks, and no state carries over between calls.
 */
package com.talvovik.vending.update

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 更新 HTTP 客户端：只做两件事——拉清单 JSON、流式下载 APK。
 *
 * 所有失败都收敛成结构化结果——分段超时 + 总预算 + 可取消。
 *
 * 所有方法都是阻塞调用，不可在主线程执行。
 */
object UpdateClient {

    private const val TAG = "VemUpdate"

    /** 连接超时 3s */
    private const val CONNECT_TIMEOUT_MS = 3_000

    /** 清单读取超时 6s */
    private const val READ_TIMEOUT_MS = 6_000

    /** 下载单次读超时：给宽但需要有界 */
    private const val DOWNLOAD_READ_TIMEOUT_MS = 10_000

    /** 下载总预算 5 分钟，超时按失败原因向用户披露并清理临时文件 */
    private const val DOWNLOAD_BUDGET_MS = 5 * 60 * 1000L

    /** 清单体积上限 256KB，超出即视为异常 */
    private const val MAX_MANIFEST_BYTES = 256 * 1024L

    /**
     * Ok holds the whole response body; Fail holds a user-facing reason and a FailureKind for the
     * caller to branch on.
     */
    sealed class Fetch {
        data class Ok(val body: String) : Fetch()
        data class Fail(val reason: String, val kind: FailureKind) : Fetch()
    }

    /**
     * Cancelled is returned whenever isCancelled reports true, checked before each read and again
     * after the stream ends.
     */
    sealed class Download {
        data class Ok(val file: File) : Download()
        data class Fail(val reason: String, val kind: FailureKind) : Download()
        object Cancelled : Download()
    }

    /** GET 版本清单 JSON。响应码非 200、连接失败、清单异常大或为空都按结构化失败收敛 */
    fun fetchManifest(url: String): Fetch {
        var conn: HttpURLConnection? = null
        return try {
            conn = open(url, READ_TIMEOUT_MS)
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                val failure = UpdateFailure.http(code, "版本清单")
                return Fetch.Fail(failure.reason, failure.kind)
            }
            val sb = StringBuilder()
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                val buf = CharArray(4096)
                while (true) {
                    val n = reader.read(buf)
                    if (n < 0) break
                    sb.append(buf, 0, n)
                    // The limit is checked after each appended chunk of up to 4096 chars, so
                    // reading stops at the first chunk that crosses it. The early return still
                    // closes the reader and disconnects.
                    if (sb.length > MAX_MANIFEST_BYTES) {
                        return Fetch.Fail("版本清单过大（超过 256KB），请联系维护", FailureKind.OTHER)
                    }
                }
            }
            // isBlank also rejects a body made only of whitespace.
            if (sb.isBlank()) {
                return Fetch.Fail("版本清单是空的，请联系维护", FailureKind.OTHER)
            }
            Fetch.Ok(sb.toString())
        } catch (t: Throwable) {
            val failure = UpdateFailure.from(t)
            Log.w(TAG, "拉取版本清单失败：$url", t)
            Fetch.Fail(failure.reason, failure.kind)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * 流式下载安装包到 [target]。
     *
     * 先写 `.part` 临时文件，流完、字节数吻合清单声明（[expectedSize] > 0 时）才重命名为
     * [target]——校验失败/超时/取消/异常一律删除临时文件，磁盘只留完整包或啥也没有。
     * [onProgress] 回调 (已下载字节, 总字节)——总字节优先取 Content-Length，缺失时退化为清单声明值。
     */
    fun download(
        url: String,
        target: File,
        expectedSize: Long,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean
    ): Download {
        // For example, /x/app.apk becomes /x/app.apk.part, so renameTo stays within one directory.
        val part = File(target.absolutePath + ".part")
        // Removing leftovers from an earlier run first means none can be mistaken for this call's
        // result.
        part.delete()
        target.delete()
        // The deadline is checked only between reads, so one blocked read can run up to the 10 s
        // read timeout past it.
        val deadline = System.currentTimeMillis() + DOWNLOAD_BUDGET_MS
        var conn: HttpURLConnection? = null
        // Set only after the rename succeeds, so every other exit, whether an early return or an
        // exception, leaves it false and finally deletes both files.
        var completed = false
        return try {
            conn = open(url, DOWNLOAD_READ_TIMEOUT_MS)
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                val failure = UpdateFailure.http(code, "安装包")
                return Download.Fail(failure.reason, failure.kind)
            }
            val contentLength = conn.contentLengthLong
            // A missing Content-Length gives -1, so with expectedSize 5000000 progress reports
            // against 5000000.
            val totalBytes = if (contentLength > 0) contentLength else expectedSize
            var downloaded = 0L
            conn.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        if (isCancelled()) return Download.Cancelled
                        if (System.currentTimeMillis() > deadline) {
                            return Download.Fail("下载超时：超过 5 分钟仍未完成，未完成的文件已清理，请稍后重试", FailureKind.TIMEOUT)
                        }
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        downloaded += n
                        onProgress(downloaded, totalBytes)
                    }
                    // 关闭前同步落盘，确保后续校验读到的是完整文件
                    out.flush()
                    out.fd.sync()
                }
            }
            // Checked again because cancellation can arrive during the last read, after which the
            // loop ends at end of stream.
            if (isCancelled()) {
                return Download.Cancelled
            }
            if (downloaded <= 0L) {
                return Download.Fail("下载失败：服务器返回空文件，请稍后重试", FailureKind.OTHER)
            }
            // A non-positive expectedSize skips this comparison.
            if (expectedSize > 0 && downloaded != expectedSize) {
                return Download.Fail("下载不完整：实际 $downloaded 字节，清单声明 $expectedSize 字节，已清理未完成文件", FailureKind.OTHER)
            }
            // renameTo signals failure by returning false instead of throwing.
            if (!part.renameTo(target)) {
                return Download.Fail("保存安装包失败（无法重命名临时文件），请重试", FailureKind.OTHER)
            }
            completed = true
            Download.Ok(target)
        } catch (t: Throwable) {
            val failure = UpdateFailure.from(t)
            Log.w(TAG, "下载安装包失败：$url", t)
            Download.Fail(failure.reason, failure.kind)
        } finally {
            conn?.disconnect()
            if (!completed) {
                part.delete()
                target.delete() // 目标文件也清掉，绝不留部分文件
            }
        }
    }

    /**
     * Configures but does not connect; the request goes out when the caller first reads
     * responseCode.
     */
    private fun open(url: String, readTimeoutMs: Int): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = readTimeoutMs
        conn.instanceFollowRedirects = true
        conn.useCaches = false
        conn.setRequestProperty("Accept", "application/json, application/octet-stream")
        conn.setRequestProperty("User-Agent", "vem-vending-updater")
        return conn
    }
}
