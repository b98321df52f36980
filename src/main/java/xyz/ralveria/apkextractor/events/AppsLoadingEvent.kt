package xyz.ralveria.apkextractor.events

/**
 * Current progress in loading the apps installed on the device
 *
 * @param progress to be displayed in the indicator
 * @param currentIndex of the app being loaded
 * @param totalAppsCount number of apps to load
 * @param appName name of the current app being loaded
 */
class AppsLoadingEvent(
    val progress: Float,
    val currentIndex: Int,
    val totalAppsCount: Int,
    val appName: String
) : AppEvent()
