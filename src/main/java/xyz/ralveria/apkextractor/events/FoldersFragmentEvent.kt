/*
 * Event whose flags request going up a folder or changing to the carried fragment.
 */
package xyz.ralveria.apkextractor.events

import androidx.fragment.app.Fragment

class FoldersFragmentEvent(
    var folderNavigateUp: Boolean = false,
    var changeFragment: Boolean = false,
    var fragment: Fragment? = null
) : AppEvent()
