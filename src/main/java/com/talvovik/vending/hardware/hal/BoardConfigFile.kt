/*
 * Stores and loads board config text in one of two places. The first is a public file under
 * Downloads/vem when storage access is granted; the second is a private file in filesDir. read
 * decodes through BoardConfigCodec and reports the source in a Read variant. write takes
 * already-encoded text and reports which location accepted it. Permission is checked again on
 * every call, and every file error is swallowed and treated as an absent file or a failed write.
 */
package com.talvovik.vending.hardware.hal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import java.io.File

/**
 * 板卡配置文件的落地与读取：外置优先，内部兜底。
 *
 * 首选外置公共目录（Download/vem），便于在外部编辑。外置需要存储权限；
 * Android 11（API 30）起需要「所有文件访问」授权。
 *
 * 外置不可用或写入失败时回落到应用内部存储（`filesDir`）。
 */
class BoardConfigFile(private val context: Context) {

    /** 读取结果。Found.source 说明配置来自哪一处。 */
    sealed class Read {
        data class Found(val config: BoardConfigSet, val source: Source) : Read()
        /** 两处都没有配置文件。 */
        object Missing : Read()
        /** 有文件但读不出校验通过的配置：文件损坏或不兼容。 */
        object Invalid : Read()
    }

    enum class Source { EXTERNAL, INTERNAL }

    /**
     * 先外置，后内部。只要读到了外置文件（哪怕无效），就不再读内部那份。
     */
    fun read(): Read {
        val external = readExternal()
        // A present but undecodable external file gives Invalid, even when a valid internal copy
        // exists.
        if (external != null) {
            return BoardConfigCodec.decode(external)?.let { Read.Found(it, Source.EXTERNAL) }
                ?: Read.Invalid
        }
        // Reached only when the external file is absent, unreadable, or not permitted.
        readInternal()?.let { text ->
            return BoardConfigCodec.decode(text)?.let { Read.Found(it, Source.INTERNAL) }
                ?: Read.Invalid
        }
        return Read.Missing
    }

    /**
     * 写入配置。返回**实际落在哪里**；两处都写不进则返回 null。
     *
     * 落在内部时不会删除外置那份。
     */
    fun write(text: String): Source? {
        if (writeExternal(text)) {
            // 外置写成功：删除内部可能残留的旧副本
            runCatching { internalFile().delete() }
            return Source.EXTERNAL
        }
        // If the external write failed while reading still works, an older external file may
        // remain. read will keep returning that file instead of the text just written here.
        if (writeInternal(text)) return Source.INTERNAL
        return null
    }

    // ─── 权限与路径 ────────────────────────────────────────────────────────────

    /**
     * 是否有权读写外置公共目录。
     */
    private fun canUseExternal(): Boolean = when {
        // On API 30 and above, only all-files access counts; the legacy read and write permissions
        // are not consulted.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> Environment.isExternalStorageManager()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
            context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        else -> true // API 23 以下：无运行时权限
    }

    /**
     * Resolves to Download/vem/FILE_NAME in public storage, the same path RELATIVE_DIR names.
     */
    private fun externalFile(): File =
        File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "vem/${BoardConfigCodec.FILE_NAME}",
        )

    /**
     * The internal copy uses its own fixed name, not FILE_NAME.
     */
    private fun internalFile(): File = File(context.filesDir, "board_config.json")

    // ─── 读写实现 ──────────────────────────────────────────────────────────────

    private fun readExternal(): String? {
        if (!canUseExternal()) return null
        return runCatching {
            val f = externalFile()
            // A directory or a missing file at this path counts as absent, not as an error.
            if (f.isFile) f.readText() else null
        }.getOrNull()
    }

    private fun writeExternal(text: String): Boolean {
        if (!canUseExternal()) return false
        return runCatching {
            val f = externalFile()
            // The mkdirs result is ignored. If the directory cannot be created, writeText throws
            // and the method returns false.
            f.parentFile?.mkdirs()
            f.writeText(text)
            true
        }.getOrDefault(false)
    }

    private fun readInternal(): String? = runCatching {
        val f = internalFile()
        if (f.isFile) f.readText() else null
    }.getOrNull()

    private fun writeInternal(text: String): Boolean = runCatching {
        // Overwrites any previous content, and needs no storage permission.
        internalFile().writeText(text)
        true
    }.getOrDefault(false)
}
