/*
 * Runs the main screen of an app that extracts APKs. It asks for the storage-write permission
 * first, and only once that is granted does it build the view model, the two extraction dialogs
 * and the app list, in that order. It observes the view model's LiveData for app-loading progress,
 * the installed-app list, and the results of single and multiple extractions. The toolbar search
 * box filters the adapter. An uninstall event arriving through EventBus, while the activity is
 * started, removes that package from the shown list.
 */
package com.zaltebex.apkxlite.main

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaltebex.apkxlite.AppViewModel
import com.zaltebex.apkxlite.ExtractionStatus
import com.zaltebex.apkxlite.R
import com.zaltebex.apkxlite.details.DetailsActivity
import com.zaltebex.apkxlite.models.App
import com.zaltebex.apkxlite.utils.AppUtils
import com.zaltebex.apkxlite.utils.Constants
import com.zaltebex.apkxlite.utils.clearAndAddAll
import com.zaltebex.apkxlite.utils.hide
import com.zaltebex.apkxlite.utils.show
import com.zaltebex.apkxlite.utils.toast
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import xyz.ralveria.apkextractor.events.AppEvent
import xyz.ralveria.apkextractor.events.UninstallEvent

/**
 * Uses integer division, so 5,000,000 bytes gives 4882 KB.
 */
fun Int.toKiloByte(): Int = this / 1024

/**
 * Truncates at each step: 5,000,000 bytes gives 4882 KB and then 4 MB.
 */
fun Int.toMegaByte(): Int = toKiloByte() / 1024

class MainActivity : AppCompatActivity(){

    private lateinit var adapter: AppAdapter
    private lateinit var appViewModel: AppViewModel
    private lateinit var appUtils: AppUtils

    private var selectAllMenuItem: MenuItem? = null
    /**
     * Request code for the storage permission; onRequestPermissionsResult acts only on results
     * carrying this code.
     */
    private val WRITE_STORAGE_RC = 110
    private val TAG = "zaltebex.apkxlite"
    /**
     * Filled from the adapter's shown list when the user picks select-all from the menu.
     */
    private var selectedApps = ArrayList<App>()
    var extractionDialog: AlertDialog? = null
    var multipleExtractionDialog: AlertDialog? = null
    /**
     * Kept so the multiple-extraction observer can update the dialog's progress text after the
     * dialog is built.
     */
    var multipleExtractionDialogView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(main_toolbar)

        // When the permission is missing, checkPermission has already asked for it and shown the
        // permission view, so setup waits for onRequestPermissionsResult.
        if (!checkPermission(WRITE_EXTERNAL_STORAGE, WRITE_STORAGE_RC)) return

        permission_view.hide()

