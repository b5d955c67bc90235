package com.example.nfcgemini25

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/**
 * What Android does around the app, played under Robolectric: a device with NFC present and on,
 * the manifest's FirebaseInitProvider started (Robolectric starts no providers), FileProvider's
 * static cache of roots emptied between runs, and activities started as the system starts them.
 */
object AppHost {
    fun prepare() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.example.nfcgemini25.firebaseinitprovider")
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /** A mail app on the device, so that the share chooser has something to offer. */
    fun installMailApp() = shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_CHOOSER),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "Compose" } }
    )

    /** The intent Android sends for a tag holding one NDEF text record. */
    fun ndefTextIntent(text: String): Intent =
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createTextRecord("de", text))))

    fun <T : Activity> start(activityClass: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(activityClass, intent).setup()

    /**
     * Starts the app's activity that [from] asked for, as the system would; null when it asked for
     * none. An implicit request (chooser, document picker) is left for whoever answers it.
     */
    fun startNext(from: Activity): ActivityController<Activity>? {
        val className = shadowOf(from).peekNextStartedActivity()?.component?.className ?: return null
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(className) as Class<Activity>
        return start(activityClass, intent)
    }

    /** The GPS fix the device reports. */
    fun standAt(latitude: Double, longitude: Double) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis()
        })
    }

    /** A notification message as Firebase hands it to the app's messaging service. */
    fun push(title: String, body: String) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("sender@fcm").setMessageId("1").addData("gcm.n.e", "1")
                .addData("gcm.notification.title", title).addData("gcm.notification.body", body).build()
        )

    /** Presses a dialog button and runs what the press posts. */
    fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The message of the dialog shown last, such as an error. */
    fun dialogMessage(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** Lets background work (geocoding) finish and runs what it posted to the main thread. */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
    }
}

/** The address service: answers reverse geocoding from the addresses a test or step set. */
@Implements(Geocoder::class)
class FakeGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
        val known = addresses[key(latitude, longitude)]
        listener.onGeocode(listOfNotNull(known?.let { line -> Address(Locale.GERMAN).apply { setAddressLine(0, line) } }).toMutableList())
    }

    companion object {
        val addresses = mutableMapOf<String, String>()
        fun key(latitude: Double, longitude: Double) = String.format(Locale.US, "%.4f,%.4f", latitude, longitude)

        @JvmStatic
        @Implementation
        fun isPresent(): Boolean = true
    }
}

/** The tag in the field: connecting needs no radio here. */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
open class FakeTagConnection {
    @Implementation
    fun connect() {}

    @Implementation
    fun close() {}
}

/** Keeps what is written to a tag. */
@Implements(Ndef::class)
class FakeNdef : FakeTagConnection() {
    @Implementation
    fun writeNdefMessage(message: NdefMessage) {
        FakeTags.written = message
    }
}

@Implements(NdefFormatable::class)
class FakeNdefFormatable : FakeTagConnection() {
    @Implementation
    fun format(message: NdefMessage) {
        FakeTags.written = message
    }
}

object FakeTags {
    var written: NdefMessage? = null

    /** A tag offering Ndef, with its capacity and card state. */
    fun ndef(maxSize: Int, writable: Boolean): Tag = Tag.createMockTag(
        byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.NDEF),
        arrayOf(Bundle().apply {
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize)
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (writable) Ndef.NDEF_MODE_READ_WRITE else Ndef.NDEF_MODE_READ_ONLY)
            putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        }),
        0L
    )

    /** A blank tag: NdefFormatable only, or with no NDEF technology at all. */
    fun blank(formatable: Boolean): Tag = Tag.createMockTag(
        byteArrayOf(5, 6, 7, 8), intArrayOf(if (formatable) TagTechnology.NDEF_FORMATABLE else TagTechnology.NFC_A),
        arrayOf(Bundle()),
        0L
    )

    fun intent(action: String, tag: Tag): Intent = Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag)
}
