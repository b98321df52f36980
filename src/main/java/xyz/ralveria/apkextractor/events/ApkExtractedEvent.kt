package xyz.ralveria.apkextractor.events

/**
 * Event informing that the apk file of an app has been extracted
 */
class ApkExtractedEvent : AppEvent()
