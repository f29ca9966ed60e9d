package com.zenralia.floattimer

import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Shared set-up: the engine is one object for the whole JVM, so every test starts it idle. */
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    private val controllers = arrayListOf<ActivityController<MainActivity>>()

    @Before
    fun resetEngine() {
        TimerEngine.stop()
        TimerEngine.setMode(TimerEngine.MODE_COUNT_UP)
        TimerEngine.setCountdownSeconds(300)
        MainActivity.pendingStopSeconds = -1L
    }

    @After
    fun closeActivities() {
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    /** Starts MainActivity the way the launcher does, up to resumed. */
    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        controllers.add(controller)
        return controller.setup().get()
    }

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
