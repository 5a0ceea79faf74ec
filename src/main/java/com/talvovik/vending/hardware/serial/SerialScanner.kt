/*
 * Lists candidate serial ports: character-device tty nodes under /dev plus USB serial devices,
 * each as a SerialTarget. scanTty collects names from the /dev listing and from fixed fallback
 * names, describes each with lstat or stat, and sorts the rest by interface family and then by
 * node number. When lstat or following a link is denied, describeWithoutStat uses the native
 * TtySerial open probe and the sysfs device number instead. scanUsb takes devices from
 * UsbSerialScanner and records whether USB permission is already granted for each.
 */
package com.talvovik.vending.hardware.serial

import android.content.Context
import android.hardware.usb.UsbManager
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File

/**
 * 串口扫描：枚举 /dev 下的 tty 节点以及 USB 串口设备。
 *
 * lstat(2) 被拒绝时，改用 open 探测得到的错误号和 /sys/class/tty 里的设备号来描述节点。
 */
object SerialScanner {

    /**
     * Group 1 is the family key looked up in FAMILY_RANK and group 2 is the node number, so
     * ttyUSB12 matches but ttyGS0 does not.
     */
    private val NAME_PATTERN = Regex("""^tty(HSL|MSM|AMA|USB|ACM|XR|SC|HS|S)(\d+)$""")
    /**
     * Parses the major:minor text of a sysfs dev file, such as 4:64.
     */
    private val SYS_DEV_PATTERN = Regex("""(\d+):(\d+)""")

    /** 枚举 /dev 不成功时逐个尝试的前缀（各取编号 0～5）。 */
    private val EXTRA_PREFIXES = listOf(
        "ttyHSL", "ttyMSM", "ttyHS", "ttyAMA", "ttyUSB", "ttyACM", "ttyXR", "ttySC",
    )

    /** 按接口族排序，同族里按节点编号升序。 */
    private val FAMILY_RANK = mapOf(
        "S" to 0, "HSL" to 1, "MSM" to 2, "HS" to 3, "AMA" to 4,
        "USB" to 5, "ACM" to 6, "XR" to 7, "SC" to 8,
    )

    private const val DEV_ROOT = "/dev"

    /**
     * Tty targets always come before USB targets, and each list keeps its own order.
     */
    fun scan(context: Context): List<SerialTarget> = scanTty() + scanUsb(context)

    fun scanUsb(context: Context): List<SerialTarget.Usb> {
        // Without a UsbManager there are no USB targets.
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        return try {
            UsbSerialScanner.scan(context).map { SerialTarget.Usb(it, manager.hasPermission(it.usbDevice)) }
        } catch (e: Throwable) {
            // Any Throwable from the USB scan gives an empty list, so tty results are still
            // returned.
            emptyList()
        }
    }

    fun scanTty(): List<SerialTarget.Tty> {
        // A set, so a name seen both in /dev and among the fallbacks is described only once.
        val names = LinkedHashSet<String>()
        runCatching {
            File(DEV_ROOT).list()?.forEach { if (NAME_PATTERN.matches(it)) names += it }
        }
        // listdir 被拒时兜底：ttyS0～ttyS15
        repeat(16) { names += "ttyS$it" }
        // Fallback names are added even when the listing succeeds. Names that do not exist are
        // dropped later by describe or describeWithoutStat.
        for (prefix in EXTRA_PREFIXES) {
            repeat(6) { names += "$prefix$it" }
        }
        // Numeric ordering puts ttyS2 before ttyS10, and both go before ttyHSL0 because family S
        // has rank 0.
        return names.mapNotNull { describe("$DEV_ROOT/$it") }
            .sortedWith(
                compareBy(
                    { familyRank(it.path) },
                    { nodeIndex(it.path) },
                    { it.path },
                ),
            )
    }

    /**
     * Names outside the pattern or with an unranked family get 99, so they sort after all known
     * families.
     */
    internal fun familyRank(path: String): Int =
        NAME_PATTERN.find(path.substringAfterLast('/'))?.let { FAMILY_RANK[it.groupValues[1]] } ?: 99

    /**
     * A node number too large for Int also gets Int.MAX_VALUE.
     */
    internal fun nodeIndex(path: String): Int =
        NAME_PATTERN.find(path.substringAfterLast('/'))?.groupValues?.get(2)?.toIntOrNull() ?: Int.MAX_VALUE

