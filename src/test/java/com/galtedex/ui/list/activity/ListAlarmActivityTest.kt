/*
 * Drives ListAlarmActivity under Robolectric through its startup permission flow and its reminder
 * scheduling. Each test presets the overlay answer through launch and then follows what the
 * activity asks for next. The first step is the overlay settings screen (request 1234), then the
 * storage permission (request 111). The run ends with the list fragment in its container, or with
 * the activity finishing and showing a toast. The last test reads the alarm set during launch,
 * checks its timing and PendingIntent, and fires it to see AlarmRelaxReceiver post the reminder.
 */
package com.galtedex.ui.list.activity

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Process
import android.provider.Settings
import com.galtedex.R
import com.galtedex.ui.alarm.AlarmRelaxReceiver
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ListAlarmActivityTest {

    private val storage = arrayOf<String?>(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * The overlay answer must be set before creation, because the activity checks it while
     * starting; setupActivity runs the lifecycle through to resumed.
     */
    private fun launch(canDraw: Boolean): ListAlarmActivity {
        ShadowSettings.setCanDrawOverlays(canDraw)
        return Robolectric.setupActivity(ListAlarmActivity::class.java)
    }

    /**
     * Returns true only when the container holds a ListAlarmFragment; an empty container gives
     * false.
     */
    private fun hasList(activity: ListAlarmActivity) =
            activity.supportFragmentManager.findFragmentById(R.id.alarm_list_container) is ListAlarmFragment

    @Test
    fun overlayThenStorageGrantedShowsList() {
        val activity = launch(false)
        // Without the overlay right, the activity opens the overlay settings page for its own
        // package, using request code 1234.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1234, settings.requestCode)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        assertEquals("package:com.galtedex", settings.intent.dataString)

        // The overlay op is granted before the result is delivered, so the activity sees the right
        // on return and goes on to ask for storage under request 111.
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(111, request.requestCode)
        assertEquals(storage.single(), request.requestedPermissions.single())

        // Idling the main looper lets posted work, such as the fragment transaction, run before
        // the check.
        activity.onRequestPermissionsResult(111, storage, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(activity.mainLooper).idle()
        assertTrue(hasList(activity))
    }

    @Test
    fun storageGrantedAtLaunchShowsList() {
        // With storage already granted and overlays allowed, the list appears without any
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage.single())
        assertTrue(hasList(launch(true)))
        // Recreating simulates a configuration change; a count of one shows the restored fragment
        // is not added a second time.
        val rotated = Robolectric.buildActivity(ListAlarmActivity::class.java).setup().recreate().get()
        assertEquals(1, rotated.supportFragmentManager.fragments.size)
    }

    @Test
    fun settingsReturnWithoutChangeAsksNothing() {
        val activity = launch(false)
        // Returning from settings while the overlay op is still not granted must not lead to a
        // storage request.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun storageRefusedOrEmptyFinishes() {
        // A denial and an empty result array, as given when the request is interrupted, must both
        // finish the activity with a toast and no list.
        for (answer in listOf(intArrayOf(PackageManager.PERMISSION_DENIED), intArrayOf())) {
            val activity = launch(true)
            activity.onRequestPermissionsResult(111, storage, answer)
            assertTrue(activity.isFinishing)
            assertFalse(hasList(activity))
            assertEquals("You need agree all permissions to continue!", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun launchSchedulesReminderThatPostsNotification() {
        val activity = launch(true)
        // This is the alarm scheduled during launch; the !! fails the test if none was set.
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The expected trigger is today at 21:00:00, or tomorrow if that time has passed; for
        // example, a launch at 22:15 gives 21:00 the next day.
        val expected = Calendar.getInstance()
        val now = expected.timeInMillis
        expected.set(Calendar.HOUR_OF_DAY, 21)
        expected.set(Calendar.MINUTE, 0)
        expected.set(Calendar.SECOND, 0)
        if (expected.timeInMillis < now) {
            expected.add(Calendar.DATE, 1)
        }
        assertEquals(AlarmManager.RTC, alarm.type)
        // Only whole seconds are compared, since the milliseconds of expected are never cleared
        // and the activity reads its own clock at a slightly different moment.
        assertEquals(expected.timeInMillis / 1000, alarm.triggerAtTime / 1000)
        // 432000000 ms is five days, because 432000000 / 86400000 = 5.
        assertEquals(432000000L, alarm.interval)

        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(AlarmRelaxReceiver::class.java.name, intent.component!!.className)
        // The count extra of 6 becomes the notification id that is read back below.
        assertEquals(6, intent.getIntExtra("count", 0))
        assertEquals("notiSub", intent.getStringExtra("type"))

        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // Sending the PendingIntent delivers the broadcast, and idling the main looper runs
        // onReceive.
        alarm.operation!!.send()
        shadowOf(activity.mainLooper).idle()
        assertEquals(1, notifications.size())
        assertEquals(activity.getString(R.string.relax_reminder),
                notifications.getNotification(6).extras.getString(Notification.EXTRA_TEXT))

        // Calling the receiver directly with type "other" must post nothing, so the count stays at
        // one.
        AlarmRelaxReceiver().onReceive(activity, intent.putExtra("type", "other").putExtra("count", 7))
        assertEquals(1, notifications.size())
    }
}
