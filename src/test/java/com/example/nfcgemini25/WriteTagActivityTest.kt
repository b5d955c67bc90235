/*
 * Drives WriteTagActivity under Robolectric with fake NFC tags. enter fills the header and item
 * fields and presses write, then hold delivers a tag to the running screen as a tech-discovered
 * intent. Results are read from the latest toast and from FakeTags.written, which captures the
 * NDEF message put on a tag.
 */
package com.example.nfcgemini25

import android.nfc.NfcAdapter
import android.widget.EditText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeTagConnection::class, FakeNdef::class, FakeNdefFormatable::class])
class WriteTagActivityTest {
    @Before
    fun setUp() {
        AppHost.prepare()
        // FakeTags.written is shared state, so clearing it keeps a write from an earlier test from
        // satisfying the null checks.
        FakeTags.written = null
    }

    /**
     * The activity is started lazily, on first use after setUp has run.
     */
    private val screen by lazy { AppHost.start(WriteTagActivity::class.java) }

    private fun enter(header: String, item: String) {
        screen.get().findViewById<EditText>(R.id.editTextHeader).setText(header)
        screen.get().findViewById<EditText>(R.id.editTextItem).setText(item)
        screen.get().findViewById<android.view.View>(R.id.buttonWriteTag).performClick()
    }

    private fun hold(tag: android.nfc.Tag) = screen.newIntent(FakeTags.intent(NfcAdapter.ACTION_TECH_DISCOVERED, tag))

    @Test
    fun headerAndItemAreWrittenAsOneTextRecord() {
        enter("Weide", "Nordwiese")
        hold(FakeTags.ndef(maxSize = 137, writable = true))
        assertEquals("Text erfolgreich auf NFC-Tag geschrieben!", ShadowToast.getTextOfLatestToast())
        val record = FakeTags.written!!.records.single()
        // This is an NFC text record payload: status byte 2 for the two-letter language code de,
        // then the header and item joined by a semicolon.
        assertArrayEquals(byteArrayOf(2, 'd'.code.toByte(), 'e'.code.toByte()) + "Weide;Nordwiese".toByteArray(), record.payload)
        // The text is written once: the next tag gets nothing.
        FakeTags.written = null
        hold(FakeTags.ndef(maxSize = 137, writable = true))
        assertNull(FakeTags.written)
        assertEquals("Tag erkannt, aber kein Text zum Schreiben vorhanden.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blankTagIsFormattedWithTheText() {
        enter("misten", "Stall")
        hold(FakeTags.blank(formatable = true))
        assertEquals("Tag formatiert und Text erfolgreich geschrieben!", ShadowToast.getTextOfLatestToast())
        // The four extra bytes are the status byte, the language code de and the joining
        // semicolon.
        assertEquals("mistenStall".length + 4, FakeTags.written!!.records.single().payload.size)
    }

    @Test
    fun emptyFieldsReadOnlyAndTooSmallTagsGetTheirToast() {
        enter("Weide", "")
        assertEquals("Bitte gib Text zum Schreiben ein.", ShadowToast.getTextOfLatestToast())
        enter("Weide", "Nordwiese")
        hold(FakeTags.ndef(maxSize = 137, writable = false))
        assertEquals("NFC-Tag ist nicht beschreibbar.", ShadowToast.getTextOfLatestToast())
        enter("Weide", "Nordwiese")
        // A maxSize of 10 is too small for the record, so nothing is written.
        hold(FakeTags.ndef(maxSize = 10, writable = true))
        assertEquals("Nicht genügend Speicherplatz auf dem NFC-Tag.", ShadowToast.getTextOfLatestToast())
        assertNull(FakeTags.written)
    }
}
