package com.zaltebex.apkxlite

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    @Test
    fun listsUserAppsSortedByNameWithVersionAndSize() {
        install("Zeta", "com.example.zeta", "2.1")
        install("Alpha", "com.example.alpha", "v3")
        install("Settings", "com.example.settings", system = true)
        val activity = startMain()

        assertEquals(listOf("APK Extractor Lite", "Alpha", "Zeta"), rowNames(activity, 3))
        val rv = activity.findViewById<RecyclerView>(R.id.app_rv)
        assertEquals("v3", rv.getChildAt(1).findViewById<TextView>(R.id.app_version_tv).text)
        val zeta = rv.getChildAt(2)
        assertEquals("v2.1", zeta.findViewById<TextView>(R.id.app_version_tv).text)
        val kb = java.io.File("target/resources.ap_").length() / 1024
        assertEquals("Size: $kb KB", zeta.findViewById<TextView>(R.id.app_size_tv).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.apps_loading_view).visibility)
        assertEquals("3/3", activity.findViewById<TextView>(R.id.apps_progress_count).text)
    }
}
