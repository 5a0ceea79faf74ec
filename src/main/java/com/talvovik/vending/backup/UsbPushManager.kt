/*
 * Exports a chosen subset of orders, members and slots as UTF-8 CSV files with a byte-order mark
 * into a vem_backup directory on the first writable USB volume, and deletes the files of
 * unselected items so the directory matches the current selection. push gets the volumes from the
 * injected supplier, then handles orders (one file per month), members and slots in that fixed
 * order, writing each file through writeAtomic. Any throwable turns the whole call into Failed,
 * but files already written or deleted earlier in that call stay as they are. Result.message turns
 * each outcome into a user-facing summary.
 */
package com.talvovik.vending.backup

import com.talvovik.vending.business.member.MemberCsv
import com.talvovik.vending.business.member.MemberView
import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.model.Slot
import com.talvovik.vending.data.OrderMonthFiles
import java.io.File
import java.io.IOException
import java.util.TimeZone

/**
 * U 盘推送 orchestrator.
 *
 *  - 选中项导出到 `/U盘根/vem_backup/`：
 *      - orders/orders-<月份>.csv  按月
 *      - members.csv                （脱敏展示，见 MemberCsv.maskedView）
 *      - slots.csv
 *  - 未选中且已存在的文件被清掉（含 orders/ 整目录），让 U 盘内容等同最新选择。
 *  - 任一文件失败整次推送返回 [Result.Failed]。
 */
class UsbPushManager(private val volumes: () -> List<File> = { UsbVolumeScanner.findVolumes() }) {

    sealed class Result {
        /**
         * @param items    已写入的项（用户勾选且成功写入）
         * @param files    本次写入的主要文件
         * @param removed  清理掉的旧文件（未选中的项）
         */
        data class Pushed(
            val items: List<PushItem>,
            val files: List<File>,
            val removed: List<File>,
            val orderCount: Int,
            val memberCount: Int,
            val slotCount: Int,
        ) : Result()

        object NoVolume : Result()

        /** U 盘在但只读（写保护或被系统以 ro 重新挂载）。 */
        data class ReadOnly(val volume: File) : Result()

        data class Failed(val reason: String) : Result()

        /** Render a structured summary of the result. */
        fun message(): String = when (this) {
            is Pushed -> {
                val parts = mutableListOf<String>()
                // Month files are counted as the written files whose parent directory is named
                // orders; members.csv and slots.csv sit directly in vem_backup, so they are not
                // counted. Orders spread over two months give 2 here.
                if (PushItem.ORDERS in items) parts += "订单 $orderCount 条（${files.count { it.parentFile?.name == ORDERS_DIR }} 个月份文件）"
                if (PushItem.MEMBERS in items) parts += "会员 $memberCount 位"
                if (PushItem.SLOTS in items) parts += "货道 $slotCount 个"
                // The note appears only when at least one old file was deleted.
                val removedNote = if (removed.isEmpty()) "" else "；清理未选项 ${removed.size} 个旧文件"
                "已推送 ${items.size} 项到 U 盘：${parts.joinToString(" · ")}$removedNote"
            }
            NoVolume -> "未检测到可写的 U 盘，请插入 U 盘后重试"
            is ReadOnly -> "U 盘不可写：${volume.absolutePath}（写保护或系统未放行）"
            is Failed -> "推送失败：$reason"
        }
    }

