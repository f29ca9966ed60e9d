/*
 * Base for the Robolectric tests. Before each test it returns the shared TimerEngine to idle
 * count-up with a 300 s countdown and 25/5 pomodoro, and resets MainActivity.pendingStopSeconds to
 * -1. After each test it takes every activity it launched down to destroyed, then stops the
 * engine. Its getters read current state each time: preferences, database rows, the latest toast
 * or dialog, and spoken text. Its helpers click, type and move the paused main looper, so work the
 * app posts runs only when a test advances time.
 */
package com.zenralia.floattimer

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Shared set-up and steps: the engine is one object for the whole JVM, so every test starts it idle. */
abstract class AppTest {
    /**
     * These are getters, not stored values, so each read reflects the state at that moment.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
    /**
     * Each read opens a new helper, queries and closes it with use. A list read earlier does not
     * change after later actions.
     */
    val records get() = TimerDbHelper(app).use { it.queryAll() }
    val toast: String? get() = ShadowToast.getTextOfLatestToast()
    /**
     * The cast fails if the newest dialog is not an AlertDialog. SiteTest reads the ad dialog as a
     * plain Dialog for this reason.
     */
    val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Holds every controller launch creates, so closeActivities can reach each of them.
     */
    private val controllers = arrayListOf<ActivityController<MainActivity>>()

    @Before
    fun resetEngine() {
        TimerEngine.stop()
        TimerEngine.setMode(TimerEngine.MODE_COUNT_UP)
        TimerEngine.setCountdownSeconds(300)
        TimerEngine.setPomodoroMinutes(25, 5)
        MainActivity.pendingStopSeconds = -1L
    }

    @After
    fun closeActivities() {
        // Only activities not yet destroyed go through pause, stop and destroy. An activity the
        // app finished itself is skipped.
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // The engine is stopped after the activities, so a timer left running cannot carry into
        // the next test.
        TimerEngine.stop()
    }

    /** Starts MainActivity the way the launcher does, up to resumed. */
    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        controllers.add(controller)
        // setup drives the activity through create, start, resume and visible before returning it.
        return controller.setup().get()
    }

    /** Plays the host's part in TextToSpeech: its engine reports that it is ready. */
    fun ttsReady() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    /**
     * Reads from the TextToSpeech created last. After a second launch it therefore refers to that
     * newer instance.
     */
    val spoken: String? get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    /**
     * Robolectric's main looper is paused, so time moves only here. idleFor runs every task due
     * within the span. advance(0) runs only what is already due.
     */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * advance(0) lets work posted by the click run before the test asserts.
     */
    fun Activity.click(id: Int) { findViewById<TextView>(id).performClick(); advance(0) }
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    fun Dialog.type(id: Int, value: String) = findViewById<EditText>(id)!!.setText(value)
    fun Dialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * As with click, advance(0) runs what the button posted.
     */
    fun AlertDialog.press(which: Int) { getButton(which).performClick(); advance(0) }

    /** Runs the timer of the shown screen for a while, then presses ■ stop. */
    fun MainActivity.runAndStop(ms: Long) {
        click(R.id.btnStartPause); advance(ms); click(R.id.btnStop)
    }
}
