/*
 * Shows the installed-app list in a RecyclerView and filters it by name while keeping the full
 * list aside. Lists that arrive through submitList are copied into copyList unless a search is
 * running. filter then takes its matches from that copy, and an empty query puts the full copy
 * back on screen. Each time the shown list changes, the last registered data observer gets an
 * onChanged call, so a screen can react to an empty or non-empty list. Each row shows the app's
 * name, version, size and icon, and has a click callback and an extract button that hands the app
 * to the view model.
 */
package com.zaltebex.apkxlite.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zaltebex.apkxlite.AppViewModel
import com.zaltebex.apkxlite.R
import com.zaltebex.apkxlite.models.App
import com.zaltebex.apkxlite.utils.AppUtils
import com.zaltebex.apkxlite.utils.clearAndAddAll
import kotlinx.android.synthetic.main.item_app.view.*

class AppAdapter(
    private val appViewModel: AppViewModel,
    private val onItemClicked: (App, Int) -> Unit
) :
    ListAdapter<App, AppAdapter.AppHolder>(AppDiffUtil) {
    // Full, unfiltered list that searches are run against
    private var copyList: ArrayList<App> = arrayListOf()
    // True from a non-empty filter until an empty query restores the list; while it is set,
    // submitted lists do not overwrite copyList.
    private var isSearching = false
    // Holds the last observer registered through registerAdapterDataObserver; RecyclerView
    // registers its own when the adapter is set, so a later registration replaces it here.
    private lateinit var observer: RecyclerView.AdapterDataObserver

    override fun submitList(list: List<App>?) {
        super.submitList(list)
        // The cast needs the submitted list to be an ArrayList, which is why filter wraps its
        // results with toMutableList and ArrayList.
        if (!isSearching) copyList.clearAndAddAll(list as ArrayList<App>)
    }

    override fun onCurrentListChanged(previousList: MutableList<App>, currentList: MutableList<App>) {
        super.onCurrentListChanged(previousList, currentList)
        // ListAdapter reports its diff as item-range changes, so onChanged is called here by hand
        // so the observer also hears about every list swap.
        if (this::observer.isInitialized) observer.onChanged()
    }

    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        this.observer = observer
        super.registerAdapterDataObserver(observer)
    }

    inner class AppHolder (itemView: View): RecyclerView.ViewHolder(itemView) {
        private val appUtils = AppUtils(itemView.context)

        /**
         * Sets both click listeners again on each bind, so a recycled view never keeps the
         * previous app's handlers.
         */
        fun bind(app: App, position: Int, isSelected: Boolean = false) {
            itemView.app_name_tv.text = app.appName

            val version = app.versionName ?: "1.0"
            // Adds a "v" prefix only when the version lacks one in either case: "2.3" becomes
            // "v2.3", while "V1" stays as it is.
            itemView.app_version_tv.text = if (version.startsWith("v", true)) version else "v$version"

            itemView.app_size_tv.text = "Size: ${app.size}"
            Glide.with(itemView).load(app.icon).into(itemView.app_icon)

            // The position passed to the callback is the one at bind time.
            itemView.setOnClickListener { onItemClicked(app, position) }
            itemView.extract_apk_btn.setOnClickListener {
                appViewModel.extractApk(app)
            }

            // The selected state hides the extract button without collapsing it, so the row layout
            // keeps its size.
            if (isSelected) {
                itemView.selected_indicator.visibility = View.VISIBLE
                itemView.extract_apk_btn.visibility = View.INVISIBLE
            } else {
                itemView.selected_indicator.visibility = View.INVISIBLE
                itemView.extract_apk_btn.visibility = View.VISIBLE
            }
        }
    }

    // Both checks use App equality, so an app whose fields change is removed and inserted again
    // rather than updated in place.
    object AppDiffUtil : DiffUtil.ItemCallback<App>() {
        override fun areItemsTheSame(oldItem: App, newItem: App): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: App, newItem: App): Boolean {
            return oldItem == newItem
        }
    }

    override fun onBindViewHolder(holder: AppHolder, position: Int) {
        // Always binds as not selected.
        holder.bind(getItem(position), position, false)
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): AppHolder {
        val itemView = LayoutInflater.from(container.context).inflate(R.layout.item_app, container, false)
        return AppHolder(itemView)
    }

    fun filter(queryTxt: String) {
        isSearching = true
        if (queryTxt.isNotEmpty()) {
            // Matches case-insensitively anywhere in the name: "cam" matches "Camera" and
            // "WebCam".
            val filteredList = copyList.filter { it.appName.contains(queryTxt, true) }
            submitList(filteredList.toMutableList())
        } else {
            // A copy of the list is restored before the flag clears, so copyList is not cleared
            // against itself, nor changed later while it is the shown list.
            submitList(ArrayList(copyList))
            isSearching = false
        }
        // Forces every visible row to rebind, on top of the diff that submitList has already
        // queued.
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long = position.toLong()
}
