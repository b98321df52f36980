package com.zaltebex.apkxlite.utils

import android.os.Environment

object Constants {
    const val EXTRA_APP = "extra_app"

    /** Root of the external storage, under which the extraction folder sits. */
    val externalStorage: String
        get() = Environment.getExternalStorageDirectory().absolutePath
}
