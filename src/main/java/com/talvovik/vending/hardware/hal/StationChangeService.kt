/*
 * Changes a board's bus station number. It checks in turn that the profile supports it, that the
 * machine is idle, and that the current and target stations are valid. It then sends one write to
 * the current station and polls holding register 0 at the target station. A value read back gives
 * Success and updates the stored config; no readback gives Unconfirmed. The write reply never
 * decides the outcome and only adds detail.
 */
package com.talvovik.vending.hardware.hal

import com.talvovik.vending.hardware.protocol.BoardProfile
import com.talvovik.vending.hardware.protocol.BoardProfiles
import com.talvovik.vending.hardware.protocol.Hex
import com.talvovik.vending.hardware.protocol.hrc.HrcStation
import com.talvovik.vending.hardware.protocol.hrc.ModbusRtu

class StationChangeService(
    private val port: StationPort,
    private val profile: BoardProfile = BoardProfiles.HRC,
    private val activity: () -> MachineActivity = { MachineActivity.IDLE },
    private val configWriter: StationConfigWriter? = null,
    private val timeoutMs: Long = 300,
    private val probeAttempts: Int = 3,
) {
    // Each guard returns Rejected before any frame is sent, so a rejection leaves the board
    // untouched.
    fun change(currentStation: Int, targetStation: Int): StationChangeResult {
        val cfg = profile.stationChange
            ?: return StationChangeResult.Rejected(
                "当前板型（${profile.displayName}）不支持改站号，请联系厂家"
            )

        // The activity supplier is read once, so a state change after this check is not seen.
        when (activity()) {
            MachineActivity.DISPENSING -> return StationChangeResult.Rejected("出货中禁止修改站号")
            MachineActivity.PROBING -> return StationChangeResult.Rejected("探测中禁止修改站号")
            else -> {}
        }

        val range = profile.addressRange
        if (currentStation !in range) {
            return StationChangeResult.Rejected("当前站号 $currentStation 不在 ${range.first}–${range.last} 范围内")
        }
        if (targetStation == currentStation) {
            return StationChangeResult.Rejected("目标站号与当前站号相同，无需修改")
        }

        HrcStation.problem(targetStation)?.let { return StationChangeResult.Rejected(it) }

        // A null from the profile's table means the target has no register value, even if it
        // passed the check above.
        val dataValue = cfg.valueFor(targetStation)
            ?: return StationChangeResult.Rejected(
                "目标站号 $targetStation 不在 1–3 的改站取值表内"
            )

        val frame = ModbusRtu.writeSingle(currentStation, cfg.registerAddress, dataValue)
        // The write reply may be missing or an exception; execution continues to the readback
        // either way.
        val writeResult = port.exchange(frame, timeoutMs) { rx ->
            ModbusRtu.decode(rx, currentStation, cfg.registerAddress) != null
        }
        val writeDecoded = ModbusRtu.decode(writeResult.bytes, currentStation, cfg.registerAddress)
        val exception = writeDecoded as? ModbusRtu.Decoded.ExceptionReply
        val writeError = writeResult.error

        var readValue: Int? = null
        var readRawHex = ""
        var readError: String? = null
        // A probeAttempts of 0 or below still gives one read. For example, 3 attempts means up to
        // 3 reads with two 80 ms pauses.
        val attempts = probeAttempts.coerceAtLeast(1)
        for (attempt in 0 until attempts) {
            val readFrame = ModbusRtu.readHolding(targetStation, 0, 1)
            val readResult = port.exchange(readFrame, timeoutMs) { rx ->
                ModbusRtu.decode(rx, targetStation, 0) != null
            }
            val readDecoded = ModbusRtu.decode(readResult.bytes, targetStation, 0)
            if (readDecoded is ModbusRtu.Decoded.Values) {
                // A valid reply with an empty value list still counts as confirmation, with a
                // value of 0.
                readValue = readDecoded.values.firstOrNull() ?: 0
                readRawHex = Hex.format(readResult.bytes)
                readError = null
                break
            }
            // Only the last failed attempt's error is kept.
            readError = readResult.error ?: "新站号无有效应答"
            if (attempt < attempts - 1) Thread.sleep(80)
        }

        if (readValue != null) {
            // The config is rewritten only after readback succeeds. A non-null return is passed on
            // as a warning and does not fail the change.
            val warning = configWriter?.updateStation(currentStation, targetStation)
            return StationChangeResult.Success(
                from = currentStation,
                to = targetStation,
                readValue = readValue,
                rawHex = readRawHex,
                configWarning = warning,
            )
        }

        val detail = buildString {
            append("写入 0xC7 已下发，但按站号 $targetStation 读回失败：")
            append(readError ?: writeError ?: "无应答")
            // A Modbus exception reply to the write is added to the detail but does not change the
            // result type.
            exception?.let { append("；写命令异常应答：${it.exception.label}") }
        }
        return StationChangeResult.Unconfirmed(currentStation, targetStation, detail)
    }
}
