/*
 * Turns a broadcast whose "type" extra is "notiSub" into a notification that shows the relax
 * reminder string, and ignores every other type. The type string also serves as the channel id,
 * and the "count" extra becomes the notification id, so a later broadcast with the same count
 * replaces the earlier notification.
 */
package com.galtedex.ui.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.galtedex.R

class AlarmRelaxReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val type = intent.getStringExtra("type")
        if (type != "notiSub") {
            return
        }
        val text = context.getString(R.string.relax_reminder)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so older devices skip this step; creating
        // a channel with an id that already exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(type, text, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, type)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentText(text)
                .build()
        // A broadcast with no count extra uses id 0.
        manager.notify(intent.getIntExtra("count", 0), notification)
    }
}
