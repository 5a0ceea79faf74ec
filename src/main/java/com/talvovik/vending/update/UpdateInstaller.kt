/*
 * Copies a staged APK into the shared Download/single_vem folder, finds it again later, and builds
 * the intents that hand it to the system installer. publishToDownloads picks the MediaStore path
 * on Android 10+ or a direct file write on older versions. Each path records the file name in
 * private preferences only after a successful write. lastDownloaded reads that name back and
 * findDownloaded resolves it to a Uri. The Uri can then go to installIntents, with
 * needsUnknownSources and unknownSourcesSettings checked first on Android 8+.
 */
package com.talvovik.vending.update

import android.app.DownloadManager
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.annotation.RequiresApi
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * 下载 + 拉起系统 PackageInstaller。
 *
 * ── 下载目录 ─────────────────────────────────────────────────────────────────
 *  APK 发布到公共 Download/single_vem/<文件名>：
 *
 *    Android 10+ : 通过 MediaStore 写入
 *    Android 9-  : 直接写入上述路径并通知媒体扫描
 *
 * ── 安装 ─────────────────────────────────────────────────────────────────────
 *  把 Download 里的 .apk 交给系统安装器：
 *    · Android 10+ : content:// 直接通过 MediaStore Uri 给系统
 *    · Android 9-  : 使用 "<applicationId>.update" authority 下的 content:// Uri
 *  两条路径最终都把确认权交给系统（Android 8+ 须事先开「允许安装未知应用」）。
 */
object UpdateInstaller {

    private const val TAG = "VemUpdate"
    /**
     * One preferences file holds a single key: the name of the last APK that was fully published.
     */
    private const val PREFS = "vem_update"
    private const val KEY_LAST_NAME = "last_apk_name"

    /**
     * apkUri puts one of these two markers as the first path segment, so cache and public-download
     * Uris share one authority but stay distinct.
     */
    private const val CACHE_ROOT = "update"   // apkUri 中私有缓存目录的根标记
    private const val DOWNLOAD_ROOT = "download"   // apkUri 中公共下载目录的根标记
    /** 下载根目录下的子目录名；最终文件位于 Download/single_vem/。 */
    const val DOWNLOAD_SUBDIR = "single_vem"

    const val APK_MIME = "application/vnd.android.package-archive"

    /** content Uri authority 后缀 —— 完整 authority 为 "<applicationId>$AUTHORITY_SUFFIX"。 */
    const val AUTHORITY_SUFFIX = ".update"
    /**
     * updateDir uses this name under cacheDir; it is the same text as CACHE_ROOT but kept as a
     * separate constant.
     */
    const val DIR_NAME = "update"

    /**
     * file is null for MediaStore entries because there is no direct File path. displayPath is
     * text for display, not a filesystem path.
     */
    data class DownloadedApk(val uri: Uri, val displayPath: String, val file: File?)

