/*
 * Tests the floating ball service and its link with MainActivity. The service is built with a
 * ServiceController from the intent the app sent, or from a fresh one. Its windows are read back
 * from the shadow WindowManager: the ball is the single view holding tvFloatTime, and the menu is
 * the single view whose id is menuRoot. Touches are built as MotionEvents on the real uptime
 * clock. advance lets the service's delayed handlers fire: single-tap detection, long press and
 * edge snapping.
 */
package com.zenralia.floattimer

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL
import androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatServiceTest : AppTest() {
    /**
     * Set by startService, so stopService and the tests can drive the same service's lifecycle.
     */
    private var controller: ServiceController<FloatService>? = null
    private val wm get() = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(wm).views
    /**
     * single throws when there is no ball window or more than one, so each use also checks that
     * exactly one exists.
     */
    private val ball get() = windows.single { it.findViewById<View>(R.id.tvFloatTime) != null }
    private val menu get() = windows.single { it.id == R.id.menuRoot }
    private val menuShown get() = windows.any { it.id == R.id.menuRoot }

    /** Plays the system's part: the intent the app sent to start the service creates it. */
    private fun startService(intent: Intent = Intent(app, FloatService::class.java)) =
        Robolectric.buildService(FloatService::class.java, intent).create().startCommand(0, 1).also { controller = it }.get()

    /**
     * Destroys only while the service reports it is running. A service the test already destroyed
     * or stopped is left alone.
     */
    @After
    fun stopService() { controller?.let { if (FloatService.isRunning()) it.destroy() } }

    private fun touch(view: View, action: Int, x: Float = 10f, y: Float = 10f) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are the same, and meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }
    private fun tap(view: View) { touch(view, MotionEvent.ACTION_DOWN); touch(view, MotionEvent.ACTION_UP) }
    private fun nextActivity() = shadowOf(app).nextStartedActivity
    /**
     * The 500 ms hold lets the service's long-press action run before the finger lifts, which
     * opens the menu.
     */
    private fun longPress() { touch(ball, MotionEvent.ACTION_DOWN); advance(500); touch(ball, MotionEvent.ACTION_UP) }

    @Test
    fun withoutOverlayPermissionBothButtonsOpenItsSettings() {
        val activity = launch()
        // Both buttons must send the user to the overlay permission screen for this package.
        for (id in listOf(R.id.btnFloatToggle, R.id.btnGoPermission)) {
            activity.click(id)
            val intent = nextActivity()
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
            assertEquals("package:com.zenralia.floattimer", intent.dataString)
        }
        assertEquals("请先开启悬浮窗权限", toast)
        // No start request for the service is made while the permission is missing.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun toggleStartsTheBallInTheForegroundAndStopsIt() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = launch()
        activity.click(R.id.btnFloatToggle)
        // The activity only asks for the service. Building it from that exact intent tests the
        // request the app sent.
        val service = startService(shadowOf(app).nextStartedService)
        assertEquals("阿明工作室·悬浮计时器",
            shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        activity.click(R.id.btnStartPause)
        // 1300 ms is past one whole second, so the ball shows 00:01.
        advance(1300)
        assertEquals("00:01", ball.findViewById<TextView>(R.id.tvFloatTime).text)
        assertEquals("关闭悬浮球", activity.text(R.id.btnFloatToggle))
        activity.click(R.id.btnFloatToggle)
        // The stop request is only recorded, so the test destroys the service itself and then
        // checks that the ball window is gone.
        assertEquals(FloatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller!!.destroy()
        assertTrue(windows.none { it.findViewById<View>(R.id.tvFloatTime) != null })
        // The toggle label changes only after the looper has run for a while.
        advance(300)
        assertEquals("开启悬浮球", activity.text(R.id.btnFloatToggle))
    }

    @Test
    fun tapOpensMainAndDoubleTapStartsThenStopsForSaving() {
        startService()
        tap(ball)
        // A single tap does nothing at once, because the service waits to see whether a second tap
        // follows. Only after 300 ms is the tap taken as single, and it opens MainActivity.
        assertNull(nextActivity())
        advance(300)
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
        // Two taps with no time between them count as a double tap and start the engine.
        tap(ball); tap(ball)
        assertTrue(TimerEngine.running)
        // 4100 ms gives 4 whole seconds, which is the duration later saved.
        advance(4100)
        tap(ball); tap(ball)
        assertFalse(TimerEngine.running)
        // The double tap that stops the engine starts MainActivity. Launching it with that intent
        // brings up the save dialog.
        launch(nextActivity())
        dialog.press(BUTTON_POSITIVE)
        assertEquals(4L, records.single().durationSeconds)
    }

    @Test
    fun dragMovesTheBallAndReleaseSnapsToTheNearerEdge() {
        startService()
        val params = ball.layoutParams as WindowManager.LayoutParams
        val width = app.resources.displayMetrics.widthPixels
        touch(ball, MotionEvent.ACTION_DOWN)
        touch(ball, MotionEvent.ACTION_MOVE, width - 100f, 300f)
        // params.x starts at 0. The pointer moves from x 10 to width - 100, so the ball follows by
        // the same travel, to width - 110.
        assertEquals(width - 110, params.x)
        touch(ball, MotionEvent.ACTION_UP, width - 100f, 300f)
        advance(300)
        // The release is nearer the right edge, so after the 300 ms snap x becomes the screen
        // width minus the ball's width.
        assertEquals(width - ball.width, params.x)
        touch(ball, MotionEvent.ACTION_DOWN)
        touch(ball, MotionEvent.ACTION_MOVE, -200f, 10f)
        touch(ball, MotionEvent.ACTION_UP, -200f, 10f)
        advance(300)
        // A release left of the screen snaps the ball to 0.
        assertEquals(0, params.x)
        // Neither drag opened the menu window or started an activity.
        assertEquals(1, windows.size)
        assertNull(nextActivity())
    }

    @Test
    fun menuActionsDoWhatTheySay() {
        val activity = launch()
        startService()
        longPress()
        // The label follows the engine state, which is idle here.
        assertEquals("▶ 开始计时", menu.findViewById<TextView>(R.id.menuStartPause).text)
        menu.findViewById<View>(R.id.menuStartPause).performClick()
        assertTrue(TimerEngine.running)
        // Choosing a menu item closes the menu.
        assertFalse(menuShown)
        longPress()
        assertEquals("⏸ 暂停计时", menu.findViewById<TextView>(R.id.menuStartPause).text)
        // A click on the card keeps the menu open. A click on the root outside the card closes it.
        menu.findViewById<View>(R.id.menuCard).performClick()
        assertTrue(menuShown)
        menu.performClick()
        assertFalse(menuShown)
        // 3 s of running make displayMs nonzero, so the reset to 0 by repeat is visible.
        advance(3000)
        longPress(); menu.findViewById<View>(R.id.menuRepeat).performClick()
        assertEquals("已按当前模式重新开始计时", toast)
        assertEquals(0L, TimerEngine.displayMs)
        longPress(); menu.findViewById<View>(R.id.menuOpen).performClick()
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
        longPress(); menu.findViewById<View>(R.id.menuHide).performClick()
        // Hide starts the home screen rather than stopping the service.
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME))
        longPress(); menu.findViewById<View>(R.id.menuExit).performClick()
        // Exit posts its work, and advance(0) runs it before the checks.
        advance(0)
        assertTrue(activity.isFinishing)
        // Exit finishes the open MainActivity and stops the service itself.
        assertTrue(shadowOf(controller!!.get()).isStoppedBySelf)
    }

    @Test
    fun menuShareOpensTheShareDialogInANewMain() {
        startService()
        longPress(); menu.findViewById<View>(R.id.menuShare).performClick()
        // Share only starts MainActivity with an intent. The new activity then shows the share
        // dialog.
        launch(nextActivity())
        assertTrue(dialog.text(android.R.id.message).startsWith("🏆 阶梯奖励 · 大使招募"))
    }

    @Test
    fun countdownFinishedAwayAlarmsAndNotifiesToNameIt() {
        TimerEngine.setMode(TimerEngine.MODE_COUNT_DOWN)
        // A 2 s countdown ends within the 2400 ms advanced below.
        TimerEngine.setCountdownSeconds(2)
        startService()
        tap(ball); tap(ball)
        advance(2400)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The finished notification is looked up by the id the service posts it under.
        val finished = shadowOf(nm).getNotification(1002)
        assertEquals("计时结束", finished.extras.getString("android.title"))
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating)
        // Opening the notification's content intent brings up the save dialog for the 2 s
        // countdown.
        launch(shadowOf(finished.contentIntent).savedIntent)
        dialog.press(BUTTON_POSITIVE)
        assertEquals(2L, records.single().durationSeconds)
    }

    @Test
    fun shareDialogCopiesTheLinkAndTheText() {
        val activity = launch()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        activity.click(R.id.btnShare)
        // The positive button copies only the link. The neutral button copies the whole message,
        // whose last line is that link.
        dialog.press(BUTTON_POSITIVE)
        assertEquals("https://timer-site.example/login", clipboard.primaryClip!!.getItemAt(0).text)
        activity.click(R.id.btnShare)
        dialog.press(BUTTON_NEUTRAL)
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.endsWith("邀请好友双方都有奖励：\nhttps://timer-site.example/login"))
    }

    @Test
    fun stopActionStopsTheService() {
        val service = startService()
        // An intent with FloatService.ACTION_STOP makes the running service stop itself.
        controller!!.withIntent(Intent(FloatService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
