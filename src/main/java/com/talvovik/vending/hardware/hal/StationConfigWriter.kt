package com.talvovik.vending.hardware.hal

/** 改站号成功后回写配置中的站号。 */
fun interface StationConfigWriter {
    /** @return 警告文案；null 表示已成功写入 */
    fun updateStation(fromStation: Int, toStation: Int): String?
}
