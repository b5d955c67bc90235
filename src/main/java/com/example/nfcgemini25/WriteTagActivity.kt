/*
 * Lets the user type two values and writes them, joined as "header;item", as a single NFC Text
 * record onto the next tag held to the device. onCreate builds the foreground-dispatch setup and
 * the button only stores the pending text. onResume and onPause switch foreground dispatch on and
 * off, so tags reach this activity only while it is in front. When a tag arrives, onNewIntent
 * passes it to writeNdefMessage if text is pending. That method tries an NDEF-formatted tag first
 * and falls back to formatting an NdefFormatable tag.
 */
package com.example.nfcgemini25

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat

import java.io.IOException
import java.nio.charset.Charset

class WriteTagActivity : AppCompatActivity() {

    private lateinit var nfcAdapter: NfcAdapter
    private lateinit var pendingIntent: PendingIntent
    private lateinit var intentFiltersArray: Array<IntentFilter>
    private lateinit var techListsArray: Array<Array<String>>
    private lateinit var editTextDataHeader: EditText
    private lateinit var editTextDataItem: EditText
    private lateinit var buttonWriteTag: Button
    private var tagToWrite: Tag? = null // Der NFC-Tag, auf den geschrieben wird
    /**
     * Null means no write is pending; the button sets it and onNewIntent clears it after one
     * attempt, so each press writes at most one tag.
     */
    private var textToWrite: String? = null // Der Text, der auf den Tag geschrieben werden soll

    companion object {
        private const val TAG = "WriteTagActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_tag)

        editTextDataHeader = findViewById(R.id.editTextHeader)
        editTextDataItem = findViewById(R.id.editTextItem)

        buttonWriteTag = findViewById(R.id.buttonWriteTag)

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        if (!nfcAdapter.isEnabled) {
            Toast.makeText(this, "Bitte aktiviere NFC in den Einstellungen.", Toast.LENGTH_LONG).show()
        }

        // SINGLE_TOP sends the tag intent to this running instance through onNewIntent instead of
        // starting a new activity.
        val intent = Intent(this, javaClass).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // The intent must be mutable because the system adds the tag extras to it when
        // dispatching.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)

        // This filter only matches NDEF tags whose first record is text/plain; other tags arrive
        // through the tech filter and techListsArray.
        val ndefIntentFilter = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        try {
            ndefIntentFilter.addDataType("text/plain")
        } catch (e: IntentFilter.MalformedMimeTypeException) {
            throw RuntimeException("Fehler beim Hinzufügen des MIME-Typs.", e)
        }
        intentFiltersArray = arrayOf(ndefIntentFilter, IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED))
        // Each inner array is a set of techs a tag must all have; a tag matches if it fits any one
        // inner array, so either Ndef or NdefFormatable is enough.
        techListsArray = arrayOf(
            arrayOf(Ndef::class.java.name),
            arrayOf(NdefFormatable::class.java.name)
        )

