/*
 * Drives the TimerEngine API through the advance calls and checks its rules per mode: settings
 * waiting for idle, stop totals, countdown finishing, count-up alerts, pomodoro phases and time
 * formatting. The listen helper records each callback as a label in events, so tests can assert
 * the exact order of callbacks. Each test sets the mode and durations it relies on before calling
 * start.
 */
package com.zenralia.floattimer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the timer jobs: pause, stop, restart, alerts and phases, per mode. */
@RunWith(RobolectricTestRunner::class)
class TimerEngineTest : AppTest() {
    /**
     * Holds callback labels in firing order, so assertions compare the whole list.
     */
    private val events = arrayListOf<String>()

    private fun listen() {
        // The first listener is a no-op; only the second one is recorded, as "finish".
        TimerEngine.setListeners({}, { events.add("finish") })
        TimerEngine.onAlert = { events.add("alert") }
        TimerEngine.onPreAlert = { events.add("pre $it") }
        // A true argument is recorded as "break" and false as "work".
        TimerEngine.onPhaseSwitch = { events.add(if (it) "break" else "work") }
    }

    @Test
    fun modeChangesWaitUntilTheTimerIsIdle() {
        // While the timer runs, the setters below must not apply: mode stays count-up, the
        // countdown stays 300_000 and work stays 25 minutes.
        TimerEngine.start()
        TimerEngine.setMode(TimerEngine.MODE_COUNT_DOWN)
        TimerEngine.setCountdownSeconds(10)
        TimerEngine.setPomodoroMinutes(1, 1)
        assertEquals(TimerEngine.MODE_COUNT_UP, TimerEngine.mode)
        assertEquals(300_000L, TimerEngine.countdownTotalMs)
        assertEquals(25 * 60_000L, TimerEngine.pomodoroWorkMs)
        TimerEngine.pause()
        TimerEngine.setMode(TimerEngine.MODE_POMODORO)
        assertEquals(25 * 60_000L, TimerEngine.displayMs)
        // Work of 0 is expected to become 60_000 (1 minute) and a break of 601 is expected to
        // become 600 minutes.
        TimerEngine.setPomodoroMinutes(0, 601)
        assertEquals(listOf(60_000L, 600 * 60_000L), listOf(TimerEngine.pomodoroWorkMs, TimerEngine.pomodoroBreakMs))
    }

    @Test
    fun pausedMidAndStopCountOnlyWhatRanInEachMode() {
        for ((mode, ranMs) in listOf(TimerEngine.MODE_COUNT_UP to 1_500L, TimerEngine.MODE_COUNT_DOWN to 2_500L,
            TimerEngine.MODE_POMODORO to 3_500L)) {
            TimerEngine.setMode(mode)
            assertFalse(TimerEngine.isPausedMid())
            TimerEngine.start()
            advance(ranMs)
            assertFalse(TimerEngine.isPausedMid())
            TimerEngine.pause()
            assertTrue(TimerEngine.isPausedMid())
            // Stop returns whole seconds, so 1_500 gives 1, 2_500 gives 2 and 3_500 gives 3.
            assertEquals(ranMs / 1000, TimerEngine.stop())
            assertFalse(TimerEngine.isPausedMid())
        }
    }

    @Test
    fun countdownFinishesOnceAndStartsAgainFromItsTotal() {
        listen()
        TimerEngine.setMode(TimerEngine.MODE_COUNT_DOWN)
        TimerEngine.setPreAlert(true, 0)
        TimerEngine.setCountdownSeconds(3)
        TimerEngine.start()
        // 5 seconds passes the 3-second total, yet only one finish is expected and the display
        // stays at 0.
        advance(5_000)
        assertEquals(listOf("pre 1", "finish"), events)
        assertEquals(0L, TimerEngine.displayMs)
        TimerEngine.start()
        assertEquals(3_000L, TimerEngine.displayMs)
        TimerEngine.pause()
        // A negative total is expected to finish within 100 ms and leave the timer stopped.
        TimerEngine.setCountdownSeconds(-5)
        TimerEngine.start()
        advance(100)
        assertEquals(listOf("pre 1", "finish", "finish"), events)
        assertFalse(TimerEngine.running)
    }

    @Test
    fun countUpAlertFiresOnceUntilItsMinutesChange() {
        listen()
        TimerEngine.setAlertMinutes(1)
        TimerEngine.start()
        advance(130_000)
        // Setting the same minutes again does not re-arm the alert.
        TimerEngine.setAlertMinutes(1)
        advance(1_000)
        assertEquals(listOf("alert"), events)
        // Changing the alert to 2 minutes re-arms it, and 131 seconds has already passed 2
        // minutes, so it fires within 100 ms.
        TimerEngine.setAlertMinutes(2)
        advance(100)
        assertEquals(listOf("alert", "alert"), events)
    }

    @Test
    fun pomodoroAlternatesPhasesAndPreAlertsInEach() {
        listen()
        TimerEngine.setPomodoroMinutes(2, 1)
        TimerEngine.setPreAlert(true, 5)
        TimerEngine.setMode(TimerEngine.MODE_POMODORO)
        TimerEngine.start()
        // 180_100 ms is 2 minutes of work plus 1 minute of break plus 100 ms, so one pre-alert and
        // one switch are expected for each phase.
        advance(180_100)
        assertEquals(listOf("pre 5", "break", "pre 5", "work"), events)
        assertEquals(1, TimerEngine.pomodoroRound)
        assertFalse(TimerEngine.isBreak)
    }

    @Test
    fun formatsTruncateToSecondsAndShowHoursOnlyWhenThereAreSome() {
        // 3_725_000 is 1 hour, 2 minutes and 5 seconds, and 3_599_999 truncates to 59:59.
        assertEquals(listOf("00:04", "59:59", "01:02:05"), listOf(4_900L, 3_599_999L, 3_725_000L).map(TimerEngine::format))
        assertEquals(listOf("00:04", "1:02:05"), listOf(4_900L, 3_725_000L).map(TimerEngine::formatShort))
    }
}
