/*
 * Stores orders as one tab-separated text file per calendar month in a directory, keyed by a
 * yyyy-MM month key taken from each order's creation time in the configured zone. Reading,
 * writing, migrating and purging all run under one lock, and each call lists the month files and
 * parses them again. The only cached state is an order-ID-to-month map: write keeps it current,
 * while migrate and purgeBefore drop it so it is rebuilt on next use. A month file is always
 * rewritten whole through a temp file and a rename, and migration and purging add a timestamped
 * line to an audit log.
 */
package com.talvovik.vending.data

import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.model.OrderLine
import com.talvovik.vending.business.model.OrderState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 订单按月分文件存放（每月一个文件，单行一笔）：
 *   orders/orders-yyyy-MM.tsv  某月的订单
 *   orders/orders.log          迁移与清理的审计记录
 *
 * 格式：TSV 首行注释行（`# ` 开头）说明，其余每行一笔，制表符分隔、反斜杠转义；坏行在读取时跳过。
 */
class OrderMonthFiles(
    private val dir: File,
    private val zone: TimeZone = TimeZone.getDefault(),
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** 历史月文件整月清理后的结果：删掉的月份 key 及其笔数与流水合计。 */
    data class PurgeResult(val months: List<String>, val orderCount: Int, val amountCents: Long)
    /** 旧版平面订单列表迁入新月分文件后的核对结果；[matched] 为 false 时说明迁移失败。 */
    data class MigrationResult(
        val beforeCount: Int,
        val beforeAmountCents: Long,
        val afterCount: Int,
        val afterAmountCents: Long,
        val files: List<MonthFile>,
    ) {
        /**
         * Only counts and cent totals are compared, so different orders with equal totals still
         * match.
         */
        val matched: Boolean
            get() = beforeCount == afterCount && beforeAmountCents == afterAmountCents
    }

    /** 单个订单月文件的摘要。 */
    data class MonthFile(
        /** `yyyy-MM` 月份 key，与订单月文件名一一对应。 */
        val key: String,
        /** 用于展示的月份文案。 */
        val label: String,
        val orderCount: Int,
        val amountCents: Long,
        val file: File,
    )

    // Guards the files and idIndex; JVM monitors are reentrant, so migrate can call readAll and
    // months while holding it.
    private val lock = Any()

    // 订单 ID → 月份 key 的索引，首次用到时扫描全部月文件建立，批量变更后置空重建。
    private var idIndex: MutableMap<String, String>? = null

    /** 该创建时间所属月份的 key（`yyyy-MM`）——决定订单落入哪个月文件。 */
    fun monthKeyOf(time: Long): String = keyOf(indexOfMillis(time))

    /** 本月 key =「此刻时间」所属自然月。 */
    fun currentMonthKey(): String = keyOf(indexOfMillis(now()))

    /** 保留窗口起点 = 本月往前 [RETENTION_MONTHS] 个月；按"整月序数"相减以正确跨年。 */
    fun cutoffMonthKey(): String = keyOf(indexOfMillis(now()) - RETENTION_MONTHS)
    // The index counts months since year 0 as year * 12 + zero-based month, e.g. 24299 gives 24299
    // / 12 = 2024 and 24299 % 12 + 1 = 12, so "2024-12".
    private fun keyOf(index: Int): String =
        "%04d-%02d".format(index / 12, index % 12 + 1)

    /** 由 `yyyy-MM` 文件名还原整月序数；坏文件名返回 null 而不是污染排序。 */
    private fun indexOfKey(key: String): Int? {
        val parts = key.split('-')
        if (parts.size != 2) return null
        val year = parts[0].toIntOrNull() ?: return null
        val month = parts[1].toIntOrNull() ?: return null
        // Rejects years before 1970 and months outside 1..12, e.g. "2024-13" gives null.
        if (year < 1970 || month !in 1..12) return null
        // "2024-03" gives 2024 * 12 + 2 = 24290, the same scale keyOf and indexOfMillis use.
        return year * 12 + month - 1
    }

    // ---------- 读 ----------

    /** 按月对 key 取人读文案；坏月份名时返回原文。 */
    fun monthLabel(key: String): String {
        val index = indexOfKey(key) ?: return key
        return "%04d年%d月".format(index / 12, index % 12 + 1)
    }

    fun fileName(key: String): String = "$FILE_PREFIX$key.tsv"

    /** 全部订单（跨月合并，按创建时间升序）。 */
    fun readAll(): List<Order> = synchronized(lock) {
        // Keys come back in month order, and the stable sort then orders by createdAt across all
        // files.
        monthKeys().flatMap { readMonth(it) }.sortedBy { it.createdAt }
    }

    /** 按订单号查详情：按月**逆序**逐个月文件查找，取第一个含该 ID 的。 */
    fun find(orderId: String): Order? = synchronized(lock) {
        // Newest month first, so if one ID sits in two month files, the later month's copy is
        // returned.
        monthKeys().asReversed().firstNotNullOfOrNull { month ->
            readMonth(month).firstOrNull { it.id == orderId }
        }
    }

    /** 月列表视角：每月一行，含笔数与流水合计，对应一个月文件。 */
    fun months(): List<MonthFile> = synchronized(lock) {
        monthKeys().map { key ->
            val orders = readMonth(key)
            // Counts and sums only lines that decode; lines that fail to parse are left out of
            // both.
            MonthFile(key, monthLabel(key), orders.size, orders.sumOf { it.amountCents }, File(dir, fileName(key)))
        }
    }

    /** 总笔数与总流水。 */
    fun totals(): Pair<Int, Long> = readAll().let { it.size to it.sumOf { o -> o.amountCents } }

    // ---------- 写 ----------

    /**
     * 把订单写入它所属月文件（替换同 ID），并维护 ID 索引。
     * 索引指向另一个月份时从旧月文件摘掉旧记录，避免同号订单出现两笔。
     */
    fun write(order: Order) {
        synchronized(lock) {
            val key = monthKeyOf(order.createdAt)
            val index = idIndex()   // 写之前建好，才记得订单原来的月份
            // Drops any copy with the same ID in the target month, then appends the new one;
            // writeMonth re-sorts by createdAt.
            writeMonth(key, readMonth(key).filter { it.id != order.id } + order)
            val previous = index.put(order.id, key)
            // The order's creation time moved it to another month, e.g. from 2024-03 to 2024-04,
            // so the March copy is removed.
            if (previous != null && previous != key) {
                val oldMonth = readMonth(previous)
                // The old month file is rewritten only if it still holds the ID.
                if (oldMonth.any { it.id == order.id }) writeMonth(previous, oldMonth.filter { it.id != order.id })
            }
        }
    }

    /**
     * 旧版：整份平面订单列表 → 按月分文件。严格对账（笔数 + 金额合计），不平直接抛错。
     */
    fun migrate(legacy: List<Order>): MigrationResult = synchronized(lock) {
        val beforeCount = legacy.size
        val beforeAmount = legacy.sumOf { it.amountCents }
        // Each month that has legacy orders gets its file replaced whole by that month's legacy
        // orders.
        legacy.groupBy { monthKeyOf(it.createdAt) }.forEach { (key, orders) ->
            writeMonth(key, orders.sortedBy { o -> o.createdAt })
        }
        idIndex = null // 批量写入后索引失效，下次用到时重建
        // Reads every month file in the directory, not only the ones just written.
        val after = readAll()
        val result = MigrationResult(beforeCount, beforeAmount, after.size, after.sumOf { it.amountCents }, months())
        // On mismatch this throws IllegalStateException; the files already written stay and no
        // audit line is added.
        check(result.matched) {
            "订单迁移核对失败：迁移前 $beforeCount 笔/${beforeAmount} 分，迁移后 ${after.size} 笔/${after.sumOf { it.amountCents }} 分"
        }
        appendAudit("从平面订单列表迁移到月分订单文件：$beforeCount 笔/$beforeAmount 分 → ${result.files.size} 个月文件，核对通过")
        result
    }

    /**
     * 删除早于 [cutoffKey]（不含）的月订单文件；有文件被删时置空 ID 索引并写审计记录。
     */
    fun purgeBefore(cutoffKey: String): PurgeResult = synchronized(lock) {
        // A bad key throws before any file is touched.
        val cutoffIndex = indexOfKey(cutoffKey) ?: throw IllegalArgumentException("非法月份 key: $cutoffKey")
        // Strictly earlier than the cutoff, so cutoff "2024-03" deletes 2024-02 and older and
        // keeps 2024-03; counts are read before deleting.
        val targets = months().filter { month -> indexOfKey(month.key)?.let { it < cutoffIndex } == true }
        val removed = mutableListOf<String>()
        var removedCount = 0
        var removedAmount = 0L
        targets.forEach { target ->
            if (!target.file.delete()) return@forEach   // 删不掉的月份不计入
            removedCount += target.orderCount
            removedAmount += target.amountCents
            removed += target.key
        }
        if (removed.isNotEmpty()) {
            // Deleted IDs may still be in the index, so it is rebuilt on next use.
            idIndex = null
            appendAudit("PURGE 清除半年前订单：删除 ${removed.size} 个月（${removed.joinToString("、")}）共 $removedCount 笔/$removedAmount 分，截至 $cutoffKey（保留当月及近 6 个月）")
        }
        // When nothing was deleted this is an empty result and no audit line is written.
        PurgeResult(removed, removedCount, removedAmount)
    }

    // ---------- 内部 ----------

    private fun writeMonth(key: String, orders: List<Order>) {
        if (!dir.isDirectory && !dir.mkdirs()) error("无法创建订单目录 ${dir.absolutePath}")
        val target = File(dir, fileName(key))
        val text = buildString {
            // The header starts with "#", which readMonth skips.
            append("# ${monthLabel(key)} 订单（每月一个文件，单行一笔）\n")
            orders.sortedBy { it.createdAt }.forEach { append(encode(it)).append('\n') }
        }
        // 先写临时文件再改名替换，避免写到一半留下残缺的月文件
        val temp = File(dir, "${fileName(key)}.tmp")
        temp.writeText(text, Charsets.UTF_8)
        // The first rename can fail when the target already exists on some platforms, so the
        // fallback moves the target aside first.
        if (!temp.renameTo(target)) {
            // 旧文件先挪开而不是删掉：第二次改名也失败时挪回，整月订单不丢
            val old = File(dir, "${fileName(key)}.old")
            // The result is ignored; when no target exists yet there is nothing to move.
            target.renameTo(old)
            if (!temp.renameTo(target)) {
                old.renameTo(target)
                temp.delete()
                error("订单月文件写入失败 ${target.absolutePath}")
            }
            // Reached only after the new file is in place.
            old.delete()
        }
    }

    private fun readMonth(key: String): List<Order> {
        val file = File(dir, fileName(key))
        // A month with no file reads as empty.
        if (!file.isFile) return emptyList()
        return file.readLines(Charsets.UTF_8)
            .asSequence()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .mapNotNull(::decode)
            .toList()
    }

    // listFiles returns null when the directory is missing, which becomes an empty list.
    private fun monthKeys(): List<String> =
        dir.listFiles { f -> f.isFile && f.name.startsWith(FILE_PREFIX) && f.name.endsWith(".tsv") }
            ?.mapNotNull { f ->
                val key = f.name.removePrefix(FILE_PREFIX).removeSuffix(".tsv")
                // 文件名不是本模块写出的月 key（例如手工放进目录的脏文件）时忽略，避免排序和 UI 读出奇怪月份。
                if (indexOfKey(key) == null) null else key
            }
            ?.sortedBy { indexOfKey(it) ?: 0 }
            .orEmpty()

    /** 订单 ID → 月份 key 的索引；尚未建立时扫描全部月文件建立。 */
    private fun idIndex(): MutableMap<String, String> {
        idIndex?.let { return it }
        val index = HashMap<String, String>()
        for (key in monthKeys()) {
            // Keys are in ascending order, so a duplicate ID ends up mapped to its latest month.
            readMonth(key).forEach { index[it.id] = key }
        }
        idIndex = index
        return index
    }

    // ---------- 编解码 ----------

    // 共 12 列：id、金额、状态、卡号、账户、创建、支付、完成、备注（已转义）、逻辑通道、单价、数量。
    private fun encode(o: Order): String {
        // Null fields become empty columns; only the note is escaped, so tabs or newlines in it
        // cannot split the row.
        val line = o.line
        return listOf(
            o.id,
            o.amountCents.toString(),
            o.state.name,
            o.cardId?.toString().orEmpty(),
            o.accountId?.toString().orEmpty(),
            o.createdAt.toString(),
            o.paidAt?.toString().orEmpty(),
            o.finishedAt?.toString().orEmpty(),
            escape(o.note.orEmpty()),
            line?.logicalChannel?.toString().orEmpty(),
            line?.priceCents?.toString().orEmpty(),
            line?.qty?.toString().orEmpty(),
        ).joinToString("\t")
    }

    private fun decode(line: String): Order? {
        // Any failure, such as too few columns, a non-numeric amount or time, or an unknown state
        // name, makes the line null.
        return runCatching {
            val f = line.split('\t')
            require(f.size >= 12)
            // 13 列及以上的行，单价与数量各后移一列
            val wide = f.size >= 13
            // Column 9 is the logical channel in both layouts; in a 13-column line column 10 is
            // not read.
            val logical = f[9]
            val price = if (wide) f[11] else f[10]
            val qty = if (wide) f[12] else f[11]
            Order(
                id = f[0],
                amountCents = f[1].toLong(),
                state = OrderState.valueOf(f[2]),
                cardId = f[3].toLongOrNull(),
                accountId = f[4].toLongOrNull(),
                createdAt = f[5].toLong(),
                paidAt = f[6].toLongOrNull(),
                finishedAt = f[7].toLongOrNull(),
                note = unescape(f[8]).ifEmpty { null },
                line = logical.toIntOrNull()?.let {
                    // An order line exists only when the channel parses; a missing price becomes 0
                    // and a missing qty becomes 1. An empty note reads back as null.
                    OrderLine(it, price.toLongOrNull() ?: 0, qty.toIntOrNull() ?: 1)
                },
            )
        }.getOrNull()
    }

    // Backslashes are doubled first so those added for tab and newline are not doubled again, e.g.
    // a tab becomes the two characters \t.
    private fun escape(value: String): String = value
        .replace("\\", "\\\\")
        .replace("\t", "\\t")
        .replace("\r", "\\r")
        .replace("\n", "\\n")

    private fun unescape(value: String): String {
        val out = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val ch = value[i]
            // A lone trailing backslash fails this test and is kept as is.
            if (ch == '\\' && i + 1 < value.length) {
                when (val next = value[i + 1]) {
                    '\\' -> out.append('\\')
                    't' -> out.append('\t')
                    'r' -> out.append('\r')
                    'n' -> out.append('\n')
                    else -> out.append(next)
                }
                // Consumes the backslash and the escaped character together.
                i += 2
            } else {
                out.append(ch)
                i++
            }
        }
        return out.toString()
    }

    private fun indexOfMillis(time: Long): Int {
        val cal = Calendar.getInstance(zone)
        cal.timeInMillis = time
        // Calendar.MONTH is zero-based, matching the index that keyOf decodes.
        return cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH)
    }

    // ---------- 审计记录 ----------

    /** 把一条带时间戳的审计文本追加进 orders.log；失败时忽略。 */
    private fun appendAudit(message: String) {
        // All failures are swallowed, so audit logging never fails a migration or purge that
        // already succeeded.
        runCatching {
            if (!dir.isDirectory) dir.mkdirs()
            // The stamp uses the same zone as the month keys, taking the time from the injected
            // clock.
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = zone }
                .format(Date(now()))
            File(dir, LOG_FILE).appendText("$stamp $message\n", Charsets.UTF_8)
        }
    }

    companion object {
        /** 订单月文件所在的子目录名。 */
        const val DIR_NAME = "orders"

        /** 审计记录文件名。 */
        const val LOG_FILE = "orders.log"

        /** 保留窗口：当月往前的月数。 */
        private const val RETENTION_MONTHS = 6

        private const val FILE_PREFIX = "orders-"

        /** 供外部按月算 key，与文件命名同一格式。 */
        fun monthKey(time: Long, zone: TimeZone = TimeZone.getDefault()): String {
            val cal = Calendar.getInstance(zone)
            cal.timeInMillis = time
            return "%04d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
        }
    }
}
