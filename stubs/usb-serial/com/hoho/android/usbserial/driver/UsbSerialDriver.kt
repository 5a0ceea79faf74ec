/* Stand-in for usb-serial-for-android (see UsbSerialPort.kt): the driver classes the app tells apart. */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

abstract class BulkSerialDriver(final override val device: UsbDevice) : UsbSerialDriver {
    /**
     * One port always; the library's FTDI and CDC-ACM drivers can give several.
     */
    final override val ports: List<UsbSerialPort> = listOf(BulkSerialPort(device, 0))
}

class Ch34xSerialDriver(device: UsbDevice) : BulkSerialDriver(device)
class Cp21xxSerialDriver(device: UsbDevice) : BulkSerialDriver(device)
class FtdiSerialDriver(device: UsbDevice) : BulkSerialDriver(device)
class ProlificSerialDriver(device: UsbDevice) : BulkSerialDriver(device)
class CdcAcmSerialDriver(device: UsbDevice) : BulkSerialDriver(device)
class GsmModemSerialDriver(device: UsbDevice) : BulkSerialDriver(device)
class ChromeCcdSerialDriver(device: UsbDevice) : BulkSerialDriver(device)

/** Picks a driver by the adapter's USB vendor id; a CDC (class 2) device is CDC-ACM. */
class UsbSerialProber private constructor() {

    /**
     * Vendor id alone decides; the library's default prober matches vendor and product id pairs.
     */
    fun findAllDrivers(manager: UsbManager): List<UsbSerialDriver> =
        manager.deviceList.values.mapNotNull { device ->
            when (device.vendorId) {
                0x1A86 -> Ch34xSerialDriver(device)
                0x10C4 -> Cp21xxSerialDriver(device)
                0x0403 -> FtdiSerialDriver(device)
                0x067B -> ProlificSerialDriver(device)
                0x18D1 -> ChromeCcdSerialDriver(device)
                0x12D1 -> GsmModemSerialDriver(device)
                else -> if (device.deviceClass == 2) CdcAcmSerialDriver(device) else null
            }
        }

    companion object {
        @JvmStatic fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}
