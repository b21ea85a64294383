package `in`.jalbevio.vocab

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Jobs 9 to 13: the page's DayBridge, the heartbeat, the notification's buttons and the alarm. */
@RunWith(RobolectricTestRunner::class)
class DayNagTest {
    private val zone = TimeZone.getDefault()
    private lateinit var bridge: MainActivity.DayBridge
    private lateinit var p: SharedPreferences
    private val nm get() = shadowOf(Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val now get() = System.currentTimeMillis()
    private val hoursAgo get() = now - 6 * 3_600_000L

    @Before
    fun setUp() {
        // Local time of day is 12:00 whenever the test runs (days stay far from midnight).
        val utcMin = (System.currentTimeMillis() / 60_000L % 1440).toInt()
        TimeZone.setDefault(SimpleTimeZone((720 - utcMin) * 60_000, "Noon"))
        val activity = Host.launch()
        bridge = shadowOf(activity.findViewById<WebView>(R.id.webview)).getJavascriptInterface("DayBridge") as MainActivity.DayBridge
        p = DayNag.prefs(activity)
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /** Both reminders on all day, water under its goal, both gaps long passed. */
    private fun dueState(extra: String = "") = bridge.setState(
        """{"waterOn":true,"walkOn":true,"fromMin":0,"toMin":1439,"waterMl":1250,"targetMl":3000,
           "waterLastAt":$hoursAgo,"walkLastAt":$hoursAgo$extra}""")

    private fun tap(n: Notification, label: String) {
        n.actions.single { it.title.contains(label) }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun setStateStoresSettingsAndArmsHeartbeat() {
        val wm = WorkManager.getInstance(Host.app)
        wm.cancelUniqueWork(DayNag.WORK_NAME).result.get()
        bridge.setState("""{"day":"2026-01-02","waterOn":true,"walkOn":false,"fromMin":420,"toMin":1380,
            "waterMl":500,"targetMl":2500,"glassMl":200,"waterGap":60,"walkGap":45,"snoozeMin":10,
            "maxSnooze":2,"mutedUntil":"2026-01-01","waterLastAt":$now,"walkLastAt":$now}""")
        assertTrue(p.getBoolean("on_water", false))
        assertFalse(p.getBoolean("on_walk", true))
        assertEquals(listOf(420, 1380, 500, 2500, 200, 60, 45, 10, 2),
            listOf("fromMin", "toMin", "waterMl", "targetMl", "glassMl", "gap_water", "gap_walk", "snoozeMin", "maxSnooze").map { p.getInt(it, -1) })
        assertEquals("2026-01-01", p.getString("mutedUntil", ""))
        assertNotEquals(0L, p.getLong("lastAt_walk", 0L))
        val beat = wm.getWorkInfosForUniqueWork(DayNag.WORK_NAME).get().single()
        assertNotEquals(WorkInfo.State.CANCELLED, beat.state)
        assertTrue(beat.tags.contains(DayNagWorker::class.java.name))

        val before = p.all
        bridge.setState("{\"waterOn\":false,")
        assertEquals(before, p.all)
    }

    @Test
    fun heartbeatPostsFirstDueReminderOnly() {
        dueState()
        Host.runWork(DayNag.WORK_NAME)
        val posted = nm.allNotifications.single()
        assertEquals(posted, nm.getNotification(DayNag.ID_WATER))
        assertTrue(posted.extras.getString(Notification.EXTRA_TEXT)!!.endsWith("(1.2 / 3.0 L)"))
        assertTrue(now - p.getLong("lastAt_water", 0L) < 60_000)   // the gap starts again
    }

    @Test
    fun slotDueRulesEachStopTheReminder() {
        val ctx = Host.app
        val rules = mapOf<String, () -> Unit>(
            "off" to { bridge.setState("""{"waterOn":false}""") },
            "before fromMin" to { bridge.setState("""{"fromMin":721}""") },
            "after toMin" to { bridge.setState("""{"toMin":719}""") },
            "goal reached" to { bridge.setState("""{"waterMl":3000}""") },
            "gap not passed" to { bridge.setState("""{"waterLastAt":${now - 60_000}}""") },
            "snooze not due" to { p.edit().putLong("dueAt_water", now + 60_000).apply() })
        for ((rule, apply) in rules) {
            dueState()
            p.edit().remove("mutedUntil").remove("dueAt_water").apply()
            assertTrue(rule, DayNag.slotDue(ctx, DayNag.KIND_WATER))
            apply()
            assertFalse(rule, DayNag.slotDue(ctx, DayNag.KIND_WATER))
        }
        // A due snooze decides alone, even inside the gap.
        bridge.setState("""{"waterOn":true,"waterLastAt":$now}""")
        p.edit().putLong("dueAt_water", now - 1).apply()
        assertTrue(DayNag.slotDue(ctx, DayNag.KIND_WATER))
        // The first check only starts the gap.
        p.edit().remove("dueAt_water").remove("lastAt_water").apply()
        assertFalse(DayNag.slotDue(ctx, DayNag.KIND_WATER))
        assertTrue(now - p.getLong("lastAt_water", 0L) < 60_000)
    }

    @Test
    fun haanAbhiQueuesWaterAndResetsWalk() {
        dueState(""","glassMl":300""")
        DayNag.notify(Host.app, DayNag.KIND_WATER)
        tap(nm.getNotification(DayNag.ID_WATER), "Haan")
        assertNull(nm.getNotification(DayNag.ID_WATER))
        val entry = bridge.takePending().split("|")
        assertEquals(listOf("water", DayNag.todayKey(), "300"), entry.take(3))
        assertTrue(entry[3].matches(Regex("a\\d+_\\d{1,4}")))

        bridge.clearPending()
        p.edit().putLong("dueAt_walk", now + 60_000).putInt("snoozes_walk", 2).apply()
        DayNag.notify(Host.app, DayNag.KIND_WALK)
        p.edit().putLong("lastAt_walk", hoursAgo).apply()
        tap(nm.getNotification(DayNag.ID_WALK), "Haan")
        assertNull(nm.getNotification(DayNag.ID_WALK))
        assertEquals("", bridge.takePending())
        assertTrue(now - p.getLong("lastAt_walk", 0L) < 60_000)
        assertEquals(0L, p.getLong("dueAt_walk", -1L))
        assertEquals(0, p.getInt("snoozes_walk", -1))
    }

    @Test
    fun baadSnoozesByAlarmUntilMaxSnoozeThenAlarmFires() {
        dueState(""","snoozeMin":10,"maxSnooze":3""")
        val am = shadowOf(Host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        for (tapNo in 1..2) {
            DayNag.notify(Host.app, DayNag.KIND_WATER)
            val tapAt = now
            tap(nm.getNotification(DayNag.ID_WATER), "baad")
            assertNull(nm.getNotification(DayNag.ID_WATER))
            val alarm = am.peekNextScheduledAlarm()!!
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
            assertTrue(alarm.triggerAtMs - tapAt in 600_000L..660_000L)
            assertEquals(alarm.triggerAtMs, p.getLong("dueAt_water", 0L))
            assertEquals(tapNo, p.getInt("snoozes_water", 0))
        }
        // The alarm firing at the snooze time posts the reminder again.
        p.edit().putLong("dueAt_water", now).apply()
        am.peekNextScheduledAlarm()!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        // The third tap falls back to the gap.
        tap(nm.getNotification(DayNag.ID_WATER), "baad")
        assertEquals(0L, p.getLong("dueAt_water", -1L))
        assertEquals(0, p.getInt("snoozes_water", -1))
        assertTrue(now - p.getLong("lastAt_water", 0L) < 60_000)
    }

    @Test
    fun pendingEntriesStayUntilCleared() {
        dueState()
        DayNag.queueYes(Host.app, DayNag.KIND_WATER)
        DayNag.queueYes(Host.app, DayNag.KIND_WATER)
        val taken = bridge.takePending()
        assertEquals(2, taken.split("\n").size)
        assertEquals(taken, bridge.takePending())
        bridge.clearPending()
        assertEquals("", bridge.takePending())
    }

    @Test
    fun muteTodaySilencesBothUntilMidnight() {
        val mutes = listOf({ DayNag.muteToday(Host.app) }, { bridge.setState("""{"mutedUntil":"${DayNag.todayKey()}"}""") })
        for (mute in mutes) {
            dueState(""","mutedUntil":"2020-01-01"""")   // a mute of an earlier day has ended
            for (kind in listOf(DayNag.KIND_WATER, DayNag.KIND_WALK)) assertTrue(kind, DayNag.slotDue(Host.app, kind))
            mute()
            for (kind in listOf(DayNag.KIND_WATER, DayNag.KIND_WALK)) assertFalse(kind, DayNag.slotDue(Host.app, kind))
        }
        Host.runWork(DayNag.WORK_NAME)
        assertTrue(nm.allNotifications.isEmpty())
    }
}
