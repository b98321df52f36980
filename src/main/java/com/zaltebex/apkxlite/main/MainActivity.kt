package com.zaltebex.apkxlite.main

/**
 * Integer division truncates, for example 1,572,864 becomes 1536 KB and then 1 MB.
 */
fun Int.toKiloByte(): Int = this / 1024

fun Int.toMegaByte(): Int = toKiloByte() / 1024