        initialize()
    }

    private fun initialize() {
        //Initialize
        appUtils = AppUtils(this)
        appUtils.setUpAppDirectories()

        // The factory's create builds a new instance on each call instead of fetching one held by
        // a ViewModelStore.
        appViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(AppViewModel::class.java)

        createExtractionDialog()
        createMultipleExtractionDialog()

        // The adapter must exist before loadApps, because the installed-apps observer submits
        // straight into it.
        setUpAppRv()

        //load apps
        loadApps()

        // Reloads the app list, passing the switch's checked state.
        systems_apps_switch.setOnCheckedChangeListener { _, load_all ->
            appViewModel.loadInstalledApps(load_all)
        }
    }

    private fun loadApps() {

        // Each progress update hides the list and locks the switch. When currentIndex reaches
        // totalAppsCount, for example 40/40, the loading view hides and the switch unlocks; the
        // list itself comes back through the adapter observer.
        appViewModel.appsLoadingState.observe(this){
            apps_loading_view.show()
            permission_view.hide()
            app_rv.hide()
            systems_apps_switch.isEnabled = false

            apps_progress_label.text = "Loading ${it.appName}"
            apps_progress_count.text = "${it.currentIndex}/${it.totalAppsCount}"
            apps_loading_progress.progress = it.progress

            if (it.currentIndex>=it.totalAppsCount){
                apps_loading_view.hide()
                systems_apps_switch.isEnabled = true

            }
        }

        appViewModel.installedApps.observe(this){
            if (it == null) return@observe
            adapter.submitList(it)
        }

        appViewModel.loadInstalledApps()

        appViewModel.extractionResult.observe(this) {
            when (it.status) {
                ExtractionStatus.STARTED -> extractionDialog?.show()
                // A failure closes the dialog at once, while other non-start results wait first.
                ExtractionStatus.FAILED -> onExtractionDone(it)
                else -> lifecycleScope.launch {
                    it.app?.let {
                        // Example: realSize 30,000,000 gives 28 MB, which is under 50, so the
                        // dialog stays open for 2500 ms before it closes.
                        val apkSize = it.realSize.toMegaByte()
                        val fakeProgressDelay = if (apkSize < 50) 2500 else 2000
                        delay(fakeProgressDelay.toLong())
                    }
                    onExtractionDone(it)
                }
            }
        }

        appViewModel.multipleApkExtractionResult.observe(this){ extractionResult->
            if (extractionResult.status != ExtractionStatus.COMPLETED){
                multipleExtractionDialogView?.apply {
                    // Shows text such as "Extracting 3/10" from the progress count and the number
                    // of apps in the result.
                    findViewById<TextView>(R.id.loading_tv).text = "Extracting ${extractionResult.progress}/${extractionResult.apps?.size}"
                    findViewById<ProgressBar>(R.id.extraction_progress_bar).show()
                }

                when (extractionResult.status){
                    ExtractionStatus.STARTED -> multipleExtractionDialog?.show()
                    // A failure shows a toast but leaves the dialog open.
                    ExtractionStatus.FAILED -> toast(msg = extractionResult.msg)
                }

            }else{
                multipleExtractionDialogView?.apply {
                    findViewById<TextView>(R.id.loading_tv)?.text = "Extracting ${extractionResult.progress}/${extractionResult.apps?.size}"
                }

                // Each app is truncated to whole megabytes before the sum, so apps of 20, 15 and
                // 10 MB give 45, which is under 50 and brings a 2000 ms delay.
                val totalApps = extractionResult.apps?.sumBy { it.realSize.toMegaByte() } ?: 0
                val fakeProgressDelay: Long = if (totalApps < 50) 2000 else 0

                if (fakeProgressDelay > 0){
                    lifecycleScope.launch {
                        delay(fakeProgressDelay)
                        launch(Dispatchers.Main){
                            toast(msg = extractionResult.msg)
                            multipleExtractionDialog?.dismiss()
                        }
                    }
                }else{
                    toast(msg = extractionResult.msg)
                    multipleExtractionDialog?.dismiss()
                }
            }
        }
    }

    private fun onExtractionDone(result: AppViewModel.ExtractionResult) {
        extractionDialog?.dismiss()
        toast(result.msg, Toast.LENGTH_LONG)
    }

    private fun createExtractionDialog(){
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_extraction, null)
        extractionDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // The single-extraction dialog is reused for every extraction, so its text is set only
        // once.
        dialogView.findViewById<TextView>(R.id.loading_tv).text = "Extracting APK..."
    }

    private fun createMultipleExtractionDialog(){
        multipleExtractionDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_extraction, null)
        multipleExtractionDialog = AlertDialog.Builder(this)
            .setView(multipleExtractionDialogView)
            .create()
    }

    private fun setUpAppRv() {
        adapter = AppAdapter(appViewModel) { app, _ -> showDetailsActivity(app) }
        app_rv.apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            setHasFixedSize(true)
            adapter = this@MainActivity.adapter
        }

        // Registered after the RecyclerView gets the adapter, so AppAdapter keeps this observer
        // and calls it on each list swap to choose between the empty view and the list.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()

                if (adapter.currentList.isEmpty()){
                    showEmptyView()
                }else{
                    showMainView()
                }
            }
        })
    }

    /**
     * The negative button only dismisses; the action runs only on the positive button.
     */
    private fun showMultipleExtractionConfirmation(title: String, message: String, positiveBtnTxt:String = "Yes", negativeBtnTxt:String = "Cancel", action: ()->Unit){
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(negativeBtnTxt) { dialog, _ ->
                dialog.dismiss()
            }.setPositiveButton(positiveBtnTxt) { _, _ ->
                action()
            }.show()
    }

    private fun setupSearch(search_bar: SearchView){
        search_bar.apply {
            queryHint = "Search Apps"
            isIconified = true
            isFocusableInTouchMode = true
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(queryTxt: String?): Boolean {
                    // Both listeners filter on every query, and a null query becomes "", which
                    // restores the full list; returning false leaves the SearchView's default
                    // handling in place.
                    if (app_rv.adapter == null) return false
                    (app_rv.adapter as AppAdapter).filter(queryTxt?:"")
                    return false
                }

                override fun onQueryTextChange(queryTxt: String?): Boolean {
                    if (app_rv.adapter == null) return false
                    (app_rv.adapter as AppAdapter).filter(queryTxt?:"")

                    return false
                }
            })

            // Returning false lets the SearchView run its own close handling after it is hidden.
            setOnCloseListener {
                search_bar.visibility = View.GONE
                false
            }
        }
    }

    private fun showDetailsActivity(app: App) {
        Intent(this, DetailsActivity::class.java).apply {
            putExtra(Constants.EXTRA_APP, app)
            startActivity(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        selectAllMenuItem = menu?.findItem(R.id.menu_select_all)
        val search_item = menu?.findItem(R.id.menu_searchBar)
        val search_bar = search_item?.actionView as SearchView
        setupSearch(search_bar)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            R.id.menu_help -> showHelpDialog()
            R.id.menu_select_all -> {
                // Copies the adapter's shown list, so during a search only the matching apps are
                // extracted.
                selectedApps.clearAndAddAll(adapter.currentList)
                showMultipleExtractionConfirmation("Extract all", "Extract the APKs of the ${selectedApps.size} listed apps?") {
                    appViewModel.extractMultipleApks(selectedApps)
                }
            }
        }

        return false
    }

    private fun showHelpDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_help, null)

        AlertDialog.Builder(this).apply {
            setView(view)

            // The help dialog shows the folder path reported by AppUtils.
            view.findViewById<TextView>(R.id.storage_path).text = appUtils.extractionPath()

        }.create().show()
    }

    /**
     * Reuses the permission view as the empty state, hiding its button and swapping in the
     * empty-box image and the no-apps text.
     */
    private fun showEmptyView() {
        permission_view.show()
        grant_permission_btn.hide()

        empty_view_iv.setImageResource(R.drawable.empty_box)
        empty_view_tv.text = getString(R.string.no_app_found)
    }

    private fun showMainView(){
        permission_view.hide()
        app_rv.show()
    }

    private fun showPermissionView(){
        permission_view.show()
        // Tapping the button asks for the permission again; a grant then arrives through
        // onRequestPermissionsResult.
        grant_permission_btn.setOnClickListener {
            checkPermission(WRITE_EXTERNAL_STORAGE, WRITE_STORAGE_RC)
        }
    }

    private fun checkPermission(permission: String, requestCode: Int): Boolean {
        // Returns true only when the permission is already held; otherwise it starts the request,
        // shows the permission view and returns false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED){
                Log.v(TAG, "Permission is granted")
                true
            }else{
                ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
                showPermissionView()
                Log.v(TAG, "Permission is revoked")
                false
            }
        }else{
            //Permission is automatically granted during installation for APIs below M
            Log.v(TAG, "Permission is granted")
            true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked; an empty result array, as from an interrupted request,
        // does nothing.
        if (requestCode==WRITE_STORAGE_RC && grantResults.isNotEmpty()){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Log.v(packageName,"Permission: ${permissions[0]}"+"was "+ grantResults[0])
                initialize()
            }else{
                showPermissionView()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AppEvent){
        when (event){
            is UninstallEvent -> {
                // filterTo builds an ArrayList, the type AppAdapter.submitList casts to.
                adapter.submitList(adapter.currentList.filterTo(ArrayList()) { it.packageName != event.app.packageName })
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with onStop, so uninstall events reach onEvent only while the
        // activity is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
