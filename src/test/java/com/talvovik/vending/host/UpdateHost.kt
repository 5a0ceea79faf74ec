/*
 * Supplies, under Robolectric, what the app's update path would get from a device. prepare loads a
 * PKCS12 test keystore, sets its certificate as the installed package's signing info and registers
 * MediaStoreDownloads for the MediaStore authority. Platform runs a Python update server for APK
 * and reads its port from the server's first output line. packageName walks the chunks of the
 * binary manifest and certificates collects the JAR signers; ApkReadingPackageManager joins the
 * two when Robolectric has no archive info of its own. MediaStoreDownloads keeps rows in memory
 * and maps each row to a file under the public storage root.
 */
package com.talvovik.vending.host

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.jar.JarFile
import java.util.zip.ZipFile

/**
 * The host's part of the app update, what an Android device gives and Robolectric does not: the
 * installed app's signing certificate (the build's test key, target/update/test.jks), reading an
 * APK archive's package and certificates, and the MediaStore Downloads collection. Also runs the
 * update platform stand-in of stubs/update.
 */
object UpdateHost {

    /**
     * Resolved once against the JVM's working directory; this absolute path is what the update
     * server gets as --apk.
     */
    val APK = File("target/update/vending-38.apk").absoluteFile
    private val KEYSTORE = File("target/update/test.jks")

    fun prepare(app: Application) {
        val store = KeyStore.getInstance("PKCS12").apply { KEYSTORE.inputStream().use { load(it, "vemtest".toCharArray()) } }
        val cert = store.getCertificate("vem").encoded
        // Changes the package info Robolectric already holds for this app, so later package
        // manager lookups of its signatures return the keystore's certificate.
        Shadow.extract<org.robolectric.shadows.ShadowPackageManager>(app.packageManager)
            .getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo(listOf(cert))
        // Registered under MediaStore.AUTHORITY, so resolver calls on any MediaStore URI reach
        // MediaStoreDownloads, whatever collection the path names.
        Robolectric.setupContentProvider(MediaStoreDownloads::class.java, MediaStore.AUTHORITY)
    }

    /**
     * SigningInfo is built by reflection through its no-argument constructor and filled through
     * its shadow; each byte array becomes one Signature, and an empty list gives a SigningInfo
     * with no signatures.
     */
    fun signingInfo(certs: List<ByteArray>): SigningInfo =
        ReflectionHelpers.callConstructor(SigningInfo::class.java).also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(certs.map(::Signature).toTypedArray())
        }

    /** Starts the update platform stand-in; closing it stops the server. */
    class Platform(vararg options: String) : AutoCloseable {
        /**
         * Runs the script with the APK path, then any extra options; the process keeps running
         * until close.
         */
        private val process = ProcessBuilder(
            listOf("python3", File("stubs/update/platform.py").absolutePath, "--apk", APK.path) + options,
        ).start()
        /**
         * Blocks until the server prints its first line, expected as READY and the port, so "READY
         * 8123" gives 8123; if output ends first or the rest is not a number, the error carries
         * all of stderr, read until the process closes it.
         */
        val port: Int = process.inputStream.bufferedReader().readLine()?.substringAfter("READY ")?.toIntOrNull()
            ?: error("update platform did not start: " + process.errorStream.bufferedReader().readText())
        val checkUrl = "http://dl.vendor.example:$port/index.php/api/update/check"

        override fun close() {
            // destroy only signals the process; waitFor makes close return after it has exited.
            process.destroy()
            process.waitFor()
        }
    }

    /** The package name in an APK's binary AndroidManifest.xml (the `package` attribute of `manifest`). */
    fun packageName(apk: File): String? = ZipFile(apk).use { zip ->
        val xml = ByteBuffer.wrap(zip.getInputStream(zip.getEntry("AndroidManifest.xml") ?: return null).readBytes())
            .order(ByteOrder.LITTLE_ENDIAN)
        // Empty until the string pool chunk is met; name lookups before it fail through getOrNull
        // and match nothing.
        var strings = emptyList<String>()
        // Skips the 8-byte header of the outer XML chunk to reach its first child; every chunk has
        // a 16-bit type at offset 0 and its total byte size at 4.
        var at = 8
        while (at < xml.limit()) {
            val type = xml.getShort(at).toInt()
            val size = xml.getInt(at + 4)
            if (type == 0x0001) strings = stringPool(xml, at)
            // 0x0102 marks a start-element chunk, whose element name is a string pool index at
            // offset 20; the attribute count at 28 and the records from 36 rely on 20-byte
            // attributes directly after a 20-byte element header.
            if (type == 0x0102 && strings.getOrNull(xml.getInt(at + 20)) == "manifest") {
                val count = xml.getShort(at + 28).toInt()
                for (i in 0 until count) {
                    val attr = at + 36 + i * 20
                    // Each record holds the name index at +4 and the raw value's string index at
                    // +8; a value that is not a string has index -1, which gives null.
                    if (strings.getOrNull(xml.getInt(attr + 4)) == "package") return strings.getOrNull(xml.getInt(attr + 8))
                }
            }
            // Advancing by the whole chunk size visits each chunk of the flat element sequence in
            // file order.
            at += size
        }
        // Reached when no manifest element with a package attribute was found.
        null
    }

    /**
     * Reads a string pool chunk: string count at 8, flags at 16 with 0x100 meaning UTF-8, string
     * data offset at 20 relative to the chunk, and one 32-bit offset per string from 28.
     */
    private fun stringPool(xml: ByteBuffer, at: Int): List<String> {
        val count = xml.getInt(at + 8)
        val utf8 = xml.getInt(at + 16) and 0x100 != 0
        val start = at + xml.getInt(at + 20)
        return (0 until count).map { i ->
            var p = start + xml.getInt(at + 28 + i * 4)
            if (utf8) {
                // A UTF-8 entry first gives its length in UTF-16 units, one byte or two when the
                // high bit is set, which is skipped.
                p += if (xml.get(p).toInt() and 0x80 != 0) 2 else 1
                // Then the byte length: with the high bit set it spans two bytes with 15 bits, so
                // 0x81 0x05 gives 0x105 = 261; otherwise the single byte is the length.
                val len = if (xml.get(p).toInt() and 0x80 != 0) ((xml.get(p).toInt() and 0x7F) shl 8) or (xml.get(p + 1).toInt() and 0xFF) else xml.get(p).toInt()
                p += if (xml.get(p).toInt() and 0x80 != 0) 2 else 1
                String(ByteArray(len) { xml.get(p + it) }, Charsets.UTF_8)
            } else {
                // A UTF-16 entry has a 16-bit character count followed by the characters, read
                // little-endian as the buffer is ordered.
                val len = xml.getShort(p).toInt() and 0xFFFF
                String(CharArray(len) { xml.getChar(p + 2 + it * 2) })
            }
        }
    }

    /** The certificates that signed every entry of the APK (its JAR signature). */
    fun certificates(apk: File): List<ByteArray> = JarFile(apk, true).use { jar ->
        jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.flatMap { entry ->
            jar.getInputStream(entry).use { it.readBytes() }
            // With verification on, code signers are known only after the entry was read to its
            // end, as the readBytes above does; unsigned entries give null. Each signer's first
            // certificate is kept as a byte list so distinct compares contents; META-INF entries
            // were left out above.
            entry.codeSigners.orEmpty().map { it.signerCertPath.certificates.first().encoded.toList() }
        }.distinct().map { it.toByteArray() }
    }
}

