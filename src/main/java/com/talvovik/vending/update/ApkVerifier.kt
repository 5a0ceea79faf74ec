package com.talvovik.vending.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipFile

/**
 * APK verification before installation. A downloaded APK must match the
 * installed package name and signing certificates, the manifest's SHA-256
 * (when given) and size, and carry native code for this device's ABI (when
 * it carries any). Any failed check yields [Result.Bad] with a reason.
 */
object ApkVerifier {

    private const val TAG = "VemUpdate"

    sealed class Result {
        object Ok : Result()
        data class Bad(val reason: String) : Result()
    }

    /** Verify a downloaded APK against the already-fetched version manifest. */
    fun verify(context: Context, apk: File, manifest: UpdateManifest): Result {
        if (!apk.isFile || apk.length() <= 0) {
            return Result.Bad("安装包文件不存在或为空")
        }
        val installed = installedIdentity(context)
        val downloaded = downloadedIdentity(context, apk)

        if (downloaded.packageName == null) {
            return Result.Bad("无法读取安装包信息（文件损坏或不是 APK）")
        }
        if (downloaded.packageName != installed.packageName) {
            return Result.Bad("包名不一致：安装包是 ${downloaded.packageName}，本机是 ${installed.packageName}")
        }
        if (downloaded.certSha256.isEmpty()) {
            return Result.Bad("无法读取安装包签名证书")
        }
        if (installed.certSha256.isEmpty()) {
            return Result.Bad("无法读取本机签名证书")
        }
        // Certificates are compared as sets: the list may hold several entries.
        if (downloaded.certSha256.toSet() != installed.certSha256.toSet()) {
            return Result.Bad("签名证书与本机不一致，安装会失败或被覆盖拒绝")
        }

        val downloadedSha = sha256(apk)
        // A blank manifest hash skips this check. The case-insensitive compare accepts an
        // uppercase manifest hash against the lowercase hex from sha256.
        if (manifest.sha256.isNotBlank() && !downloadedSha.equals(manifest.sha256, ignoreCase = true)) {
            return Result.Bad(
                "安装包 SHA-256 与清单不一致（清单 ${manifest.sha256.take(8)}…，实际 ${downloadedSha.take(8)}…），文件已丢弃"
            )
        }
        // The size check runs even when the hash is blank, so the manifest must always carry the
        // exact byte count.
        if (apk.length() != manifest.sizeBytes) {
            return Result.Bad(
                "文件大小不一致（清单 ${manifest.sizeBytes} 字节，实际 ${apk.length()} 字节）"
            )
        }

        // ABI: reject an APK that carries native libraries, but none for
        // the ABI this device runs with.
        val wantAbi = requiredAbi(context)
        // Skipped when the device ABI is unknown or the APK has no lib/ entries, since such an APK
        // carries no native code to mismatch.
        if (wantAbi != null && downloaded.abis.isNotEmpty() && wantAbi !in downloaded.abis) {
            return Result.Bad("安装包架构不符：本机为 $wantAbi，安装包里只有 ${downloaded.abis.joinToString("/")}")
        }

        return Result.Ok
    }

    /**
     * Which ABI this process runs with, derived from the name of the native
     * library directory; null when it can't be determined.
     */
    fun requiredAbi(context: Context): String? {
        val dir = try { context.applicationInfo.nativeLibraryDir } catch (e: Throwable) { null }
            ?: return null
        // For example, a native library dir ending in "arm64" maps to "arm64-v8a". Any other name
        // gives null, which turns the ABI check off.
        return when (File(dir).name.lowercase(Locale.US)) {
            "arm64" -> "arm64-v8a"
            "arm" -> "armeabi-v7a"
            "x86_64" -> "x86_64"
            "x86" -> "x86"
            else -> null
        }
    }

    /** The `lib/<abi>/` directories an APK actually carries (may be empty). */
    @Suppress("TooGenericExceptionCaught")
    fun abisOf(apk: File): List<String> = try {
        ZipFile(apk).use { zip ->
            zip.entries().asSequence()
                .map { it.name }
                .filter { it.startsWith("lib/") }
                .map { it.split('/')[1] }
                .filter { it.isNotBlank() }
                .distinct()
                .toList()
        }
    } catch (e: Throwable) {
        // Any read failure reports no ABIs instead of throwing.
        emptyList()
    }

    data class Identity(
        val packageName: String?,
        /** SHA-256 of each signing certificate; may hold several entries. */
        val certSha256: List<String>,
        val abis: List<String>,
    )

    fun installedIdentity(context: Context): Identity {
        val (pkg, certs) = readPackage(context, apkFile = null)
        /**
         * Falls back to the app's own name. The certificates stay empty in that case, so verify
         * still rejects.
         */
        return Identity(pkg ?: context.packageName, certs, emptyList())
    }

    fun downloadedIdentity(context: Context, apk: File): Identity {
        val (pkg, certs) = readPackage(context, apk)
        return Identity(pkg, certs, abisOf(apk))
    }

    /** Package name and the SHA-256 of every signing certificate, for the
     * installed package, or for the archive when [apkFile] is set. */
    @Suppress("DEPRECATION", "TooGenericExceptionCaught")
    private fun readPackage(context: Context, apkFile: File?): Pair<String?, List<String>> {
        val pm = context.packageManager
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
        val info: PackageInfo? = try {
            if (apkFile == null) {
                pm.getPackageInfo(context.packageName, flags)
            } else {
                pm.getPackageArchiveInfo(apkFile.absolutePath, flags)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "读取包信息失败 apk=${apkFile?.absolutePath}", t)
            null
        }
        // An unreadable package yields no name and no certificates, and verify rejects both.
        if (info == null) return null to emptyList()

        val certs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo ?: return info.packageName to emptyList()
            // With several signers, the current contents signers are used. With one, the whole
            // certificate history is used, so a rotated key also lists past certificates and both
            // sides must share that history.
            val signers = if (signing.hasMultipleSigners()) {
                signing.apkContentsSigners
            } else {
                signing.signingCertificateHistory
            }
            signers.map { sha256(it.toByteArray()) }
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.map { sha256(it.toByteArray()) } ?: emptyList()
        }
        return info.packageName to certs
    }

    /** Streaming SHA-256 over a file, lowercase hex. */
    @Suppress("MagicNumber")
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // "%02x" pads each byte to two lowercase digits, so 32 bytes give a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