    /**
     * 校验非空后发布 APK 到系统公共 Download。
     */
    @Throws(IOException::class)
    fun publishToDownloads(context: Context, staged: File, fileName: String): DownloadedApk {
        /**
         * Both a missing file and a zero-byte file are rejected before anything is written to
         * shared storage.
         */
        if (!staged.isFile || staged.length() <= 0) throw IOException("安装包不存在或为空")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            publishToMediaStore(context, staged, fileName)
        } else {
            publishToPublicDir(context, staged, fileName)
        }
    }

    /**
     * A blank stored name is treated the same as no record at all, so the result is null.
     */
    fun lastDownloaded(context: Context): DownloadedApk? =
        prefs(context).getString(KEY_LAST_NAME, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { findDownloaded(context, it) }

    fun findDownloaded(context: Context, fileName: String): DownloadedApk? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val projection = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.RELATIVE_PATH)
            return try {
                // Rows are sorted newest first, so if several same-named rows sit in the
                // subfolder, the most recent one wins.
                context.contentResolver.query(
                    collection,
                    projection,
                    "${MediaStore.Files.FileColumns.DISPLAY_NAME}=?",
                    arrayOf(fileName),
                    "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        // MediaStore stores relative paths with a trailing slash, such as
                        // "Download/single_vem/". Trimming it lets the value equal relativePath().
                        val path = cursor.getString(1)?.trimEnd('/') ?: ""
                        if (path == relativePath()) {
                            val uri = ContentUris.withAppendedId(collection, cursor.getLong(0))
                            // This return exits findDownloaded directly from inside the use block,
                            // which still closes the cursor.
                            return DownloadedApk(uri, displayPath(fileName), null)
                        }
                    }
                    null
                }
            } catch (thr: Throwable) {
                // A failed query is reported the same way as a file that is not found.
                Log.w(TAG, "查询下载目录失败", thr)
                null
            }
        }

        // Reached only below Android 10, because the branch above always returns.
        val file = File(legacyDownloadDir(), fileName)
        return if (file.isFile) {
            DownloadedApk(apkUri(context, file, DOWNLOAD_ROOT), displayPath(fileName), file)
        } else null
    }

    // ── Uri / 路径构造 ──────────────────────────────────────────────────────────

    fun updateDir(context: Context): File = File(context.cacheDir, DIR_NAME)

    /** 按 authority / 根标记 / 文件名构造的 content:// Uri。 */
    fun apkUri(context: Context, apk: File, root: String): Uri =
        Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(context.packageName + AUTHORITY_SUFFIX)
            .appendPath(root)
            .appendPath(apk.name)
            .build()

    /** 私有缓存目录中 APK 的描述。 */
    fun cacheApk(context: Context, apk: File): DownloadedApk =
        DownloadedApk(apkUri(context, apk, CACHE_ROOT), apk.name, apk)

    /** 人类可读的相对路径，供状态文案展示。 */
    fun displayPath(fileName: String): String = "${relativePath()}/$fileName"

    /**
     * The same value is used to match rows in queries and as RELATIVE_PATH on insert. For a file
     * "a.apk", displayPath gives "Download/single_vem/a.apk".
     */
    fun relativePath(): String = "${Environment.DIRECTORY_DOWNLOADS}/$DOWNLOAD_SUBDIR"

    // ── 安装权限 ────────────────────────────────────────────────────────────────

    fun needsUnknownSources(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()

    /**
     * The package: Uri opens this app's own entry in the unknown-sources settings screen.
     */
    fun unknownSourcesSettings(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.packageName))

    // ── 拉起系统安装器 ──────────────────────────────────────────────────────────

    /**
     * 生成待尝试的安装器 Intent 列表（按推荐顺序）。
     */
    fun installIntents(uri: Uri): List<Intent> {
        // The generic view intent is listed first as the preferred choice; ACTION_INSTALL_PACKAGE
        // follows as the second option.
        val auto = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            // Asks the installer to return an activity result, so a caller started for a result
            // can learn the outcome.
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
            // Without this grant the installer could not open the content Uri, which belongs to
            // this app's provider or to MediaStore.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val explicit = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(uri, APK_MIME)
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return listOf(auto, explicit)
    }

    /**
     * 拉起下载管理器 / 下载目录。按优先级排列：
     *  1. ACTION_VIEW_DOWNLOADS —— 系统下载管理。
     *  2. 文档界面中的 Download/<子目录>。
     */
    fun downloadsIntents(): List<Intent> {
        val viewDownloads = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        // The data Uri names the Download/single_vem folder in the external-storage documents
        // provider, with ':' and '/' percent-encoded.
        val appDownloads = Intent(Intent.ACTION_VIEW)
            .setDataAndType(
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3A${Environment.DIRECTORY_DOWNLOADS}%2F$DOWNLOAD_SUBDIR"),
                DocumentsContract.Document.MIME_TYPE_DIR
            )
        return listOf(viewDownloads, appDownloads)
    }

    // ── 工具 ────────────────────────────────────────────────────────────────────

    fun failureReason(status: Int): String = when (status) {
        // Success maps to an empty string. An unlisted code falls through to its number as text,
        // so 42 becomes "42".
        PackageInstaller.STATUS_SUCCESS -> ""
        PackageInstaller.STATUS_PENDING_USER_ACTION -> "等待用户确认安装"
        PackageInstaller.STATUS_FAILURE -> "安装失败（系统未给出具体原因）"
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "安装被系统或设备策略阻止"
        PackageInstaller.STATUS_FAILURE_ABORTED -> "安装被中止（可能被手动取消）"
        PackageInstaller.STATUS_FAILURE_INVALID -> "安装包无效或已损坏"
        PackageInstaller.STATUS_FAILURE_CONFLICT -> "与已安装版本冲突（包名或签名不一致）"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "存储空间不足"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "与当前系统或 CPU 架构不兼容"
        else -> "$status"
    }

    /**
     * Used only below Android 10, where writing directly to the public directory is allowed.
     */
    private fun legacyDownloadDir() =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DOWNLOAD_SUBDIR)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * apply() writes asynchronously; the in-memory value is visible to the next prefs read at
     * once.
     */
    private fun remember(context: Context, fileName: String) {
        prefs(context).edit().putString(KEY_LAST_NAME, fileName).apply()
    }

    /**
     * Deletes same-named entries first and then inserts a fresh row, so findDownloaded does not
     * return a stale copy.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun publishToMediaStore(context: Context, staged: File, fileName: String): DownloadedApk {
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // 同目录旧文件先删除再以同名插入。
        try {
            resolver.query(
                collection,
                arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.RELATIVE_PATH),
                "${MediaStore.Files.FileColumns.DISPLAY_NAME}=?",
                arrayOf(fileName),
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val path = cursor.getString(1)?.trimEnd('/') ?: ""
                    // Rows with an empty or null relative path are deleted as well as rows in the
                    // subfolder. Same-named files in other folders are left alone.
                    if (path.isEmpty() || path == relativePath()) {
                        val oldUri = ContentUris.withAppendedId(collection, cursor.getLong(0))
                        resolver.delete(oldUri, null, null)
                    }
                }
            }
        } catch (thr: Throwable) {
            // A cleanup failure is only logged; publishing still goes ahead.
            Log.w(TAG, "清理同名旧安装包失败", thr)
        }

        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, APK_MIME)
            put(MediaStore.Downloads.RELATIVE_PATH, relativePath())
            // IS_PENDING=1 keeps the row hidden from other apps while bytes are still being
            // copied.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values)
            ?: throw IOException("系统下载目录拒绝创建文件")

        try {
            resolver.openOutputStream(uri)?.use { out ->
                FileInputStream(staged).use { input -> input.copyTo(out) }
            } ?: throw IOException("无法写入系统下载目录")
            // Clearing IS_PENDING makes the finished file visible. It runs only after the full
            // copy succeeds.
            val done = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            resolver.update(uri, done, null, null)
        } catch (thr: Throwable) {
            // Removes the partial row so no half-written APK is left in Download.
            runCatching { resolver.delete(uri, null, null) }
            // Non-IO failures are wrapped so callers only ever see the IOException declared by
            // publishToDownloads.
            throw if (thr is IOException) thr else IOException(thr.message ?: thr.javaClass.simpleName)
        }
        // Recorded only after success, so lastDownloaded never points at an incomplete file.
        remember(context, fileName)
        return DownloadedApk(uri, displayPath(fileName), null)
    }

    @Suppress("DEPRECATION")
    private fun publishToPublicDir(context: Context, staged: File, fileName: String): DownloadedApk {
        val dir = legacyDownloadDir()
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IOException("无法创建下载目录 ${dir.absolutePath}")
        }
        val target = File(dir, fileName)
        // Writing to a .tmp file and renaming it means the target name never holds a partially
        // copied APK.
        val temp = File(dir, "$fileName.tmp")
        try {
            FileInputStream(staged).use { input ->
                FileOutputStream(temp).use { out -> input.copyTo(out) }
            }
            // The old file is deleted first because renameTo can fail when the destination already
            // exists.
            if (target.exists() && !target.delete()) throw IOException("旧安装包无法覆盖")
            if (!temp.renameTo(target)) throw IOException("无法重命名为 ${target.absolutePath}")
        } catch (thr: Throwable) {
            // Any failure removes the temp file. The previous target may already be deleted by
            // then.
            temp.delete()
            throw if (thr is IOException) thr else IOException(thr.message ?: thr.javaClass.simpleName)
        }
        // The media scan indexes the new file so it shows up in the Download views.
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(APK_MIME), null)
        remember(context, fileName)
        // Returns the provider Uri under the download root together with the real File, because on
        // this path the file is directly accessible.
        return DownloadedApk(apkUri(context, target, DOWNLOAD_ROOT), displayPath(fileName), target)
    }
}
