package com.talvovik.vending.host

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/**
 * The host's part of the start (not a test; src/test/start.sh runs it): Robolectric stands for the
 * Android device. It launches the manifest's launcher activity with the simulated board running,
 * follows the activities the app starts, prints each screen (texts in tree order, the open dialog,
 * the last toast), saves it as a PNG under target/screens, and takes a person's input, a command
 * a line, from the file named by -Dstart.input or from standard input:
 *   tap <text> · longpress <text> · keys <chars> · enter · back · wait <ms> · # comment
 *   field <text or hint the field shows> <new text>: fills that text field as a person does after
 *   tapping it (nothing after the hint empties it)
 * A USB stick is plugged in at /storage/VEMSTICK for the run; `usbfile <path> <text>` writes a
 * file onto it as a person would on a PC (`\n` for a new line). A USB-serial adapter (CH340) is
 * plugged in too, with a second simulated board wired to it ([UsbBoardConnection]): the board
 * session works over it as over /dev/ttyS3, and a 整机配置 saved with the adapter selected sells
 * over it. Each service the app starts is created and started as the device would, and its
 * foreground notification's title printed once.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h960dp-port-mdpi", shadows = [UsbBoardConnection::class])
class StartApp {

    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var step = 0
    private var lastToast: String? = null
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var serviceStarts = 0

    private val top: Activity get() = stack.last().get()

    private val dialog: Dialog? get() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** Where input goes: the open dialog, else the top activity. */
    private val focus: View get() = (dialog?.window ?: top.window).decorView

    private val stick = File("/storage/VEMSTICK")

    @Test
    fun start() = SimulatedBoard().use {
        SimulatedBoard("--link", UsbBoardConnection.LINK.path).use {
            stick.mkdirs()
            try {
                run()
            } finally {
                stick.deleteRecursively()
            }
        }
    }

    private fun run() {
        UpdateHost.prepare(app)
        Machine.plugUsbSerialAdapter(app)
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        open(launch)
        show("start")
        val input = System.getProperty("start.input")?.takeIf { it.isNotBlank() }
            ?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            try {
                run(line)
            } catch (e: Exception) {
                println("!! $line: ${e.message}")
            }
            show(line)
        }
    }

    private fun run(line: String) {
        val command = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "")
        when (command) {
            "tap" -> Machine.tap(focus, arg)
            "longpress" -> checkNotNull(Machine.find(focus, arg)) { "no view shows \"$arg\"" }.performLongClick()
            "keys" -> arg.forEach { key(keyCode(it), if (it == ':') KeyEvent.META_SHIFT_ON else 0) }
            "field" -> fill(arg)
            "enter" -> key(KeyEvent.KEYCODE_ENTER)
            "back" -> dialog?.cancel() ?: key(KeyEvent.KEYCODE_BACK)
            "wait" -> Machine.settle(arg.toLong())
            "usbfile" -> File(stick, arg.substringBefore(' ')).apply { parentFile?.mkdirs() }
                .writeText(arg.substringAfter(' ').replace("\\n", "\n"))
            else -> error("unknown command")
        }
        Machine.settle()
        follow()
    }

    private fun keyCode(c: Char): Int = when {
        c.isDigit() -> KeyEvent.KEYCODE_0 + (c - '0')
        c.isLetter() -> KeyEvent.KEYCODE_A + (c.uppercaseChar() - 'A')
        c == '.' -> KeyEvent.KEYCODE_PERIOD
        c == '-' -> KeyEvent.KEYCODE_MINUS
        c == '/' -> KeyEvent.KEYCODE_SLASH
        c == ':' -> KeyEvent.KEYCODE_SEMICOLON
        else -> KeyEvent.KEYCODE_SPACE
    }

    private fun key(code: Int, meta: Int = 0) {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(0, 0, action, code, 0, meta)
            dialog?.dispatchKeyEvent(event) ?: top.dispatchKeyEvent(event)
        }
    }

    /** The longest leading words of [arg] that a field shows as its hint (else as its text) name it; the rest is its new text. */
    private fun fill(arg: String) {
        val fields = Machine.fields(focus)
        val words = arg.split(' ')
        for (n in words.size downTo 1) {
            val name = words.take(n).joinToString(" ")
            val field = fields.firstOrNull { it.hint?.toString() == name } ?: fields.firstOrNull { it.text.toString() == name } ?: continue
            field.performClick()
            field.requestFocus()
            field.setText(words.drop(n).joinToString(" "))
            return
        }
        error("no text field shows \"$arg\"")
    }

    /** Opens what the app started, runs the services it started, and drops what it finished. */
    private fun follow() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = checkNotNull(intent.component).className
            val service = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().also { created ->
                    shadowOf(created.get()).lastForegroundNotification?.let { println("[通知] " + it.extras.getCharSequence(Notification.EXTRA_TITLE)) }
                }
            }
            service.withIntent(intent).startCommand(0, ++serviceStarts)
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.component?.packageName == app.packageName) open(intent)
            else println("[外部] ${intent.action} ${intent.dataString.orEmpty()}")
        }
        while (stack.size > 1 && top.isFinishing) {
            stack.removeLast().pause().stop().destroy()
            stack.last().restart().resume()
            Machine.settle()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: android.content.Intent) {
        stack.lastOrNull()?.pause()?.stop()
        val type = Class.forName(checkNotNull(intent.component).className) as Class<Activity>
        stack.addLast(Robolectric.buildActivity(type, intent).setup())
        Machine.settle()
        follow()
    }

    private fun show(title: String) {
        println("\n> $title")
        println("== ${top.javaClass.simpleName} ==")
        Machine.texts(top.window.decorView).forEach { println("  $it") }
        dialog?.let { d -> println("[对话框] " + Machine.texts(d.window!!.decorView).joinToString(" | ")) }
        ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let { println("[提示] $it"); lastToast = it }
        val file = File(screens, "screen-%02d.png".format(step++))
        snapshot().compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        println("[画面] ${file.path}")
    }

    private fun snapshot(): Bitmap {
        val root = top.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.window?.decorView?.let { d ->
            canvas.translate(((root.width - d.width) / 2).toFloat(), ((root.height - d.height) / 2).toFloat())
            d.draw(canvas)
        }
        return bitmap
    }
}
