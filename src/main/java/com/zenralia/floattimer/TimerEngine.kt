/*
 * Keeps one shared timer for count-up, countdown and pomodoro modes, driven by a runnable that
 * reposts itself on the main looper every 50 ms while running. Each tick measures real elapsed
 * time and adds it to displayMs or subtracts it, then fires the alert, pre-alert, phase-switch,
 * tick and finish callbacks as thresholds are crossed. setMode, setPomodoroMinutes and
 * setCountdownSeconds do nothing while running, but setAlertMinutes and setPreAlert apply at once.
 * start and pause toggle running and post or remove the runnable, while reset and stop also
 * rebuild displayMs from the mode's starting value. stop additionally returns elapsed seconds.
 */
package com.zenralia.floattimer

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** 计时引擎：正计时、倒计时与番茄钟共用的计时状态 */
object TimerEngine {

    // 0=正计时 1=倒计时 2=番茄钟
    const val MODE_COUNT_UP = 0
    const val MODE_COUNT_DOWN = 1
    const val MODE_POMODORO = 2

    var mode = MODE_COUNT_UP
        private set

    var running = false
        private set

    // 当前要显示的毫秒数
    // 正计时→已用时长；倒计时→剩余时长；番茄→当前阶段剩余时长
    var displayMs = 0L
        private set

    var countdownTotalMs = 5 * 60 * 1000L       // 默认5分钟倒计时（毫秒，秒级可调）
        private set

    // ===== 番茄钟 =====
    var pomodoroWorkMs = 25 * 60 * 1000L        // 工作时长（毫秒）
        private set
    var pomodoroBreakMs = 5 * 60 * 1000L        // 休息时长（毫秒）
        private set
    var isBreak = false                         // 当前是否处于休息阶段
        private set
    var pomodoroRound = 0                       // 已完成的工作轮数
        private set

    // 当前阶段总时长
    val pomodoroPhaseTotalMs: Long
        get() = if (isBreak) pomodoroBreakMs else pomodoroWorkMs

    @Volatile var alertMinutes = 0              // 正计时提醒时刻（分钟，0关闭）
        private set
    /**
     * The alerted flag latches so that onAlert fires once per run, until reset, stop, setMode or a
     * changed threshold clears it.
     */
    @Volatile private var alerted = false

    // ===== 倒计时提醒（在剩余时间降到阈值时触发，可配置秒数）=====
    @Volatile var preAlertEnabled = true
        private set
    @Volatile var preAlertSeconds = 3           // 默认提前3秒
        private set
    @Volatile private var preAlerted = false

    fun setPreAlert(enabled: Boolean, seconds: Int) {
        preAlertEnabled = enabled
        // Values are clamped to 1..3600, so 0 becomes 1 and 5000 becomes 3600.
        preAlertSeconds = seconds.coerceIn(1, 3600)
        preAlerted = false                      // 全新配置下允许再次触发
    }

    var onAlert: (() -> Unit)? = null
    var onPreAlert: ((Int) -> Unit)? = null     // 回调参数=提醒阈值秒数
    var onPhaseSwitch: ((Boolean) -> Unit)? = null  // 番茄阶段切换回调 参数=是否进入休息
    private var onTick: ((Long) -> Unit)? = null
    private var onFinish: (() -> Unit)? = null

    private var lastTickRealtime = 0L            // 上一次tick的系统时刻，用于计算真实经过时间

    private val handler = Handler(Looper.getMainLooper())

    private val loop = object : Runnable {
        override fun run() {
            if (!running) return
            val now = SystemClock.elapsedRealtime()
            // The delta comes from the real clock rather than an assumed 50 ms, so late handler
            // runs do not drift the timer; a tick that runs 80 ms late moves displayMs by 80 ms.
            val delta = now - lastTickRealtime
            lastTickRealtime = now
            if (mode == MODE_COUNT_UP) {
                displayMs += delta
                if (alertMinutes > 0 && !alerted && displayMs >= alertMinutes * 60_000L) {
                    alerted = true
                    onAlert?.invoke()
                }
            } else {
                displayMs -= delta
                // 剩余时间降到阈值（如最后3秒）时提前提醒
                if (preAlertEnabled && preAlertSeconds > 0 && !preAlerted
                    && displayMs > 0 && displayMs <= preAlertSeconds * 1000L
                ) {
                    preAlerted = true
                    onPreAlert?.invoke(preAlertSeconds)
                }
                if (displayMs <= 0) {
                    if (mode == MODE_POMODORO) {
                        // 自动切换工作↔休息，循环往复
                        switchPomodoroPhase()
                    } else {
                        // A countdown is clamped to 0 and stopped, and a final tick is sent before
                        // finish. The early return keeps the loop from reposting.
                        displayMs = 0
                        running = false
                        onTick?.invoke(displayMs)
                        onFinish?.invoke()
                        return
                    }
                }
            }
            onTick?.invoke(displayMs)
            handler.postDelayed(this, 50)
        }
    }

    fun setListeners(tick: (Long) -> Unit, finish: () -> Unit) {
        onTick = tick
        onFinish = finish
    }

    fun removeListeners() {
        onTick = null
        onFinish = null
    }

    fun setMode(newMode: Int) {
        // Any value other than 0 or 1 takes the else branch here and starts from pomodoroWorkMs.
        if (running) return
        mode = newMode
        alerted = false
        preAlerted = false
        isBreak = false
        pomodoroRound = 0
        displayMs = when (mode) {
            MODE_COUNT_UP -> 0L
            MODE_COUNT_DOWN -> countdownTotalMs
            else -> pomodoroWorkMs          // 番茄钟从工作阶段开始
        }
        onTick?.invoke(displayMs)
    }

