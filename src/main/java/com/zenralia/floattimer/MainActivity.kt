/*
 * Runs the main screen of a floating timer. Buttons drive the shared TimerEngine object in three
 * modes: count-up, countdown and pomodoro. Engine callbacks set in onCreate update the views, and
 * finished or stopped timings are saved as named records through TimerDbHelper and listed in a
 * RecyclerView. Every setting lives in one SharedPreferences file and is pushed into TimerEngine
 * when read or edited, so the engine matches the switches before a timer starts. Companion flags
 * and boolean intent extras pass background finishes and floating-ball stops back to this screen
 * so it can ask for a name. Delayed worker threads fetch an update manifest and an ad config, and
 * any dialog they need is shown on the UI thread.
 */
package com.zenralia.floattimer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.TextureView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Every key below is read from and written to this one private preferences file, under the
         * names declared here.
         */
        const val PREFS = "float_timer_prefs"
        const val ACTION_EXIT_APP = "com.zenralia.floattimer.EXIT_APP"
        const val KEY_ASK_NAME = "ask_name_on_finish"
        const val KEY_ALERT_MINUTES = "alert_minutes"
        const val KEY_ALERT_ENABLED = "alert_enabled"
        const val KEY_PRE_ALERT_SEC = "pre_alert_seconds"
        const val KEY_PRE_ALERT_ENABLED = "pre_alert_enabled"
        // 上次计时（重复/接着来）
        const val KEY_LAST_MODE = "last_timer_mode"
        const val KEY_LAST_SECONDS = "last_timer_seconds"
        // 番茄钟自定义时长（分钟）
        const val KEY_POMO_WORK = "pomo_work_minutes"
        /**
         * Stored in whole minutes. loadPomodoroPrefs clamps them to 1..600 on load, while the
         * settings dialog only rejects values of zero or less.
         */
        const val KEY_POMO_BREAK = "pomo_break_minutes"
        /**
         * Boolean extras checked in both onCreate and onNewIntent. Each handler removes its extra
         * before acting, so handling the same Intent object again does not reopen the dialog.
         */
        const val EXTRA_SHOW_NAME_DIALOG = "show_name_dialog"
        const val EXTRA_SHOW_STOP_DIALOG = "show_stop_dialog"
        const val EXTRA_SHOW_SHARE_DIALOG = "show_share_dialog"
        /**
         * Both addresses are fetched on plain worker threads by checkUpdate and loadAd. Any
         * failure is swallowed, so no dialog appears when the network is unavailable.
         */
        const val VERSION_CHECK_URL = "https://timer-site.example/timer/version.json"
        const val AD_CONFIG_URL = "https://timer-site.example/timer/ad.json"

        // 是否在前台——决定计时结束时弹窗还是存起来等回来
        @Volatile var isForeground = false
        // 悬浮停止后等待展示的计时秒数（MainActivity 回前台时弹命名窗）
        @Volatile var pendingStopSeconds = -1L
    }

    // ---- 主控件 ----
    private lateinit var tvBigTime: TextView
    private lateinit var tvClock: TextView
    private lateinit var tvRecordEmpty: TextView
    private lateinit var btnModeUp: Button
    private lateinit var btnModeDown: Button
    private lateinit var layoutPresets: LinearLayout
    private lateinit var btnStartPause: Button
    private lateinit var btnStop: Button
    private lateinit var layoutPermission: LinearLayout
    private lateinit var switchAskName: SwitchCompat
    private lateinit var editAlertMinutes: EditText
    private lateinit var switchAlert: SwitchCompat

    // ---- 其他控件 ----
    private lateinit var btnCustomTime: Button       // 倒计时「自定义」预设按钮
    private lateinit var editPreAlertSec: EditText   // 倒计时语音提醒-秒数
    private lateinit var switchPreAlert: SwitchCompat
    private lateinit var btnModePomodoro: Button     // 番茄钟模式按钮
    private lateinit var btnPomodoroSetting: Button  // 番茄参数设置按钮
    private lateinit var tvPhaseLabel: TextView      // 番茄钟 专注/休息 提示
    private lateinit var btnLap: Button              // 计次按钮
    private lateinit var btnRepeat: Button           // 重复上次
    private lateinit var layoutLaps: LinearLayout    // 计次容器
    private lateinit var tvLapList: TextView         // 计次列表

    /**
     * Created in setupRecords. loadRecords replaces its contents from db.queryAll after every
     * insert, rename, delete or clear.
     */
    private lateinit var adapter: RecordAdapter
    private lateinit var db: TimerDbHelper

    /**
     * Main-looper handler for the clock loop and all delayed work, so every posted block runs on
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * HH is the 24-hour hour field, so early afternoon shows as 13:05:09 rather than 01:05:09.
     */
    private val clockFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)

    // 计次数据：每次 (两次计次之间的时长ms, 截止当前累计ms)
    private val laps = arrayListOf<Pair<Long, Long>>()

    // TTS 语音播报
    private var tts: TextToSpeech? = null
    /**
     * Set to true only in the TTS init callback after setLanguage returns without throwing.
     * speak() drops text until then, so announcements made before initialisation are silent.
     */
    private var ttsReady = false

    // 后台计时结束时暂存，回到前台后弹命名窗
    private var pendingFinishSeconds = -1L

    /**
     * Lets other components of this app close this screen by broadcasting ACTION_EXIT_APP. It is
     * registered as not exported, so broadcasts from other apps are not delivered to it.
     */
    private val exitReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) { finish() }
    }

    /**
     * Ticks once a second while the screen is resumed. onResume posts it and onPause removes it,
     * so one loop stays alive as long as those calls stay paired.
     */
    private val clockLoop = object : Runnable {
        override fun run() {
            tvClock.text = "当前时间 " + clockFormat.format(Date())
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * bindViews must run first, because every setup step touches the lateinit views.
     * loadPomodoroPrefs runs before setupModeButtons so that refreshModeUI's settings label
     * already shows the stored minutes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The database helper must exist before setupRecords, which calls loadRecords at the end.
        db = TimerDbHelper(this)
        bindViews()
        loadPomodoroPrefs()
        setupModeButtons()
        setupPresets()
        setupControlButtons()
        setupSwitch()
        setupAlertSetting()
        setupPreAlertSetting()
        setupRecords()
        setupPermissionBanner()
        initTts()

        // Each callback is wrapped in runOnUiThread, so view updates land on the main thread
        // whatever thread the engine calls from. They are reassigned on every onCreate, so the
        // engine calls the newest activity instance.
        TimerEngine.setListeners(
            { ms -> runOnUiThread { tvBigTime.text = TimerEngine.format(ms) } },
            { runOnUiThread { onTimerFinished() } }
        )
        // 倒计时临近到点提醒（语音播报）
        TimerEngine.onPreAlert = { sec -> runOnUiThread { onPreAlert(sec) } }
        // 番茄钟专注/休息切换回调
        TimerEngine.onPhaseSwitch = { toBreak -> runOnUiThread { onPomodoroPhaseSwitch(toBreak) } }
        // 正计时到达提醒时间回调
        TimerEngine.onAlert = { runOnUiThread { onCountUpAlert() } }

        // TimerEngine is a single shared object whose state outlives this activity. The current
        // value is shown at once instead of waiting for the next tick.
        tvBigTime.text = TimerEngine.format(TimerEngine.displayMs)
        refreshControlButtons()

        // A fresh launch can carry the same dialog extras as onNewIntent, so the requested dialog
        // still opens when no instance existed before.
        handleNameDialogIntent(intent)
        handleStopIntent(intent)
        handleShareIntent(intent)
        ContextCompat.registerReceiver(
            this, exitReceiver, IntentFilter(ACTION_EXIT_APP),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Android 13+ 通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Nothing in this class reads the result for request code 100. The request only
            // prompts the user.
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 100)
        }
        // The update check at 2 s and the ad fetch at 1.5 s are deferred past startup. Both run on
        // worker threads and post their dialogs back with runOnUiThread.
        handler.postDelayed({ checkUpdate() }, 2000)
        // 加载广告视频
        handler.postDelayed({ loadAd() }, 1500)
    }

    private fun bindViews() {
        tvBigTime = findViewById(R.id.tvBigTime)
        tvClock = findViewById(R.id.tvClock)
        tvRecordEmpty = findViewById(R.id.tvRecordEmpty)
        btnModeUp = findViewById(R.id.btnModeUp)
        btnModeDown = findViewById(R.id.btnModeDown)
        layoutPresets = findViewById(R.id.layoutPresets)
        btnStartPause = findViewById(R.id.btnStartPause)
        btnStop = findViewById(R.id.btnStop)
        layoutPermission = findViewById(R.id.layoutPermission)
        switchAskName = findViewById(R.id.switchAskName)
        editAlertMinutes = findViewById(R.id.editAlertMinutes)
        switchAlert = findViewById(R.id.switchAlert)
        btnCustomTime = findViewById(R.id.btnCustomTime)
        editPreAlertSec = findViewById(R.id.editPreAlertSec)
        switchPreAlert = findViewById(R.id.switchPreAlert)
        btnModePomodoro = findViewById(R.id.btnModePomodoro)
        btnPomodoroSetting = findViewById(R.id.btnPomodoroSetting)
        tvPhaseLabel = findViewById(R.id.tvPhaseLabel)
        btnLap = findViewById(R.id.btnLap)
        btnRepeat = findViewById(R.id.btnRepeat)
        layoutLaps = findViewById(R.id.layoutLaps)
        tvLapList = findViewById(R.id.tvLapList)
    }

    // ---- 模式切换（三模式：0 正计时 / 1 倒计时 / 2 番茄钟） ----
    private fun setupModeButtons() {
        // Every mode switch clears the laps, because their cumulative totals were measured against
        // the previous mode's displayMs. refreshModeUI then redraws the highlights, the visible
        // controls and the big time.
        btnModeUp.setOnClickListener {
            TimerEngine.setMode(TimerEngine.MODE_COUNT_UP)
            laps.clear()
            refreshModeUI()
        }
        btnModeDown.setOnClickListener {
            TimerEngine.setMode(TimerEngine.MODE_COUNT_DOWN)
            laps.clear()
            refreshModeUI()
        }
        btnModePomodoro.setOnClickListener {
            TimerEngine.setMode(TimerEngine.MODE_POMODORO)
            laps.clear()
            refreshModeUI()
            Toast.makeText(
                this,
                "🍅 番茄钟：专注 ${TimerEngine.pomodoroWorkMs / 60_000} 分钟 + 休息 ${TimerEngine.pomodoroBreakMs / 60_000} 分钟",
                Toast.LENGTH_SHORT
            ).show()
        }
        refreshModeUI()
    }

    /**
     * Derives all mode-dependent UI from TimerEngine.mode alone, so it can be called after any
     * engine change. It also refreshes the phase label, the big time and the lap list.
     */
    private fun refreshModeUI() {
        val mode = TimerEngine.mode
        btnModeUp.setBackgroundResource(if (mode == TimerEngine.MODE_COUNT_UP) R.drawable.bg_mode_selected else R.drawable.bg_mode_unselected)
        btnModeDown.setBackgroundResource(if (mode == TimerEngine.MODE_COUNT_DOWN) R.drawable.bg_mode_selected else R.drawable.bg_mode_unselected)
        btnModePomodoro.setBackgroundResource(if (mode == TimerEngine.MODE_POMODORO) R.drawable.bg_mode_selected else R.drawable.bg_mode_unselected)

        val isDown = mode == TimerEngine.MODE_COUNT_DOWN
        val isPomo = mode == TimerEngine.MODE_POMODORO

        // 预设/自定义 仅倒计时模式显示；番茄钟专属控件
        layoutPresets.visibility =
            if (isDown) android.view.View.VISIBLE else android.view.View.GONE
        btnCustomTime.visibility =
            if (isDown) android.view.View.VISIBLE else android.view.View.GONE
        btnPomodoroSetting.visibility =
            if (isPomo) android.view.View.VISIBLE else android.view.View.GONE
        tvPhaseLabel.visibility =
            if (isPomo) android.view.View.VISIBLE else android.view.View.GONE

        // Integer division truncates to whole minutes. Values set through setPomodoroMinutes are
        // whole minutes anyway.
        val work = TimerEngine.pomodoroWorkMs / 60_000
        val rest = TimerEngine.pomodoroBreakMs / 60_000
        btnPomodoroSetting.text = "⚙ 番茄设置（专注 $work / 休息 $rest 分钟）"
        refreshPhaseLabel()
        tvBigTime.text = TimerEngine.format(TimerEngine.displayMs)
        refreshLaps()
    }

    /** 番茄钟专注/休息 文字提示 */
    private fun refreshPhaseLabel() {
        // Outside pomodoro mode it returns early, and the hidden label keeps whatever text it had.
        if (TimerEngine.mode != TimerEngine.MODE_POMODORO) return
        // During a break the raw pomodoroRound is shown. During focus it is shown plus one, so a
        // value of 2 reads as "已完成 2 轮" on break and "第 3 轮" in focus.
        tvPhaseLabel.text = if (TimerEngine.isBreak)
            "☕ 休息中 · 已完成 ${TimerEngine.pomodoroRound} 轮专注"
        else
            "🍅 专注中 · 第 ${TimerEngine.pomodoroRound + 1} 轮"
    }

    // ---- 番茄钟参数设置弹窗 ----
    private fun showPomodoroDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_pomodoro, null)
        // The fields are prefilled with the engine's current lengths in whole minutes.
        view.findViewById<EditText>(R.id.editPomoWork).setText("${TimerEngine.pomodoroWorkMs / 60_000}")
        view.findViewById<EditText>(R.id.editPomoBreak).setText("${TimerEngine.pomodoroBreakMs / 60_000}")
        AlertDialog.Builder(this)
            .setTitle("🍅 番茄钟参数设置")
            .setView(view)
            .setPositiveButton("确定") { _, _ ->
                val work = view.findViewById<EditText>(R.id.editPomoWork).text.toString().trim().toIntOrNull() ?: 25
                val rest = view.findViewById<EditText>(R.id.editPomoBreak).text.toString().trim().toIntOrNull() ?: 5
                if (work <= 0 || rest <= 0) {
                    Toast.makeText(this, "时长必须大于 0 分钟", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Saved so the next onCreate restores the same values through loadPomodoroPrefs.
                // apply() writes asynchronously.
                getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_POMO_WORK, work)
                    .putInt(KEY_POMO_BREAK, rest)
                    .apply()
                TimerEngine.setPomodoroMinutes(work, rest)
                refreshModeUI()
                Toast.makeText(this, "已设置：专注 $work 分钟 / 休息 $rest 分钟", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ---- 快捷时间预设 ----
    private fun setupPresets() {
        // Maps each preset button's view id to a length in minutes. A click forces countdown mode
        // before setting the length and then redraws the UI.
        val presets = mapOf(
            R.id.btnPreset1 to 1,
            R.id.btnPreset5 to 5,
            R.id.btnPreset10 to 10,
            R.id.btnPreset25 to 25
        )
        for ((id, min) in presets) {
            findViewById<Button>(id).setOnClickListener {
                TimerEngine.setMode(TimerEngine.MODE_COUNT_DOWN)
                TimerEngine.setCountdownMinutes(min)
                refreshModeUI()
                Toast.makeText(this, "已设置倒计时 $min 分钟", Toast.LENGTH_SHORT).show()
            }
        }
        btnCustomTime.setOnClickListener { showCustomTimeDialog() }
    }

    /**
     * Edits the countdown length as hours, minutes and seconds. The result replaces the engine's
     * countdown total and switches to countdown mode.
     */
    private fun showCustomTimeDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_custom_time, null)
        val editHour = view.findViewById<EditText>(R.id.editHour)
        val editMinute = view.findViewById<EditText>(R.id.editMinute)
        val editSecond = view.findViewById<EditText>(R.id.editSecond)
        // 默认填入当前倒计时时分秒
        val total = TimerEngine.countdownTotalMs / 1000
        editHour.setText("${total / 3600}")
        editMinute.setText("${(total % 3600) / 60}")
        editSecond.setText("${total % 60}")
        AlertDialog.Builder(this)
            .setTitle("⏳ 自定义倒计时时长")
            .setView(view)
            .setPositiveButton("确定") { _, _ ->
                val h = editHour.text.toString().trim().toLongOrNull() ?: 0
                val m = editMinute.text.toString().trim().toLongOrNull() ?: 0
                val s = editSecond.text.toString().trim().toLongOrNull() ?: 0
                val seconds = h * 3600 + m * 60 + s
                if (seconds <= 0) {
                    Toast.makeText(this, "时长必须大于 0 秒", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                TimerEngine.setMode(TimerEngine.MODE_COUNT_DOWN)
                TimerEngine.setCountdownSeconds(seconds)
                refreshModeUI()
                Toast.makeText(this, "已设置倒计时 ${TimerEngine.format(seconds * 1000)}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun setupControlButtons() {
        // Start records the current setup for "repeat last" whenever the engine is not running, so
        // resuming from a pause also overwrites the stored entry.
        btnStartPause.setOnClickListener {
            if (TimerEngine.running) TimerEngine.pause() else {
                rememberLastTimer()           // 记下本次启动的计时，供「重复上次」用
                TimerEngine.start()
            }
            refreshControlButtons()
        }
        btnStop.setOnClickListener {
            // The value stop() returns is passed to offerSaveAfterStop as seconds. The laps and
            // the phase label are reset before any naming dialog appears.
            val seconds = TimerEngine.stop()
            laps.clear()
            refreshLaps()
            refreshPhaseLabel()
            refreshControlButtons()
            offerSaveAfterStop(seconds)
        }
        findViewById<Button>(R.id.btnReset).setOnClickListener {
            // Reset discards the timing without offering to save it, unlike Stop.
            TimerEngine.reset()
            laps.clear()
            refreshLaps()
            refreshPhaseLabel()
            refreshControlButtons()
        }
        findViewById<Button>(R.id.btnSaveRecord).setOnClickListener {
            // Truncates displayMs to whole seconds, so 999 ms or less counts as nothing to save.
            val seconds = TimerEngine.displayMs / 1000
            if (seconds <= 0) {
                Toast.makeText(this, "还没有可保存的计时", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showNameDialog(seconds)
        }
        // ---- 计次 ----
        btnLap.setOnClickListener { addLap() }
        // ---- 重复上次 ----
        btnRepeat.setOnClickListener { repeatLastTimer() }
        // ---- 番茄钟参数设置 ----
        btnPomodoroSetting.setOnClickListener { showPomodoroDialog() }
        // ---- 清空计次 ----
        findViewById<Button>(R.id.btnClearLaps).setOnClickListener {
            laps.clear()
            refreshLaps()
        }
        findViewById<Button>(R.id.btnFloatToggle).setOnClickListener { toggleFloatBall() }
        findViewById<Button>(R.id.btnShare).setOnClickListener { showShareDialog() }
    }

    // ---- 计次：记下两次计次间隔 + 累计时间 ----
    private fun addLap() {
        // refreshControlButtons also disables the lap button in countdown mode. This check rejects
        // the lap even if the button is enabled.
        if (TimerEngine.mode == TimerEngine.MODE_COUNT_DOWN) {
            Toast.makeText(this, "倒计时模式不支持计次", Toast.LENGTH_SHORT).show()
            return
        }
        // Each lap stores (segment, cumulative), with the segment measured from the previous lap's
        // cumulative value or from 0. Laps at 12 s and then 30 s give (12 000, 12 000) and (18
        // 000, 30 000).
        val now = TimerEngine.displayMs
        val last = laps.lastOrNull()?.second ?: 0L
        val segment = now - last
        // A lap less than one second after the previous one is refused, which also blocks rapid
        // double taps.
        if (segment < 1000) {
            Toast.makeText(this, "至少间隔 1 秒再计次", Toast.LENGTH_SHORT).show()
            return
        }
        laps.add(Pair(segment, now))
        refreshLaps()
    }

    /**
     * Hides the container when there are no laps. Otherwise it lists the last ten laps, newest
     * first, numbered by their position in the full list: with 14 laps it shows 14 down to 5.
     */
    private fun refreshLaps() {
        layoutLaps.visibility =
            if (laps.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        if (laps.isEmpty()) {
            tvLapList.text = ""
            return
        }
        val sb = StringBuilder()
        // 最多显示最近 10 条，最新在最上面
        val start = maxOf(0, laps.size - 10)
        for (i in laps.size - 1 downTo start) {
            val (segment, total) = laps[i]
            sb.append("第 ${i + 1} 次 ").append("  +${TimerEngine.format(segment)}")
                .append("   累计 ${TimerEngine.format(total)}\n")
        }
        // trimEnd removes the newline after the last entry.
        tvLapList.text = sb.toString().trimEnd()
    }

    // ---- 重复上次：记录本次计时，供一键复用 ----
    private fun rememberLastTimer() {
        // Works out the length to repeat: the countdown total or the pomodoro work length in
        // seconds, and 0 for count-up, where no length applies.
        val seconds = when (TimerEngine.mode) {
            TimerEngine.MODE_COUNT_DOWN -> TimerEngine.countdownTotalMs / 1000
            TimerEngine.MODE_POMODORO -> TimerEngine.pomodoroWorkMs / 1000
            else -> 0L
        }
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_LAST_MODE, TimerEngine.mode)
            .putLong(KEY_LAST_SECONDS, seconds)
            .apply()
    }

    /**
     * Restores the stored mode, and the length for countdown, then starts the engine right away.
     */
    private fun repeatLastTimer() {
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A negative stored mode, including the -1 default, means no timer has been started yet.
        val lastMode = sp.getInt(KEY_LAST_MODE, -1)
        if (lastMode < 0) {
            Toast.makeText(this, "还没有上次计时，先开始一次吧", Toast.LENGTH_SHORT).show()
            return
        }
        // Only countdown restores a stored length. Count-up starts fresh, and pomodoro uses the
        // current work and break settings. Any other stored value falls through to pomodoro.
        when (lastMode) {
            TimerEngine.MODE_COUNT_UP -> TimerEngine.setMode(TimerEngine.MODE_COUNT_UP)
            TimerEngine.MODE_COUNT_DOWN -> {
                TimerEngine.setMode(TimerEngine.MODE_COUNT_DOWN)
                val seconds = sp.getLong(KEY_LAST_SECONDS, TimerEngine.countdownTotalMs / 1000)
                TimerEngine.setCountdownSeconds(seconds)
            }
            else -> TimerEngine.setMode(TimerEngine.MODE_POMODORO)
        }
        laps.clear()
        refreshModeUI()
        // Starts without calling rememberLastTimer, so the stored entry is left as it was.
        TimerEngine.start()
        refreshControlButtons()
        val modeName = when (lastMode) {
            TimerEngine.MODE_COUNT_UP -> "正计时"
            TimerEngine.MODE_COUNT_DOWN -> "倒计时 ${TimerEngine.format(TimerEngine.countdownTotalMs)}"
            else -> "番茄钟"
        }
        Toast.makeText(this, "↻ 已重复上次：$modeName", Toast.LENGTH_SHORT).show()
    }

    /**
     * Stop is enabled while the timer is running or paused mid-way. Disabled buttons are dimmed to
     * 40% alpha. Call this after any engine state change, because the button states are set only
     * here.
     */
    private fun refreshControlButtons() {
        btnStartPause.text = if (TimerEngine.running) "⏸ 暂停" else "▶ 开始"
        val canStop = TimerEngine.running || TimerEngine.isPausedMid()
        btnStop.isEnabled = canStop
        btnStop.alpha = if (canStop) 1f else 0.4f
        // 计次仅正计时/番茄钟可用，且需已开始
        val canLap = TimerEngine.running && TimerEngine.mode != TimerEngine.MODE_COUNT_DOWN
        btnLap.isEnabled = canLap
        btnLap.alpha = if (canLap) 1f else 0.4f
    }

    // ---- 番茄参数读取（启动时加载） ----
    private fun loadPomodoroPrefs() {
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Clamps stored minutes to 1..600, so a stored 0 becomes 1 and 900 becomes 600.
        val work = sp.getInt(KEY_POMO_WORK, 25).coerceIn(1, 600)
        val brk = sp.getInt(KEY_POMO_BREAK, 5).coerceIn(1, 600)
        TimerEngine.setPomodoroMinutes(work, brk)
    }

    // ---- 番茄钟专注/休息 切换回调 ----
    private fun onPomodoroPhaseSwitch(toBreak: Boolean) {
        // Runs on each focus-to-break or break-to-focus change reported by the engine: label,
        // tone, speech and toast. The minutes announced are those of the phase being entered.
        refreshPhaseLabel()
        playAlertTone()
        val min = if (toBreak) TimerEngine.pomodoroBreakMs / 60_000 else TimerEngine.pomodoroWorkMs / 60_000
        if (toBreak) {
            speak("专注结束，休息 $min 分钟")
            Toast.makeText(this, "☕ 专注完成！休息 $min 分钟", Toast.LENGTH_LONG).show()
        } else {
            // pomodoroRound is read after the engine has switched, and the +1 names the focus
            // round that is starting.
            speak("休息结束，开始第 ${TimerEngine.pomodoroRound + 1} 轮专注")
            Toast.makeText(this, "🍅 休息结束，开始第 ${TimerEngine.pomodoroRound + 1} 轮专注（${min} 分钟）", Toast.LENGTH_LONG).show()
        }
        refreshControlButtons()
    }

    // ---- 停止后的收口（主界面内触发） ----
    private fun offerSaveAfterStop(seconds: Long) {
        // Timings of one second or less are not offered for saving. This also ignores the -1
        // sentinel that handleStopIntent may pass.
        if (seconds <= 1) return
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Asking for a name defaults to on, which matches the initial state set in setupSwitch.
        if (sp.getBoolean(KEY_ASK_NAME, true)) {
            showNameDialog(seconds)
        } else {
            saveRecord(defaultRecordName(), seconds)
        }
    }

    /**
     * Fallback record name built from the current local month, day, hour and minute.
     */
    private fun defaultRecordName(): String {
        val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        return "计时 " + sdf.format(Date())
    }

    // ---- 是否停止结束弹窗命名 开关 ----
    private fun setupSwitch() {
        // Mirrors the stored flag into the switch and writes every later toggle straight back.
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        switchAskName.isChecked = sp.getBoolean(KEY_ASK_NAME, true)
        switchAskName.setOnCheckedChangeListener { _, checked ->
            sp.edit().putBoolean(KEY_ASK_NAME, checked).apply()
        }
    }

    // ---- 正计时提醒分钟数 ----
    private fun setupAlertSetting() {
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Alert minutes default to 25 and the alert switch defaults to off. applyAlertSetting runs
        // here, before the listeners are attached, so the engine matches the saved state at
        // startup.
        val alertMin = sp.getInt(KEY_ALERT_MINUTES, 25)
        editAlertMinutes.setText(alertMin.toString())
        val enabled = sp.getBoolean(KEY_ALERT_ENABLED, false)
        switchAlert.isChecked = enabled
        applyAlertSetting()

        editAlertMinutes.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
                // Every edit is saved, including clearing the field. An empty field stores 0, and
                // while the switch is on, 0 is then passed to the engine.
                val minutes = editAlertMinutes.text.toString().trim().toIntOrNull() ?: 0
                sp.edit().putInt(KEY_ALERT_MINUTES, minutes).apply()
                if (switchAlert.isChecked) applyAlertSetting()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        switchAlert.setOnCheckedChangeListener { _, checked ->
            sp.edit().putBoolean(KEY_ALERT_ENABLED, checked).apply()
            applyAlertSetting()
            // Reads alertMinutes back from the engine after applying, to warn when the stored
            // value is zero or less.
            if (checked && TimerEngine.alertMinutes <= 0) {
                Toast.makeText(this, "请先填写提醒分钟数", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun applyAlertSetting() {
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The switch's current state decides: off sends 0 minutes to the engine, and on sends the
        // stored minutes.
        TimerEngine.setAlertMinutes(if (switchAlert.isChecked) sp.getInt(KEY_ALERT_MINUTES, 25) else 0)
    }

    // ---- 倒计时-临近到点语音播报（秒数） ----
    private fun setupPreAlertSetting() {
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The pre-alert defaults to 3 seconds and enabled. As with the alert setting, the engine
        // is updated before the listeners are attached.
        val sec = sp.getInt(KEY_PRE_ALERT_SEC, 3)
        editPreAlertSec.setText(sec.toString())
        val enabled = sp.getBoolean(KEY_PRE_ALERT_ENABLED, true)
        switchPreAlert.isChecked = enabled
        applyPreAlertSetting()

        editPreAlertSec.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
                // Unlike the alert minutes, blank input here falls back to 3 and stores that
                // value, so clearing the field leaves a 3-second pre-alert.
                val seconds = editPreAlertSec.text.toString().trim().toIntOrNull() ?: 3
                sp.edit().putInt(KEY_PRE_ALERT_SEC, seconds).apply()
                if (switchPreAlert.isChecked) applyPreAlertSetting()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        switchPreAlert.setOnCheckedChangeListener { _, checked ->
            sp.edit().putBoolean(KEY_PRE_ALERT_ENABLED, checked).apply()
            applyPreAlertSetting()
            if (checked) {
                // Shows the field's raw text, which can differ from the stored number, for example
                // when the field is blank.
                Toast.makeText(this, "已开启：倒计时剩余 ${editPreAlertSec.text} 秒时语音播报", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun applyPreAlertSetting() {
        val sec = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_PRE_ALERT_SEC, 3)
        // The enabled flag and the seconds are always sent together, so turning the switch off
        // leaves the stored seconds untouched.
        TimerEngine.setPreAlert(switchPreAlert.isChecked, sec)
    }

    /** 临近到点语音播报：如 “还剩 N 秒” */
    private fun onPreAlert(seconds: Int) {
        // Called with the seconds remaining that the engine reports, and announces them by voice
        // and tone.
        speak("还剩 $seconds 秒")
        playAlertTone()
    }

    // ---- TTS 工具 ----
    private fun speak(text: String) {
        // Drops text until TTS reports ready. QUEUE_FLUSH cancels any utterance still playing, so
        // a quick second announcement replaces the first.
        if (!ttsReady) return
        try {
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "floattimer_tts")
        } catch (_: Exception) {}
    }

    private fun initTts() {
        // Initialisation is asynchronous. ttsReady changes only in the success callback, which
        // also requests Locale.CHINA for the voice.
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                try {
                    tts?.setLanguage(Locale.CHINA)
                    ttsReady = true
                } catch (_: Exception) {}
            }
        }
    }

    // ---- 正计时到达设定时长 ----
    private fun onCountUpAlert() {
        // Plays the tone and shows a toast when the engine reports that the count-up has reached
        // the configured minutes.
        playAlertTone()
        Toast.makeText(this, "⏰ 到时提醒：设定时间已到！", Toast.LENGTH_LONG).show()
    }

    private fun playAlertTone() {
        try {
            // Creates a new ToneGenerator on the alarm stream at volume 100 for each call. The 600
            // ms tone is released 700 ms later through the handler, so it can finish first.
            // Creation or playback errors are swallowed.
            val tg = ToneGenerator(AudioManager.STREAM_ALARM, 100)
            tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600)
            handler.postDelayed({
                try { tg.release() } catch (_: Exception) {}
            }, 700)
        } catch (_: Exception) {}
    }

    // ---- 计时记录列表：重命名 + 删除（带确认） ----
    private fun setupRecords() {
        // The adapter takes two callbacks, rename and delete. Delete asks for confirmation,
        // removes the row by id and reloads the list from the database.
        adapter = RecordAdapter(
            { record -> showRenameDialog(record) },
            { record ->
                AlertDialog.Builder(this)
                    .setTitle("删除记录")
                    .setMessage("确定删除「${record.name}」这条计时记录吗？")
                    .setPositiveButton("删除") { _, _ ->
                        db.delete(record.id)
                        loadRecords()
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
        )
        val rv = findViewById<RecyclerView>(R.id.rvRecords)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // Clearing also asks for confirmation and then reloads the now-empty list.
        findViewById<Button>(R.id.btnClearRecords).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("清空记录")
                .setMessage("确定清空全部计时记录吗？此操作不可恢复。")
                .setPositiveButton("清空") { _, _ ->
                    db.clear()
                    loadRecords()
                }
                .setNegativeButton("取消", null)
                .show()
        }
        loadRecords()
    }

    private fun loadRecords() {
        // Reloads the full list each time and toggles the empty hint from the same result.
        val list = db.queryAll()
        adapter.submit(list)
        tvRecordEmpty.visibility = if (list.isEmpty())
            android.view.View.VISIBLE else android.view.View.GONE
    }

    // ---- 权限横幅 ----
    private fun setupPermissionBanner() {
        // Opens the system overlay-permission screen for this package. The banner is hidden again
        // in onResume through refreshPermissionUI.
        findViewById<Button>(R.id.btnGoPermission).setOnClickListener {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        }
    }

    /**
     * Before API 23 the overlay permission is granted at install, so the runtime check is skipped.
     */
    private fun canDrawOverlay(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)

    /**
     * Hides the permission banner once overlay permission exists, and labels the toggle from
     * FloatService.isRunning().
     */
    private fun refreshPermissionUI() {
        layoutPermission.visibility =
            if (canDrawOverlay()) android.view.View.GONE else android.view.View.VISIBLE
        val btn = findViewById<Button>(R.id.btnFloatToggle)
        btn.text = if (FloatService.isRunning()) "关闭悬浮球" else "开启悬浮球"
    }

    /**
     * Stops the service if it is running. Otherwise it sends the user to overlay settings when
     * permission is missing, or starts the service, as a foreground service on API 26 and above.
     */
    private fun toggleFloatBall() {
        if (FloatService.isRunning()) {
            stopService(Intent(this, FloatService::class.java))
        } else {
            if (!canDrawOverlay()) {
                Toast.makeText(this, "请先开启悬浮窗权限", Toast.LENGTH_SHORT).show()
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                )
                return
            }
            val i = Intent(this, FloatService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i)
            } else {
                startService(i)
            }
        }
        // Waits 300 ms so FloatService.isRunning() can reflect the start or stop before the button
        // label is redrawn.
        handler.postDelayed({ refreshPermissionUI() }, 300)
    }

    // ---- 计时结束收口 ----
    private fun onTimerFinished() {
        // Called when the engine reports completion. It plays the alarm and speech, then either
        // saves directly, shows the name dialog if the screen is visible, or stores the seconds
        // and relaunches this activity.
        refreshControlButtons()
        // The recorded length comes from the countdown total, so a 5-minute countdown is saved as
        // 300 s.
        val seconds = TimerEngine.countdownTotalMs / 1000
        AlarmPlayer.play(this)
        speak("时间到，计时结束")
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (sp.getBoolean(KEY_ASK_NAME, true)) {
            if (isForeground) {
                showNameDialog(seconds)
            } else {
                // Stored before startActivity. Whichever of handleNameDialogIntent and onResume
                // runs first on this instance shows the dialog and resets the value to -1, so the
                // other does not show it again.
                pendingFinishSeconds = seconds
                val i = Intent(this, MainActivity::class.java).apply {
                    putExtra(EXTRA_SHOW_NAME_DIALOG, true)
                    // SINGLE_TOP reuses the instance already on top of the task, which then gets
                    // the extra through onNewIntent instead of a second copy being created.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(i)
            }
        } else {
            saveRecord(defaultRecordName(), seconds)
        }
    }

    /**
     * Cannot be cancelled, so the user must pick Save or Skip, and both save a record. Skip uses
     * the time-based default name, and Save with a blank field uses "未命名项目".
     */
    private fun showNameDialog(seconds: Long) {
        val view = layoutInflater.inflate(R.layout.dialog_name, null)
        val edit = view.findViewById<EditText>(R.id.editProjectName)
        AlertDialog.Builder(this)
            .setTitle("计时结束，给它起个名字吧")
            .setView(view)
            .setPositiveButton("保存") { _, _ ->
                val name =
                    edit.text.toString().trim().ifEmpty { "未命名项目" }
                saveRecord(name, seconds)
            }
            .setNegativeButton("跳过") { _, _ ->
                saveRecord(defaultRecordName(), seconds)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Saves the engine's current mode and the wall-clock save time together with the name and
     * seconds, then refreshes the list.
     */
    private fun saveRecord(name: String, seconds: Long) {
        db.insert(
            TimerRecord(
                0L,
                name,
                TimerEngine.mode,
                seconds,
                System.currentTimeMillis()
            )
        )
        loadRecords()
        Toast.makeText(this, "已保存记录：$name", Toast.LENGTH_SHORT).show()
    }

    // ---- 重命名记录 ----
    private fun showRenameDialog(record: TimerRecord) {
        // Reuses the naming layout. The existing name is prefilled with the cursor at its end.
        val view = layoutInflater.inflate(R.layout.dialog_name, null)
        val edit = view.findViewById<EditText>(R.id.editProjectName)
        edit.setText(record.name)
        edit.setSelection(record.name.length)
        AlertDialog.Builder(this)
            .setTitle("重命名记录")
            .setView(view)
            .setPositiveButton("保存") { _, _ ->
                val name = edit.text.toString().trim()
                // Unlike the finish dialog, an empty name is refused with a toast and the record
                // stays unchanged.
                if (name.isEmpty()) {
                    Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show()
                } else {
                    db.updateName(record.id, name)
                    loadRecords()
                    Toast.makeText(this, "已重命名为：$name", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

        // ---- 推广分享 ----
    private fun showShareDialog() {
        val regUrl = "https://timer-site.example/login"

        val desktopText = buildString {
            append("🏆 阶梯奖励 · 大使招募\n")
            append("● 邀请1人 → 推广大使 · 开盲盒\n")
            append("● 邀请5人 → 精英级大使 · 开盲盒\n")
            append("● 邀请10人 → 骨灰级大使 · 开盲盒\n")
            append("● 邀请20人 → 项目合伙人 · ¥999扫码加入\n")
            append("🎁 盲盒福利后期公布 · 满20人扫码支付¥999加入项目合伙人（利益详情咨询站长）\n")
            append("📌 新用户须通过你的推广链接或邀请码注册才计入你名下，否则算网站自然获客\n")
            append("🪪 注册账号后完成实名认证即可参与推广\n")
            append("👥 推广微信群二维码见官网 timer-site.example 弹窗（后台统一设置）\n\n")
            append("👑 VIP专属权益\n")
            append("🌈 2027科技风专属主题皮肤\n")
            append("☁️ 计时数据云同步（多设备）\n")
            append("🔔 自定义提醒音效上传\n")
            append("📋 无限计次记录保存\n")
            append("📤 记录一键导出 Excel/PDF\n")
            append("📈 番茄钟专注效率统计图表\n\n")
            append("我的专属邀请码：注册实名后自动生成\n")
            append("🌐 www.timer-site.example | 微信：timer_demo_wx")
        }

        // create() followed by show() is used instead of builder.show(), so the dialog reference
        // is available for restyling the message view afterwards.
        val dialog = AlertDialog.Builder(this)
            .setTitle("🎁 推广有惊喜 · 大使招募")
            .setMessage(desktopText)
            .setPositiveButton("📋 复制注册入口") { _, _ ->
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                cm.setPrimaryClip(android.content.ClipData.newPlainText("注册入口", regUrl))
                Toast.makeText(this, "注册入口已复制，注册+实名后自动生成专属邀请码", Toast.LENGTH_LONG).show()
            }
            .setNeutralButton("🔗 复制分享文案") { _, _ ->
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                val shareText = "🎁 我在用「悬浮计时器」，2027科技风超好用！注册并完成实名认证即可获得你的专属邀请码，邀请好友双方都有奖励：\n$regUrl"
                cm.setPrimaryClip(android.content.ClipData.newPlainText("分享文案", shareText))
                Toast.makeText(this, "分享文案已复制，快去微信/QQ发给好友吧", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("关闭", null)
            .create()
        dialog.show()
        // The message view exists only after show(), so the styling comes afterwards. ?.let skips
        // it if no such view is found.
        val msgView = dialog.findViewById<TextView>(android.R.id.message)
        msgView?.let { tv ->
            tv.setTextColor(0xFFE0E0F0.toInt())
            tv.textSize = 13f
            tv.setLineSpacing(4f, 1f)
        }
    }
    /**
     * Runs the same three handlers as onCreate. This is how an already-open instance receives
     * dialog requests sent with SINGLE_TOP.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNameDialogIntent(intent)
        handleStopIntent(intent)
        handleShareIntent(intent)
    }

    /**
     * Each handler checks and removes only its own extra, so an intent carrying several flags
     * opens several dialogs in order.
     */
    private fun handleShareIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.getBooleanExtra(EXTRA_SHOW_SHARE_DIALOG, false)) {
            intent.removeExtra(EXTRA_SHOW_SHARE_DIALOG)
            showShareDialog()
        }
    }

    private fun handleNameDialogIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.getBooleanExtra(EXTRA_SHOW_NAME_DIALOG, false)) {
            intent.removeExtra(EXTRA_SHOW_NAME_DIALOG)
            // Prefers the seconds saved by onTimerFinished. With none pending, as on a new
            // instance, it falls back to the countdown total.
            val seconds = if (pendingFinishSeconds > 0) pendingFinishSeconds
            else TimerEngine.countdownTotalMs / 1000
            pendingFinishSeconds = -1L
            showNameDialog(seconds)
        }
    }

    // 悬浮球停止后由 MainActivity 收口（触发命名弹窗）
    private fun handleStopIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.getBooleanExtra(EXTRA_SHOW_STOP_DIALOG, false)) {
            intent.removeExtra(EXTRA_SHOW_STOP_DIALOG)
            // Takes the companion value once and resets it to -1, so repeated handling passes -1,
            // which offerSaveAfterStop ignores.
            val seconds = pendingStopSeconds
            pendingStopSeconds = -1L
            refreshControlButtons()
            offerSaveAfterStop(seconds)
        }
    }

    /**
     * Marks the screen as foreground for onTimerFinished and restarts the clock. It refreshes the
     * permission state, buttons, time and records that may have changed while away, then shows any
     * name dialog deferred by a background finish.
     */
    override fun onResume() {
        super.onResume()
        isForeground = true
        handler.post(clockLoop)
        refreshPermissionUI()
        refreshControlButtons()
        tvBigTime.text = TimerEngine.format(TimerEngine.displayMs)
        loadRecords()
        if (pendingFinishSeconds > 0) {
            showNameDialog(pendingFinishSeconds)
            pendingFinishSeconds = -1L
        }
    }

    override fun onPause() {
        super.onPause()
        // Cleared on pause, so a finish that happens while another activity is in front takes the
        // deferred path in onTimerFinished.
        isForeground = false
        handler.removeCallbacks(clockLoop)
    }

    override fun onDestroy() {
        // Detaches the engine callbacks so the shared engine stops calling into this activity. It
        // stops AlarmPlayer and TTS, and unregisters the receiver, ignoring the exception thrown
        // if it was not registered.
        TimerEngine.removeListeners()
        TimerEngine.onAlert = null
        TimerEngine.onPreAlert = null
        AlarmPlayer.stop()
        // 释放 TTS
        try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
        tts = null
        ttsReady = false
        handler.removeCallbacks(clockLoop)
        try {
            unregisterReceiver(exitReceiver)
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    /**
     * The request runs on a new thread because network access on the main thread throws on
     * Android. Any network or JSON error ends the check silently.
     */
    private fun checkUpdate() {
        Thread {
            try {
                val conn = java.net.URL(VERSION_CHECK_URL).openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 5000; conn.readTimeout = 5000
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = org.json.JSONObject(text)
                conn.disconnect()
                // Without an "android" object the thread ends with no dialog.
                val android = json.optJSONObject("android") ?: return@Thread
                val remote = android.optInt("versionCode", 0)
                // The remote versionCode is compared with the fixed value 8: 9 shows the update
                // dialog and 8 does not.
                if (remote > 8) {
                    val vn = android.optString("versionName", "?")
                    val log = android.optString("updateLog", "")
                    val url = android.optString("downloadUrl", "")
                    runOnUiThread { showUpdateDialog(vn, log, url) }
                }
            } catch (_: Exception) {}
        }.start()
    }

    /**
     * Cannot be cancelled, so only "立即下载" or "稍后" closes it. A blank downloadUrl is rejected later
     * in downloadAndInstall.
     */
    private fun showUpdateDialog(versionName: String, log: String, downloadUrl: String) {
        AlertDialog.Builder(this)
            .setTitle("🎉 发现新版本 v$versionName")
            .setMessage(log)
            .setPositiveButton("立即下载") { _, _ ->
                downloadAndInstall(downloadUrl, versionName)
            }
            .setNegativeButton("稍后", null)
            .setCancelable(false)
            .show()
    }

    // ---- 广告视频（由远程 ad.json 配置控制） ----
    private fun loadAd() {
        // Shows nothing unless the config has "enabled" set to true and a non-blank "video". Title
        // and advertiser share the same placeholder default.
        Thread {
            try {
                val conn = java.net.URL(AD_CONFIG_URL).openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 6000; conn.readTimeout = 6000
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = org.json.JSONObject(text)
                conn.disconnect()
                if (!json.optBoolean("enabled", false)) return@Thread
                val video = json.optString("video", "")
                if (video.isBlank()) return@Thread
                val adTitle = json.optString("title", "广告位招租")
                val adAdvertiser = json.optString("advertiser", "广告位招租")
                val adLink = json.optString("link", "")
                val adLinkText = json.optString("linkText", "了解详情")
                runOnUiThread { showAdDialog(video, adTitle, adAdvertiser, adLink, adLinkText) }
            } catch (_: Exception) {}
        }.start()
    }

    /**
     * Playback waits until the TextureView's surface exists. That callback builds a looping
     * MediaPlayer, prepares it asynchronously and fits the view once it is prepared.
     */
    private fun showAdDialog(video: String, title: String, advertiser: String, link: String, linkText: String) {
        val view = layoutInflater.inflate(R.layout.dialog_ad, null)
        val textureView = view.findViewById<TextureView>(R.id.adVideo)
        view.findViewById<TextView>(R.id.adTitle).text = title
        view.findViewById<TextView>(R.id.adAdvertiser).text = "$advertiser · 联系微信 timer_demo_wx"

        // Anything starting with "http" is used as is. Other paths have leading slashes stripped
        // and are appended to a fixed base address.
        val url = if (video.startsWith("http")) video else "https://timer-site.example/timer/" + video.trimStart('/')
        var player: android.media.MediaPlayer? = null

        textureView.surfaceTextureListener = object : android.view.TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: android.graphics.SurfaceTexture, w: Int, h: Int) {
                try {
                    player = android.media.MediaPlayer().apply {
                        setSurface(android.view.Surface(surface))
                        setAudioStreamType(android.media.AudioManager.STREAM_MUSIC)
                        setDataSource(url)
                        isLooping = true   // 循环播放
                        setOnPreparedListener { mp ->
                            // 等比缩放：fitCenter 保持画面比例，不足留黑
                            fitCenter(textureView, mp.videoWidth, mp.videoHeight)
                            mp.start()
                        }
                        // Returning true marks the error as handled, so no completion callback
                        // follows and the dialog simply shows no video.
                        setOnErrorListener { _, _, _ -> true }
                        prepareAsync()
                    }
                } catch (_: Exception) {}
            }
            override fun onSurfaceTextureSizeChanged(surface: android.graphics.SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureDestroyed(surface: android.graphics.SurfaceTexture): Boolean {
                // Surface destruction, dialog dismissal and the close button all release the
                // player and set it to null, so a second release is skipped.
                try { player?.release() } catch (_: Exception) {}
                player = null
                return true
            }
            override fun onSurfaceTextureUpdated(surface: android.graphics.SurfaceTexture) {}
        }

        // Uses the platform AlertDialog with a transparent window background, so only the inflated
        // layout is drawn.
        val dialog = android.app.AlertDialog.Builder(this).setView(view).setCancelable(true).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setOnDismissListener { try { player?.release() } catch (_: Exception) {}; player = null }
        view.findViewById<android.view.View>(R.id.btnAdClose).setOnClickListener { try { player?.release() } catch (_: Exception) {}; player = null; dialog.dismiss() }
        // 联系文案按钮：填了链接则显示并跳转；留空则不显示
        val adLinkBtn = view.findViewById<android.widget.Button>(R.id.btnAdLink)
        // With a blank link no text or click handler is set on the button.
        if (link.isNotBlank()) {
            adLinkBtn.text = linkText
            adLinkBtn.visibility = android.view.View.VISIBLE
            adLinkBtn.setOnClickListener {
                startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link)))
            }
        }
        dialog.show()
    }

    // 按 fitCenter 缩放矩阵居中：不拉伸不裁剪，不足部分黑条
    private fun fitCenter(tv: android.view.TextureView, vw: Int, vh: Int) {
        // Zero sizes are rejected to avoid dividing by zero, whether the video size is unknown or
        // the view is not yet laid out.
        if (vw <= 0 || vh <= 0) return
        val vwf = tv.width.toFloat(); val vhf = tv.height.toFloat()
        if (vwf <= 0f || vhf <= 0f) return
        // TextureView stretches video to fill the view, so the matrix scales each axis back to the
        // aspect-preserving size around the centre. For a 1000×1000 view and 1920×1080 video:
        // scale is 0.5208, the x factor is 1.0 and the y factor is 0.5625, giving a centred
        // 1000×562.5 picture.
        val scale = minOf(vwf / vw, vhf / vh)
        val m = android.graphics.Matrix()
        m.setScale((vw * scale) / vwf, (vh * scale) / vhf, vwf / 2f, vhf / 2f)
        tv.setTransform(m)
    }

    /**
     * Queues the download with DownloadManager into the app's external Downloads folder under a
     * fixed file name. It installs only after the completion broadcast for this download id
     * arrives.
     */
    private fun downloadAndInstall(url: String, versionName: String) {
        if (url.isBlank()) { Toast.makeText(this, "下载地址无效", Toast.LENGTH_SHORT).show(); return }
        val req = android.app.DownloadManager.Request(android.net.Uri.parse(url))
            .setTitle("悬浮计时器 v$versionName")
            .setDescription("正在下载新版本...")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "FloatTimer_update.apk")
        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager

        // The returned id is captured by the receiver below to pick out this download's
        // completion.
        val downloadId = dm.enqueue(req)

        Toast.makeText(this, "开始下载新版本...", Toast.LENGTH_LONG).show()

        // 下载完成广播到达后触发安装
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(c: Context, i: android.content.Intent) {
                // The completion broadcast is sent for every download, so other ids are ignored.
                // On the first match the receiver unregisters itself before checking the file.
                val id = i.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                if (id == downloadId) {
                    try { applicationContext.unregisterReceiver(this) } catch (_: Exception) {}
                    val file = java.io.File(
                        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        "FloatTimer_update.apk"
                    )
                    // Installs only when the file exists and its archive package name equals this
                    // app's; anything else shows the failure toast.
                    if (file.exists() && isPackageOfThisApp(file)) {
                        installApk(file)
                    } else {
                        Toast.makeText(c, "下载失败，请重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // Registered on the application, so that it outlives this screen until the download
        // completes; exported, because the download process sends the broadcast.
        ContextCompat.registerReceiver(
            applicationContext, receiver,
            IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    // 只安装本应用自身的安装包：包名一致时，系统会要求签名与已安装版本相同
    private fun isPackageOfThisApp(file: java.io.File): Boolean {
        // Both a parse exception and a null result from getPackageArchiveInfo count as not
        // matching.
        val info = try {
            packageManager.getPackageArchiveInfo(file.path, 0)
        } catch (_: Exception) {
            null
        } ?: return false
        return info.packageName == packageName
    }

    private fun installApk(file: java.io.File) {
        val uri = androidx.core.content.FileProvider.getUriForFile(
            this, "${packageName}.fileprovider", file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }
}
