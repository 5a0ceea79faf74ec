package com.talvovik.vending.host

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Paths

/**
 * The host's part: `android.system.Os` answering stat, lstat, access and readlink from the real
 * filesystem, as on a device, so that SerialScanner finds the tty nodes. Registered in
 * robolectric.properties for every test and the start.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class RealFileSystemLinux : ShadowLinux() {

    @Implementation
    override fun stat(path: String): StructStat = structStat(path, follow = true)

    @Implementation
    override fun lstat(path: String): StructStat = structStat(path, follow = false)

    @Implementation
    fun access(path: String, mode: Int): Boolean {
        val file = File(path)
        if (!file.exists()) throw ErrnoException("access", OsConstants.ENOENT)
        val allowed = (mode and OsConstants.R_OK == 0 || Files.isReadable(file.toPath())) &&
            (mode and OsConstants.W_OK == 0 || Files.isWritable(file.toPath())) &&
            (mode and OsConstants.X_OK == 0 || Files.isExecutable(file.toPath()))
        if (!allowed) throw ErrnoException("access", OsConstants.EACCES)
        return true
    }

    @Implementation
    fun readlink(path: String): String {
        val p = Paths.get(path)
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) throw ErrnoException("readlink", OsConstants.ENOENT)
        if (!Files.isSymbolicLink(p)) throw ErrnoException("readlink", OsConstants.EINVAL)
        return Files.readSymbolicLink(p).toString()
    }

    private fun structStat(path: String, follow: Boolean): StructStat {
        val options = if (follow) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)
        val a = try {
            Files.readAttributes(Paths.get(path), "unix:mode,rdev,ino,uid,gid,dev,nlink,size", *options)
        } catch (e: NoSuchFileException) {
            throw ErrnoException(if (follow) "stat" else "lstat", OsConstants.ENOENT)
        } catch (e: java.nio.file.AccessDeniedException) {
            throw ErrnoException(if (follow) "stat" else "lstat", OsConstants.EACCES)
        }
        fun long(name: String) = (a[name] as Number).toLong()
        return StructStat(
            long("dev"), long("ino"), (a["mode"] as Number).toInt(), long("nlink"),
            (a["uid"] as Number).toInt(), (a["gid"] as Number).toInt(), long("rdev"), long("size"),
            0L, 0L, 0L, 4096L, 0L,
        )
    }
}

/**
 * The host's answer to `Environment.isExternalStorageManager()`: as on a freshly installed app, the
 * all-files grant is not given (Robolectric's own answer fails, finding no package for its uid).
 */
@Implements(android.os.Environment::class)
class FreshInstallEnvironment : org.robolectric.shadows.ShadowEnvironment() {
    companion object {
        @JvmStatic @Implementation(minSdk = 30)
        fun isExternalStorageManager(): Boolean = false
    }
}