    // 番茄钟阶段切换：工作结束→休息；休息结束→工作（自动循环）
    private fun switchPomodoroPhase() {
        preAlerted = false
        if (isBreak) {
            isBreak = false
            displayMs = pomodoroWorkMs
            onPhaseSwitch?.invoke(false)
        } else {
            // The round count rises only when a work phase ends, not when a break ends.
            pomodoroRound++
            isBreak = true
            displayMs = pomodoroBreakMs
            onPhaseSwitch?.invoke(true)
        }
    }

    fun setPomodoroMinutes(workMin: Int, breakMin: Int) {
        if (running) return
        // Minutes are clamped to 1..600, so 0 gives 60000 ms.
        pomodoroWorkMs = workMin.coerceIn(1, 600) * 60L * 1000L
        pomodoroBreakMs = breakMin.coerceIn(1, 600) * 60L * 1000L
        isBreak = false
        pomodoroRound = 0
        preAlerted = false
        if (mode == MODE_POMODORO) {
            displayMs = pomodoroWorkMs
            onTick?.invoke(displayMs)
        }
    }

    fun setAlertMinutes(minutes: Int) {
        val m = minutes.coerceAtLeast(0)
        // alerted is cleared only when the threshold actually changes, so setting the same value
        // again does not let the alert fire twice.
        if (alertMinutes != m) alerted = false
        alertMinutes = m
    }

    fun setCountdownMinutes(minutes: Int) {
        setCountdownSeconds(minutes.toLong() * 60)
    }

    fun setCountdownSeconds(seconds: Long) {
        if (running) return
        // Negative input becomes 0. A zero total makes the first tick after start finish
        // immediately.
        countdownTotalMs = seconds.coerceAtLeast(0) * 1000L
        if (mode == MODE_COUNT_DOWN) {
            displayMs = countdownTotalMs
            preAlerted = false
            onTick?.invoke(displayMs)
        }
    }

    fun start() {
        if (running) return
        // After a countdown finishes, displayMs is 0, so starting again refills it from the total.
        if (mode == MODE_COUNT_DOWN && displayMs <= 0) {
            displayMs = countdownTotalMs
            preAlerted = false
        }
        if (mode == MODE_POMODORO && displayMs <= 0) {
            displayMs = pomodoroPhaseTotalMs
            preAlerted = false
        }
        running = true
        // The timestamp must be set before the first post, or the first delta would include all
        // the time spent paused.
        lastTickRealtime = SystemClock.elapsedRealtime()
        handler.post(loop)
    }

    /** 暂停计时（时长保留，可继续） */
    fun pause() {
        running = false
        // Removing the pending runnable stops ticking, and displayMs keeps its value so start can
        // resume from it.
        handler.removeCallbacks(loop)
    }

    /** 重置为初值（正计时归零 / 倒计时回到总时长 / 番茄回到首轮工作） */
    fun reset() {
        running = false
        handler.removeCallbacks(loop)
        alerted = false
        preAlerted = false
        isBreak = false
        pomodoroRound = 0
        displayMs = when (mode) {
            MODE_COUNT_UP -> 0L
            MODE_COUNT_DOWN -> countdownTotalMs
            else -> pomodoroWorkMs
        }
        onTick?.invoke(displayMs)
    }

    /** 是否处于"计时中途暂停"状态（有已走过时间，但未在运行） */
    fun isPausedMid(): Boolean {
        if (running) return false
        return when (mode) {
            MODE_COUNT_UP -> displayMs > 0
            // With a 300000 ms total, 120000 ms remaining returns true, and a full 300000 ms
            // returns false.
            MODE_COUNT_DOWN -> displayMs > 0 && displayMs < countdownTotalMs
            else -> displayMs > 0 && displayMs < pomodoroPhaseTotalMs
        }
    }

    /**
     * 停止（结束本次计时）并返回已计时秒数。
     * 番茄钟在任意工作/休息阶段均可停止，立即结束并返回当前阶段已计时长。
     */
    fun stop(): Long {
        val elapsed = when {
            mode == MODE_COUNT_UP -> displayMs
            mode == MODE_COUNT_DOWN -> countdownTotalMs - displayMs
            else -> pomodoroPhaseTotalMs - displayMs
        }
        running = false
        handler.removeCallbacks(loop)
        alerted = false
        preAlerted = false
        isBreak = false
        pomodoroRound = 0
        displayMs = when (mode) {
            MODE_COUNT_UP -> 0L
            MODE_COUNT_DOWN -> countdownTotalMs
            else -> pomodoroWorkMs
        }
        onTick?.invoke(displayMs)
        return elapsed / 1000
    }

    // 毫秒切成 hh:mm:ss 或 mm:ss
    fun format(ms: Long): String {
        val totalSec = ms / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        // 3723000 ms gives h=1, m=2, s=3, formatted as 01:02:03, and 65000 ms gives 01:05.
        return if (h > 0) String.format("%02d:%02d:%02d", h, m, s)
        else String.format("%02d:%02d", m, s)
    }

    // 紧凑格式：h>0 不补前导零（形如 1:00:00），否则 00:00（同补零宽度）
    fun formatShort(ms: Long): String {
        val totalSec = ms / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        // 3723000 ms gives 1:02:03 here.
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
    }
}
