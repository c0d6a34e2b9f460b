/*
 * Receives Firebase Cloud Messaging messages and turns those carrying a notification body into a
 * system notification that opens HomeActivity. On Android 8 and later it creates the notification
 * channel on every message before posting, because a notification tied to a channel id needs that
 * channel to exist. Messages without a notification body produce nothing.
 */
package ae.alrolin.fast.nowvpn.fcm

import ae.alrolin.fast.nowvpn.HomeActivity
import ae.alrolin.fast.nowvpn.helper.getString
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import de.blinkt.openvpn.R

class NowFbMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= 26) {
            val channelId  = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)

            val notificationManager = getSystemService(NotificationManager::class.java)

            // Creating a channel that already exists leaves it in place, so repeating this on each
            // message does not duplicate it.
            notificationManager.createNotificationChannel(
                    NotificationChannel(channelId,
                            channelName, NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Only a present body triggers output; a missing title falls back to the app name string.
        message.notification?.body?.let { notiBody ->
            val title = message.notification?.title ?: R.string.app_name.getString()
            sendNotification(title = title, messageBody = notiBody)
        }
    }

    private fun sendNotification(title: String = R.string.app_name.getString(), messageBody: String) {
        val intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity forward and clears activities
        // above it instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this pending intent fire once; request code 0 is shared by every
        // notification built here.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder =
                NotificationCompat.Builder(this, channelId)
                        .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                        .setSmallIcon(R.drawable.ic_tenlua_notifi)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
        val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // The fixed id 0 makes each new notification replace the previous one rather than add
        // another.
        notificationManager.notify(0, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }
}