/** Reads an APK archive as the device's package manager does: package name and signing certificates. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ApkReadingPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        // Robolectric's own archive info wins when it has one; only otherwise is the file parsed
        // here.
        super.getPackageArchiveInfo(archiveFilePath, flags)?.let { return it }
        val apk = File(archiveFilePath)
        // Any read failure, or a manifest with no package, makes the whole result null.
        val name = runCatching { UpdateHost.packageName(apk) }.getOrNull() ?: return null
        return PackageInfo().apply {
            packageName = name
            // Certificates that cannot be read give an empty SigningInfo, yet the package name
            // still comes back.
            signingInfo = UpdateHost.signingInfo(runCatching { UpdateHost.certificates(apk) }.getOrDefault(emptyList()))
        }
    }
}

/** MediaStore's Downloads collection, kept in the public Download folder. */
class MediaStoreDownloads : ContentProvider() {

    /**
     * pending is the only field update can change.
     */
    private class Row(var name: String, var path: String, var pending: Int)

    /**
     * Keyed by row id; insertion order is kept, so queries list rows in the order they were
     * inserted.
     */
    private val rows = linkedMapOf<Long, Row>()
    /**
     * Ids start at 1 and are never reused after a delete.
     */
    private var nextId = 1L

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    /**
     * The URI's path is not checked: the new id is appended to whatever URI was given.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // RELATIVE_PATH gets exactly one trailing slash, so Download and Download/ both become
        // Download/; no path gives / and the file lands directly under the storage root.
        val row = Row(
            values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).orEmpty(),
            values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty().trimEnd('/') + "/",
            values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) ?: 0,
        )
        rows[nextId] = row
        return ContentUris.withAppendedId(uri, nextId++)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        // The selection text is ignored; with args, only rows whose display name equals args[0]
        // match.
        rows.filter { args.isNullOrEmpty() || it.value.name == args[0] }.forEach { (id, row) ->
            cursor.addRow(columns.map { c ->
                when (c) {
                    MediaStore.MediaColumns._ID -> id
                    MediaStore.MediaColumns.RELATIVE_PATH -> row.path
                    // Any column not matched here, including the else branch below, gets the
                    // display name.
                    MediaStore.MediaColumns.IS_PENDING -> row.pending
                    else -> row.name
                }
            })
        }
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        // An unknown id updates nothing and gives 0; otherwise 1 comes back even if values hold no
        // IS_PENDING.
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING)?.let { row.pending = it }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        // Removing the row also deletes its file; an unknown id gives 0.
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        file(row).delete()
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // getValue throws NoSuchElementException for an unknown id; parent folders are made so a
        // new row's file can be opened for writing.
        val file = file(rows.getValue(ContentUris.parseId(uri))).apply { parentFile?.mkdirs() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * RELATIVE_PATH is taken from the parent of the public Downloads directory, so Download/ with
     * name a.apk lands inside the Downloads directory itself.
     */
    private fun file(row: Row) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile, row.path + row.name)
}
