/*
 * Pins the wire rules of the two board protocols, the temperature register decoding and
 * board-config validation without opening a port. HRC frames are Modbus RTU requests, and the
 * ADH815 frames are short CRC-terminated commands. Responses are fed in as built byte arrays.
 * Robolectric supplies the Android classes the decoders load.
 */
package com.talvovik.vending.hardware

import com.talvovik.vending.hardware.hal.BoardConfigCodec
import com.talvovik.vending.hardware.hal.BoardConfigSet
import com.talvovik.vending.hardware.hal.BoardEntry
import com.talvovik.vending.hardware.hal.BoardModel
import com.talvovik.vending.hardware.protocol.BoardProfiles
import com.talvovik.vending.hardware.protocol.Crc16
import com.talvovik.vending.hardware.protocol.hrc.ModbusRtu
import com.talvovik.vending.hardware.temperature.TemperatureMonitor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolRulesTest {

    /**
     * Int varargs let bytes above 0x7F be written unsigned; toByte keeps the low eight bits.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test fun hrcFramesAndTheCompletionAndFaultRules() {
        val hrc = BoardProfiles.protocolFor(BoardProfiles.HRC)
        // Channel 5 maps to register 0x0004: function 3 reads one register there, and function 6
        // writes the value 1 to it.
        assertArrayEquals(Crc16.append(bytes(1, 3, 0, 4, 0, 1)), hrc.buildReadFrame(5))
        assertArrayEquals(Crc16.append(bytes(1, 6, 0, 4, 0, 1)), hrc.buildStartFrame(5))

        // A leading noise byte is skipped. Value 3 reads as done, 2 as a fault, and 0xFF as still
        // running.
        val done = hrc.findReadResponse(bytes(0x55) + Crc16.append(bytes(1, 3, 2, 0, 3)))!!
        assertTrue(done.terminal && !done.fault)
        val fault = hrc.findReadResponse(Crc16.append(bytes(1, 3, 2, 0, 2)))!!
        assertTrue(fault.terminal && fault.fault)
        assertFalse(hrc.findReadResponse(Crc16.append(bytes(1, 3, 2, 0, 0xFF)))!!.terminal)
        // A reply from station 2 is ignored by a protocol addressing station 1.
        assertNull(hrc.findReadResponse(Crc16.append(bytes(2, 3, 2, 0, 3))))
        val start = hrc.buildStartFrame(5)
        assertTrue(hrc.findWriteEcho(start, start).matched)

        // Function 0x86 is 0x80 | 6, marking a Modbus exception; code 6 is the standard busy
        // exception.
        val exception = ModbusRtu.decode(Crc16.append(bytes(1, 0x86, 6))) as ModbusRtu.Decoded.ExceptionReply
        assertEquals("从站忙，请稍后重试", exception.exception.label)
    }

    @Test fun adh815FramesResultsAndIdleReply() {
        val adh = BoardProfiles.protocolFor(BoardProfiles.ADH815)
        // ADH815 carries channel 5 as 4 in the start frame, while its read frame carries no
        // channel.
        assertArrayEquals(Crc16.append(bytes(1, 5, 4)), adh.buildStartFrame(5))
        assertArrayEquals(Crc16.append(bytes(1, 3)), adh.buildReadFrame(5))

        // Third byte 2 with a nonzero fifth byte reads as finished with a fault; third byte 1
        // reads as still running.
        val finishedFault = adh.findReadResponse(Crc16.append(bytes(0, 3, 2, 4, 1, 0, 0, 0, 0, 0, 0)))!!
        assertTrue(finishedFault.terminal && finishedFault.fault)
        val running = adh.findReadResponse(Crc16.append(bytes(0, 3, 1, 4, 0, 0, 0, 0, 0, 0, 0)))!!
        assertFalse(running.terminal || running.fault)
        // A bare 00 06 reply only acknowledges and carries no result.
        assertTrue(adh.findReadResponse(Crc16.append(bytes(0, 6)))!!.ackOnly)

        val start = adh.buildStartFrame(5)
        assertTrue(adh.parseStartReply(Crc16.append(bytes(0, 5, 0)), start)!!.ok)
        // A start reply with status 2 is not an echo match, and it carries the note that another
        // motor is running.
        val busy = adh.findWriteEcho(Crc16.append(bytes(0, 5, 2)), start)
        assertEquals(false to "当前有另一个电机正在运行", busy.matched to busy.note)
    }

    @Test fun temperatureRegisterIsSignedAndSentinelsMeanNoSensor() {
        // 0xFFF6 read as a signed 16-bit value is -10. 0xFFFF and 0xFF81 are sentinels that decode
        // to null.
        assertEquals(-10.0, TemperatureMonitor.decode(0xFFF6))
        assertEquals(23.0, TemperatureMonitor.decode(23))
        assertNull(TemperatureMonitor.decode(0xFFFF))
        assertNull(TemperatureMonitor.decode(0xFF81))
        // Polling can be stopped and started again on the same monitor.
        TemperatureMonitor({ null }).apply { start(); stop(); start(); stop() }
    }

    @Test fun boardConfigRoundTripsAndInvalidSetsAreRefused() {
        val config = BoardConfigSet(
            BoardModel.HRC,
            listOf(BoardEntry(1, "/dev/ttyS3", 1, slotCount = 40), BoardEntry(2, "/dev/ttyS3", 2)),
            baudRate = 19200,
        )
        assertEquals(config, BoardConfigCodec.decode(BoardConfigCodec.encode(config)))
        // A document holding only a version field decodes to null rather than to a default config.
        assertNull(BoardConfigCodec.decode("{\"version\":1}"))

        assertTrue(config.copy(baudRate = 1234).problem()!!.contains("波特率"))
        // Two boards on the same port with station 2 are refused as duplicates, and station 4 is
        // outside 1–3.
        assertTrue(config.copy(boards = listOf(BoardEntry(1, "/dev/ttyS3", 2), BoardEntry(2, "/dev/ttyS3", 2))).problem()!!.contains("站号重复"))
        assertTrue(config.copy(boards = listOf(BoardEntry(1, "/dev/ttyS3", 4))).problem()!!.contains("站号只能为 1–3"))
        // A slot count of 9 over 8 channels is refused.
        assertTrue(config.copy(boards = listOf(BoardEntry(1, "/dev/ttyS3", 1, channelCount = 8, slotCount = 9))).problem()!!.contains("货道数"))
    }
}
