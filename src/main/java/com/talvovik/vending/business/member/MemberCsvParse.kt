package com.talvovik.vending.business.member

/** 导入 CSV 解析结果。 */
data class MemberCsvParse(
    val rows: List<MemberRow>,
    /** 非法行及文件级错误说明，合法行仍在 [rows] 里。 */
    val errors: List<String>,
)
