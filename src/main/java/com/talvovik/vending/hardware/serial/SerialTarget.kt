/*
 * Describes one selectable serial port, either an onboard tty node or a USB OTG adapter port, and
 * turns its probe or permission data into a key, list label, short status, openability flag and
 * detail text. Tty derives status and openability from whether the native library loaded and from
 * probeErrno, where 0 means open succeeded. Usb depends only on granted and is always offered as
 * openable. Keys stay distinct across kinds because Tty uses the path and Usb uses the "usb:"
 * prefix plus device name and port number.
 */
package com.talvovik.vending.hardware.serial

/**
 * 统一描述一条可用的串口：板载 /dev/ttyXXX，或 OTG 转串口适配器。
 */
sealed class SerialTarget {
    /** 稳定唯一键：板载用路径，OTG 用 "usb:<设备名>:<端口号>"。 */
    abstract val key: String

    /** 列表里展示的主标签。 */
    abstract val label: String

    /** 简短状态文字。 */
    abstract val statusText: String

    /** 是否可以直接打开。 */
    abstract val openable: Boolean

    /** 详情，逐项列出各个核验维度。 */
    abstract val detail: String

    /* ---------------- 板载 /dev/ttyXXX ---------------- */

    data class Tty(
        val path: String,
        val isSymlink: Boolean,
        val linkTarget: String?,
        val major: Int,
        val minor: Int,
        val permissionText: String,
        val ownerName: String,
        val groupName: String,
        val readable: Boolean,
        val writable: Boolean,
        val probeErrno: Int,
    ) : SerialTarget() {

        /**
         * The path is the key, so two Tty entries for the same node share a key even if their
         * probe data differ.
         */
        override val key: String get() = path

        override val label: String get() = "$path · $statusText"

        /**
         * When the library is missing, probeErrno is not consulted, so the status names the
         * missing library rather than an errno.
         */
        override val statusText: String
            get() = if (!TtySerial.available) "native 库未加载" else PosixErrors.shortStatus(probeErrno)

        /**
         * Both conditions are required; for example probeErrno 13 gives false even with the
         * library loaded.
         */
        override val openable: Boolean get() = TtySerial.available && probeErrno == 0

        override val detail: String
            get() {
                val openLine = when {
                    !TtySerial.available -> "open() 未执行：native 库 hrctty 未加载"
                    probeErrno == 0 -> "open() 成功"
                    else -> "open() 失败：" + PosixErrors.describe(probeErrno)
                }
                // The reduced form is chosen when major is negative or permissionText begins with
                // "lstat", and it omits permission, owner and access; inside it, a non-negative
                // major is still shown as read from /sys.
                return if (major < 0 || permissionText.startsWith("lstat")) {
                    val majorText = when {
                        major < 0 -> "major:minor 未知"
                        else -> "major:minor=$major:$minor（来自 /sys）"
                    }
                    "$path · 节点信息受限（无法 stat /dev） · $majorText · 权限未知 · 读/写未知 · $openLine"
                } else {
                    // A null linkTarget is shown as "?".
                    val nodeKind = if (isSymlink) {
                        "符号链接 -> ${linkTarget ?: "?"}"
                    } else {
                        "真实设备"
                    }
                    // The two flags collapse into exactly one of four phrases.
                    val access = when {
                        readable && writable -> "可读可写"
                        readable -> "仅可读"
                        writable -> "仅可写"
                        else -> "不可访问"
                    }
                    "$path · $nodeKind · major:minor=$major:$minor · " +
                        "$permissionText $ownerName:$groupName · $access · $openLine"
                }
            }
    }

    /* ---------------- OTG 转串口 ---------------- */

    data class Usb(
        val entry: SerialPortEntry,
        val granted: Boolean,
    ) : SerialTarget() {

        /**
         * Including the port number gives each port of a multi-port adapter its own key.
         */
        override val key: String get() = "usb:${entry.usbDevice.deviceName}:${entry.port.portNumber}"

        override val label: String get() = entry.displayText

        override val statusText: String get() = if (granted) "可打开" else "需要 USB 授权"

        /* OTG 端口始终可尝试打开；未授权时在连接时申请。 */
        override val openable: Boolean get() = true

        override val detail: String
            get() {
                val chip = entry.chipName
                // "%04X" gives four zero-padded uppercase hex digits, for example 255 becomes
                // "00FF".
                val vid = "%04X".format(entry.usbDevice.vendorId)
                val pid = "%04X".format(entry.usbDevice.productId)
                val authLine = if (granted) "已获得 USB 权限" else "尚未授权，连接时会弹窗申请"
                // The port is shown 1-based, so portNumber 0 displays as 端口 1, while key keeps the
                // raw 0-based number.
                return "USB 转串口 · $chip · VID:PID=$vid:$pid · 端口 ${entry.port.portNumber + 1} " +
                    "· ${entry.usbDevice.deviceName} · $authLine"
            }
    }
}
