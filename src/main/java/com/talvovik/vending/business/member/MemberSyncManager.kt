/*
 * Moves member data between CSV files on a USB volume and the app's SQLite store, returning every
 * outcome as a Result value instead of throwing. The three public entry points share one lock, so
 * a push, an export and a template write never run at the same time. Each run picks a writable
 * volume first. Push and export then build a fresh database helper and service chain and close the
 * helper in finally. Files go to disk through writeAtomic with a UTF-8 BOM in front.
 */
package com.talvovik.vending.business.member

import android.content.Context
import android.util.Log

import com.talvovik.vending.backup.UsbVolumeScanner
import com.talvovik.vending.business.account.AccountService
import com.talvovik.vending.business.account.CardHasher
import com.talvovik.vending.business.account.CardService
import com.talvovik.vending.core.config.DeviceSecret
import com.talvovik.vending.data.OrderMonthFiles
import com.talvovik.vending.data.SqliteVendingStore
import com.talvovik.vending.data.VendingDb

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 在 U 盘上的会员文件与 App 内会员表之间同步，三个动作互斥执行（共用一把锁）。
 *
 *  - [writeTemplate]：在 U 盘 `vem_member/` 下生成会员模板 `members.csv`，**不覆盖**已有文件。
 *  - [push]：读 `members.csv` → [MemberService.importRows] 导入会员。
 *  - [exportMasked]：导出掩码后的会员清单 `members_view.csv` 供核对。
 */
