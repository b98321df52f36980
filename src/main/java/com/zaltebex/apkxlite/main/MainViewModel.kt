/*
 * Declares an empty class with no members or behaviour.
 */
package com.zaltebex.apkxlite.main

class MainViewModel
