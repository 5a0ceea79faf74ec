/*
 * Holds the two built-in board profiles, HRC and ADH815, as BoardProfile instances built mostly
 * from positional arguments. The meaning of each argument follows the constructor's parameter
 * order, so reordering or inserting one can shift values without a compile error wherever
 * neighbouring parameters share a type. HRC also carries register definitions and a
 * StationChangeConfig, while ADH815 instead sets channelTerm and addressLabel. Callers obtain a
 * profile from default, all or find, then pass it to protocolFor to get the BoardProtocol that
 * builds and parses frames for it.
 */
package com.talvovik.vending.hardware.protocol

/**
 * 内置板卡协议档案。
 */
object BoardProfiles {

    /** HRC 驱动板（默认档案）。 */
    val HRC = BoardProfile(
        "hrc",
        "HRC 驱动板（默认）",
        1,
        1..3,           // 站号范围
        9600,           // 默认波特率
        listOf(4800, 9600, 19200, 38400, 57600, 115200),
        1..100,         // 货道范围
        1,
        0..99,          // 寄存器范围
        3,              // 读功能码
        1,
        6,              // 写功能码
        1,              // 启动写入值
        ChecksumKind.MODBUS_CRC16,
        300,
        200L,           // 轮询间隔（ms）
        30_000L,
        listOf(
            StatusDefinition(0x00, "空闲", terminal = true, primary = true,
                note = "示例报文状态"),
            StatusDefinition(0x01, "转动中", primary = true,
                note = "示例报文状态"),
            StatusDefinition(0x02, "故障", terminal = true, fault = true, primary = true,
                note = "示例报文为故障；文档第 6 条另有“开路故障”说法"),
            StatusDefinition(0x03, "转动完成", terminal = true, primary = true,
                note = "示例报文状态"),
            StatusDefinition(0x04, "检测故障", fault = true,
                note = "文档第 6 条补充状态"),
            StatusDefinition(0x05, "电路故障", fault = true,
                note = "文档第 6 条补充状态"),
            StatusDefinition(0xFF, "运行中",
                note = "文档第 6 条补充状态，与 1 含义相近"),
        ),
        setOf(0x03),
        setOf(0x00),
        setOf(0xFF),
        listOf(
            RegisterDefinition(110, "当前温度传感器采集值"),
            RegisterDefinition(111, "当前电机电流值"),
            RegisterDefinition(112, "输入数字信号采集值"),
            RegisterDefinition(113, "停止时的电流值"),
            RegisterDefinition(114, "运行时的电流最大值"),
            RegisterDefinition(115, "过流放电标志"),
            RegisterDefinition(116, "当前温度值"),
            RegisterDefinition(120, "第 1 行采集滤波值"),
            RegisterDefinition(121, "第 2 行采集滤波值"),
            RegisterDefinition(122, "第 3 行采集滤波值"),
            RegisterDefinition(123, "第 4 行采集滤波值"),
            RegisterDefinition(124, "第 5 行采集滤波值"),
            RegisterDefinition(125, "第 6 行采集滤波值"),
            RegisterDefinition(126, "第 7 行采集滤波值"),
            RegisterDefinition(127, "第 8 行采集滤波值"),
            RegisterDefinition(128, "第 9 行采集滤波值"),
            RegisterDefinition(129, "第 10 行采集滤波值"),
        ),
        StationChangeConfig(
            0x00C7,
            mapOf(1 to 0x0051, 2 to 0x00A2, 3 to 0x00CB),
        ),
        notes = "9600 8N1，站号 1–3（0x00C7 可改站），货道 1–100 对应寄存器 0–99；写 1 启动，200ms 轮询至 0/2/3。",
    )

    /** ADH815 驱动板。 */
    val ADH815 = BoardProfile(
        "adh815",
        "ADH815 驱动板",
        1,
        1..4,           // 站号范围
        38400,          // 默认波特率
        listOf(4800, 9600, 19200, 38400, 57600, 115200),
        1..100,         // 货道范围
        1,
        0..99,          // 寄存器范围
        3,              // 读功能码
        1,
        5,              // 写功能码
        1,              // 启动写入值
        ChecksumKind.MODBUS_CRC16,
        300,
        200L,           // 轮询间隔（ms）
        30_000L,
        listOf(
            StatusDefinition(0x00, "空闲",
                note = "Z1=0，无进行中的出货"),
            StatusDefinition(0x01, "出货中",
                note = "Z1=1，电机正在运转"),
            StatusDefinition(0x02, "出货结束", terminal = true,
                note = "Z1=2；是否故障看 Z3，不看该状态码"),
        ),
        setOf(0x02),
        setOf(0x00),
        setOf(0x01),
        channelTerm = "电机",
        addressLabel = "电机索引",
        notes = "38400 8N1；站号拨码 1–4；POLL 03 / RUN 05 / ACK 06；电机索引 0–79（文档口径）。",
    )

    /** 全部内置档案。 */
    val all: List<BoardProfile> = listOf(HRC, ADH815)

    /**
     * A computed getter that returns HRC, the same instance as all[0], so code that compares
     * profiles by identity sees the two as equal.
     */
    val default: BoardProfile
        get() = HRC

    /**
     * Linear search over all by exact, case-sensitive id, returning the first match; an unknown id
     * such as "HRC" in upper case yields null, which the caller must handle, for example by
     * falling back to default.
     */
    fun find(id: String): BoardProfile? = all.firstOrNull { it.id == id }

    /** 按档案取协议实现：ADH815 用专用实现，其余为标准 Modbus RTU。 */
    fun protocolFor(profile: BoardProfile): BoardProtocol = when (profile.id) {
        // Dispatch is by id string, not by instance: any profile whose id equals "adh815" gets
        // Adh815Protocol, and every other id, HRC's included, falls through to ModbusRtuProtocol.
        ADH815.id -> Adh815Protocol(profile)
        else -> ModbusRtuProtocol(profile)
    }
}
