package com.talvovik.vending.host

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import android.os.Parcelable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.talvovik.vending.R
import com.talvovik.vending.StandbyActivity
import com.talvovik.vending.admin.RestockActivity
import com.talvovik.vending.business.model.CardStatus
import com.talvovik.vending.core.runtime.VendingRuntime
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The app as the machine runs it: VendingRuntime joined to the simulated board (or to none), its
 * store emptied of slots. The runtime lives as long as the test JVM, like the app's process.
 */
class Machine(vararg boardOptions: String, withBoard: Boolean = true) : AutoCloseable {

    private val board = if (withBoard) SimulatedBoard(*boardOptions) else null
    val app = RuntimeEnvironment.getApplication()

    init {
        UpdateHost.prepare(app)
        VendingRuntime.init(app)
        VendingRuntime.store.slots().forEach { VendingRuntime.store.deleteSlot(it.logicalChannel) }
        VendingRuntime.reopenHardware()
    }

    fun slot(channel: Int, priceCents: Long, stock: Int = 5) =
        VendingRuntime.slotMaintenance.createSlot(channel, priceCents, 5, stock)

    fun member(cardNo: String, balanceCents: Long) =
        VendingRuntime.members.upsert(cardNo, "会员$cardNo", balanceCents, CardStatus.ACTIVE)

    /** Opens the admin screen as a person does: a long-press on the sale screen's version text. */
    fun admin(): RestockActivity {
        val standby = Robolectric.buildActivity(StandbyActivity::class.java).setup().get()
        settle()
        standby.findViewById<View>(R.id.tvVersion).performLongClick()
        val intent = shadowOf(standby).nextStartedActivity
        return Robolectric.buildActivity(RestockActivity::class.java, intent).setup().get().also { settle() }
    }

    override fun close() {
        board?.close()
    }

    companion object {
        /**
         * Lets [ms] of real time pass: the device clock keeps pace (so delayed work on any looper
         * runs) and the main looper handles what background work posts.
         */
        fun settle(ms: Long = 600) {
            val end = System.currentTimeMillis() + ms
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            } while (System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Types [text] as a keyboard-wedge card reader does, then Enter. */
        fun swipe(target: Activity, text: String) {
            for (c in text + "\n") {
                val code = when {
                    c == '\n' -> KeyEvent.KEYCODE_ENTER
                    c.isDigit() -> KeyEvent.KEYCODE_0 + (c - '0')
                    else -> KeyEvent.KEYCODE_A + (c.uppercaseChar() - 'A')
                }
                target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
        }

        /** The top open dialog's views, else the activity's. */
        fun screen(activity: Activity): View =
            ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView ?: activity.window.decorView

        /** Taps [text] on the top open dialog, else on the activity, then lets work finish. */
        fun press(activity: Activity, text: String, ms: Long = 400) {
            tap(screen(activity), text)
            settle(ms)
        }

        /** The shown texts of [root] in tree order. */
        fun texts(root: View): List<String> = when {
            root.visibility != View.VISIBLE -> emptyList()
            root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
            root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
            else -> emptyList()
        }

        fun find(root: View, text: String): View? = when {
            root.visibility != View.VISIBLE -> null
            root is TextView && root.text.toString() == text -> root
            root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
            else -> null
        }

        /** The shown text fields of [root] in tree order. */
        fun fields(root: View): List<EditText> = when {
            root.visibility != View.VISIBLE -> emptyList()
            root is EditText -> listOf(root)
            root is ViewGroup -> (0 until root.childCount).flatMap { fields(root.getChildAt(it)) }
            else -> emptyList()
        }

        /** The first text field of [root] in tree order. */
        fun field(root: View): EditText = fields(root).firstOrNull() ?: error("no text field in ${texts(root)}")

        /** Plugs in a USB-serial adapter as a person does on the OTG port: a CH340, one interface with a bulk IN and a bulk OUT endpoint. */
        fun plugUsbSerialAdapter(context: Context) {
            val bulk = UsbConstants.USB_ENDPOINT_XFER_BULK
            val iface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2)
                .apply { setEndpoints(arrayOf<Parcelable>(UsbEndpoint(0x82, bulk, 32, 0), UsbEndpoint(0x02, bulk, 32, 0))) }
            val config = UsbConfiguration(1, null, 0x80, 49).apply { setInterfaces(arrayOf<Parcelable>(iface)) }
            val device = UsbDevice.Builder(
                "/dev/bus/usb/001/002", 0x1A86, 0x7523, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
                "QinHeng", "USB Serial", "2.64", arrayOf(config), null, false, false, false, false, false,
            ).build(IUsbSerialReader.Default())
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        }

        /** Taps the view showing [text], or the nearest clickable view holding it. */
        fun tap(root: View, text: String) {
            var view: View? = find(root, text) ?: error("no view shows \"$text\" in ${texts(root)}")
            while (view != null && !view.isClickable) view = view.parent as? View
            checkNotNull(view).performClick()
        }
    }
}
