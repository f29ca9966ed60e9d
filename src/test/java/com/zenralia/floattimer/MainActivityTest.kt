/*
 * Drives MainActivity through its controls on the shared TimerEngine. It checks the shown times,
 * toasts, dialogs, spoken text, vibration and saved records. Time moves only through advance, so
 * each clock check uses a span a little past the whole seconds it expects; 3100 ms shows 00:03.
 * Settings that must persist are checked by launching a second activity, which reads them back
 * from the shared preferences. Records come fresh from the database on each read.
 */
package com.zenralia.floattimer

import android.Manifest
import android.content.Context
import android.media.ToneGenerator
import android.os.Vibrator
import android.view.View
import androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE
import androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    /**
     * The default record name: 计时 followed by month-day and hour-minute.
     */
    private val defaultName = Regex("计时 \\d\\d-\\d\\d \\d\\d:\\d\\d")

    @Test
    fun launcherIntentShowsMainScreenWithTickingClock() {
        val activity = launch()
        assertEquals("00:00", activity.text(R.id.tvBigTime))
        // Clearing the text proves the clock is rewritten within the next second, not just set
        // once at creation.
        activity.findViewById<android.widget.TextView>(R.id.tvClock).text = ""
        advance(1000)
        assertTrue(activity.text(R.id.tvClock).matches(Regex("当前时间 \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvRecordEmpty).visibility)
        // Without overlay permission the permission section is shown, and notification permission
        // is requested on launch.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutPermission).visibility)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun countUpRunsPausesResumesAndResets() {
        val activity = launch()
        activity.click(R.id.btnStartPause)
        assertEquals("⏸ 暂停", activity.text(R.id.btnStartPause))
        advance(3100)
        assertEquals("00:03", activity.text(R.id.tvBigTime))
        activity.click(R.id.btnStartPause)
        // Five paused seconds add nothing to the shown time.
        advance(5000)
        assertEquals("00:03", activity.text(R.id.tvBigTime))
        activity.click(R.id.btnStartPause)
        // After resuming, 2 s are added to the earlier 3, giving 00:05.
        advance(2000)
        assertEquals("00:05", activity.text(R.id.tvBigTime))
        activity.click(R.id.btnReset)
        assertEquals("00:00", activity.text(R.id.tvBigTime))
    }

    @Test
    fun presetsSetTheCountdown() {
        val activity = launch()
        // Each preset switches the engine to countdown and shows the full length.
        for ((id, shown) in listOf(R.id.btnPreset1 to "01:00", R.id.btnPreset5 to "05:00",
            R.id.btnPreset10 to "10:00", R.id.btnPreset25 to "25:00")) {
            activity.click(id)
            assertEquals(TimerEngine.MODE_COUNT_DOWN, TimerEngine.mode)
            assertEquals(shown, activity.text(R.id.tvBigTime))
        }
        // Only the latest toast can be read, so only the last preset's message is checked.
        assertEquals("已设置倒计时 25 分钟", toast)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutPresets).visibility)
    }

    @Test
    fun customCountdownIsPrefilledAndRefusesZero() {
        val activity = launch()
        activity.click(R.id.btnCustomTime)
        // The fields start from the current 300 s countdown: 0 h, 5 min, 0 s.
        assertEquals(listOf("0", "5", "0"), listOf(R.id.editHour, R.id.editMinute, R.id.editSecond).map { dialog.text(it) })
        dialog.type(R.id.editHour, "1"); dialog.type(R.id.editMinute, "2"); dialog.type(R.id.editSecond, "5")
        dialog.press(BUTTON_POSITIVE)
        // 1 h 2 min 5 s makes 3725 s, shown with an hours field.
        assertEquals("01:02:05", activity.text(R.id.tvBigTime))
        activity.click(R.id.btnCustomTime)
        listOf(R.id.editHour, R.id.editMinute, R.id.editSecond).forEach { dialog.type(it, "0") }
        dialog.press(BUTTON_POSITIVE)
        assertEquals("时长必须大于 0 秒", toast)
        // All-zero input is refused, and the earlier 3725 s remain.
        assertEquals(3725_000L, TimerEngine.countdownTotalMs)
    }

    @Test
    fun finishedCountdownAlarmsSpeaksAndSavesItsTotal() {
        val activity = launch()
        ttsReady()
        activity.click(R.id.btnPreset1)
        activity.click(R.id.btnStartPause)
        // 60_100 ms is just past the 60 s countdown.
        advance(60_100)
        assertEquals("00:00", activity.text(R.id.tvBigTime))
        assertFalse(TimerEngine.running)
        assertEquals("时间到，计时结束", spoken)
        val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Android vibration patterns start with a delay and then alternate on and off times. Here
        // the delay is 0, followed by three pulses.
        assertArrayEquals(longArrayOf(0, 600, 300, 600, 300, 900), shadowOf(vibrator).pattern)
        dialog.type(R.id.editProjectName, "晨读")
        dialog.press(BUTTON_POSITIVE)
        val saved = records.single()
        // The saved duration is the countdown total, 60 s, not the 00:00 shown at the end.
        assertEquals(listOf("晨读", 1, 60L), listOf(saved.name, saved.mode, saved.durationSeconds))
    }

    @Test
    fun preAlertSpeaksAtItsSecondsAndIsPersisted() {
        val activity = launch()
        ttsReady()
        activity.type(R.id.editPreAlertSec, "5")
        activity.click(R.id.btnPreset1)
        activity.click(R.id.btnStartPause)
        // At 54.9 s there are still more than 5 s left. The next 200 ms cross 55 s, which is 5 s
        // remaining.
        advance(54_900)
        assertEquals(null, spoken)
        advance(200)
        assertEquals("还剩 5 秒", spoken)
        // A tone is played together with the spoken warning.
        assertEquals(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, ShadowToneGenerator.getPlayedTones().last().type())
        // The switch is turned off. The next launch reads back both the seconds and the off state.
        activity.click(R.id.switchPreAlert)
        val again = launch()
        assertEquals("5", again.text(R.id.editPreAlertSec))
        assertFalse(again.findViewById<SwitchCompat>(R.id.switchPreAlert).isChecked)
    }

    @Test
    fun countUpAlertToastsAtItsMinutesAndIsPersisted() {
        val activity = launch()
        // The alert is switched on first, then given 1 minute.
        activity.click(R.id.switchAlert)
        activity.type(R.id.editAlertMinutes, "1")
        activity.click(R.id.btnStartPause)
        // 59.9 s is short of the minute. The next 200 ms cross it and the toast appears.
        advance(59_900)
        assertEquals(null, toast)
        advance(200)
        assertEquals("⏰ 到时提醒：设定时间已到！", toast)
        // Switching off, entering 0 and switching on again is refused with a toast. The assertions
        // below record that 0 and the on state still persist.
        activity.click(R.id.switchAlert)
        activity.type(R.id.editAlertMinutes, "0")
        activity.click(R.id.switchAlert)
        assertEquals("请先填写提醒分钟数", toast)
        val again = launch()
        assertEquals("0", again.text(R.id.editAlertMinutes))
        assertTrue(again.findViewById<SwitchCompat>(R.id.switchAlert).isChecked)
    }

    @Test
    fun pomodoroSwitchesPhasesWithSettingsFromItsDialog() {
        val activity = launch()
        ttsReady()
        activity.click(R.id.btnModePomodoro)
        activity.click(R.id.btnPomodoroSetting)
        // A work length of 0 minutes is refused.
        dialog.type(R.id.editPomoWork, "0")
        dialog.press(BUTTON_POSITIVE)
        assertEquals("时长必须大于 0 分钟", toast)
        activity.click(R.id.btnPomodoroSetting)
        dialog.type(R.id.editPomoWork, "2"); dialog.type(R.id.editPomoBreak, "1")
        dialog.press(BUTTON_POSITIVE)
        assertEquals("02:00", activity.text(R.id.tvBigTime))
        activity.click(R.id.btnStartPause)
        // Just past 2 min of work the phase turns to break, and the round count becomes 1.
        advance(120_100)
        assertEquals("☕ 休息中 · 已完成 1 轮专注", activity.text(R.id.tvPhaseLabel))
        assertEquals("专注结束，休息 1 分钟", spoken)
        assertEquals("☕ 专注完成！休息 1 分钟", toast)
        // The 1 min break ends, and round 2 of work begins.
        advance(60_000)
        assertEquals("🍅 专注中 · 第 2 轮", activity.text(R.id.tvPhaseLabel))
        activity.click(R.id.btnStop)
        // The engine is changed in memory, so a relaunch that shows 2 min proves the setting is
        // loaded from preferences.
        TimerEngine.setPomodoroMinutes(25, 5)
        launch()
        assertEquals(120_000L, TimerEngine.pomodoroWorkMs)
    }

    @Test
    fun stopOffersTheNameDialogAndDiscardsShortRuns() {
        val activity = launch()
        // Stop is disabled while the engine is idle.
        assertFalse(activity.findViewById<View>(R.id.btnStop).isEnabled)
        // A 1 s run is dropped without a dialog or a record.
        activity.runAndStop(1000)
        assertTrue(records.isEmpty())
        activity.runAndStop(5100)
        assertFalse(activity.findViewById<View>(R.id.btnStop).isEnabled)
        // A blank name is saved as 未命名项目.
        dialog.type(R.id.editProjectName, "  ")
        dialog.press(BUTTON_POSITIVE)
        activity.runAndStop(4100)
        // The negative button still saves, using the default name.
        dialog.press(BUTTON_NEGATIVE)
        // Newest first, so the 4 s run comes before the 5 s run.
        assertEquals(listOf(4L, 5L), records.map { it.durationSeconds })
        assertTrue(records[0].name.matches(defaultName))
        assertEquals("未命名项目", records[1].name)
    }

    @Test
    fun saveRecordKeepsTheTimerRunning() {
        val activity = launch()
        // With nothing timed yet there is nothing to save.
        activity.click(R.id.btnSaveRecord)
        assertEquals("还没有可保存的计时", toast)
        activity.click(R.id.btnStartPause)
        advance(7100)
        activity.click(R.id.btnSaveRecord)
        dialog.press(BUTTON_POSITIVE)
        assertEquals(7L, records.single().durationSeconds)
        // Saving records the 7 s elapsed so far and leaves the timer running.
        assertTrue(TimerEngine.running)
    }

    @Test
    fun lapsListNewestFirstAndOnlyTheLastTen() {
        val activity = launch()
        activity.click(R.id.btnStartPause)
        activity.click(R.id.btnLap)
        // A lap taken less than 1 s after start is refused.
        assertEquals("至少间隔 1 秒再计次", toast)
        // Eleven laps are taken 2 s apart, so lap 11 stands at 22 s in total.
        repeat(11) { advance(2000); activity.click(R.id.btnLap) }
        val lines = activity.text(R.id.tvLapList).lines()
        // Only the newest ten are listed, newest first, so lap 1 is dropped.
        assertEquals(10, lines.size)
        assertEquals("第 11 次   +00:02   累计 00:22", lines.first())
        assertTrue(lines.last().startsWith("第 2 次"))
        activity.click(R.id.btnClearLaps)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutLaps).visibility)
        activity.click(R.id.btnReset)
        activity.click(R.id.btnPreset1)
        activity.click(R.id.btnLap)
        // Laps are refused in countdown mode.
        assertEquals("倒计时模式不支持计次", toast)
    }

    @Test
    fun repeatRestartsTheLastStartedMode() {
        val activity = launch()
        // Before any start there is nothing to repeat.
        activity.click(R.id.btnRepeat)
        assertEquals("还没有上次计时，先开始一次吧", toast)
        activity.click(R.id.btnPreset1)
        activity.click(R.id.btnStartPause)
        activity.click(R.id.btnReset)
        activity.click(R.id.btnModeUp)
        activity.click(R.id.btnPreset10)
        // The 1 min countdown that last started is restored and started, not the 10 min preset set
        // afterwards in count-up mode.
        activity.click(R.id.btnRepeat)
        assertEquals(TimerEngine.MODE_COUNT_DOWN, TimerEngine.mode)
        assertTrue(TimerEngine.running)
        assertEquals("01:00", activity.text(R.id.tvBigTime))
        assertEquals("↻ 已重复上次：倒计时 01:00", toast)
    }

    @Test
    fun askNameOffSavesAtOnceAndIsPersisted() {
        val activity = launch()
        // With name asking off, every stop or finish saves at once under the default name.
        activity.click(R.id.switchAskName)
        activity.runAndStop(3100)
        activity.click(R.id.btnPreset1)
        activity.click(R.id.btnStartPause)
        advance(60_100)
        // Newest first: the 60 s countdown finish, then the 3 s run.
        assertEquals(listOf(60L, 3L), records.map { it.durationSeconds })
        assertTrue(records.all { it.name.matches(defaultName) })
        assertFalse(launch().findViewById<SwitchCompat>(R.id.switchAskName).isChecked)
    }

    @Test
    fun recordsAreListedRenamedDeletedAndClearedAndSurviveARestart() {
        TimerDbHelper(app).apply {
            // Modes are given as raw integers. The end times 1000 and 2000 decide the order.
            insert(TimerRecord(0, "旧", 0, 65, 1_000))
            insert(TimerRecord(0, "新", 2, 1500, 2_000))
        }
        val activity = launch()
        val rv = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvRecords)
        val row = { i: Int -> rv.getChildAt(i) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvRecordEmpty).visibility)
        // The record with the later end time is row 0.
        assertEquals("新", row(0).findViewById<android.widget.TextView>(R.id.tvRecordName).text)
        // Mode 0 is labelled 正计时, and 65 s shows as 01:05.
        assertTrue(row(1).findViewById<android.widget.TextView>(R.id.tvRecordInfo).text.startsWith("正计时 · 01:05 · "))
        row(0).findViewById<View>(R.id.btnRecordRename).performClick()
        // An empty name is refused, and the record keeps its name.
        dialog.type(R.id.editProjectName, "")
        dialog.press(BUTTON_POSITIVE)
        assertEquals("名称不能为空", toast)
        row(0).findViewById<View>(R.id.btnRecordRename).performClick()
        dialog.type(R.id.editProjectName, "专注")
        dialog.press(BUTTON_POSITIVE)
        row(1).findViewById<View>(R.id.btnRecordDelete).performClick()
        // Deleting asks for confirmation, and the positive button confirms it.
        dialog.press(BUTTON_POSITIVE)
        assertEquals(listOf("专注"), records.map { it.name })
        val again = launch()
        // The relaunched activity loads the remaining record from the database.
        assertEquals(1, again.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvRecords).adapter!!.itemCount)
        again.click(R.id.btnClearRecords)
        dialog.press(BUTTON_POSITIVE)
        assertTrue(records.isEmpty())
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.tvRecordEmpty).visibility)
    }
}
