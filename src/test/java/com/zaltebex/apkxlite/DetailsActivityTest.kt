/*
 * Drives DetailsActivity the way a user reaches it. The main list is started and a row is tapped,
 * and the intent the main screen started is used to build the details screen, so the App extra is
 * the one the list made. Tests then check the shown fields, the buttons hidden for this app
 * itself, extraction, extract-then-uninstall, and launching an app or opening its store page.
 * Background work is awaited with waitUntil, which polls toasts, files or isFinishing.
 */
package com.zaltebex.apkxlite

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zaltebex.apkxlite.details.DetailsActivity
import com.zaltebex.apkxlite.main.MainActivity
import com.zaltebex.apkxlite.models.App
import com.zaltebex.apkxlite.utils.Constants
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailsActivityTest : AppTest() {
    /**
     * Kept so a test can read the main list again after the details screen removes an app.
     */
    private lateinit var main: MainActivity

    /** Starts the app with Alpha installed and taps the row of the given name. */
    private fun openDetails(name: String = "Alpha"): DetailsActivity {
        main = startMain()
        // There are two rows, this app and Alpha. The tapped row's index is found by its name
        // because the list is sorted by name.
        val names = rowNames(main, 2)
        main.findViewById<RecyclerView>(R.id.app_rv).getChildAt(names.indexOf(name)).performClick()
        return start(Robolectric.buildActivity(DetailsActivity::class.java, shadowOf(main).nextStartedActivity))
    }

    private fun text(activity: DetailsActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheTappedAppAndCloses() {
        install("Alpha", "com.example.alpha", "1.2", 12)
        val details = openDetails()
        val app = details.intent.getParcelableExtra<App>(Constants.EXTRA_APP)!!

        assertEquals("Alpha", text(details, R.id.details_app_name))
        assertEquals("com.example.alpha", text(details, R.id.details_app_pkgName))
        assertEquals("Version: 1.2", text(details, R.id.details_app_version))
        // The size is the APK length in whole kilobytes by integer division, with no space after
        // the colon, unlike the list row.
        assertEquals("Size:${linkedApk.length() / 1024} KB", text(details, R.id.details_app_size))
        // The install time from firstInstallTime is shown as day, short month name and year.
        assertEquals("Installed on 14 Nov 2023", text(details, R.id.details_app_installed_on))
        // The icon view shows the very Bitmap carried in the App extra.
        assertSame(app.icon, (details.findViewById<ImageView>(R.id.details_app_icon).drawable as BitmapDrawable).bitmap)
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.launch_app_btn).visibility)

        details.findViewById<View>(R.id.details_close_btn).performClick()
        assertTrue(details.isFinishing)
    }

    @Test
    fun hidesUninstallAndLaunchForThisApp() {
        install("Alpha", "com.example.alpha")
        // Opens the details of this app itself, whose uninstall and launch buttons are hidden.
        val details = openDetails("APK Extractor Lite")
        assertEquals(View.GONE, details.findViewById<View>(R.id.extract_unistall_btn).visibility)
        assertEquals(View.GONE, details.findViewById<View>(R.id.launch_app_btn).visibility)
    }

    @Test
    fun extractsOnceAndThenSaysItIsAlreadyExtracted() {
        val apk = install("Alpha", "com.example.alpha", "1.2", 12)
        val details = openDetails()

        details.findViewById<View>(R.id.extract_btn).performClick()
        // Extraction finishes in the background, so the toast is polled for rather than read at
        // once.
        waitUntil { ShadowToast.getTextOfLatestToast() == details.getString(R.string.extraction_complete) }
        assertArrayEquals(apk.readBytes(), File(extractionFolder(), "Alpha_v12_1.2.apk").readBytes())

        details.findViewById<View>(R.id.extract_btn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "APK Already Extracted!" }
    }

    @Test
    fun extractsThenUninstallsAndTheListDropsTheApp() {
        install("Alpha", "com.example.alpha", "1.2", 12)
        val details = openDetails()

        details.findViewById<View>(R.id.extract_unistall_btn).performClick()
        // The screen finishes only after the APK is written, and it then starts the uninstall
        // intent for the package URI.
        waitUntil { details.isFinishing }
        assertTrue(File(extractionFolder(), "Alpha_v12_1.2.apk").exists())
        val uninstall = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.action)
        assertEquals(Uri.parse("package:com.example.alpha"), uninstall.data)
        // Back on the main list, Alpha is gone and one row is left.
        assertEquals(listOf("APK Extractor Lite"), rowNames(main, 1))
        // A view model with its own copies of the apps drops the app the details screen held.
        val model = AppViewModel(app).apply { loadInstalledApps() }
        // Waits until both this app and Alpha are loaded.
        waitUntil { model.installedApps.value?.size == 2 }
        model.removeApp(details.intent.getParcelableExtra<App>(Constants.EXTRA_APP)!!)
        assertEquals(listOf(app.packageName), model.installedApps.value!!.map { it.packageName })
    }

    @Test
    fun uninstallsNothingWhenTheExtractionFails() {
        install("Alpha", "com.example.alpha", "1.2", 12)
        val details = openDetails()
        // A file already at the target name makes the extraction fail.
        extractionFolder().resolve("Alpha_v12_1.2.apk").writeText("old")

        details.findViewById<View>(R.id.extract_unistall_btn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "APK Already Extracted!" }
        // After the failure the screen stays open and no uninstall intent is started.
        assertFalse(details.isFinishing)
        assertNull(shadowOf(details).nextStartedActivity)
    }

    @Test
    fun launchesTheAppOrOpensItsStorePage() {
        install("Alpha", "com.example.alpha")
        val launcher = addLauncher("com.example.alpha")
        val details = openDetails()
        details.findViewById<View>(R.id.launch_app_btn).performClick()
        // With a launcher activity present, the button starts that exact component.
        assertEquals(launcher, shadowOf(details).nextStartedActivity.component)

        // Once the launcher is removed, the button falls back to the store page, whose URI is the
        // template string followed by the package name.
        shadowOf(app.packageManager).removeActivity(launcher)
        details.findViewById<View>(R.id.launch_app_btn).performClick()
        val store = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse(details.getString(R.string.app_playstore_link_template) + "com.example.alpha"), store.data)
    }
}
