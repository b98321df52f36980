/*
 * Small helpers for views, drawables, lists and toasts. show and hide switch a view between
 * VISIBLE and GONE, so a hidden view also gives up its layout space.
 */
package com.zaltebex.apkxlite.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Toast

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/** Draws the drawable into a bitmap of its own size. */
fun Drawable.toBitmap(): Bitmap {
    // The bitmap takes the drawable's intrinsic size, so a drawable without one (-1) makes
    // createBitmap throw.
    val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}

/**
 * Replaces the contents in place, so every holder of this same list sees the new items.
 */
fun <T> ArrayList<T>.clearAndAddAll(list: List<T>) {
    clear()
    addAll(list)
}

fun Context.toast(msg: String, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, msg, length).show()
}
