/*
 * Probes each station number in a range with a one-register holding read and keeps only the
 * stations whose reply decodes as a normal or exception answer. scan pairs each responding station
 * with its label from the device registry, a status text and the raw reply bytes in hex. scanLines
 * turns those hits into display lines, or into one troubleshooting hint when nothing answered.
 * withDevices returns a new service that keeps the same port, profile and timeout.
 */
package com.talvovik.vending.hardware.hal

import com.talvovik.vending.hardware.protocol.BoardProfile
import com.talvovik.vending.hardware.protocol.BoardProfiles
import com.talvovik.vending.hardware.protocol.Hex
import com.talvovik.vending.hardware.protocol.hrc.HrcDevice
import com.talvovik.vending.hardware.protocol.hrc.HrcDeviceDescriptor
import com.talvovik.vending.hardware.protocol.hrc.HrcDeviceRegistry
import com.talvovik.vending.hardware.protocol.hrc.HrcStation
import com.talvovik.vending.hardware.protocol.hrc.ModbusRtu

/**
 * 在线探测——扫描站号范围并逐个发起读状态，整理"哪些站号有应答、其设备类型与状态"。
 *
 * 站号范围默认 [BoardProfile.addressRange]，调用方也可传入其他范围。每个站号发一条读状态帧并用
 * [ModbusRtu] 解码——只有合法应答/异常应答才算在线。
 *
 * 设备类型解析：查 [devices] 登记表中该站号的设备类型标签；该站未登记时标"未登记设备"。
 */
class StationScanService(
    private val port: StationPort,
    private val profile: BoardProfile = BoardProfiles.HRC,
    private val devices: HrcDeviceRegistry = HrcDeviceRegistry.default(emptyList()),
    /** 扫描超时（毫秒），默认 300ms。 */
    private val timeoutMs: Long = 300L
) {
    /** 站号范围内各发一条读状态帧，收集有应答的站。 */
    fun scan(range: IntRange = profile.addressRange): List<StationScanHit> =
        range.mapNotNull { station ->
            val request = ModbusRtu.readHolding(station, 0, 1)
            // The predicate only tells the exchange whether the captured bytes already form a
            // reply for this station. The decode is repeated below on the captured bytes to get
            // the reply value.
            val captured = port.exchange(request, timeoutMs) { bytes ->
                ModbusRtu.decode(bytes, station, 0) != null
            }
            val decoded = ModbusRtu.decode(captured.bytes, station, 0)
            // Silence, garbage or a reply from another station fails to decode, so mapNotNull
            // drops that station and it never appears in the result.
            decoded ?: return@mapNotNull null

            val device = devices.deviceAt(station)
            // For a values reply the first register is shown, for example values [3] give "在线（状态
            // 3）", and an empty list shows 0. An exception reply still counts as online.
            val status = when (decoded) {
                is ModbusRtu.Decoded.Values ->
                    "在线（状态 ${decoded.values.firstOrNull() ?: 0}）"
                is ModbusRtu.Decoded.ExceptionReply ->
                    "在线（异常应答：${decoded.exception.label}）"
                else -> "在线"
            }
            StationScanHit(
                station = station,
                stationHex = HrcStation.hex(station),
                deviceType = device?.type?.label ?: "未登记设备",
                status = status,
                rawHex = Hex.format(captured.bytes)
            )
        }

    /** 返回"扫描到的节点"摘要文本列表；无应答时返回一条排查提示。 */
    fun scanLines(): List<String> {
        // scanLines always scans the profile's default range, with no way to pass another range.
        val hits = scan()
        if (hits.isEmpty()) {
            return listOf("未发现应答的站号（检查供电、接线与波特率）")
        }
        return hits.map { hit ->
            "站号 ${hit.station}（${hit.stationHex}）· ${hit.deviceType} · ${hit.status} · ${hit.rawHex}"
        }
    }

    /** 用给定的设备登记表替换现有登记表，其余参数不变。 */
    fun withDevices(devices: HrcDeviceRegistry): StationScanService =
        StationScanService(port, profile, devices, timeoutMs)

    companion object {
        /** 默认扫描范围，来自所选板型 profile 的站号区间。 */
        fun defaultRange(profile: BoardProfile): IntRange = profile.addressRange

        /** 设备显示名；未登记时为"未登记设备"。 */
        fun labelOf(device: HrcDevice?): String =
            when (device) {
                // scan takes the label from device.type instead, so a descriptor's own label
                // appears only through labelOf.
                null -> "未登记设备"
                is HrcDeviceDescriptor -> device.label
                else -> device.type.label
            }
    }
}
