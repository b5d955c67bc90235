package com.example.nfcgemini25

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Looper
import androidx.core.content.FileProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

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

    /** The intent Android sends for a tag holding one NDEF text record. */
    fun ndefTextIntent(text: String): Intent =
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createTextRecord("de", text))))

    fun <T : Activity> start(activityClass: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(activityClass, intent).setup()

    /** Starts the activity that [from] asked for, as the system would; null when it asked for none. */
    fun startNext(from: Activity): ActivityController<Activity>? {
        val intent = shadowOf(from).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return start(activityClass, intent)
    }

    /** Lets background work (geocoding) finish and runs what it posted to the main thread. */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
    }
}
