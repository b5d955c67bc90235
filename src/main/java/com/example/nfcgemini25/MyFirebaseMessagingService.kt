/*
 * Handles Firebase Cloud Messaging callbacks. When a message carries a notification payload, its
 * title and body go out as a local broadcast to any in-app receiver and are also posted as a
 * system notification that opens MainActivity. Messages without that payload are only logged.
 * Refreshed tokens are logged and passed to sendRegistrationToServer.
 */
package com.example.nfcgemini25

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import android.content.Context

class MyFirebaseMessagingService : FirebaseMessagingService() {

    val TAG = "MyFCMService"
    /**
     * Action and extra keys that receivers of the local broadcast must use to register and to read
     * the message.
     */
    companion object {
        const val ACTION_FCM_MESSAGE = "com.example.nfcgemini25.FCM_MESSAGE"
        const val EXTRA_FCM_TITLE = "fcm_title"
        const val EXTRA_FCM_BODY = "fcm_body"
        const val EXTRA_DATA_PAYLOAD = "fcm_data_payload"
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        // Überprüfen, ob die Nachricht eine Notification-Payload enthält
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
            // Eine FCM-Notification wurde empfangen, sie konnte ggf. nicht automatisch angezeigt werden, wenn die App im Vordergrund ist.
            // Wir leiten diese weiter.
            sendMessageToActivity(it.title, it.body, null)
            sendNotification(it.title, it.body)
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        sendRegistrationToServer(token)
    }

    private fun sendRegistrationToServer(token: String) {
        Log.d(TAG, "sendRegistrationTokenToServer($token)")
    }

    /**
     * Only non-null values are added as extras; a data map is flattened into "key:value" pairs
     * joined by "; ", so {a=1, b=2} becomes "a:1; b:2".
     */
    private fun sendMessageToActivity(title: String?, body: String?, data: Map<String, String>?) {
        val intent = Intent(ACTION_FCM_MESSAGE)

        title?.let { intent.putExtra(EXTRA_FCM_TITLE, it) }
        body?.let { intent.putExtra(EXTRA_FCM_BODY, it) }

        data?.let {
            // Die komplette Map als einen String senden
            intent.putExtra(EXTRA_DATA_PAYLOAD, it.entries.joinToString(separator = "; ") { entry -> "${entry.key}:${entry.value}" })
        }

        // Sende den lokalen Broadcast
        val success = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        // sendBroadcast returns false when no receiver is registered for the action; this is
        // logged as a warning and nothing else happens.
        if (success) {
            Log.d(TAG, "Lokaler Broadcast mit Aktion '$ACTION_FCM_MESSAGE' erfolgreich gesendet. Titel: $title")
        } else {
            Log.w(TAG, "Lokaler Broadcast mit Aktion '$ACTION_FCM_MESSAGE' konnte nicht gesendet werden (kein registrierter Empfänger?). Titel: $title")
        }
    }

    private fun sendNotification(messageTitle: String?, messageBody: String?) {
        Log.d(TAG, "sendMessage2MainActivity: $messageTitle:$messageBody")
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // FLAG_CLEAR_TOP closes any activities above an existing MainActivity, and FLAG_ONE_SHOT
        // lets this pending intent fire only once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(messageTitle ?: "FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created before every notify; creating it again with an existing id keeps
        // the channel's current settings, and the channel must exist on Android 8 and later for
        // the notification to appear.
        val channel = NotificationChannel(channelId,
            "Channel human readable title",
            NotificationManager.IMPORTANCE_DEFAULT)
        notificationManager.createNotificationChannel(channel)

        // A fixed id of 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify( 0 /* ID of notification */, notificationBuilder.build())
    }
}
