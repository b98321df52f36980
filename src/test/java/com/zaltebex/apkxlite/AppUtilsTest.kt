/*
 * Checks AppUtils against packages installed in Robolectric's package manager, each backed by a
 * real APK file: listing apps, extracting one or many APKs into the extraction folder, saving
 * icons, reading an APK file and handing an APK to the installer. Each test installs its own
 * packages and calls setUpAppDirectories where extraction needs the folder. It then compares the
 * returned Resource values or the emitted flow items, and their order is part of what is checked.
 */
package com.zaltebex.apkxlite

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import com.zaltebex.apkxlite.models.App
import com.zaltebex.apkxlite.utils.AppUtils
import com.zaltebex.apkxlite.utils.Resource
import java.io.File
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest : AppTest() {
    /**
     * Lazy, so AppUtils is built from the application only when a test first uses it.
     */
    private val utils by lazy { AppUtils(app) }

    /** The installed test apps, as getInstalledApps gives them, by name. */
    private fun testApps(): ArrayList<App> = runBlocking { utils.getInstalledApps(false) }
        .filter { it.packageName.startsWith("com.example") }.sortedBy { it.appName }.toCollection(ArrayList())

    @Test
    fun listsInstalledAppsWithOrWithoutSystemAppsAndTheLauncherActivities() {
        install("Alpha", "com.example.alpha")
        install("Settings", "com.example.settings", system = true)
        val launcher = addLauncher("com.example.alpha")

        // The system package is left out when system apps are not asked for, and testApps also
        // drops this app's own package.
        assertEquals(listOf("com.example.alpha"), testApps().map { it.packageName })
        assertTrue(runBlocking { utils.getInstalledApps(true) }.any { it.packageName == "com.example.settings" })
        // getAllApps gives resolve infos. Turning each into a component lets the launcher added
        // above be found among them.
        val launchers = runBlocking { utils.getAllApps() }.map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
        assertTrue(launcher in launchers)
    }

    @Test
    fun extractApkCopiesOnceThenReturnsTheError() {
        val apk = install("Alpha", "com.example.alpha", "1.2", 12)
        // The folder must exist before extractApk writes into it.
        utils.setUpAppDirectories()
        val alpha = testApps().single()

        assertEquals(Resource.success(app.getString(R.string.extraction_complete)), runBlocking { utils.extractApk(alpha) })
        // The copy is named name_v{versionCode}_{versionName}.apk, which here gives Alpha, 12 and
        // 1.2, and it holds the installed APK's bytes.
        assertArrayEquals(apk.readBytes(), File(extractionFolder(), "Alpha_v12_1.2.apk").readBytes())
        // The second call finds the file already there and returns this error instead of copying
        // again.
        assertEquals(Resource.error("APK Already Extracted!"), runBlocking { utils.extractApk(alpha) })
    }

    @Test
    fun extractMultipleApksEmitsEachAppsProgressThenItsOutcome() {
        val alpha = install("Alpha", "com.example.alpha", "1.0", 1)
        install("Beta", "com.example.beta", "2.0", 2)
        utils.setUpAppDirectories()
        // Placing a file at Alpha's target name makes its extraction fail, while Beta's still
        // runs.
        alpha.copyTo(File(extractionFolder(), "Alpha_v1_1.0.apk"))

        val results = runBlocking { utils.extractMultipleApks(testApps(), false).toList() }
        // Each app first gives loading with its 1-based position, then its own success or error.
        // Alpha's error does not stop Beta.
        assertEquals(listOf(Resource.loading(1), Resource.error("Alpha Already Extracted!"),
            Resource.loading(2), Resource.success("Beta Extracted")), results)
        assertTrue(File(extractionFolder(), "Beta_v2_2.0.apk").exists())
    }

    @Test
    fun saveMultipleIconsMakesTheMissingFolderFirstThenSavesPngs() {
        install("Alpha", "com.example.alpha", "1.2")
        val apps = testApps()

        // Without setUpAppDirectories, the first call's only item reports the missing icons
        // folder. The second call succeeds with no setup in between.
        assertEquals(listOf(Resource.error("Icons folder has not been created - Try again!")),
            runBlocking { utils.saveMultipleIcons(apps).toList() })
        assertEquals(listOf(Resource.success("Alpha's icon saved"), Resource.loading(1)),
            runBlocking { utils.saveMultipleIcons(apps).toList() })
        // An icon is named by the package name and version name joined with no separator:
        // com.example.alpha plus 1.2.
        val png = File(extractionFolder(), "icons/com.example.alpha1.2.png").readBytes()
        // Bytes 1 to 3 of the PNG signature read PNG, so the icon was written in that format.
        assertEquals("PNG", String(png, 1, 3))
    }

    @Test
    fun getApkInfoReadsAnApkAndGivesNullForAnyOtherFile() {
        val apk = linkedApk.copyTo(File(app.cacheDir, "downloaded.apk"))
        // A plain file path is enough, and the info's sourceDir is set to that path.
        val info = utils.getApkInfo(apk.path)!!
        assertEquals(app.packageName, info.packageName)
        assertEquals(apk.path, info.sourceDir)

        val text = File(app.cacheDir, "notes.txt").apply { writeText("no apk") }
        // A file that does not parse as an APK gives null rather than an exception.
        assertNull(utils.getApkInfo(text.path))
    }

    @Test
    fun installAppOpensTheApkThroughTheFileProviderAndCanDeleteIt() {
        // An activity context is used so the started intent can be read back from its shadow.
        val activity = start(Robolectric.buildActivity(Activity::class.java))
        val utils = AppUtils(activity)
        utils.setUpAppDirectories()
        val apk = install("Alpha", "com.example.alpha").copyTo(File(extractionFolder(), "Alpha.apk"))

        // The intent carries a content URI under the package's .provider authority, and andDelete
        // removes the APK file.
        utils.installApp(apk, andDelete = true)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("${app.packageName}.provider", intent.data!!.authority)
        assertFalse(apk.exists())
    }
}
