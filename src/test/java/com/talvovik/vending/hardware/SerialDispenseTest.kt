/*
 * Drives dispensing through real serial I/O against the Python simulated board on a
 * pseudo-terminal at SimulatedBoard.PORT. Each test starts its own simulator, so station changes
 * and faults do not carry over between tests. Most tests open a HardwareRegistry through
 * HardwareProbe with a one-board config, dispense, and close it in finally. The last test skips
 * the registry and talks to the bus directly for the station scan and the station change.
 */
package com.talvovik.vending.hardware

import com.talvovik.vending.core.runtime.VendingRuntime
import com.talvovik.vending.hardware.hal.BoardConfigSet
import com.talvovik.vending.hardware.hal.BoardConfigStore
import com.talvovik.vending.hardware.hal.BoardEntry
import com.talvovik.vending.hardware.hal.BoardModel
import com.talvovik.vending.hardware.hal.BusManager
import com.talvovik.vending.hardware.hal.DispenseKind
import com.talvovik.vending.hardware.hal.DispenseTiming
import com.talvovik.vending.hardware.hal.HardwareProbe
import com.talvovik.vending.hardware.hal.HardwareRegistry
import com.talvovik.vending.hardware.hal.ScannedBusOpener
import com.talvovik.vending.hardware.hal.StationChangeResult
import com.talvovik.vending.hardware.hal.StationChangeService
import com.talvovik.vending.hardware.hal.StationScanService
import com.talvovik.vending.hardware.serial.SerialScanner
import com.talvovik.vending.hardware.serial.TtyTransport
import com.talvovik.vending.hardware.temperature.TemperatureMonitor
import com.talvovik.vending.host.SimulatedBoard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The real serial path (scan, open, exchange) against the simulated board on a pseudo-terminal. */
@RunWith(RobolectricTestRunner::class)
class SerialDispenseTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The short timeouts bound how long a dispense that never finishes can hold a test.
     */
    private val timing = DispenseTiming(totalTimeoutMs = 3_000, settleWindowMs = 500)

    /**
     * The config has a single board on the simulator's port; slaveId picks the station the
     * registry addresses.
     */
    private fun open(model: BoardModel, slaveId: Int = 1): HardwareRegistry = HardwareProbe.start(
        BoardConfigSet(model, listOf(BoardEntry(1, SimulatedBoard.PORT, slaveId))),
        ScannedBusOpener(context),
    )

    @Test fun theRuntimeSeedsTheDefaultBoardAndDispensesThroughIt(): Unit = SimulatedBoard().use {
        VendingRuntime.init(context)
        // Opening the runtime's hardware first saves a default HRC board config, checked through
        // BoardConfigStore. The second reopen is closed before the simulator stops.
        VendingRuntime.reopenHardware()
        assertTrue(VendingRuntime.dispenseReady())
        assertEquals(BoardModel.HRC, BoardConfigStore(context).load()!!.model)
        assertEquals(DispenseKind.COMPLETED, VendingRuntime.dispense(5).kind)
        VendingRuntime.reopenHardware()?.close()
    }

    /**
     * The simulator options make channel 7 fault and its temperature register read -10.
     */
    @Test fun hrcDispenseCompletesOrFaultsAndReadsRegisters() = SimulatedBoard("--fault", "7", "--temp", "-10").use {
        assertTrue(SerialScanner.scanTty().any { it.path == SimulatedBoard.PORT && it.openable })
        val registry = open(BoardModel.HRC)
        try {
            assertTrue(registry.boards().single().canDispense)
            assertEquals(DispenseKind.COMPLETED, registry.dispense(5, timing).kind)
            val fault = registry.dispense(7, timing)
            // A fault is a FAILED dispense with ok false; channel 5 on the same board still
            // completes.
            assertEquals(DispenseKind.FAILED to false, fault.kind to fault.ok)

            val registers = registry.registers(1)!!
            // Register 0x80 is written and read back to check that the write reaches the board.
            assertTrue(registers.write(0x80, 42).ok)
            assertEquals(42, registers.read(0x80).value)
            // TemperatureMonitor reads through board 1's registers, so it sees the simulated -10.
            assertEquals(-10.0, TemperatureMonitor(registerAccess = { registry.registers(1) }).readNow().celsius)
        } finally {
            registry.close()
        }
    }

    @Test fun aBoardThatDoesNotAnswerIsOfflineAndNothingIsDispensed() = SimulatedBoard().use {
        // The simulator answers only station 1, so a board set to station 2 is offline and
        // dispense refuses before driving a motor.
        val registry = open(BoardModel.HRC, slaveId = 2)
        try {
            assertFalse(registry.boards().single().canDispense)
            assertEquals(DispenseKind.NOT_DISPENSED, registry.dispense(1, timing).kind)
        } finally {
            registry.close()
        }
    }

    @Test fun adh815DispenseCompletesOrFaults() = SimulatedBoard("--model", "adh815", "--fault", "3").use {
        val registry = open(BoardModel.ADH815)
        try {
            assertEquals(DispenseKind.COMPLETED, registry.dispense(2, timing).kind)
            assertEquals(DispenseKind.FAILED, registry.dispense(3, timing).kind)
            // Dispensing channel 2 again after channel 3's fault shows a fault does not block
            // later dispenses.
            assertEquals(DispenseKind.COMPLETED, registry.dispense(2, timing).kind)
        } finally {
            registry.close()
        }
    }

    @Test fun stationScanFindsTheBoardAndAChangeMovesIt() = SimulatedBoard().use {
        val transport = TtyTransport(SimulatedBoard.PORT)
        // The transport is opened at 9600 baud directly, without the registry.
        transport.open(9600)
        try {
            val bus = BusManager(1, transport)
            assertEquals(listOf(1), StationScanService(bus).scan().map { it.station })
            var saved: Pair<Int, Int>? = null
            // configWriter receives the old and new station. Returning null lets the change report
            // Success.
            val result = StationChangeService(bus, configWriter = { from, to -> saved = from to to; null }).change(1, 2)
            assertTrue(result is StationChangeResult.Success)
            assertEquals(1 to 2, saved)
            // A second scan finds the board only at station 2, so the change reached the board
            // itself.
            assertEquals(listOf(2), StationScanService(bus).scan().map { it.station })
        } finally {
            transport.close()
        }
    }
}
