/*
 * Checks RegisterAddressPolicy, which decides by build type whether a register write may go out.
 * Addresses outside 0..0xFFFF are refused even in debug. In release, the confirmed address 0xC7 is
 * allowed with its note, while the channel register 0x10 is refused with a note naming the
 * dispense flow. In debug, channel addresses such as 0x63 are allowed but noted UNCONFIRMED, and
 * isWritable gives the matching yes or no.
 */
package com.talvovik.vending.admin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RegisterAddressPolicyTest {

    @Test fun releaseWritesOnlyConfirmedAddressesAndDebugMarksTheRestUnconfirmed() {
        assertFalse(RegisterAddressPolicy.check(0x10000, debugBuild = true).allowed)
        assertFalse(RegisterAddressPolicy.check(-1, debugBuild = true).allowed)
        assertEquals(RegisterAddressPolicy.Verdict(true, true, "已确认地址"), RegisterAddressPolicy.check(0xC7, debugBuild = false))

        val channelRelease = RegisterAddressPolicy.check(0x10, debugBuild = false)
        assertFalse(channelRelease.allowed)
        assertEquals("货道寄存器由出货流程独占，禁止在此写入", channelRelease.note)
        val channelDebug = RegisterAddressPolicy.check(0x63, debugBuild = true)
        assertTrue(channelDebug.allowed)
        assertTrue(channelDebug.note.startsWith("UNCONFIRMED"))

        assertFalse(RegisterAddressPolicy.isWritable(0x64, debugBuild = false))
        assertTrue(RegisterAddressPolicy.isWritable(0x64, debugBuild = true))
    }
}
