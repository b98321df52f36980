/*
 * Event informing listeners of an uninstall concerning the carried app.
 */
package xyz.ralveria.apkextractor.events

import com.zaltebex.apkxlite.models.App

class UninstallEvent(
    val app: App
) : AppEvent()
