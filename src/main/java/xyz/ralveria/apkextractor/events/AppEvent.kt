package xyz.ralveria.apkextractor.events

/**
 * Base event that can be sent to interested listeners
 */
abstract class AppEvent
