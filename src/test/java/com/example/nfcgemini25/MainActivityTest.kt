/*
 * Drives the main screen through Robolectric by starting it and then feeding it NFC intents,
 * button clicks, menu items and a push message. After each step it checks both the shown text and
 * the CSV log that the screen lists from and appends to. Tests that need stored entries write the
 * log directly before starting the activity. Settings and About are checked here as well, because
 * the switches change how the main list looks on return.
 */
package com.example.nfcgemini25

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each line in this file is a date;time;text entry.
     */
    private val log get() = File(app.filesDir, "my_string_array.csv")

    @Before
    fun setUp() = AppHost.prepare()

    private fun content(activity: MainActivity) = activity.findViewById<TextView>(R.id.tvNfcContent).text

    @Test
    fun startListsStoredEntriesNewestFirstWithRowOneHighlighted() {
        log.writeText("01.12.26;08:00;Weide;Nordwiese\n02.12.26;09:00;misten\n")
        val text = content(AppHost.start(MainActivity::class.java).get())
        // The newest line comes first, and rows are numbered from 1 with a leading space. Only the
        // day and month of the date are shown, and the time is dropped.
        assertEquals("aktuell gespeicherte Tags:\n 1 02.12;misten\n 2 01.12;Weide;Nordwiese\n", text.toString())
        // Exactly one background span exists, and it covers row 1 including its newline.
        val span = (text as Spanned).getSpans(0, text.length, BackgroundColorSpan::class.java).single()
        assertEquals(" 1 02.12;misten\n", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())
    }

    @Test
    fun startWithoutNfcAsksToEnableIt() {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
        assertEquals("Bitte aktiviere NFC in den Einstellungen.", content(AppHost.start(MainActivity::class.java).get()).toString())
    }

    @Test
    fun tagsAreStoredTaskWordsAppendedAndSameDayDuplicatesSkipped() {
        val main = AppHost.start(MainActivity::class.java, AppHost.ndefTextIntent("Weide;Nordwiese"))
        // A new tag line starts with the current date as dd.MM.yy and the time as HH:mm.
        assertTrue(log.readLines().single().matches(Regex("""\d\d\.\d\d\.\d\d;\d\d:\d\d;Weide;Nordwiese""")))
        main.newIntent(AppHost.ndefTextIntent("Säen"))
        main.newIntent(AppHost.ndefTextIntent("säen"))
        // Säen is appended to the last line instead of starting a new one, and the lowercase
        // repeat adds nothing.
        assertTrue(log.readLines().single().endsWith(";Weide;Nordwiese;Säen"))
        main.newIntent(AppHost.ndefTextIntent("Weide;Nordwiese"))
        main.newIntent(AppHost.ndefTextIntent("Weide;Nordwiese"))
        // The first repeat of Weide;Nordwiese gets its own line. The identical one right after it
        // is dropped, so two lines remain.
        assertEquals(2, log.readLines().size)
        assertTrue(content(main.get()).startsWith("aktuell gespeicherte Tags:\n 1 "))
    }

    @Test
    fun tagWithoutNdefOrEmptyMessageGetsItsText() {
        val main = AppHost.start(MainActivity::class.java)
        // A tag that neither carries NDEF nor can be formatted adds a notice at the end of the
        // text.
        main.newIntent(FakeTags.intent(NfcAdapter.ACTION_TECH_DISCOVERED, FakeTags.blank(formatable = false)))
        assertTrue(content(main.get()).endsWith("Tag unterstützt kein NDEF."))
        main.newIntent(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED))
        // An NDEF intent without messages replaces the text and writes nothing to the log.
        assertEquals("Leere NDEF Nachricht empfangen.", content(main.get()).toString())
        assertEquals(0, log.readLines().size)
        val emptyRecord = NdefMessage(NdefRecord(NdefRecord.TNF_EMPTY, null, null, null))
        main.newIntent(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(emptyRecord)))
        // A message whose only record is empty is still logged, with empty text after the last
        // semicolon.
        assertTrue(log.readLines().single().endsWith(";"))
    }

    @Test
    fun upAndDownMoveTheHighlightedEntryWithinTheList() {
        log.writeText("01.12.26;08:00;a\n02.12.26;08:00;b\n")
        val main = AppHost.start(MainActivity::class.java).get()
        val index = main.findViewById<EditText>(R.id.entryIndexNumberField)
        // With two entries, three clicks down stop at index 2 and three clicks up stop at 1, so
        // the index never leaves the list.
        repeat(3) { main.findViewById<android.view.View>(R.id.imageButtonNachUnten).performClick() }
        assertEquals("2", index.text.toString())
        val text = content(main) as Spanned
        val span = text.getSpans(0, text.length, BackgroundColorSpan::class.java).single()
        assertEquals(" 2 01.12;a\n", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())
        repeat(3) { main.findViewById<android.view.View>(R.id.imageButtonNachOben).performClick() }
        assertEquals("1", index.text.toString())
    }

    @Test
    fun quantityChangeAndDeleteAreSaved() {
        log.writeText("01.12.26;08:00;Mengenfluss;Weizenkorn;x;2\n02.12.26;09:00;Mengenfluss;Hafer\n")
        val main = AppHost.start(MainActivity::class.java).get()
        fun press(index: String, button: Int) {
            main.findViewById<EditText>(R.id.entryIndexNumberField).setText(index)
            main.findViewById<android.view.View>(button).performClick()
        }
        main.findViewById<EditText>(R.id.neueMengeTextNumber).setText("7")
        // Indices follow the newest-first list, so index 2 is the 01.12 line. The quantity is the
        // sixth field: it is replaced where present, and a shorter line is padded with an empty
        // field first.
        press("2", R.id.buttonAendereMenge)
        press("1", R.id.buttonAendereMenge)
        assertEquals(listOf("01.12.26;08:00;Mengenfluss;Weizenkorn;x;7", "02.12.26;09:00;Mengenfluss;Hafer;;7"), log.readLines())
        // Indices 0 and 3 lie outside the two rows and change nothing. Index 1 then deletes the
        // newest line.
        press("0", R.id.buttonLoeschen)
        press("3", R.id.buttonLoeschen)
        assertEquals(2, log.readLines().size)
        press("1", R.id.buttonLoeschen)
        assertEquals(listOf("01.12.26;08:00;Mengenfluss;Weizenkorn;x;7"), log.readLines())
    }

    @Test
    fun logIsSentThroughTheChooserOrAToastWhenNoMailAppAnswers() {
        val main = AppHost.start(MainActivity::class.java).get()
        val send = main.findViewById<android.view.View>(R.id.buttonSendLog)
        send.performClick()
        // Without an app that answers the mail intent, only a toast appears.
        assertEquals("Keine App zum Senden von E-Mails gefunden.", ShadowToast.getTextOfLatestToast())

        AppHost.installMailApp()
        send.performClick()
        // The chooser wraps the mail intent, which carries the log as a content URI of the app's
        // file provider rather than as a file path.
        val chooser = shadowOf(main).nextStartedActivity
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("message/rfc822", mail.type)
        assertEquals(Uri.parse("content://com.example.nfcgemini25.provider/files/my_string_array.csv"),
            mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun pushMessageIsNotifiedAndAddedOnTheOpenMainScreen() {
        val main = AppHost.start(MainActivity::class.java)
        // The last permission request holds only POST_NOTIFICATIONS.
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(main.get()).lastRequestedPermission.requestedPermissions.toList())
        AppHost.push("Hof", "Kuh kalbt")
        // The test idles until the log has a line instead of asserting at once. The push body then
        // shows up as the log text, as the notification text and on the open screen.
        AppHost.idleUntil { log.readLines().isNotEmpty() }
        assertTrue(log.readLines().single().endsWith(";Kuh kalbt"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Kuh kalbt", shadowOf(notifications.single()).contentText)
        assertTrue(content(main.get()).contains("Kuh kalbt"))
    }

    @Test
    fun optionsMenuOpensEachScreen() {
        val main = AppHost.start(MainActivity::class.java).get()
        val screens = mapOf(
            R.id.action_settings to SettingsActivity::class.java, R.id.action_about to AboutActivity::class.java,
            R.id.action_write_tag to WriteTagActivity::class.java, R.id.action_rinder to RinderActivity::class.java,
            R.id.action_fahrten to FahrtenActivity::class.java, R.id.action_weide to WeideActivity::class.java,
            R.id.action_mengenfluss to MengenflussActivity::class.java,
        )
        for ((item, screen) in screens) {
            assertTrue(shadowOf(main).clickMenuItem(item))
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun settingsAreSavedAndChangeTheMainListOnReturn() {
        log.writeText("01.12.26;08:00;Weide;Nordwiese\n")
        val main = AppHost.start(MainActivity::class.java)
        // Main is paused and stopped first, so that restart().resume() afterwards shows whether
        // the list picks up the changed settings on return.
        main.pause().stop()
        val settings = AppHost.start(SettingsActivity::class.java).get()
        for (id in listOf(R.id.switchKeineDoppeleintraege, R.id.switchSetting1, R.id.switchSendToken, R.id.switchSetting2)) {
            settings.findViewById<SwitchMaterial>(id).performClick()
        }
        val prefs = app.getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE)
        // Each switch flips its default, and the preferences file holds exactly these four keys.
        assertEquals(mapOf("keine_doppeleintraege" to false, "setting_1" to false, "send_token" to true, "setting_2" to true), prefs.all)
        main.restart().resume()
        // With these settings, rows show the full stored line with date and time, numbered without
        // a leading space.
        assertEquals("aktuell gespeicherte Tags:\n1 01.12.26;08:00;Weide;Nordwiese\n", content(main.get()).toString())
        main.newIntent(AppHost.ndefTextIntent("misten"))
        main.newIntent(AppHost.ndefTextIntent("misten"))
        // With duplicate checking off, the second misten is appended as well, and both go onto the
        // one existing line.
        assertTrue(log.readLines().single().endsWith(";misten;misten"))
    }

    @Test
    fun aboutShowsTheVersionName() {
        val about = AppHost.start(AboutActivity::class.java).get()
        assertEquals("Version: 1.0", about.findViewById<TextView>(R.id.versionTextView).text.toString())
    }
}
