package com.example.nfcgemini25

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.Firebase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.functions
import com.google.firebase.messaging.FirebaseMessaging
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainActivity : AppCompatActivity() {

    private lateinit var nfcAdapter: NfcAdapter
    private lateinit var pendingIntent: PendingIntent
    private lateinit var intentFiltersArray: Array<IntentFilter>
    private lateinit var techListsArray: Array<Array<String>>
    private lateinit var nfcContentTextView: TextView
    private val ndefMessages = mutableListOf<NdefMessage>()
    private lateinit var soundPool: SoundPool
    private var deleteSoundId: Int = 0
    private var soundLoaded: Boolean = false
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. The result is ignored.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()){ _ -> }
    private lateinit var taskEntryList: DataStorageHelper
    private lateinit var sharedPreferences: SharedPreferences

    private lateinit var functions: FirebaseFunctions

    private val fcmMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == MyFirebaseMessagingService.ACTION_FCM_MESSAGE) {
                val title = intent.getStringExtra(MyFirebaseMessagingService.EXTRA_FCM_TITLE)
                val body = intent.getStringExtra(MyFirebaseMessagingService.EXTRA_FCM_BODY)
                val data = intent.getStringExtra(MyFirebaseMessagingService.EXTRA_DATA_PAYLOAD)

                val messageText = StringBuilder("Nachricht via LocalBroadcast:\n")
                title?.let { messageText.append("Title: $it\n") }
                body?.let { messageText.append("Body: $it\n") }
                data?.let { messageText.append("Data: $it\n") }

                Log.d(TAG, "LocalBroadcast empfangen: $messageText")
                // A broadcast without a body adds no entry.
                body?.let { addTagtoList(it) }
                buildTaskList(1,true)
            }
        }
    }

    companion object {
        private const val TAG = "MainActivity"
    }


    private var sendTokenAktiv: Boolean = false


    private lateinit var mengeTextNumber: EditText
    private lateinit var myEditTextIndexNumber: EditText
    private lateinit var imageButtonNachOben: ImageButton
    private lateinit var imageButtonNachUnten: ImageButton

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true // Wichtig, damit das Menü angezeigt wird
    }

    /**
     * The receiver only listens between onStart and onStop. Broadcasts sent while the activity is
     * stopped are not delivered to it.
     */
    override fun onStart() {
        super.onStart()
        // Registriere den Receiver für LokalBroadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(
            fcmMessageReceiver, IntentFilter(MyFirebaseMessagingService.ACTION_FCM_MESSAGE)
        )
        Log.d(TAG, "fcmMessageReceiver registriert.")
    }

    override fun onStop() {
        super.onStop()
        // Melde den Receiver ab, um Memory Leaks zu vermeiden
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmMessageReceiver)
        Log.d(TAG, "fcmMessageReceiver deregistriert.")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                // Einstellungen öffnen
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_about -> {
                // Über die App öffnen
                val intent = Intent(this, AboutActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_write_tag -> {
                // Tag schreiben Activity öffnen
                val intent = Intent(this, WriteTagActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_rinder -> {
                // Rinder Activity öffnen
                val intent = Intent(this, RinderActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_fahrten-> {
                // Fahrten Activity öffnen
                val intent = Intent(this, FahrtenActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_weide-> {
                // Weide Activity öffnen
                val intent = Intent(this, WeideActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_mengenfluss-> {
                // Mengenfluss Activity öffnen
                val intent = Intent(this, MengenflussActivity::class.java)
                startActivity(intent)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun getAttachmentUri(context: Context): Uri? {
        val file = taskEntryList.getFile()


        // Content URI mit FileProvider abrufen
        val authority = "com.example.nfcgemini25.provider"
        val contentUri: Uri
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority. The caller then shows a toast.
            contentUri = FileProvider.getUriForFile(
                context,
                authority,
                file
            )
            Log.d("EmailAttach", "Content URI erhalten: $contentUri")
            return contentUri // Erfolgreich URI zurückgeben
        } catch (e: IllegalArgumentException) {
            Log.e("EmailAttach", "FileProvider Konfigurationsfehler: Stimmt der Pfad in filepaths.xml mit dem Speicherort überein? Ist die Authority korrekt?", e)
            return null // Fehler -> null zurückgeben
        }

    }


    // Alternative Funktion zum Senden von SMS mit Intent.ACTION_SEND
    fun sendSmsAlternative(activity: AppCompatActivity, phoneNumber: String, message: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.data = Uri.parse("smsto:$phoneNumber")

        intent.putExtra("sms_body", message)
        // setType alone would clear the smsto: data, so both are set together.
        intent.setDataAndType(intent.data, "text/plain")
        // Without a matching activity nothing happens and no message is shown.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        }
    }
    fun sendEmailWithAttachment(context: Context) { // Context wird benötigt
        // receiverMail wird innerhalb der Funktion gesetzt
        val receiverMail = "logfile@example.com"

        // 1. Datei und Content URI für E-Mail holen
        val attachmentUri = getAttachmentUri(context)
        if (attachmentUri == null) {
            // Fehlermeldung anzeigen
            Toast.makeText(context, "Fehler beim Vorbereiten des Anhangs.", Toast.LENGTH_SHORT).show()
            return // Funktion beenden, wenn keine URI vorhanden ist
        }

        // 2. E-Mail Intent erstellen (implizit)
        val emailIntent = Intent(Intent.ACTION_SEND).apply {
            type = "message/rfc822" // Wichtig für die Erkennung durch E-Mail Apps

            // Ziel-Adresse
            putExtra(Intent.EXTRA_EMAIL, arrayOf(receiverMail))

            // Betreff
            putExtra(Intent.EXTRA_SUBJECT, "FarmTag Logfile")

            // E-Mail-Textkörper
            putExtra(Intent.EXTRA_TEXT, "Hallo,\n\nanbei findest du den FarmTag Logfile.\n")

            // Anhang hinzufügen
            putExtra(Intent.EXTRA_STREAM, attachmentUri) // Fügt den Content URI als Anhang hinzu

            // WICHTIG: Temporäre Berechtigung gewähren, damit die E-Mail-App die URI lesen darf
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // 3. App-Chooser anzeigen
        val chooserTitle = "E-Mail senden mit..."
        val chooserIntent = Intent.createChooser(emailIntent, chooserTitle)

        // 4. Prüfen, ob eine passende App gefunden wird
        val packageManager = context.packageManager
        val activities = packageManager.queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY)
        if (activities.isNotEmpty()) {
            // 5. Intent starten
            try {
                // The catch covers a start failure even after the query found a match.
                context.startActivity(chooserIntent)
                Log.i("EmailAttach", "E-Mail Intent gestartet.")
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(context, "Keine App zum Senden von E-Mails gefunden.", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Anzeigen, dass keine passende App gefunden wurde
            Toast.makeText(context, "Keine App zum Senden von E-Mails gefunden.", Toast.LENGTH_LONG).show()
        }
    }



    fun getTextfromIndexField(editText: EditText): String {
        // 1. Hole den aktuellen Text aus dem EditText
        val currentText = editText.text.toString()

        // 2. Fallback: Gebe den Hint-Text zurück, wenn der aktuelle Text leer ist oder nur aus Leerzeichen besteht
        return if (currentText.isBlank()) editText.hint.toString() else currentText
    }

    private fun aendereMenge(){
        // Both fields fall back to their hint when blank. A non-numeric value changes nothing.
        val indexNum : Int = getTextfromIndexField(myEditTextIndexNumber).toIntOrNull() ?: return
        val menge : Int = getTextfromIndexField(mengeTextNumber).toIntOrNull() ?: return

        // Numbers shown in the list count from the newest entry, so display number n maps to list
        // position size - n. With 5 entries, 1 is position 4 and 5 is position 0. An index outside
        // 1..size changes nothing.
        if (indexNum !in 1..taskEntryList.entryList.size) return
        val entryStr = taskEntryList.entryList[taskEntryList.entryList.size - indexNum]
        val fields = csvStringToArrayWithTrim(entryStr)
        // Date and time occupy fields 0 and 1, so index 5 is the sixth field. A shorter entry is
        // padded with empty fields up to it.
        val entryTextArray = Array(maxOf(6, fields.size)) { fields.getOrElse(it) { "" } }
        entryTextArray[5] = menge.toString()
        // Joined with a plain ";" and no spaces, since the fields were trimmed on split.
        taskEntryList.entryList[taskEntryList.entryList.size - indexNum] = entryTextArray.joinToString(";")


        Log.d(TAG,"Index: $indexNum")
        taskEntryList.saveArray()
        buildTaskList(true)

    }

    fun csvStringToArrayWithTrim(csvString: String): Array<String> {
        return csvString.split(';').map {
                s -> s.trim()
        }.toTypedArray()
    }

    private fun deleteFromList(){
        val indexNum : Int = getTextfromIndexField(myEditTextIndexNumber).toIntOrNull() ?: return

        Log.d(TAG,"Index: $indexNum")
        // Same newest-first mapping and range as in aendereMenge: removing display number 1 drops
        // the last list element.
        if (indexNum !in 1..taskEntryList.entryList.size) return
        taskEntryList.entryList.removeAt(taskEntryList.entryList.size - indexNum)
        taskEntryList.saveArray()

        buildTaskList(reducedEntry)


    }

    private var reducedEntry : Boolean = false
    private var setting2Aktiv : Boolean = false


    private var keineDoppelEintraege : Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        Log.d(TAG,"XXXPunkt: after setContentView")

        nfcContentTextView = findViewById(R.id.tvNfcContent)
        // Applizieren Sie die Monospace-Schriftart auf das TextView
        val typeface = ResourcesCompat.getFont(this, R.font.roboto_mono)
        nfcContentTextView.typeface = typeface

        // Setzen Sie den Zeilenumbruch-Modus für vertikale Linien
        // BREAK_STRATEGY_SIMPLE ist oft gut für einfache vertikale Linien.

        nfcContentTextView.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        nfcContentTextView.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE

        // Throws NullPointerException on a device without an NFC adapter.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)!!
        if (!nfcAdapter.isEnabled) {
            nfcContentTextView.text = "Bitte aktiviere NFC in den Einstellungen."

        }

        sharedPreferences = getSharedPreferences(SettingsActivity.PREFS_NAME, MODE_PRIVATE)

        taskEntryList = DataStorageHelper(this,"my_string_array.csv")
        // Loaded before the first buildTaskList and saved right away.
        taskEntryList.loadArray()
        taskEntryList.saveArray()

        buildTaskList(1,reducedEntry)

        Log.d(TAG,"XXXPunkt: after buildTaskList")

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION) // Für kurze, interaktive Töne
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        soundPool = SoundPool.Builder()
            .setMaxStreams(1) // Wie viele Töne maximal gleichzeitig abgespielt werden sollen
            .setAudioAttributes(audioAttributes)
            .build()
        deleteSoundId = soundPool.load(this, R.raw.delete_sound, 1) // 1 ist die Priorität

        // Listener, um zu erfahren, wann der Sound geladen wurde
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->

            if (status == 0 && sampleId == deleteSoundId) {
                soundLoaded = true

            }
        }
        Log.d(TAG,"XXXPunkt: after soundPool")

        functions = Firebase.functions

        // PendingIntent für NFC Foreground Dispatch
        val intent = Intent(this, javaClass).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // On Android 12 and later the PendingIntent must be mutable so the system can add the tag
        // extras when dispatching. SINGLE_TOP delivers a tag scanned while this activity is on top
        // to onNewIntent instead of a new instance.
        pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )

        // IntentFilter für NDEF-Nachrichten mit "text/plain" MimeType
        val ndefDetected = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED).apply {
            try {
                addDataType("text/plain")
            } catch (e: IntentFilter.MalformedMimeTypeException) {
                Log.e(TAG, "Malformed Mime Type Exception", e)
                // Rethrowing makes onCreate fail instead of registering a filter without the type.
                throw RuntimeException("Fehler beim Setzen des MimeType.", e)
            }
            // addCategory(Intent.CATEGORY_DEFAULT) ist wichtig, damit die Activity den Intent empfangen kann

            addCategory(Intent.CATEGORY_DEFAULT)
        }

        findViewById<Button>(R.id.buttonAendereMenge).setOnClickListener{
            aendereMenge()
        }


        findViewById<Button>(R.id.buttonLoeschen).setOnClickListener {
            deleteFromList()
        }




        imageButtonNachOben = findViewById<ImageButton>(R.id.imageButtonNachOben)
        myEditTextIndexNumber = findViewById(R.id.entryIndexNumberField)
        imageButtonNachOben.setOnClickListener {
            var indexNum = 0
            try {
                indexNum = myEditTextIndexNumber.text.toString().toIntOrNull() ?: 0 // 0, wenn die Eingabe ungültig ist
                // Up lowers the number because lower numbers are newer and shown higher. It stops
                // at 1. Invalid text becomes 0 and stays 0.
                if(indexNum > 1) indexNum--
                myEditTextIndexNumber.setText(indexNum.toString()) // Aktualisiert das Feld
            } catch (e: NumberFormatException) {
                Toast.makeText(this@MainActivity, "Ungültiger Wert im Indexfeld.", Toast.LENGTH_SHORT).show()
            }
        }

        imageButtonNachUnten = findViewById<ImageButton>(R.id.imageButtonNachUnten)
        imageButtonNachUnten.setOnClickListener {
            var indexNum = 0
            try {
                indexNum = myEditTextIndexNumber.text.toString().toIntOrNull() ?: 0 // 0, wenn die Eingabe ungültig ist
                // Down stops at the number of entries, which is the oldest row.
                if(indexNum < taskEntryList.entryList.size) indexNum++
                myEditTextIndexNumber.setText(indexNum.toString()) // Aktualisiert das Feld
            } catch (e: NumberFormatException) {
                Toast.makeText(this@MainActivity, "Ungültiger Wert im Indexfeld.", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<Button>(R.id.buttonSendLog).setOnClickListener {
            sendEmailWithAttachment(this@MainActivity)
        }

        Log.d(TAG,"XXXPunkt: after ButtonsetOnClickListener")




        mengeTextNumber = findViewById(R.id.neueMengeTextNumber)

        myEditTextIndexNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                val inputText = s.toString()
                if (inputText.isNotEmpty()) {
                    var zeile2highlight = 1

                    try {

                        // Whitespace-only input falls back to the hint here.
                        zeile2highlight = Integer.parseInt(getTextfromIndexField(myEditTextIndexNumber))

                        Log.d("zeile2higlight", "Index: $zeile2highlight")

                    } catch (e: NumberFormatException) {
                        // Ungültige Zahl: Standard-Highlight beibehalten
                    }
                    buildTaskList(zeile2highlight,true)

                    if (inputText.equals("geheim", ignoreCase = true)) {
                        Toast.makeText(applicationContext, "Geheimes Wort eingegeben!", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })

        Log.d(TAG,"XXXPunkt: after myEditTextListener")

        // IntentFilter für verschiedene NFC-Ereignisse
        intentFiltersArray = arrayOf(
            ndefDetected, // Bevorzugt NDEF mit text/plain
            IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED), // Fallback für andere Tech-Typen
            IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)   // Allgemeinere Fallback für alle Tags
        )

        // Tech-Listen für spezifischere Behandlung
        techListsArray = arrayOf(
            arrayOf(Ndef::class.java.name)
        )

        // Behandelt den Intent, der die Activity gestartet hat
        handleIntent(this.intent)

        retrieveAndLogFcmToken()
        requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)

        // Set after the TextWatcher is attached, so the change triggers a redraw with row 1
        // highlighted.
        myEditTextIndexNumber.setText("1")
    }



    private fun playSound() {


        // Skipped silently if loading has not finished or has failed.
        if (soundLoaded) {
            // Spielt den Sound ab. leftVolume = 1.0f, rightVolume = 1.0f, priority = 1, loop = 0, rate = 1.0f
            soundPool.play(deleteSoundId, 1f, 1f, 1, 0, 1f)
        }
    }

    private fun sendMessageToOtherDevice(message: String, targetDeviceToken: String, senderDeviceToken: String) {

        Log.d(TAG, "Nachricht '$message' wird an Gerät mit Token '$targetDeviceToken' gesendet.")

        // Daten für die Cloud Function vorbereiten
        val datenToSend = hashMapOf(
            "messageForOtherDevice" to message,
            "targetFcmToken" to targetDeviceToken,
            "originalSenderInfo" to senderDeviceToken
        )

        Log.d(TAG, "DatenToSend: $datenToSend")

        lifecycleScope.launch {
            try {

                val result = functions
                    .getHttpsCallable("processAndRelayMessage")
                    .call(datenToSend)
                    .await()


                // Null when the function returns something other than a map.
                val serverResponseData = firebaseResultMap(result.data)

                if (serverResponseData != null) {

                    // The relay reply is read from the "status" key. Other keys are ignored.
                    val responseMessageToShow = serverResponseData["status"] as? String ?: "Unbekannte Antwort vom Server."
                    Log.i(TAG, "Server-Antwort (Relay-Status): $responseMessageToShow")
                    Toast.makeText(this@MainActivity, "Server: $responseMessageToShow", Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                Log.e(TAG, "Fehler beim Aufrufen der Relay-Funktion", e)

            }
        }
    }

    private suspend fun retrieveFcmTokenAsString(): String? {
        Log.i(TAG,"Versuche, FCM Token abzurufen...")
        return try {
            val token = FirebaseMessaging.getInstance().token.await() // Ruft die Coroutine-Version ab
            Log.d(TAG,"FCM Token erfolgreich abgerufen: $token")
            token // Gibt den Token als String zurück
        } catch (e: Exception) {
            // Behandelt Fehler, z.B. wenn Google Play Services nicht verfügbar sind
            Log.w(TAG, "Fetching FCM registration token failed", e)
            null // Bei einem Fehler wird null zurückgegeben
        }
    }

    // Funktion zum Abrufen und Loggen des FCM Tokens
    private fun retrieveAndLogFcmToken() {
        Log.w(TAG,"retrieveAndLogFcmToken")
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }
            // Get new FCM registration token
            val token = task.result
            Log.d(TAG, "Aktueller FCM Registrierungstoken DIESES GERÄTS: $token")
        }
    }

    private fun sendMessageToServer(message: String) {

        Log.d(TAG, "Nachricht wird an Server gesendet: $message")

        // Daten für die Cloud Function vorbereiten
        val datenToSend = hashMapOf(
            "messageFromApp" to message,
            "androidClientVersion" to "1.0" // Ihre App-Version
        )

        // Coroutine starten, um den Firebase-Aufruf durchzuführen
        lifecycleScope.launch {
            try {
                // Cloud Function "processMyData" aufrufen
                val result = functions
                    .getHttpsCallable("processMyData")
                    .call(datenToSend)
                    .await()

                // Das 'result.data' ist was die Cloud Function zurückgibt.
                // Wir erwarten hier ein Map-Objekt.
                val serverResponse = firebaseResultMap(result.data)

                Log.d(TAG, "Antwort: $result")

                if (serverResponse != null) {
                    val responseMessage = serverResponse["message"] as? String ?: "Keine Echo-Nachricht vom Server." // Fallback, falls der Schlüssel nicht existiert
                    val timestamp = serverResponse["timestamp"] as? String // Ein weiterer Wert, falls vorhanden

                    Log.i(TAG, "Antwort vom Server serverResponse: $responseMessage (Zeit: ${timestamp ?: ""})")
                    Log.i(TAG, "Antwort vom Server result.data: ${result.data}")
                    addTagtoList(responseMessage)

                    buildTaskList(1,true)
                    // Zeigen Sie die Antwort dem Benutzer an
                    Toast.makeText(this@MainActivity, "Antwort erhalten!", Toast.LENGTH_SHORT).show()
                } else {
                    Log.e(TAG, "Antwortdaten vom Server sind null oder nicht im erwarteten Format.")
                    Toast.makeText(this@MainActivity, "Fehlerhafte Antwort vom Server", Toast.LENGTH_LONG).show()
                }

            } catch (e: Exception) {
                // Fehlerbehandlung, falls der Aufruf der Cloud Function fehlschlägt
                // (z.B. Netzwerkfehler, Funktion nicht gefunden, Fehler in der Cloud Function)
                Log.e(TAG, "Fehler beim Aufrufen der Cloud Function 'processMyData'", e)
                Toast.makeText(this@MainActivity, "Fehler: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }


    // Hilfsfunktion, um SharedPreferences zu lesen und State zu aktualisieren
    private fun loadAndApplySettings() {
        // The defaults apply when a key has never been stored.
        val keineDoppeleintraege = sharedPreferences.getBoolean(SettingsActivity.KEY_KEINE_DOPPELEINTRAEGE, SettingsActivity.DEFAULT_KEINE_DOPPELEINTRAEGE)
        val sendToken = sharedPreferences.getBoolean(SettingsActivity.KEY_SEND_TOKEN, SettingsActivity.DEFAULT_SEND_TOKEN)
        val setting1 = sharedPreferences.getBoolean(SettingsActivity.KEY_SETTING_1, SettingsActivity.DEFAULT_SETTING_1) // reducedEntry
        val setting2 = sharedPreferences.getBoolean(SettingsActivity.KEY_SETTING_2, SettingsActivity.DEFAULT_SETTING_2)

        this.keineDoppelEintraege = keineDoppeleintraege
        this.sendTokenAktiv = sendToken
        // setting_1 controls the reduced view used by buildTaskList.
        this.reducedEntry = setting1
        this.setting2Aktiv = setting2

        Log.i(TAG, "Geladene Einstellungen: Doppeleinträge=$keineDoppelEintraege, SendToken=$sendTokenAktiv, reducedEntry=$reducedEntry, Setting2=$setting2Aktiv")

        // Rufen Sie buildTaskList nach dem Laden der Einstellungen auf, um die UI zu aktualisieren
        buildTaskList(reducedEntry)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: Lade und wende Einstellungen an.")

        // Settings are reloaded on every resume, so changes made in SettingsActivity apply on
        // return.
        loadAndApplySettings()

        // Foreground dispatch is only allowed while resumed, which is why it is paired with
        // disableForegroundDispatch in onPause.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray)
        Log.d(TAG, "Foreground Dispatch aktiviert")
        if (!nfcAdapter.isEnabled) {
            nfcContentTextView.text = "Bitte aktiviere NFC in den Einstellungen."
        } else if (nfcContentTextView.text.contains("Bitte aktiviere NFC")) {
            // NFC ist an, aber der Hinweistext steht noch im Textfeld
            nfcContentTextView.text = "Halte eine NFC-Karte an das Gerät!"
        }
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter.disableForegroundDispatch(this)
        // Saves the entries whenever the activity leaves the foreground.
        taskEntryList.saveArray()
        Log.d(TAG, "Foreground Dispatch deaktiviert")
    }

    override fun onDestroy() {
        soundPool.release()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent) // Wichtig für Activities, die bereits im Fokus sind
        Log.d(TAG, "onNewIntent aufgerufen")
        // setIntent keeps getIntent pointing to the latest tag intent.
        setIntent(intent) // Aktualisiere den Intent, mit dem die Activity gestartet wurde/läuft
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        val action = intent.action
        Log.d(TAG, "Intent Action: $action")

        if (NfcAdapter.ACTION_NDEF_DISCOVERED == action ||
            NfcAdapter.ACTION_TECH_DISCOVERED == action ||
            NfcAdapter.ACTION_TAG_DISCOVERED == action
        ) {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED == action) {
                val rawMsgs = IntentCompat.getParcelableArrayExtra(intent, NfcAdapter.EXTRA_NDEF_MESSAGES, Parcelable::class.java)

                val receivedNdefMessages: List<NdefMessage> = rawMsgs
                    ?.filterIsInstance<NdefMessage>()
                    ?: emptyList()

                val firstMessage = receivedNdefMessages.firstOrNull()

                if (firstMessage != null) {
                    // The newest message goes to the front, and buildTagViews reads only index 0.
                    ndefMessages.add(0, firstMessage)
                    buildTagViews(ndefMessages.toTypedArray())
                } else {
                    nfcContentTextView.text = "Leere NDEF Nachricht empfangen."
                }
            } else {
                // ACTION_TECH_DISCOVERED oder ACTION_TAG_DISCOVERED
                val tag = IntentCompat.getParcelableExtra(intent, NfcAdapter.EXTRA_TAG, Tag::class.java)
                if (tag != null) {
                    // substringAfterLast keeps only the last segment of the action, for example
                    // "TECH_DISCOVERED".
                    nfcContentTextView.text = "Tag entdeckt (Typ: ${action.substringAfterLast('.')})\nID: ${bytesToHexString(tag.id)}\n\nVersuche NDEF zu lesen...\n"
                    // Nur die gecachte NDEF-Nachricht wird verwendet; Verbinden und Lesen ist nicht implementiert.
                    val ndef = Ndef.get(tag)
                    if (ndef != null) {
                        // The cached message is the one read when the tag was discovered, so no
                        // I/O happens here.
                        val ndefMessage = ndef.cachedNdefMessage
                        if (ndefMessage != null) {
                            buildTagViews(arrayOf(ndefMessage))
                        } else {
                            nfcContentTextView.append("\nKeine gecachte NDEF Nachricht. Verbindung und Lesen nicht implementiert.")
                            Log.w(TAG, "Ndef.get(tag) ist nicht null, aber cachedNdefMessage ist null.")
                        }
                    } else {
                        nfcContentTextView.append("\nTag unterstützt kein NDEF.")
                    }
                } else {
                    nfcContentTextView.text = "Kein Tag im Intent gefunden."
                }
            }
        } else {
            Log.d(TAG, "Kein NFC Intent empfangen oder anderer Action Type.")
        }
    }

    private fun buildTagViews(msgs: Array<NdefMessage>?) {
        if (msgs == null || msgs.isEmpty()) return

        // Only the first message is read. handleIntent places the newest message at index 0.
        val records = msgs[0].records // Records der ersten NdefMessage

        var payloadText = ""

        for (ndefRecord in records) {
            // Hier holen Sie sich das Payload (Byte-Array)
            val payload = ndefRecord.payload
            // A record without payload has no status byte and adds no text.
            if (payload.isEmpty()) continue

            // 1. Bestimme das Encoding aus dem Status-Byte
            // Das erste Byte (payload[0]) enthält Informationen zum Encoding (UTF-8 oder UTF-16).
            // Bit 7 gibt an, ob UTF-16 verwendet wird (1) oder UTF-8 (0).
            val textEncoding = if ((payload[0].toInt() and 0x80) == 0) "UTF-8" else "UTF-16"

            // 2. Bestimme die Länge des Sprach-Codes aus dem Status-Byte
            // Die unteren 6 Bits von Byte 0 geben die Länge des Language Code an (z.B. 2 für "en").
            val languageCodeLength = payload[0].toInt() and 0x3F // 0x3F ist 63, Maske für 6 Bits (00111111)

            // Der Text beginnt nach dem Status-Byte und dem Sprach-Code
            // = Index 1 (für Status-Byte) + languageCodeLength
            val textStartIndex = 1 + languageCodeLength
            // Example: status byte 0x02 with language "en" and an 8-byte payload gives start index
            // 3 and a text length of 5 bytes. Bit 6 is masked out by 0x3F.
            val textLength = payload.size - languageCodeLength - 1

            try {
                // Erstelle den String aus dem relevanten Teil des Byte-Arrays mit dem korrekten Encoding
                // Index 'textStartIndex' ist der Beginn des Zieltextes.
                // Länge 'textLength' ist die Anzahl der Bytes für den Zieltext.
                payloadText += String(payload, textStartIndex, textLength, Charset.forName(textEncoding))

            } catch (e: UnsupportedEncodingException) {
                // Fallback, falls das Encoding nicht unterstützt wird
                Log.e(TAG, "Unsupported Encoding", e)
                payloadText += " - Fehler beim Dekodieren\n"
            } catch (e: Exception) {
                // Fallback für andere Fehler
                Log.e(TAG, "Fehler beim Parsen des Records", e)
                payloadText += " - Fehler beim Parsen\n"
            }
        }

        addTagtoList(payloadText)

        buildTaskList(reducedEntry)

    }


    private fun addTagtoList(tagText : String) {

        val currentDateTime = LocalDateTime.now()
        // The pattern puts a ";" between date and time, so every new entry starts with two fields
        // that reducedEntry and aendereMenge rely on.
        val formatter = DateTimeFormatter.ofPattern("dd.MM.yy;HH:mm")
        val formattedDateTime = currentDateTime.format(formatter)

        val tasks : Array<String> = arrayOf("Zu mager","Zu fett","Verschmutzung","Haarlose Stellen","Schwellungen","Verletzungen","Hautpilz","Klauen zu lang","Tier lahmt","Kot dünnflüssig","setzen","misten","jauchnen","pflügen","säen","walzen","striegeln","hacken","silieren")

        // An empty list is seeded with the new entry first so last() below cannot fail. The
        // duplicate checks that follow then compare against this same line.
        if(taskEntryList.entryList.size == 0){
            taskEntryList.entryList.add(formattedDateTime + ";" + tagText )
        }

        val lastEntry = taskEntryList.entryList.last()

        // tags mit moeglichkeit in eine zeile zu schreiben
        for(i in tasks.indices){

            // A tag equal to a task word, ignoring case, is appended to the newest line instead of
            // starting a new one.
            if(tasks[i].lowercase() == tagText.lowercase()){

                var lastLine = lastEntry

                // With keineDoppelEintraege true, the word is skipped when the line already ends
                // with it, so scanning the same tag twice in a row adds it once.
                if(!keineDoppelEintraege || !lastLine.endsWith(tagText,ignoreCase = true)){
                    lastLine += ";" + tagText
                }

                taskEntryList.entryList[taskEntryList.entryList.size - 1] = lastLine

                taskEntryList.saveArray()

                return
            }
        }




        // Comparing the reduced forms ignores year and time. The same text as the newest line on
        // the same day and month is not added again, however many minutes apart.
        val lastEntryReduced = reducedEntry(lastEntry)
        val newEntryReduced = reducedEntry(formattedDateTime +";" + tagText)

        if(!keineDoppelEintraege || newEntryReduced != lastEntryReduced){
            taskEntryList.entryList.add(formattedDateTime + ";" + tagText)
        }

        taskEntryList.saveArray()

    }

    private fun buildTaskList(reducedEntry: Boolean) {
        var zeile2highlight = 1
        try {
            zeile2highlight = Integer.parseInt(getTextfromIndexField(myEditTextIndexNumber))
            Log.d("zeile2higlight", "Index: $zeile2highlight")
        } catch (e: NumberFormatException) {
            // Ungültige Zahl: Standard-Highlight beibehalten
        }
        buildTaskList(zeile2highlight, reducedEntry)
    }

    private fun buildTaskList(zeile2highlight: Int, reducedEntry: Boolean) {
        // i is the display number, starting at 1 for the newest entry.
        var i = 1
        var spaceString = " "

        Log.d("buildTaskList", "Start zeile2highlight=$zeile2highlight  reducedEntry=$reducedEntry")


        nfcContentTextView.text = "aktuell gespeicherte Tags:\n"

        // Neueste Einträge zuerst anzeigen
        taskEntryList.entryList.reversed().forEach {
            // Numbers 1 to 9 get one extra space so their rows line up with two-digit rows under
            // the monospace font set in onCreate. From 10 on the padding is dropped.
            if (i > 9) spaceString = ""

            if (reducedEntry) {
                // The newline is appended before reducing so it stays on the last field. The
                // reduced row shows only day, month and the fields from index 2 on.
                nfcContentTextView.append(buildColorOfEntry(i,zeile2highlight,spaceString + i + " " + reducedEntry(it + "\n") ))
            } else {
                nfcContentTextView.append(buildColorOfEntry(i,zeile2highlight,i.toString() + spaceString + it + "\n" ))
            }
            i++
        }
        taskEntryList.saveArray()
    }

    private fun buildColorOfEntry(zeile: Int, zeile2Highlight: Int, entry: String): SpannableString {
        val entrySpannable = SpannableString(entry)

        // Only the row whose display number equals the index field is highlighted.
        if (zeile == zeile2Highlight) {
            entrySpannable.setSpan(
                BackgroundColorSpan(Color.YELLOW),
                0,
                entrySpannable.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return entrySpannable
    }

    /**
     * Keeps the first five characters of field 0 and drops field 1, so "dd.MM.yy;HH:mm;a;b"
     * becomes "dd.MM;a;b". Field 0 must have at least five characters, otherwise substring throws.
     */
    private fun reducedEntry(entry: String): String {
        var string = ""
        var i = 0
        val entryArray = entry.split(";")
        entryArray.forEach {
            if(i == 0) string = it.substring(0,5)
            if(i > 1) string += ";" + it
            i += 1
        }
        return string
    }


    /**
     * Non-String keys and null values are dropped. A map with no usable entries yields an empty
     * map, not null.
     */
    private fun firebaseResultMap(data: Any?): Map<String, Any>? {
        if (data !is Map<*, *>) return null

        // Filtere nur die Einträge, bei denen Schlüssel und Wert nicht-null sind,
        // und der Schlüssel ein String.
        return data.entries
            .mapNotNull { (key, value) ->
                // Schlüssel und Wert müssen nicht-null sein
                if (key is String && value != null) {
                    key to value
                } else {
                    null // Ignoriere Einträge mit null-Key oder null-Value
                }
            }
            .toMap()
    }

    private fun bytesToHexString(src: ByteArray?): String? {
        // Null or empty input gives null, which the tag text then shows as "null".
        if (src == null || src.isEmpty()) {
            return null
        }
        val stringBuilder = StringBuilder()
        for (byte in src) {
            // Negative bytes print as their unsigned value, so -1 becomes "FF" and every byte
            // gives exactly two characters.
            stringBuilder.append(String.format("%02X", byte))
        }
        return stringBuilder.toString()
    }
}