class MemberSyncManager(
    private val context: Context,
    private val volumes: () -> List<File> = { UsbVolumeScanner.findVolumes() },
    private val dbFactory: () -> VendingDb = { VendingDb(context.applicationContext) },
) {
    sealed class Result {
        data class Exported(val file: File, val count: Int) : Result()
        data class Pushed(
            val file: File,
            val summary: MemberImportSummary,
            val errors: List<String>,
        ) : Result()

        data class TemplateWritten(val file: File) : Result()

        /** 模板已存在，为防用已填好的文件被覆盖而拒写。 */
        data class TemplateExists(val file: File) : Result()

        /** U 盘上没有 `vem_member/members.csv`（先生成模板即可）。 */
        data class NoFile(val volume: File, val expected: String) : Result()

        /**
         * Returned when volumes exist but none can be written, naming the first one, or when the
         * member directory cannot be created.
         */
        data class ReadOnly(val volume: File) : Result()

        /**
         * Returned only when the scanner reports no volumes at all.
         */
        object NoVolume : Result()

        data class Failed(val message: String) : Result()

        /** 给用户看的结果说明。 */
        fun message(): String = when (this) {
            is Pushed -> buildString {
                append(summary.message())
                // Only the number of skipped lines is shown here; the text of each parse error
                // stays in errors.
                if (errors.isNotEmpty()) append("；跳过 ${errors.size} 行")
                append("（${file.absolutePath}）")
            }
            is Exported -> "已导出 $count 位会员的掩码清单 → ${file.absolutePath}"
            is TemplateWritten -> "已生成会员模板 → ${file.absolutePath}"
            is TemplateExists -> "U 盘已有会员文件：${file.absolutePath}"
            is NoFile -> "U 盘没有会员文件：$expected（可先点“生成会员模板”）"
            NoVolume -> "未检测到可写的 U 盘，请插入 U 盘后重试"
            is ReadOnly -> "U 盘不可写：${volume.absolutePath}（写保护或系统未放行）"
            is Failed -> "会员同步失败：$message"
        }
    }

    // The lock is held for the whole call, database work included, so a second caller waits until
    // the first one finishes.
    fun push(): Result = synchronized(LOCK) { pushLocked() }

    fun exportMasked(): Result = synchronized(LOCK) { exportLocked() }

    fun writeTemplate(): Result = synchronized(LOCK) { templateLocked() }

    // === push ========================================================================

    private fun pushLocked(): Result {
        val volume = writableVolume() ?: return noVolumeOrReadOnly()
        val file = File(File(volume, MemberCsv.DIR_NAME), MemberCsv.FILE_NAME)
        // isFile is false for a directory of the same name, so that case is reported as a missing
        // file.
        if (!file.isFile) return Result.NoFile(volume, file.absolutePath)
        val text = try {
            file.readText(Charsets.UTF_8)
        } catch (t: Throwable) {
            // A read error becomes Failed with the path, so it never escapes to the caller.
            return Result.Failed("读取 ${file.absolutePath} 失败：${describe(t)}")
        }
        val parsed = MemberCsv.parse(text)
        // With no usable rows, the first parse error, if there is one, goes in parentheses. With
        // three errors, only the first is shown.
        if (parsed.rows.isEmpty()) {
            val why = parsed.errors.firstOrNull()?.let { "（$it）" }.orEmpty()
            return Result.Failed("会员文件里没有可导入的行$why")
        }
        // The database is opened only after the file has been checked, so the early returns above
        // never leave a helper to close.
        val dbHelper = dbFactory()
        try {
            val store = SqliteVendingStore(
                helper = dbHelper,
                orderFiles = OrderMonthFiles(File(context.applicationContext.filesDir, OrderMonthFiles.DIR_NAME)),
            )
            val hasher = CardHasher(DeviceSecret.load(context))
            val accountService = AccountService(store)
            val cardService = CardService(store, hasher, accountService)
            val members = MemberService(store, hasher, accountService, cardService)
            // importRows gets only the rows that parsed; the parse errors go into Pushed
            // unchanged.
            val summary = members.importRows(parsed.rows)
            return Result.Pushed(file, summary, parsed.errors)
        } catch (t: Throwable) {
            Log.w(TAG, "推送会员失败", t)
            return Result.Failed(describe(t))
        } finally {
            // Runs on success and on failure, so every helper created above is closed.
            dbHelper.closeQuietly()
        }
    }

    // === export ======================================================================

    private fun exportLocked(): Result {
        val volume = writableVolume() ?: return noVolumeOrReadOnly()
        val dbHelper = dbFactory()
        try {
            val store = SqliteVendingStore(
                helper = dbHelper,
                orderFiles = OrderMonthFiles(File(context.applicationContext.filesDir, OrderMonthFiles.DIR_NAME)),
            )
            val hasher = CardHasher(DeviceSecret.load(context))
            val accountService = AccountService(store)
            val cardService = CardService(store, hasher, accountService)
            val members = MemberService(store, hasher, accountService, cardService).members()
            val content = MemberCsv.maskedView(members)
            val dir = File(volume, MemberCsv.DIR_NAME)
            // canWrite on the volume can be true and mkdirs still fail; that case is also reported
            // as ReadOnly.
            if (!dir.isDirectory && !dir.mkdirs()) return Result.ReadOnly(volume)
            val out = File(dir, MemberCsv.VIEW_FILE_NAME)
            // The BOM is joined to the text before encoding, so the file's first bytes are the
            // UTF-8 encoding of U+FEFF.
            writeAtomic(out, (UTF8_BOM + content).toByteArray(Charsets.UTF_8))
            return Result.Exported(out, members.size)
        } catch (t: Throwable) {
            Log.w(TAG, "导出会员清单失败", t)
            return Result.Failed(describe(t))
        } finally {
            dbHelper.closeQuietly()
        }
    }

    // === template ====================================================================

    private fun templateLocked(): Result {
        val volume = writableVolume() ?: return noVolumeOrReadOnly()
        try {
            val dir = File(volume, MemberCsv.DIR_NAME)
            if (!dir.isDirectory && !dir.mkdirs()) return Result.ReadOnly(volume)
            val file = File(dir, MemberCsv.FILE_NAME)
            // An existing members.csv is never replaced, whatever it holds.
            if (file.isFile) return Result.TemplateExists(file)
            writeAtomic(file, (UTF8_BOM + MemberCsv.template()).toByteArray(Charsets.UTF_8))
            return Result.TemplateWritten(file)
        } catch (t: Throwable) {
            Log.w(TAG, "生成会员模板失败", t)
            return Result.Failed(describe(t))
        }
    }

    // === 公共 =========================================================================

    /** 先写同目录临时文件并落盘，再重命名为目标文件；失败时删掉临时文件。 */
    private fun writeAtomic(target: File, bytes: ByteArray) {
        // The temporary file sits in the target's own directory, so the rename stays within one
        // volume.
        val tmp = File(target.parentFile, target.name + TEMP_SUFFIX)
        try {
            FileOutputStream(tmp).use { stream ->
                stream.write(bytes)
                stream.flush()
                // sync pushes the bytes to the device before the rename makes the file visible
                // under its final name.
                stream.fd.sync()
            }
            // renameTo reports failure by returning false, so that is turned into an exception to
            // reach the cleanup below.
            if (!tmp.renameTo(target)) throw IOException("重命名失败 ${tmp.name} → ${target.name}")
        } catch (t: Throwable) {
            // After the temporary file is deleted, the original error is rethrown, and the callers
            // turn it into Failed.
            tmp.delete()
            throw t
        }
    }

    // Volumes are tried in scanner order, and the first writable one wins.
    private fun writableVolume(): File? = volumes().firstOrNull { it.canWrite() }

    private fun noVolumeOrReadOnly(): Result {
        val all = volumes()
        // The scanner runs a second time here. With two read-only volumes, the result is ReadOnly
        // for the first one.
        return if (all.isEmpty()) Result.NoVolume else Result.ReadOnly(all.first())
    }

    // Close errors are only logged, so they never replace the result of the operation.
    private fun VendingDb.closeQuietly() {
        try {
            close()
        } catch (t: Throwable) {
            Log.w(TAG, "关闭数据库失败", t)
        }
    }

    // Falls back to the class name when the message is null, for example IOException.
    private fun describe(t: Throwable): String = t.message ?: t.javaClass.simpleName

    private companion object {
        const val TAG = "MemberSyncManager"
        const val TEMP_SUFFIX = ".tmp"
        /** UTF-8 BOM，写在模板与清单文件开头。 */
        const val UTF8_BOM = "\uFEFF"

        /**
         * Because it lives in the companion object, all instances of this class share this one
         * lock within the process.
         */
        val LOCK = Any()
    }
}