    // An empty selection fails before any volume is touched. Unselected items still delete their
    // old files, so pushing only SLOTS removes the orders directory and members.csv.
    fun push(
        items: Set<PushItem>,
        orders: List<Order>,
        members: List<MemberView>,
        slots: List<Slot>,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): Result {
        if (items.isEmpty()) return Result.Failed("没有选择要推送的内容")
        val roots = volumes()
        if (roots.isEmpty()) return Result.NoVolume
        // 选第一个**可写**的根；找不到再看看是不是全 ro。
        val writable = roots.firstOrNull { it.canWrite() }
        // ReadOnly is returned only when no root is writable, and it reports the first root.
        if (writable == null) return Result.ReadOnly(roots.first())
        val dir = File(writable, DIR_NAME)
        // An existing directory is reused; mkdirs is attempted only when the directory is absent.
        if (!dir.isDirectory && !dir.mkdirs()) {
            return Result.Failed("无法创建目录 ${dir.absolutePath}")
        }

        return try {
            val written = mutableListOf<File>()
            val removed = mutableListOf<File>()

            // orders 特殊：按月文件。我们先算当前要写的月份集合 → 写文件 → 清其它 orders-*.csv。
            val ordersDir = File(dir, ORDERS_DIR)
            val orderCount = if (PushItem.ORDERS in items) {
                if (!ordersDir.isDirectory && !ordersDir.mkdirs()) {
                    throw IOException("无法创建目录 ${ordersDir.absolutePath}")
                }
                // Orders are bucketed by month key in the given time zone, so the time zone
                // decides which file an order near a month boundary goes to. With an empty order
                // list no month file is written.
                val byMonth = orders.groupBy { OrderMonthFiles.monthKey(it.createdAt, timeZone) }
                var count = 0
                for ((mk, list) in byMonth) {
                    val f = File(ordersDir, "orders-$mk.csv")
                    // Within each month file, rows are ordered by createdAt, whatever the input
                    // order.
                    val text = "\uFEFF" + OrderCsv.build(list.sortedBy { it.createdAt }, timeZone)
                    writeAtomic(f, text.toByteArray(Charsets.UTF_8))
                    written += f
                    count += list.size
                }
                // 清掉不在 byMonth 里的旧 orders-*.csv
                val stale = ordersDir.listFiles { f ->
                    f.isFile && f.name.endsWith(".csv")
                }?.filter { f -> byMonth.keys.none { "orders-$it.csv" == f.name } }.orEmpty()
                stale.forEach { it.delete() }
                removed += stale
                count
            } else {
                // 取消勾选 → 删掉整个 orders 目录。
                val old = ordersDir.listFiles()
                old?.forEach { it.delete() }
                removed += old.orEmpty()
                ordersDir.delete()
                0
            }

            val membersFile = File(dir, MEMBERS_FILE)
            val memberCount = if (PushItem.MEMBERS in items) {
                val text = "\uFEFF" + MemberCsv.maskedView(members)
                writeAtomic(membersFile, text.toByteArray(Charsets.UTF_8))
                written += membersFile
                members.size
            } else {
                // A file counts as removed only if it existed and the delete call returned true.
                if (membersFile.exists() && membersFile.delete()) removed += membersFile
                0
            }

            val slotsFile = File(dir, SLOTS_FILE)
            val slotCount = if (PushItem.SLOTS in items) {
                val text = "\uFEFF" + SlotCsv.build(slots)
                writeAtomic(slotsFile, text.toByteArray(Charsets.UTF_8))
                written += slotsFile
                slots.size
            } else {
                if (slotsFile.exists() && slotsFile.delete()) removed += slotsFile
                0
            }

            // Sorting by ordinal keeps the item order, and so the order of the message parts,
            // independent of the order of the Set.
            Result.Pushed(
                items = items.sortedBy { it.ordinal },
                files = written,
                removed = removed,
                orderCount = orderCount,
                memberCount = memberCount,
                slotCount = slotCount,
            )
        } catch (t: Throwable) {
            // The exception class name stands in when the throwable has no message.
            Result.Failed(t.message ?: t.javaClass.simpleName)
        }
    }

    // The bytes first go to a sibling .tmp file, so the target is replaced only by a rename. If
    // that rename fails, the target is deleted and the rename is tried again. If the second rename
    // also fails, the temp file is removed and an IOException is thrown, which push turns into
    // Failed.
    private fun writeAtomic(target: File, bytes: ByteArray) {
        // rename 失败时删 target 再 rename 一次。
        val tmp = File(target.parentFile, target.name + TEMP_SUFFIX)
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(target)) {
            target.delete()
            if (!tmp.renameTo(target)) {
                tmp.delete()
                throw IOException("重命名失败 ${tmp.name} → ${target.name}")
            }
        }
    }

    private companion object {
        const val DIR_NAME = "vem_backup"
        const val ORDERS_DIR = "orders"
        const val MEMBERS_FILE = "members.csv"
        const val SLOTS_FILE = "slots.csv"
        const val TEMP_SUFFIX = ".tmp"
    }
}
