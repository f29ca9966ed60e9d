/*
 * Runs as a foreground service that shows a draggable overlay ball. The ball displays
 * `TimerEngine`'s time, refreshed every 200 ms on the main looper. One touch listener tells the
 * gestures apart: a drag moves the ball and then snaps it to the nearest side edge, a single tap
 * opens `MainActivity` after 300 ms, two taps within that window start or stop the timer, and a
 * 500 ms press opens a full-screen menu overlay. When a countdown reaches zero while
 * `MainActivity` is not in the foreground, the refresh loop plays the alarm and posts a
 * notification. `onCreate` must set `wm` before `showFloatBall` adds the view, and `showFloatBall`
 * sets `params` before any touch can read it. The companion's `running` flag tells other code
 * whether the service is alive.
 */
package com.zenralia.floattimer

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.Toast
import kotlin.math.abs

class FloatService : Service() {

    private lateinit var wm: WindowManager
    /**
     * Holds the ball's window position. The touch handler and `snapToEdge` change `x`/`y` here and
     * then push the new values with `updateViewLayout`.
     */
    private lateinit var params: WindowManager.LayoutParams
    private var floatView: View? = null
    private var tvTime: TextView? = null
    private val handler = Handler(Looper.getMainLooper())

    // 菜单层
    private var menuView: View? = null

    // click / long press
    private var clickRunnable: Runnable? = null
    /**
     * Posted on every ACTION_DOWN. It is cancelled by a drag, an UP or a CANCEL, so it only fires
     * when the finger is held still for `longPressMs`.
     */
    private var longPressRunnable: Runnable? = null
    private val clickDelayMs = 300L
    private val longPressMs = 500L
    /**
     * Set when the long press opens the menu, so that the UP that follows is not also taken as a
     * tap.
     */
    private var longPressTriggered = false
    /**
     * The value from the previous tick, starting at -1. Finishing is detected only on a drop from
     * a positive value to 0. For example, 200 then 0 fires once, while 0 then 0 on later ticks
     * does not fire again.
     */
    private var lastDisplayMs: Long = -1L

    /**
     * Reposts itself every 200 ms until `onDestroy` removes it. It runs on the main looper, so it
     * can update the view directly.
     */
    private val refreshLoop = object : Runnable {
        override fun run() {
            val ms = TimerEngine.displayMs
            tvTime?.text = TimerEngine.formatShort(ms)
            if (TimerEngine.mode == TimerEngine.MODE_COUNT_DOWN &&
                lastDisplayMs > 0 && ms == 0L && !TimerEngine.running
            ) {
                // While `MainActivity` is in the foreground this branch does nothing, so no alarm
                // or notification comes from here.
                if (!MainActivity.isForeground) notifyTimerFinished()
            }
            lastDisplayMs = ms
            handler.postDelayed(this, 200L)
        }
    }

