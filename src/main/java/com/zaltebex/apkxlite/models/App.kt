package com.zaltebex.apkxlite.models

import android.graphics.Bitmap
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * An installed app as the list and the details screen show it; it travels in an Intent extra and
 * in UninstallEvent. size is the formatted size text, realSize the APK's bytes.
 */
@Parcelize
data class App(
    val appName: String,
    val packageName: String,
    val versionName: String?,
    val versionCode: Int,
    val icon: Bitmap,
    val size: String,
    val isSystemApp: Boolean,
    val realSize: Int,
    val sourceDir: String,
    val installTime: Long
) : Parcelable
