/*
 * Lists the states an extraction result can report to the details screen.
 */
package com.zaltebex.apkxlite

enum class ExtractionStatus {
    PENDING,
    SUCCESSFUL,
    FAILED,
    STARTED,
    COMPLETED
}
