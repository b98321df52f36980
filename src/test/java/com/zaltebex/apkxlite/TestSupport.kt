package com.zaltebex.apkxlite

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zaltebex.apkxlite.main.MainActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Installs packages with real APK files, starts the app as Android does, and waits for its threads. */
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    private val started = ArrayList<ActivityController<*>>()

    /** A real APK: this app's manifest and resources as aapt linked them. */
    val linkedApk = File("target/resources.ap_")

    /** Installs a package whose sourceDir holds a real APK (this app's own linked resources). */
    fun install(name: String, pkg: String, version: String = "1.0", code: Int = 1, system: Boolean = false): File {
        val apk = File(app.cacheDir, "$pkg.apk")
        linkedApk.copyTo(apk, true)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = version
            versionCode = code
            firstInstallTime = 1_699_963_200_000 // 14 Nov 2023, 12:00 UTC
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = name
                sourceDir = apk.path
                publicSourceDir = apk.path
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
        return apk
    }

    /** Gives the package a launcher activity, as getLaunchIntentForPackage and getAllApps find it. */
    fun addLauncher(pkg: String): ComponentName {
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        return component
    }

    fun <T : android.app.Activity> start(controller: ActivityController<T>): T {
        started.add(controller)
        return controller.setup().get()
    }

    fun startMain(grant: Boolean = true): MainActivity {
        if (grant) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        return start(Robolectric.buildActivity(MainActivity::class.java))
    }

    /**
     * Runs the main looper, its clock 100 ms on each turn (for the app's delays), until the condition
     * holds; Dispatchers.IO and Glide run on their own threads.
     */
    fun waitUntil(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("condition not reached", condition())
    }

    /** The names shown by the list's rows, once the list shows the given count. */
    fun rowNames(activity: MainActivity, count: Int): List<String> {
        val rv = activity.findViewById<RecyclerView>(R.id.app_rv)
        waitUntil { rv.visibility == View.VISIBLE && rv.adapter?.itemCount == count && rv.childCount == count }
        return (0 until count).map { rv.getChildAt(it).findViewById<TextView>(R.id.app_name_tv).text.toString() }
    }

    fun extractionFolder() = File(Environment.getExternalStorageDirectory(), app.getString(R.string.extracted_apks))

    @After
    fun stopActivities() {
        started.forEach { it.pause().stop().destroy() }
    }
}
