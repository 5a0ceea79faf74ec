/*
 * Turns a station change into a plan. It validates the new station, looks up the register value in
 * the HRC board profile, then builds one Modbus RTU write-single frame. Any failed step yields a
 * HOST_SCHEDULE plan with empty frames and registers, and only the description explaining why.
 */
package com.talvovik.vending.hardware.protocol.hrc

import com.talvovik.vending.hardware.protocol.BoardProfiles
import com.talvovik.vending.hardware.protocol.StationChangeConfig

/**
 * 规划改站号：新站号非法或不在改站取值表内时不下发，否则生成写站号寄存器的帧。
 */
object HrcParamWriter {
    fun planStationChange(currentStation: Int, newStation: Int): HrcParamPlan {
        HrcStation.problem(newStation)?.let {
            return HrcParamPlan(currentStation, HrcParamTarget.HOST_SCHEDULE, emptyList(), emptyList(), "站号未下发：$it")
        }
        val spec: StationChangeConfig? = BoardProfiles.HRC.stationChange
        val value = spec?.valueFor(newStation)
        // A missing profile entry and a station with no mapped value both fall back to the same
        // empty plan.
        if (spec == null || value == null) {
            return HrcParamPlan(
                currentStation,
                HrcParamTarget.HOST_SCHEDULE,
                emptyList(),
                emptyList(),
                "站号未下发：目标站号 $newStation 不在 1–3 的改站取值表内",
            )
        }
        // Addressed to currentStation, not newStation; registers records the same address and
        // value pair as the frame.
        val frame = ModbusRtu.writeSingle(currentStation, spec.registerAddress, value)
        return HrcParamPlan(
            station = currentStation,
            target = HrcParamTarget.DEVICE_REGISTER,
            frames = listOf(frame),
            registers = listOf(spec.registerAddress to value),
            description = "写入 0xC7=0x${value.toString(16).uppercase()}（站号 $newStation）；" +
                "写后需等待新站号应答，并把后台配置同步改掉",
        )
    }
}