        buttonWriteTag.setOnClickListener {
            val headerText = editTextDataHeader.text.toString()
            val itemText = editTextDataItem.text.toString()

            // Both fields must be non-empty; for example, header "A" and item "B" give "A;B".
            if (headerText.isNotEmpty() && itemText.isNotEmpty()) {
                textToWrite = "$headerText;$itemText" // Speichere den Text, um ihn zu schreiben
                Toast.makeText(this, "Halte einen NFC-Tag an das Gerät.", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Bitte gib Text zum Schreiben ein.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray)
    }

    public override fun onPause() {
        super.onPause()
        nfcAdapter.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val action = intent.action
        Log.d(TAG, "onNewIntent: Action: $action")

        if (NfcAdapter.ACTION_NDEF_DISCOVERED == action || NfcAdapter.ACTION_TECH_DISCOVERED == action) {
            // Each discovery replaces the previous tag, so only the most recently presented tag is
            // written.
            tagToWrite = IntentCompat.getParcelableExtra(intent, NfcAdapter.EXTRA_TAG, Tag::class.java)

            // The pending text is cleared whether or not the write worked, because
            // writeNdefMessage reports failures itself instead of throwing.
            if (tagToWrite != null && textToWrite != null) {
                writeNdefMessage(tagToWrite!!, textToWrite!!)
                textToWrite = null // Setze Text zurück nach dem Schreibvorgang
            } else if (tagToWrite != null) {
                Toast.makeText(this, "Tag erkannt, aber kein Text zum Schreiben vorhanden.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds the message, then picks a path: an Ndef tag is checked for writability and capacity
     * before writing, otherwise an NdefFormatable tag is formatted with the message. Any other
     * exception from the NFC calls reaches the outer catch and is shown to the user.
     */
    private fun writeNdefMessage(tag: Tag, text: String) {
        val ndefMessage = createNdefMessage(text)

        try {
            val ndef = Ndef.get(tag)
            if (ndef != null) {
                ndef.connect()
                if (!ndef.isWritable) {
                    Toast.makeText(this, "NFC-Tag ist nicht beschreibbar.", Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "Tag ist nicht beschreibbar.")
                    ndef.close()
                    return
                }
                // The encoded message length is compared with the tag's NDEF capacity, so an
                // oversized message is rejected before any write is attempted.
                if (ndef.maxSize < ndefMessage.toByteArray().size) {
                    Toast.makeText(this, "Nicht genügend Speicherplatz auf dem NFC-Tag.", Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "Nicht genügend Speicherplatz. Benötigt: ${ndefMessage.toByteArray().size}, Verfügbar: ${ndef.maxSize}")
                    ndef.close()
                    return
                }
                // The finally block closes the connection even when the write throws, and the
                // outer catch then reports the error.
                try { ndef.writeNdefMessage(ndefMessage) } finally { ndef.close() }
                Toast.makeText(this, "Text erfolgreich auf NFC-Tag geschrieben!", Toast.LENGTH_LONG).show()
                Log.d(TAG, "NdefMessage erfolgreich geschrieben.")
            } else {
                val ndefFormatable = NdefFormatable.get(tag)
                if (ndefFormatable != null) {
                    try {
                        ndefFormatable.connect()
                        // format writes the message as part of formatting, so a blank tag needs no
                        // second write step.
                        try { ndefFormatable.format(ndefMessage) } finally { ndefFormatable.close() }
                        Toast.makeText(this, "Tag formatiert und Text erfolgreich geschrieben!", Toast.LENGTH_LONG).show()
                        Log.d(TAG, "Tag formatiert und NdefMessage erfolgreich geschrieben.")
                    } catch (e: IOException) {
                        Toast.makeText(this, "Fehler beim Formatieren/Schreiben des Tags.", Toast.LENGTH_SHORT).show()
                        Log.e(TAG, "Fehler beim Formatieren/Schreiben mit NdefFormatable: ${e.message}", e)
                    }
                } else {
                    Toast.makeText(this, "Dieser NFC-Tag-Typ wird nicht unterstützt.", Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "Tag unterstützt weder Ndef noch NdefFormatable.")
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Fehler beim Schreiben auf den NFC-Tag: ${e.message}", Toast.LENGTH_LONG).show()
            Log.e(TAG, "Allgemeiner Fehler beim Schreiben auf den NFC-Tag: ${e.message}", e)
        }
    }

    /**
     * Builds a Text record payload: one status byte holding the language-code length, then the
     * language code, then the UTF-8 text. For "A;B" this gives [2, 'd', 'e', 'A', ';', 'B'], six
     * bytes in all.
     */
    private fun createNdefMessage(text: String): NdefMessage {
        val textBytes = text.toByteArray(Charset.forName("UTF-8"))
        val languageCode = "de"
        val languageBytes = languageCode.toByteArray(Charset.forName("US-ASCII"))
        val payload = ByteArray(1 + languageBytes.size + textBytes.size)

        // The upper bit stays zero here, which marks the text as UTF-8 in the NFC Text record
        // format.
        payload[0] = languageBytes.size.toByte()
        System.arraycopy(languageBytes, 0, payload, 1, languageBytes.size)
        System.arraycopy(textBytes, 0, payload, 1 + languageBytes.size, textBytes.size)

        // The record gets an empty ID, and the message holds just this one record.
        val ndefRecord = NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, ByteArray(0), payload)
        return NdefMessage(arrayOf(ndefRecord))
    }
}