    /**
     * Uses channel and notification id 1002 and PendingIntent request code 1, all different from
     * the foreground notification's (id 1001, request code 0), so this notification does not
     * replace the ongoing one. Tapping it opens `MainActivity` with the name-dialog extra.
     */
    private fun notifyTimerFinished() {
        AlarmPlayer.play(this)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel("float_timer_channel_finish", "计时结束提醒", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val openIntent = Intent(this, MainActivity::class.java).apply {
            putExtra(MainActivity.EXTRA_SHOW_NAME_DIALOG, true)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, "float_timer_channel_finish")
        else @Suppress("DEPRECATION") Notification.Builder(this)
        val notification = builder
            .setContentTitle("计时结束")
            .setContentText("点击为这次计时命名并保存记录")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true).build()
        nm.notify(1002, notification)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set before any setup step, so `isRunning()` reports true even if a later step throws.
        running = true
        wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The service is promoted to the foreground before the overlay is added.
        startForegroundWithNotification()
        showFloatBall()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stopping through ACTION_STOP returns START_NOT_STICKY. Any other start returns
        // START_STICKY, which asks the system to recreate the service if it is killed.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    private fun startForegroundWithNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "悬浮计时球", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val openIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL_ID)
        else @Suppress("DEPRECATION") Notification.Builder(this)
        val notification = builder
            .setContentTitle("阿明工作室·悬浮计时器")
            .setContentText("悬浮球运行中，点击返回主界面")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setOngoing(true).build()
        startForeground(NOTIFY_ID, notification)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showFloatBall() {
        val view = LayoutInflater.from(this).inflate(R.layout.float_ball, null)
        floatView = view
        tvTime = view.findViewById(R.id.tvFloatTime)
        // The text is filled in before the first refresh tick, so the ball never appears empty.
        tvTime?.text = TimerEngine.formatShort(TimerEngine.displayMs)
        val layoutType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        // The ball is a 72 dp square. FLAG_NOT_FOCUSABLE leaves key input to whatever is
        // underneath the overlay.
        params = WindowManager.LayoutParams(
            dp(72), dp(72), layoutType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.START
        params.x = 0; params.y = dp(200)
        attachTouch(view)
        wm.addView(floatView, params)
        // Starts the refresh loop. It runs until `onDestroy` removes it.
        handler.post(refreshLoop)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attachTouch(view: View) {
        // This gesture state lives in the closure, so it belongs to this one view and is reset on
        // every ACTION_DOWN.
        var downRawX = 0f; var downRawY = 0f; var downX = 0; var downY = 0; var moved = false
        view.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX; downRawY = event.rawY
                    downX = params.x; downY = params.y; moved = false
                    // Clears any long press left over from an earlier gesture before a new one is
                    // armed.
                    longPressTriggered = false; cancelLongPress()
                    longPressRunnable = Runnable {
                        if (!moved) { longPressTriggered = true; cancelPendingClick(); showMenu() }
                    }
                    handler.postDelayed(longPressRunnable!!, longPressMs)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downRawX; val dy = event.rawY - downRawY
                    // The finger must move more than 6 dp on either axis before it counts as a
                    // drag; at density 3 that is 18 px. Once the drag starts, it cancels both the
                    // long press and any pending single tap.
                    if (!moved && (abs(dx) > dp(6) || abs(dy) > dp(6))) {
                        moved = true; cancelLongPress(); cancelPendingClick()
                    }
                    if (moved) {
                        // The new position is the start position plus the total movement since
                        // DOWN, not the sum of per-event steps, so rounding errors do not build
                        // up.
                        params.x = downX + dx.toInt(); params.y = downY + dy.toInt()
                        try { wm.updateViewLayout(view, params) } catch (_: Exception) { }
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    cancelLongPress()
                    if (moved) { cancelPendingClick(); snapToEdge() }
                    else if (longPressTriggered) { /* swallow */ }
                    else {
                        // A pending `clickRunnable` means an earlier tap ended less than 300 ms
                        // ago, so this UP completes a double tap.
                        if (clickRunnable != null) { cancelPendingClick(); onDoubleTap() }
                        else {
                            // A single tap is delayed by `clickDelayMs` so a second tap can still
                            // turn it into a double tap. The runnable clears itself before it
                            // opens the activity.
                            clickRunnable = Runnable { clickRunnable = null; openMainActivity() }
                            handler.postDelayed(clickRunnable!!, clickDelayMs)
                        }
                    }
                    true
                }
                // A cancelled gesture only drops the long press. A pending tap stays scheduled.
                MotionEvent.ACTION_CANCEL -> { cancelLongPress(); true }
                else -> false
            }
        }
    }

    private fun cancelPendingClick() { clickRunnable?.let { handler.removeCallbacks(it) }; clickRunnable = null }
    private fun cancelLongPress() { longPressRunnable?.let { handler.removeCallbacks(it) }; longPressRunnable = null }

    private fun openMainActivity() {
        Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(this)
        }
    }

