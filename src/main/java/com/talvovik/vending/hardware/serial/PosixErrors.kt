/*
 * Turns Android POSIX errno values into Chinese text for serial-port failures. describe gives a
 * full reason followed by the errno number and its symbolic name, shortStatus gives a brief label,
 * and nameOf gives the constant name. describe calls nameOf, so a code added to one list should
 * also be added to the other. Codes that are not listed fall back to generic text.
 */
package com.talvovik.vending.hardware.serial

import android.system.OsConstants

object PosixErrors {

    fun describe(errno: Int): String {
        val reason = when (errno) {
            OsConstants.EACCES -> "权限不足：当前应用无权打开该串口节点"
            OsConstants.EPERM -> "操作被拒绝：需要更高权限（系统签名或 root）"
            OsConstants.EBUSY -> "设备被占用：串口已被其他进程打开"
            OsConstants.ENOENT -> "节点不存在：请确认硬件与内核已启用该串口"
            OsConstants.ENODEV -> "设备不存在或已被移除"
            OsConstants.ENXIO -> "设备号无效：该节点没有对应的串口硬件"
            OsConstants.ENOTTY -> "不是串口设备（缺少 tty 驱动）"
            OsConstants.EIO -> "硬件 I/O 错误：请检查接线与供电"
            OsConstants.EROFS -> "只读文件系统：节点不可写入"
            OsConstants.EINVAL -> "参数非法：波特率或节点不被支持"
            // Both descriptor-exhaustion codes share one message, but nameOf still tells them
            // apart in the suffix.
            OsConstants.EMFILE, OsConstants.ENFILE -> "文件描述符耗尽：请重启应用"
            OsConstants.ETIMEDOUT -> "操作超时"
            OsConstants.EINTR -> "操作被中断"
            else -> "未知错误"
        }
        // An unlisted code N yields "未知错误（errno=N，errno）", because both lookups fall through to
        // their else branches.
        return "$reason（errno=$errno，${nameOf(errno)}）"
    }

    /** Short status label: "可打开" for 0, otherwise a brief reason. */
    fun shortStatus(errno: Int): String = when (errno) {
        // Only this function treats 0 as success; describe(0) would report an unknown error.
        0 -> "可打开"
        OsConstants.EACCES -> "权限不足"
        OsConstants.EPERM -> "操作被拒绝"
        OsConstants.EBUSY -> "被占用"
        OsConstants.ENOENT -> "不存在"
        OsConstants.ENODEV -> "设备已移除"
        OsConstants.ENXIO -> "无对应硬件"
        OsConstants.ENOTTY -> "非串口设备"
        else -> "不可打开"
    }

    /**
     * Returns the generic word "errno" for any code not listed here.
     */
    fun nameOf(errno: Int): String = when (errno) {
        OsConstants.EACCES -> "EACCES"
        OsConstants.EPERM -> "EPERM"
        OsConstants.EBUSY -> "EBUSY"
        OsConstants.ENOENT -> "ENOENT"
        OsConstants.ENODEV -> "ENODEV"
        OsConstants.ENXIO -> "ENXIO"
        OsConstants.ENOTTY -> "ENOTTY"
        OsConstants.EIO -> "EIO"
        OsConstants.EROFS -> "EROFS"
        OsConstants.EINVAL -> "EINVAL"
        OsConstants.EMFILE -> "EMFILE"
        OsConstants.ENFILE -> "ENFILE"
        OsConstants.ETIMEDOUT -> "ETIMEDOUT"
        OsConstants.EINTR -> "EINTR"
        else -> "errno"
    }
}
