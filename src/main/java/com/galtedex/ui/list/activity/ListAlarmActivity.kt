/*
 * Hosts the alarm list screen and shows it only after two permission checks, run in order. On API
 * 23 and above, if the app cannot draw overlays, it opens the overlay settings screen and watches
 * the SYSTEM_ALERT_WINDOW app op while that screen is open. When the user comes back and the flag
 * shows a change, it moves on to the storage permission request. If storage is granted, the list
 * fragment goes into the container; if it is denied, the activity finishes. Separately from this
 * flow, every onCreate schedules a repeating reminder broadcast.
 */
package com.galtedex.ui.list.activity

import android.Manifest
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.widget.Toast

import com.galtedex.R
import com.galtedex.musicalarm.presentation.BaseActivity
import com.galtedex.ui.alarm.AlarmRelaxReceiver

import java.util.Calendar

class ListAlarmActivity : BaseActivity() {

    /**
     * Non-null only while the overlay op is being watched; both onActivityResult and onDestroy use
     * it to stop watching.
     */
    private var onOpChangedListener: AppOpsManager.OnOpChangedListener? = null
    /**
     * Set in onCreate, flipped by the op listener, then read in onActivityResult to decide whether
     * to go on to the storage check.
     */
    var canDraw: Boolean = false
    var appOpsMgr: AppOpsManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.list_alarm_activity)
        appOpsMgr = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        if (Build.VERSION.SDK_INT >= 23) {
            canDraw = Settings.canDrawOverlays(this)
            if (!canDraw) {
                val permissionIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName"))
                onOpChangedListener = object : AppOpsManager.OnOpChangedListener {
                    override fun onOpChanged(op: String?, packageName: String?) {
                        // Ignores change events for other packages or other ops, so only this
                        // app's overlay op counts.
                        if (this@ListAlarmActivity.packageName != packageName || AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW != op) {
                            return
                        }
                        // Each matching change flips the flag instead of reading Settings again:
                        // starting from false, one change makes it true.
                        canDraw = !canDraw
                    }
                }
                // Stopped and cleared in onActivityResult once the settings screen returns, or in onDestroy.
                appOpsMgr?.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null,
                        onOpChangedListener)
                // Request code 1234 is what onActivityResult matches to stop watching and
                // continue.
                startActivityForResult(permissionIntent, 1234)
            } else {
                checkPermission()
            }
        } else {
            // Before API 23 the overlay permission is granted at install, so only the storage
            // permission is checked.
            canDraw = true
            checkPermission()
        }
        // Runs on every creation, including recreation after rotation, whatever the permission
        // outcome.
        setNotify()
    }

    // Schedules the reminder broadcast at 21:00, repeating every five days
    private fun setNotify() {
        val intent = Intent(this, AlarmRelaxReceiver::class.java)

        val alarmCal = Calendar.getInstance()
        val nowCal = Calendar.getInstance()
        intent.putExtra("count", 6)
        intent.putExtra("type", "notiSub")
        // The extras "count" and "type" travel with the broadcast to AlarmRelaxReceiver.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0)
        val alarmManager = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        alarmCal.set(Calendar.HOUR_OF_DAY, 21)
        alarmCal.set(Calendar.MINUTE, 0)
        alarmCal.set(Calendar.SECOND, 0)

        val alarmTime = alarmCal.timeInMillis
        val now = nowCal.timeInMillis

        // Example: at 22:30, today's 21:00 has passed, so the else branch moves the first trigger
        // to 21:00 tomorrow; at 20:00 it fires today.
        if (alarmTime >= now) {
            // RTC does not wake the device, so delivery waits until it is awake. The interval is
            // 432,000,000 ms, which is 5 × 86,400,000.
            alarmManager.setRepeating(AlarmManager.RTC, alarmTime, 432000000, pendingIntent)
        } else {
            alarmCal.add(Calendar.DATE, 1)
            alarmManager.setRepeating(AlarmManager.RTC, alarmCal.timeInMillis, 432000000, pendingIntent)
        }
    }

    private fun checkPermission() {
        // Request code 111 links the answer to onRequestPermissionsResult; if the permission is
        // already held, the list is shown at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 111)
        } else {
            initializeView()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1234) {
            // Nulling the field after stopping means onDestroy does not stop the same listener
            // again.
            if (onOpChangedListener != null) {
                appOpsMgr?.stopWatchingMode(onOpChangedListener)
                onOpChangedListener = null
            }
            // If the flag did not change, nothing further runs and the container stays empty.
            if (canDraw) {
                checkPermission()
            }
        }
    }

    override fun onDestroy() {
        onOpChangedListener?.let { appOpsMgr?.stopWatchingMode(it) }
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 111) {
            // An empty result array, as when the request is cancelled, is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initializeView()
            } else {
                finish()
                Toast.makeText(this, "You need agree all permissions to continue!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun initializeView() {
        // Uses replace rather than add, so a repeated call leaves a single list fragment in the
        // container.
        supportFragmentManager.beginTransaction()
                .replace(R.id.alarm_list_container, ListAlarmFragment.newInstance())
                .commit()
    }
}