    private fun onDoubleTap() {
        // When the timer is neither running nor paused partway, it starts. Otherwise it is
        // stopped, the value `stop()` returns is stored in `MainActivity.pendingStopSeconds`, and
        // the activity opens with the stop dialog.
        if (!TimerEngine.running && !TimerEngine.isPausedMid()) { TimerEngine.start() }
        else {
            MainActivity.pendingStopSeconds = TimerEngine.stop()
            Intent(this, MainActivity::class.java).apply {
                putExtra(MainActivity.EXTRA_SHOW_STOP_DIALOG, true)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(this)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility", "InflateParams", "SetTextI18n")
    private fun showMenu() {
        // Only one menu can be open at a time; a second long press while it is showing does
        // nothing.
        if (menuView != null) return
        val view = LayoutInflater.from(this).inflate(R.layout.float_menu, null)
        val layoutType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        // 非可聚焦、全屏遮罩（用于接住外部点击）
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            layoutType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        )

        // The root fills the screen, so a tap outside the card closes the menu. The card's own
        // listener consumes taps on its blank areas so they do not reach the root.
        view.findViewById<View>(R.id.menuRoot).setOnClickListener { dismissMenu() }
        view.findViewById<View>(R.id.menuCard).setOnClickListener { /* swallow */ }
        // 开始/暂停 按钮文本
        view.findViewById<TextView>(R.id.menuStartPause).text =
            if (TimerEngine.running) "⏸ 暂停计时" else "▶ 开始计时"

        view.findViewById<View>(R.id.menuOpen).setOnClickListener {
            dismissMenu(); openMainActivity()
        }
        view.findViewById<View>(R.id.menuStartPause).setOnClickListener {
            dismissMenu()
            if (TimerEngine.running) TimerEngine.pause() else TimerEngine.start()
        }
        view.findViewById<View>(R.id.menuRepeat).setOnClickListener {
            // Resetting first makes `start` begin from the start of the current mode instead of
            // carrying on from the current time.
            dismissMenu(); TimerEngine.reset(); TimerEngine.start()
            Toast.makeText(this, "已按当前模式重新开始计时", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<View>(R.id.menuShare).setOnClickListener {
            dismissMenu()
            Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(MainActivity.EXTRA_SHOW_SHARE_DIALOG, true); startActivity(this)
            }
        }
        view.findViewById<View>(R.id.menuHide).setOnClickListener {
            dismissMenu()
            // Sends the user to the home screen. The service and the ball keep running.
            Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(this) }
        }
        view.findViewById<View>(R.id.menuExit).setOnClickListener {
            dismissMenu()
            // The exit broadcast is limited to this app's package, and then the service stops
            // itself.
            sendBroadcast(Intent(MainActivity.ACTION_EXIT_APP).setPackage(packageName))
            stopSelf()
        }

        try {
            wm.addView(view, lp)
            // `menuView` is set only after `addView` succeeds, so a failed menu is never passed to
            // `removeView` and a later long press can try again.
            menuView = view
        } catch (e: Exception) {
            Toast.makeText(this, "菜单打开失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun dismissMenu() {
        val v = menuView ?: return
        // The field is cleared before the view is removed, so a second call returns early even if
        // `removeView` throws.
        menuView = null
        try { wm.removeView(v) } catch (_: Exception) { }
    }

    private fun snapToEdge() {
        val screenW = resources.displayMetrics.widthPixels
        // Compares the ball's centre (x + 36 dp) with the middle of the screen. For example, with
        // a 1080 px screen at density 3 the ball is 216 px wide: x=300 gives a centre of 408 ≤
        // 540, so it snaps to 0, while x=500 gives 608 and snaps to 864.
        val targetX = if (params.x + dp(36) <= screenW / 2) 0 else screenW - dp(72)
        ValueAnimator.ofInt(params.x, targetX).apply {
            duration = 250; interpolator = DecelerateInterpolator()
            addUpdateListener { a ->
                params.x = a.animatedValue as Int
                // Each frame checks `floatView` and catches exceptions, so an animation still
                // running after the view has been removed does nothing.
                try { floatView?.let { wm.updateViewLayout(it, params) } } catch (_: Exception) { }
            }
            start()
        }
    }

    /**
     * Truncates toward zero: 6 dp at density 2.75 gives 16.5, which becomes 16 px.
     */
    private fun dp(v: Int): Int =
        (v * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        running = false
        // Stops the loop and the pending tap and long-press runnables before the views are
        // removed, so no queued callback touches a view that is already gone.
        handler.removeCallbacks(refreshLoop); cancelPendingClick(); cancelLongPress()
        dismissMenu()
        floatView?.let { try { wm.removeView(it) } catch (_: Exception) { } }
        floatView = null
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "float_timer_channel"
        const val NOTIFY_ID = 1001
        const val ACTION_STOP = "com.zenralia.floattimer.STOP_FLOAT"

        /**
         * Marked volatile so a value written on the main thread is visible to `isRunning()`
         * callers on other threads.
         */
        @Volatile private var running = false
        fun isRunning() = running
    }
}
