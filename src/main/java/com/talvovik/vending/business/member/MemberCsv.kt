/*
 * Turns member CSV text into MemberRow records plus readable error messages, and renders a header
 * template and a masked member listing back to CSV text. parse makes one pass over the lines,
 * skipping blank and `#` lines. The first remaining line is offered to Columns.fromHeader to
 * decide whether the file has a header. Each data line is then cut by splitCsv and read by column
 * index through parseYuan or parseCents and parseStatus. The layout, the header flag and the set
 * of seen card numbers live only for one parse call; maskedView sends its text cells through
 * escape, whose quoting splitCsv reads back.
 */
package com.talvovik.vending.business.member

import com.talvovik.vending.business.model.CardStatus
import java.math.BigDecimal
import java.util.Locale

/**
 * 会员导入/导出 CSV 能力。
 *
 * - 格式：UTF-8、逗号分隔；表头（可选）支持 `card_no`/`卡号`、`name`/`姓名`（或 `会员姓名`）、
 *   `balance_cents`/`余额(分)`、`balance_yuan`/`balance`/`余额`（元，按两位小数换算为分）、
 *   `status`/`状态`（ACTIVE/INACTIVE/LOST/FROZEN 或 正常/停用 等中文）。
 *   无表头时按列序：卡号,姓名,余额(分),状态。
 * - 空行、注释行（`#`）跳过；非法值进入 [MemberCsvParse.errors]，合法行仍返回。
 */
object MemberCsv {

    const val DIR_NAME = "vem_member"
    const val FILE_NAME = "members.csv"
    const val VIEW_FILE_NAME = "members_view.csv"

    /**
     * Compared against normalizeHeader output, which is lowercased, has spaces removed and has
     * full-width parentheses turned into ASCII ones.
     */
    private val CARD_HEADERS = setOf("card_no", "cardno", "卡号")
    private val NAME_HEADERS = setOf("name", "姓名", "会员姓名")
    private val CENTS_HEADERS = setOf("balance_cents", "balance_cent", "余额(分)", "余额（分）")
    private val YUAN_HEADERS = setOf("balance_yuan", "balance", "余额", "余额(元)", "余额（元）")
    private val STATUS_HEADERS = setOf("status", "状态")

    /** 带表头示例模板。 */
    fun template(): String = buildString {
        append("# VEM 会员文件（UTF-8，逗号分隔，一行一个会员）\n")
        append("# card_no: 完整卡号；机器只保存哈希与掩码，不会把完整卡号写回文件\n")
        append("# balance_cents: 余额（分）；也可改用 balance_yuan 列填元\n")
        append("# status: ACTIVE/INACTIVE/LOST/FROZEN，或 正常/未激活/挂失/冻结\n")
        append("# 示例：\n")
        append("# 1000001,张三,5000,ACTIVE\n")
        // The header line has no trailing newline, so the template ends without one.
        append("card_no,name,balance_cents,status")
    }

    /**
     * 掩码视图：卡号只显示掩码，姓名不脱敏。因不含完整卡号，仅供核对，不能回导。
     */
    fun maskedView(members: List<MemberView>): String = buildString {
        append("# 会员清单（掩码视图，仅供核对，不能回导）\n")
        // Fed back into parse, this header is recognised because of `name`, but it has no card
        // column, so parse reports a missing-card-column error.
        append("card_no_mask,name,balance_cents,status\n")
        for (view in members) {
            append(
                listOf(
                    escape(view.card.cardNoMask),
                    escape(view.card.memberName),
                    view.account.balanceCents.toString(),
                    view.card.status.name,
                ).joinToString(",")
            )
            append('\n')
        }
    }

    /** 解析会员文本。空行/注释跳过；非法值进 errors。 */
    fun parse(text: String): MemberCsvParse {
        val rows = mutableListOf<MemberRow>()
        val errors = mutableListOf<String>()
        var columns: Columns? = null
        // Only the first non-blank, non-comment line is ever tried as a header; later lines that
        // look like headers are read as data.
        var headerDecided = false
        // Holds card numbers already accepted, so the first occurrence of a card wins and later
        // copies become errors.
        val seen = HashSet<String>()
        text.removePrefix("\uFEFF").lineSequence().forEachIndexed { index, raw ->
            val lineNo = index + 1
            val line = raw.trimEnd('\r')
            if (line.isBlank()) return@forEachIndexed
            if (line.trimStart().startsWith("#")) return@forEachIndexed
            val cells = splitCsv(line).map { it.trim() }
            if (!headerDecided) {
                headerDecided = true
                val header = Columns.fromHeader(cells)
                if (header != null) {
                    // Columns stays null here, so the following lines fall back to the positional
                    // layout.
                    if (header.card < 0) {
                        errors += "第 $lineNo 行：表头缺少卡号列（card_no/卡号）"
                        return@forEachIndexed
                    }
                    columns = header
                    return@forEachIndexed
                }
            }
            // With no header, columns is null and cells are read as card,name,cents,status.
            val layout = columns ?: Columns.positional()
            // getOrNull covers short rows and a column index of -1, both giving an empty string.
            val cardNo = cells.getOrNull(layout.card)?.removePrefix("\uFEFF")?.trim().orEmpty()
            if (cardNo.isEmpty()) {
                errors += "第 $lineNo 行：卡号为空"
                return@forEachIndexed
            }
            if (!seen.add(cardNo)) {
                errors += "第 $lineNo 行：卡号 $cardNo 在文件内重复"
                return@forEachIndexed
            }
            val name = cells.getOrNull(layout.name)?.trim().orEmpty()
            // A yuan column takes precedence over a cents column when both exist; with neither,
            // the balance is 0. An empty cents cell is an error, while an empty yuan cell counts
            // as 0.
            val balance = when {
                layout.yuan >= 0 -> parseYuan(cells.getOrNull(layout.yuan))
                layout.cents >= 0 -> parseCents(cells.getOrNull(layout.cents))
                else -> 0L
            }
            if (balance == null) {
                errors += "第 $lineNo 行：余额格式不正确"
                return@forEachIndexed
            }
            if (balance < 0) {
                errors += "第 $lineNo 行：余额不能为负"
                return@forEachIndexed
            }
            // A missing status column or empty cell gives "", which parseStatus maps to ACTIVE.
            val statusText = cells.getOrNull(layout.status)?.trim().orEmpty()
            val status = parseStatus(statusText)
            if (status == null) {
                errors += "第 $lineNo 行：状态 '$statusText' 无法识别"
                return@forEachIndexed
            }
            rows += MemberRow(lineNo, cardNo, name, balance, status)
        }
        // Only true when every line was blank or a comment; a file holding just a header gives no
        // rows and no error.
        if (!headerDecided) {
            errors += "文件为空或没有可解析的会员行"
        }
        return MemberCsvParse(rows, errors)
    }

