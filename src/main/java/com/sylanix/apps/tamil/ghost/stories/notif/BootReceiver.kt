/*
 * Runs when the device finishes booting and decides whether the hourly notification checks should
 * run. If the app was opened within the last two days, it enables NotificationReceiver and
 * schedules a repeating wake-up alarm that targets it. Otherwise it asks the application to stop
 * its wake-lock service.
 */
package com.sylanix.apps.tamil.ghost.stories.notif

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log

import com.sylanix.apps.tamil.ghost.stories.ReaderApplication

class BootReceiver : BroadcastReceiver() {

    private var app: ReaderApplication? = null
    private var context: Context? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent!!.action == "android.intent.action.BOOT_COMPLETED") {
            this.context = context
            this.app = context?.applicationContext as? ReaderApplication
            // If the application context is not a ReaderApplication, the value is Int.MAX_VALUE,
            // which falls into the stop branch below.
            val totalDays = app?.noOfDaysSinceLastOpened ?: Int.MAX_VALUE
            Log.d("WHILOGS", "RECEIVER RUNNING with $totalDays")
            // Example: a value of 2 schedules the alarm and a value of 3 stops the service.
            if (totalDays <= 2) {
                startNotificationReceiver(context!!)
            } else {
                app?.stopWakeLockService(context)
            }
        }
    }

    private fun startNotificationReceiver(context: Context) {
        val alarmIntent = Intent(context, NotificationReceiver::class.java)
        // FLAG_NO_CREATE returns null only when no broadcast PendingIntent with request code 0
        // exists for this intent, so the component is enabled and the alarm is set only in that
        // case.
        if (PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE) == null) {
            val receiver = ComponentName(context, NotificationReceiver::class.java)
            // The receiver is enabled at runtime so the alarm broadcast can reach it, and
            // DONT_KILL_APP keeps the running process alive during the change.
            context.packageManager.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0)
            // The first trigger is due at once, because it is set to the current elapsed time.
            // Later triggers repeat about every hour, wake the device and are left inexact so the
            // system can batch them.
            alarmMgr.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_HOUR,
                alarmPendingIntent
            )
        }
    }
}
