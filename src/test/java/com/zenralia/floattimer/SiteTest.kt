/*
 * Runs the app's update check and ad dialog against TimerSite, which serves JSON and files from a
 * temporary directory under timer/. Each test writes the JSON it needs before launching. waitFor
 * then pumps the main looper while the app's background fetch runs, until a dialog appears or 5 s
 * pass. The update test also stands in for the download: it copies a file to the expected path and
 * sends the completion broadcast itself.
 */
package com.zenralia.floattimer

import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Environment
import android.view.TextureView
import android.view.View
import androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.file.Files

/** The update check and the ad dialog, against the site stand-in under stubs/. */
@RunWith(RobolectricTestRunner::class)
class SiteTest : AppTest() {
    /**
     * JUnit creates a new instance for each test, so each test gets its own directory.
     */
    private val root = Files.createTempDirectory("timer-site").toFile()
    private lateinit var site: TimerSite

    @Before
    fun startSite() {
        File(root, "timer").mkdirs()
        // The server is given the JVM trust store named by javax.net.ssl.trustStore.
        site = TimerSite(root, File(System.getProperty("javax.net.ssl.trustStore")), "changeit").start()
    }

    @After
    fun stopSite() { site.stop(); root.deleteRecursively() }

    private fun serve(name: String, json: String) = File(root, "timer/$name").writeText(json)

    /** Lets the main looper run while the app's network thread fetches, until [done] or 5 s. */
    private fun waitFor(done: () -> Boolean): Boolean {
        // Looper time is simulated but the fetch runs on a real thread. Each round therefore also
        // sleeps 50 ms of real time, for at most 100 rounds.
        repeat(100) { advance(100); if (done()) return true; Thread.sleep(50) }
        return false
    }
    private val latest: Dialog? get() = ShadowDialog.getLatestDialog()

    private fun offerUpdate(versionCode: Int, url: String): MainActivity {
        // Per these tests, versionCode 9 leads to an offer and 8 does not.
        serve("version.json", """{"android":{"versionCode":$versionCode,"versionName":"1.0.9","updateLog":"修复计时","downloadUrl":"$url"}}""")
        return launch()
    }

    @Test
    fun newerVersionDownloadsAndInstallsOnlyThisAppsPackage() {
        val url = "https://timer-site.example/timer/FloatTimer.apk"
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FloatTimer_update.apk")
        // Two rounds with download ids 0 and 1. The first copies a file that is not a package, and
        // the second copies the packaged resources. Only one install intent is expected across
        // both.
        for ((id, file) in listOf(0L to File("pom.xml"), 1L to File("target/resources.ap_"))) {
            val dm = offerUpdate(9, url).getSystemService(DownloadManager::class.java)
            assertTrue(waitFor { latest != null })
            assertEquals("🎉 发现新版本 v1.0.9", dialog.text(androidx.appcompat.R.id.alertTitle))
            assertEquals("修复计时", dialog.text(android.R.id.message))
            dialog.press(BUTTON_POSITIVE)
            assertEquals(url, shadowOf(shadowOf(dm).getRequest(id)).uri.toString())
            // The download process sends the completion, so the receiver must take broadcasts from outside.
            val done = shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
            assertEquals(Context.RECEIVER_EXPORTED, done.flags and Context.RECEIVER_EXPORTED)
            // No real download runs, so the test places the file where the app looks for it.
            file.copyTo(apk, overwrite = true)
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(app.packageName))
            advance(0)
            // Clearing dialogs lets the next round's waitFor see only its own new dialog.
            ShadowDialog.reset()
        }
        assertTrue(ShadowToast.showedToast("下载失败，请重试"))
        // Exactly one ACTION_VIEW intent must have been started across both rounds.
        val install = generateSequence { shadowOf(app).nextStartedActivity }.single { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        // The package is handed over as a content URI from the app's FileProvider.
        assertEquals("content://com.zenralia.floattimer.fileprovider/downloads/FloatTimer_update.apk", install.dataString)
    }

    @Test
    fun blankDownloadUrlIsRefused() {
        // A URL made only of a space is refused when the user tries to download.
        offerUpdate(9, " ")
        assertTrue(waitFor { latest != null })
        dialog.press(BUTTON_POSITIVE)
        assertEquals("下载地址无效", toast)
    }

    @Test
    fun sameVersionOrDisabledAdShowsNothing() {
        offerUpdate(8, "https://timer-site.example/timer/FloatTimer.apk")
        serve("ad.json", """{"enabled":false,"video":"ad.mp4"}""")
        // waitFor gives up after about 5 s, so false means no dialog appeared.
        assertFalse(waitFor { latest != null })
    }

    @Test
    fun enabledAdShowsItsDialogPlaysTheVideoAndLinks() {
        serve("ad.json", """{"enabled":true,"video":"/ad.mp4","title":"计时好物","advertiser":"小店","link":"https://timer-site.example/shop","linkText":"去看看"}""")
        // The relative /ad.mp4 resolves to timer/ad.mp4 on the site, and media info is registered
        // for that address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://timer-site.example/timer/ad.mp4"), ShadowMediaPlayer.MediaInfo(1000, 0))
        var player: android.media.MediaPlayer? = null
        // Keeps the player the app creates, so its state can be checked.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        launch()
        assertTrue(waitFor { latest != null })
        val ad = latest!!
        assertEquals("计时好物", ad.text(R.id.adTitle))
        assertEquals("小店 · 联系微信 timer_demo_wx", ad.text(R.id.adAdvertiser))
        val video = ad.findViewById<TextureView>(R.id.adVideo)
        // The test makes the surface available itself, and playback starts from that callback.
        video.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        advance(100)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        assertTrue(player!!.isLooping)
        val link = ad.findViewById<View>(R.id.btnAdLink)
        assertEquals(View.VISIBLE, link.visibility)
        assertEquals("去看看", ad.text(R.id.btnAdLink))
        link.performClick()
        assertEquals("https://timer-site.example/shop", shadowOf(app).nextStartedActivity.dataString)
        ad.findViewById<View>(R.id.btnAdClose).performClick()
        assertFalse(ad.isShowing)
        // Closing the dialog dismisses it and releases the player, so its state becomes END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
