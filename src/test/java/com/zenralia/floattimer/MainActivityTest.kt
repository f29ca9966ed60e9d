package com.zenralia.floattimer

import android.Manifest
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    @Test
    fun launcherIntentShowsMainScreenWithTickingClock() {
        val activity = launch()
        assertEquals("00:00", activity.findViewById<TextView>(R.id.tvBigTime).text.toString())
        val clock = activity.findViewById<TextView>(R.id.tvClock)
        clock.text = ""
        advance(1000)
        assertTrue(clock.text.toString().matches(Regex("当前时间 \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvRecordEmpty).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutPermission).visibility)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }
}