    private fun describe(path: String): SerialTarget.Tty? {
        // Any lstat error, including a missing node, goes to the fallback, which drops nodes whose
        // probe reports ENOENT.
        val stat = try {
            Os.lstat(path)
        } catch (e: ErrnoException) {
            null
        } ?: return describeWithoutStat(path, "lstat 被拒绝（SELinux）")

        // lstat describes the link itself, so the link is followed with stat to get the target's
        // type and device numbers.
        val isLink = stat.st_mode and OsConstants.S_IFMT == OsConstants.S_IFLNK
        val entry = if (isLink) {
            try {
                Os.stat(path)
            } catch (e: ErrnoException) {
                return describeWithoutStat(path, "跟随符号链接失败（SELinux）")
            }
        } else {
            stat
        }

        // 只保留字符设备
        if (entry.st_mode and OsConstants.S_IFMT != OsConstants.S_IFCHR) return null

        return SerialTarget.Tty(
            path = path,
            isSymlink = isLink,
            linkTarget = if (isLink) {
                try {
                    // If readlink fails, linkTarget is null while isSymlink stays true.
                    Os.readlink(path)
                } catch (e: ErrnoException) {
                    null
                }
            } else {
                null
            },
            major = majorOf(entry.st_rdev),
            minor = minorOf(entry.st_rdev),
            permissionText = modeText(entry.st_mode),
            ownerName = nameOfUser(entry.st_uid),
            groupName = nameOfGroup(entry.st_gid),
            readable = canAccess(path, OsConstants.R_OK),
            writable = canAccess(path, OsConstants.W_OK),
            probeErrno = probeErrno(path),
        )
    }

    /**
     * lstat(2) 被拒绝时，用 open 探测的错误号和 /sys/class/tty 中的设备号描述节点；
     * 读不到设备号时主/次设备号为 -1。
     */
    private fun describeWithoutStat(path: String, modeText: String): SerialTarget.Tty? {
        // Without the native library the node cannot be probed, so it is skipped entirely.
        if (!TtySerial.available) return null
        val errno = probeErrno(path)
        // 节点不存在则丢弃
        if (errno == OsConstants.ENOENT) return null
        // A missing file or text that is not major:minor gives null, which leaves major and minor
        // at -1.
        val devFromSys = runCatching {
            File("/sys/class/tty/${path.substringAfterLast('/')}/dev").readText()
                .trim()
                .let { SYS_DEV_PATTERN.matchEntire(it) }
        }.getOrNull()
        // readable and writable are set to false without calling access.
        return SerialTarget.Tty(
            path = path,
            isSymlink = false,
            linkTarget = null,
            major = devFromSys?.groupValues?.get(1)?.toIntOrNull() ?: -1,
            minor = devFromSys?.groupValues?.get(2)?.toIntOrNull() ?: -1,
            permissionText = modeText,
            ownerName = "未知",
            groupName = "未知",
            readable = false,
            writable = false,
            probeErrno = errno,
        )
    }

    /** open 探测得到的错误号（成功打开为 0）；本地库不可用时为 0。 */
    private fun probeErrno(path: String): Int {
        if (!TtySerial.available) return 0
        val re = TtySerial.probe(path)
        // probe returns a negated errno on failure. For example, -13 gives 13, while 0 and any
        // positive value give 0.
        return if (re > 0) 0 else -re
    }

    private fun canAccess(path: String, mode: Int): Boolean =
        try {
            // access throws ErrnoException when the mode is denied, and any errno counts as no
            // access.
            Os.access(path, mode)
            true
        } catch (e: ErrnoException) {
            false
        }

    private fun modeText(mode: Int): String {
        // Any type other than a character device, link or directory is shown as '-'.
        val type = when (mode and OsConstants.S_IFMT) {
            OsConstants.S_IFCHR -> 'c'
            OsConstants.S_IFLNK -> 'l'
            OsConstants.S_IFDIR -> 'd'
            else -> '-'
        }
        // For example, mode 0o020660 renders as crw-rw----.
        fun bit(value: Int, ch: Char) = if (mode and value != 0) ch else '-'
        return buildString {
            append(type)
            append(bit(OsConstants.S_IRUSR, 'r'))
            append(bit(OsConstants.S_IWUSR, 'w'))
            append(bit(OsConstants.S_IXUSR, 'x'))
            append(bit(OsConstants.S_IRGRP, 'r'))
            append(bit(OsConstants.S_IWGRP, 'w'))
            append(bit(OsConstants.S_IXGRP, 'x'))
            append(bit(OsConstants.S_IROTH, 'r'))
            append(bit(OsConstants.S_IWOTH, 'w'))
            append(bit(OsConstants.S_IXOTH, 'x'))
        }
    }

    // android_filesystem_config.h 里的常用 uid/gid，对不上就原样显示数字
    private val UID_NAMES = mapOf(
        0 to "root", 1000 to "system", 1001 to "radio", 1002 to "bluetooth",
        1010 to "wifi", 1028 to "sdcard_r", 1015 to "sdcard_rw",
        2000 to "shell", 3003 to "inet",
    )

    private fun nameOfUser(uid: Int): String = UID_NAMES[uid] ?: uid.toString()
    /**
     * Group ids use the same table as user ids. An unlisted id such as 1234 prints as "1234".
     */
    private fun nameOfGroup(gid: Int): String = UID_NAMES[gid] ?: gid.toString()

    /** glibc 的 gnu_dev_major / gnu_dev_minor，直接对 st_rdev 算。 */
    private fun majorOf(rdev: Long): Int =
        (((rdev shr 32) and 0xfffff000L) or ((rdev shr 8) and 0xfffL)).toInt()

    /**
     * The minor number joins the low 8 bits with bits 20 to 43 shifted down to bit 8. For example,
     * rdev 0x440 gives major 4 and minor 64.
     */
    private fun minorOf(rdev: Long): Int =
        (((rdev shr 12) and 0xfffff00L) or (rdev and 0xffL)).toInt()
}