    private fun parseCents(raw: String?): Long? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        return text.toLongOrNull()
    }

    private fun parseYuan(raw: String?): Long? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return 0L
        // Bad text (NumberFormatException) and a leftover fraction or a value past the Long range
        // (ArithmeticException) both become null; e.g. "12.34" gives 1234, "12.340" gives 1234,
        // "12.345" gives null.
        return runCatching {
            val yuan = BigDecimal(text)
            // 元转分：两位小数。出现第三位小数（非 0）按「不支持的精度」拒绝，避免静默取整。
            yuan.movePointRight(2).longValueExact()
        }.getOrNull()
    }

    private fun parseStatus(raw: String): CardStatus? {
        // Spaces are removed and case is folded first, so " Active " and "ACT IVE" both map to
        // ACTIVE.
        return when (normalize(raw)) {
            "", "1", "active", "正常", "启用" -> CardStatus.ACTIVE
            "0", "inactive", "未激活", "停用" -> CardStatus.INACTIVE
            "lost", "挂失" -> CardStatus.LOST
            "frozen", "冻结" -> CardStatus.FROZEN
            else -> null
        }
    }

    private fun normalize(raw: String): String = raw.trim().lowercase(Locale.ROOT).replace(" ", "")

    /**
     * Works on one physical line and splits on commas outside quotes; a doubled quote inside
     * quotes yields one quote, e.g. `a,"b,""c"""` gives [a, b,"c"]. An unclosed quote takes the
     * rest of the line.
     */
    private fun splitCsv(line: String): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        var index = 0
        while (index < line.length) {
            val ch = line[index]
            when {
                quoted -> when {
                    ch == '"' && index + 1 < line.length && line[index + 1] == '"' -> {
                        current.append('"')
                        index++
                    }
                    ch == '"' -> quoted = false
                    else -> current.append(ch)
                }
                ch == '"' -> quoted = true
                ch == ',' -> {
                    result += current.toString()
                    current.clear()
                }
                else -> current.append(ch)
            }
            index++
        }
        // The last cell is always added, so a trailing comma yields a trailing empty cell.
        result += current.toString()
        return result
    }

    private fun escape(value: String): String {
        // Values starting with = + - or @ get a leading apostrophe, which spreadsheet programs
        // treat as text rather than a formula.
        val guarded = if (value.isNotEmpty() && value[0] in "=+-@") "'$value" else value
        val needsQuote = guarded.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
        // Inner quotes are doubled inside the outer quotes, the form splitCsv decodes.
        return if (needsQuote) "\"${guarded.replace("\"", "\"\"")}\"" else guarded
    }

    /**
     * Column positions in a row; -1 means the column is absent.
     */
    private data class Columns(
        val card: Int,
        val name: Int,
        val cents: Int,
        val yuan: Int,
        val status: Int,
    ) {
        companion object {
            /** 无表头时的位置布局：卡号,姓名,余额(分),状态。 */
            fun positional(): Columns = Columns(card = 0, name = 1, cents = 2, yuan = -1, status = 3)

            /** 表头能识别卡号、姓名或余额列名时返回列定位；完全不像表头返回 null（当作首个数据行）。 */
            fun fromHeader(cells: List<String>): Columns? {
                // A line counts as a header if any cell names the card, name or balance column; a
                // status name alone does not qualify.
                val normalized = cells.map { normalizeHeader(it) }
                // With repeated column names, the leftmost match is used.
                val card = normalized.indexOfFirst { it in CARD_HEADERS }
                val hasName = normalized.any { it in NAME_HEADERS }
                val hasBalance = normalized.any { it in CENTS_HEADERS || it in YUAN_HEADERS }
                if (card < 0 && !hasName && !hasBalance) return null
                return Columns(
                    card = card,
                    name = normalized.indexOfFirst { it in NAME_HEADERS },
                    cents = normalized.indexOfFirst { it in CENTS_HEADERS },
                    yuan = normalized.indexOfFirst { it in YUAN_HEADERS },
                    status = normalized.indexOfFirst { it in STATUS_HEADERS },
                )
            }

            /**
             * Unlike normalize, this also strips a BOM and maps full-width parentheses, so "余额（分）"
             * matches "余额(分)".
             */
            private fun normalizeHeader(raw: String): String = raw
                .removePrefix("\uFEFF")
                .trim()
                .lowercase(Locale.ROOT)
                .replace("（", "(")
                .replace("）", ")")
                .replace(" ", "")
        }
    }
}
