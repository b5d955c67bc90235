package com.example.nfcgemini25

import android.app.Activity
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.nfc.NfcAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start command (see README): starts the app under Robolectric as Android would, the activity
 * named by -Dactivity (default: the launcher, MainActivity), with a text tag as start intent when
 * -Dtag is given. -Dsteps runs what a user does, separated by " | ": type:ID=TEXT, click:ID,
 * click:=TEXT (the view showing TEXT), select:ID=POSITION, menu:ID, dialog:positive|negative|neutral|ITEM,
 * tag:TEXT, push:BODY, location:LAT,LON, address:LAT,LON=TEXT, restart, rotate,
 * scan:ndef|readonly|blank (a tag held to the writing screen), mailapp (installs one),
 * pick:PATH (the document picker answers with that file), back. After each step it prints the texts on screen and
 * the latest toast; at the end it writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w400dp-h760dp",
    shadows = [FakeGeocoder::class, FakeTagConnection::class, FakeNdef::class, FakeNdefFormatable::class]
)
class Start {
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private val current: Activity get() = stack.last().get()

    @Test
    fun run() {
        AppHost.prepare()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: "MainActivity"
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName("com.example.nfcgemini25.$name") as Class<Activity>
        val tag = System.getProperty("tag")?.takeIf { it.isNotEmpty() }
        stack.add(AppHost.start(activityClass, tag?.let { AppHost.ndefTextIntent(it) }))
        show("start $name")
        System.getProperty("steps").orEmpty().split(" | ").filter { it.isNotBlank() }.forEach { step ->
            runStep(step.trim())
            // Back on the last screen closes the app.
            if (stack.isEmpty()) return println("=== $step -> App geschlossen")
            AppHost.idleUntil(300) { false }
            AppHost.startNext(current)?.let { next ->
                stack.last().pause().stop()
                stack.add(next)
            }
            show(step)
        }
        writePng(File("target/screen.png"))
    }

    private fun runStep(step: String) {
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (verb) {
            "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "click" -> if (arg.startsWith("=")) clickable(viewWithText(arg.drop(1)) ?: error("no $arg")).performClick() else find(arg).performClick()
            "select" -> (find(arg.substringBefore('=')) as AdapterView<*>).setSelection(arg.substringAfter('=').toInt())
            "menu" -> shadowOf(current).clickMenuItem(id(arg))
            "dialog" -> clickDialog(arg)
            // The foreground dispatch delivers the tag to the main screen in front.
            "tag" -> stack.last().newIntent(AppHost.ndefTextIntent(arg))
            "push" -> AppHost.push("FarmTag", arg)
            "location" -> arg.split(',').map { it.trim().toDouble() }.let { (lat, lon) -> AppHost.standAt(lat, lon) }
            "mailapp" -> AppHost.installMailApp()
            "pick" -> {
                // The document picker answers with the file at that path on this machine.
                val request = shadowOf(current).nextStartedActivityForResult
                shadowOf(current).nextStartedActivity
                val uri = Uri.parse("content://picker/" + File(arg).name)
                shadowOf(current.contentResolver).registerInputStream(uri, File(arg).inputStream())
                shadowOf(current).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            "address" -> FakeGeocoder.addresses[arg.substringBefore('=').split(',').let { (lat, lon) ->
                FakeGeocoder.key(lat.trim().toDouble(), lon.trim().toDouble())
            }] = arg.substringAfter('=')
            "restart" -> {
                val old = stack.removeLast()
                old.pause().stop().destroy()
                stack.add(AppHost.start(old.get().javaClass, old.intent))
            }
            // Turning the device builds the screen anew from its saved state.
            "rotate" -> stack.last().recreate()
            "scan" -> stack.last().newIntent(FakeTags.intent(NfcAdapter.ACTION_TECH_DISCOVERED, when (arg) {
                "blank" -> FakeTags.blank(formatable = true)
                "readonly" -> FakeTags.ndef(maxSize = 137, writable = false)
                else -> FakeTags.ndef(maxSize = 137, writable = true)
            }))
            "back" -> {
                val top = stack.removeLast()
                top.get().finish()
                top.pause().stop().destroy()
                val result = shadowOf(top.get())
                // Only an activity started for a result has one to hand back.
                runCatching { shadowOf(current).receiveResult(top.intent, result.resultCode, result.resultIntent) }
                stack.lastOrNull()?.restart()?.resume()
            }
            else -> error("unknown step $step")
        }
    }

    private fun clickDialog(which: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        when (which) {
            "positive" -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            "negative" -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            "neutral" -> dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            else -> dialog.listView.let { it.performItemClick(it, which.toInt(), 0) }
        }
    }

    private fun id(name: String): Int =
        current.resources.getIdentifier(name, "id", current.packageName).also { require(it != 0) { "no id $name" } }

    /** The window of the activity in front, and the dialog it shows. */
    private fun roots(): List<View> = listOf(current.window.decorView) + listOfNotNull(
        ShadowDialog.getLatestDialog()?.takeIf { dialog ->
            dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === current }
        }?.window?.decorView
    )

    private fun find(name: String): View = roots().firstNotNullOfOrNull { it.findViewById<View>(id(name)) }
        ?: error("view $name not on screen")

    private fun viewWithText(text: String): View? = roots().firstNotNullOfOrNull { root -> all(root).firstOrNull { (it as? TextView)?.text?.toString() == text } }

    /** A tap lands on the view or the nearest parent that listens for it. */
    private fun clickable(view: View): View =
        if (view.isClickable || view.hasOnClickListeners() || view.parent !is View) view else clickable(view.parent as View)

    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    private fun show(step: String) {
        println("=== $step -> ${current.javaClass.simpleName} \"${current.title}\"")
        roots().forEach { root ->
            all(root).filter { it.isShown }.forEach { view ->
                when (view) {
                    is CompoundButton -> println("[${if (view.isChecked) "x" else " "}] ${view.text}")
                    is EditText -> println("<${view.text.ifEmpty { view.hint ?: "" }}>")
                    is TextView -> if (view.text.isNotBlank()) println(view.text)
                    is AdapterView<*> -> view.selectedItem?.let { println("{$it}") }
                }
            }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        shadowOf(current).peekNextStartedActivity()?.let { asked ->
            val target = asked.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            println("Angefragt: ${asked.action} ${target?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: ""}")
        }
        FakeTags.written?.let { message -> println("Auf dem Tag: " + message.records.joinToString { String(it.payload.drop(3).toByteArray()) }) }
    }

    private fun writePng(file: File) {
        val root = roots().last()
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        root.draw(canvas)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bild: ${file.absolutePath}")
    }
}
