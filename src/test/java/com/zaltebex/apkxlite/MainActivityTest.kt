/*
 * Exercises MainActivity through its views: the loaded list, the storage permission flow, the
 * system-apps switch, the search filter with its empty view, single and all-apps extraction with
 * their dialogs, and the help dialog. Apps come from AppTest.install. rowNames waits until the
 * RecyclerView shows the expected count before any names are read, so each assertion sees the list
 * after loading ends. This app's own package is listed too, and by its label it sorts before these
 * test apps.
 */
package com.zaltebex.apkxlite

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    /**
     * The request code the activity is expected to use when it asks for storage permission.
     */
    private val WRITE_STORAGE_RC = 110

    @Test
    fun listsUserAppsSortedByNameWithVersionAndSize() {
        install("Zeta", "com.example.zeta", "2.1")
        install("Alpha", "com.example.alpha", "v3")
        install("Settings", "com.example.settings", system = true)
        val activity = startMain()

        // System apps are off at start, so Settings is missing, and the rest are sorted by name.
        assertEquals(listOf("APK Extractor Lite", "Alpha", "Zeta"), rowNames(activity, 3))
        val rv = activity.findViewById<RecyclerView>(R.id.app_rv)
        // A version name that already starts with v is shown as is, while 2.1 below is shown with
        // a v prefix.
        assertEquals("v3", rv.getChildAt(1).findViewById<TextView>(R.id.app_version_tv).text)
        val zeta = rv.getChildAt(2)
        assertEquals("v2.1", zeta.findViewById<TextView>(R.id.app_version_tv).text)
        val kb = linkedApk.length() / 1024
        assertEquals("Size: $kb KB", zeta.findViewById<TextView>(R.id.app_size_tv).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.apps_loading_view).visibility)
        // Once loading ends, the counter reads loaded over total, here three of three.
        assertEquals("3/3", activity.findViewById<TextView>(R.id.apps_progress_count).text)
    }

    @Test
    fun asksForStoragePermissionAgainAfterARefusalAndLoadsOnGrant() {
        install("Alpha", "com.example.alpha")
        // Without the grant, the permission view is shown and a request goes out with the code
        // above.
        val activity = startMain(grant = false)
        val permissionView = activity.findViewById<View>(R.id.permission_view)
        assertEquals(View.VISIBLE, permissionView.visibility)
        assertEquals(WRITE_STORAGE_RC, shadowOf(activity).lastRequestedPermission.requestCode)

        // A denial keeps the permission view and shows the grant button, and a click on it sends a
        // new request.
        activity.onRequestPermissionsResult(WRITE_STORAGE_RC, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_DENIED))
        assertEquals(View.VISIBLE, permissionView.visibility)
        val grantButton = activity.findViewById<View>(R.id.grant_permission_btn)
        assertEquals(View.VISIBLE, grantButton.visibility)
        val firstRequest = shadowOf(activity).lastRequestedPermission
        grantButton.performClick()
        assertNotSame(firstRequest, shadowOf(activity).lastRequestedPermission)

        // The grant must be in place before the result is reported, since the list then loads and
        // the permission view hides.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(WRITE_STORAGE_RC, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED))
        assertEquals(listOf("APK Extractor Lite", "Alpha"), rowNames(activity, 2))
        assertEquals(View.GONE, permissionView.visibility)
    }

    @Test
    fun systemAppsSwitchAddsAndDropsSystemApps() {
        install("Alpha", "com.example.alpha")
        install("Settings", "com.example.settings", system = true)
        val activity = startMain()
        rowNames(activity, 2)
        val switch = activity.findViewById<View>(R.id.systems_apps_switch)

        // Each click toggles system apps on or off and reloads the list.
        switch.performClick()
        assertEquals(listOf("APK Extractor Lite", "Alpha", "Settings"), rowNames(activity, 3))
        switch.performClick()
        assertEquals(listOf("APK Extractor Lite", "Alpha"), rowNames(activity, 2))
    }

    @Test
    @Config(qualifiers = "h640dp") // room for four rows under the search bar
    fun searchFiltersByNameInAnyCaseAndShowsTheEmptyView() {
        install("Alpha", "com.example.alpha")
        install("Gamma", "com.example.gamma")
        install("Beta", "com.example.beta", system = true)
        val activity = startMain()
        rowNames(activity, 3)
        val toolbar = activity.findViewById<Toolbar>(R.id.main_toolbar)
        val search = toolbar.menu.findItem(R.id.menu_searchBar).actionView as SearchView

        // Search matches part of the name in any case, so AMM finds only Gamma.
        search.setQuery("AMM", false)
        assertEquals(listOf("Gamma"), rowNames(activity, 1))
        search.setQuery("nothing", false)
        // With no match, the permission view is reused to show the no-app text, and the grant
        // button stays hidden.
        waitUntil { activity.findViewById<View>(R.id.permission_view).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.no_app_found), activity.findViewById<TextView>(R.id.empty_view_tv).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.grant_permission_btn).visibility)
        // An empty query brings back the full list and hides that view again.
        search.setQuery("", false)
        assertEquals(listOf("APK Extractor Lite", "Alpha", "Gamma"), rowNames(activity, 3))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.permission_view).visibility)
        // A list loaded after the search is cleared shows in full.
        activity.findViewById<View>(R.id.systems_apps_switch).performClick()
        // Beta is a system app, so it shows only after the switch, and the list is sorted by name.
        assertEquals(listOf("APK Extractor Lite", "Alpha", "Beta", "Gamma"), rowNames(activity, 4))
    }

    @Test
    fun extractsTheApkOfARowOnceAndThenSaysItIsAlreadyExtracted() {
        val apk = install("Alpha", "com.example.alpha", "1.2", 12)
        val activity = startMain()
        rowNames(activity, 2)
        val button = activity.findViewById<RecyclerView>(R.id.app_rv).getChildAt(1).findViewById<View>(R.id.extract_apk_btn)

        button.performClick()
        // A loading dialog stays up while the APK is copied and closes once it is done, followed
        // by the completion toast.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Extracting APK...", dialog.findViewById<TextView>(R.id.loading_tv).text)
        assertTrue(dialog.isShowing)
        waitUntil { !dialog.isShowing }
        assertEquals(activity.getString(R.string.extraction_complete), ShadowToast.getTextOfLatestToast())
        val extracted = File(extractionFolder(), "Alpha_v12_1.2.apk")
        assertArrayEquals(apk.readBytes(), extracted.readBytes())

        button.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "APK Already Extracted!" }
    }

    @Test
    fun helpShowsTheExtractionFolder() {
        val activity = startMain()
        shadowOf(activity).clickMenuItem(R.id.menu_help)
        val path = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.storage_path).text.toString()
        // The help dialog shows the path of the extraction folder under external storage.
        assertEquals(extractionFolder().path, path)
    }

    @Test
    fun extractsAllListedAppsAfterConfirmation() {
        val alpha = install("Alpha", "com.example.alpha", "1.0", 1)
        val beta = install("Beta", "com.example.beta", "2.0", 2)
        val activity = startMain()
        rowNames(activity, 3)

        // Select all first asks for confirmation. Declining leaves only the icons folder, so no
        // APK was written.
        shadowOf(activity).clickMenuItem(R.id.menu_select_all)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(listOf("icons"), extractionFolder().list()!!.toList())

        // A file at Alpha's target name makes its extraction fail, while the other apps still run.
        alpha.copyTo(File(extractionFolder(), "Alpha_v1_1.0.apk"))
        shadowOf(activity).clickMenuItem(R.id.menu_select_all)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The progress dialog is kept on the activity, so the test waits for it to open and then
        // to close.
        val progress = activity.multipleExtractionDialog!!
        waitUntil { progress.isShowing }
        waitUntil { !progress.isShowing }
        // The text ends at 3/3 for the three listed apps, and the completion toast still shows
        // although Alpha failed.
        assertEquals("Extracting 3/3", progress.findViewById<TextView>(R.id.loading_tv)!!.text)
        assertEquals(activity.getString(R.string.extraction_complete), ShadowToast.getTextOfLatestToast())
        assertArrayEquals(beta.readBytes(), File(extractionFolder(), "Beta_v2_2.0.apk").readBytes())
        assertEquals(4, extractionFolder().list()!!.size) // icons, Alpha's and the two new APKs
    }
}
