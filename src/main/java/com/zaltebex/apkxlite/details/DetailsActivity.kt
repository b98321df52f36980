/*
 * Shows one installed app's details, read from a parcelable App extra, and lets the user extract
 * its APK, extract and then uninstall it, or launch it. Button taps call AppViewModel.extractApk,
 * and the activity observes extractionResult. A STARTED result shows a progress dialog built once
 * in onCreate; every other result goes to onExtractionDone. That method dismisses the dialog,
 * shows the message as a toast and may uninstall the app, which posts an UninstallEvent on the
 * default EventBus and closes the screen.
 */
package com.zaltebex.apkxlite.details

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.zaltebex.apkxlite.AppViewModel
import com.zaltebex.apkxlite.ExtractionStatus
import com.zaltebex.apkxlite.R
import com.zaltebex.apkxlite.main.toMegaByte
import com.zaltebex.apkxlite.models.App
import com.zaltebex.apkxlite.utils.AppUtils
import com.zaltebex.apkxlite.utils.Constants
import com.zaltebex.apkxlite.utils.toast

import java.util.Date

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

import xyz.ralveria.apkextractor.events.UninstallEvent

class DetailsActivity : AppCompatActivity() {
    private var app: App? = null
    private var extractionDialog: AlertDialog? = null
    private lateinit var appUtils: AppUtils
    private lateinit var appViewModel: AppViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)

        appUtils = AppUtils(this)

        // Built before the observer is attached, so a STARTED result always has a dialog to show.
        createExtractionDialog()

        app = intent.getParcelableExtra(Constants.EXTRA_APP)
        val version = "Version: ${app?.versionName}"
        val size = "Size:${app?.size}"

        findViewById<TextView>(R.id.details_app_name).text = app?.appName
        findViewById<TextView>(R.id.details_app_pkgName).text = app?.packageName
        findViewById<TextView>(R.id.details_app_version).text = version
        findViewById<ImageView>(R.id.details_app_icon).setImageBitmap(app?.icon)
        findViewById<TextView>(R.id.details_app_size).text = size
        findViewById<TextView>(R.id.details_app_installed_on).text = "Installed on ${appUtils.formatDate(Date(app?.installTime ?: 0L), "dd MMM yyyy")}"

        // When the details are for this app itself, the extract-and-uninstall and launch buttons
        // are hidden, while plain extract stays available.
        if(app?.packageName == packageName){
            findViewById<Button>(R.id.extract_unistall_btn).visibility = View.GONE
            findViewById<Button>(R.id.launch_app_btn).visibility = View.GONE
        }

        // Calling the factory's create directly builds a new AppViewModel instead of fetching one
        // from this activity's ViewModelStore, so the instance is not kept when the activity is
        // recreated.
        appViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(this.application).create(
            AppViewModel::class.java)

        appViewModel.extractionResult.observe(this,{
            when(it.status){
                ExtractionStatus.STARTED -> {
                    extractionDialog?.show()
                }
                // A failure closes the dialog at once, without the wait used for the other
                // statuses.
                ExtractionStatus.FAILED -> onExtractionDone(it)
                else -> {
                    lifecycleScope.launch {
                        // Keep the dialog up a little longer so short extractions are still visible
                        it.app?.let { extracted ->
                            delay(if(extracted.realSize.toMegaByte() < 50) 2500 else 2000)
                        }
                        // If toMegaByte gives 30, the wait is 2500 ms; if it gives 120, the wait
                        // is 2000 ms. A result with no app skips the wait. If the activity is
                        // destroyed first, lifecycleScope cancels the coroutine and
                        // onExtractionDone is skipped.
                        onExtractionDone(it)
                    }
                }
            }
        })

        findViewById<ImageButton>(R.id.details_close_btn).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.extract_btn).setOnClickListener {
            this.app?.let { appViewModel.extractApk(it) }
        }

        findViewById<Button>(R.id.extract_unistall_btn).setOnClickListener {
            // Same as extract_btn but passes true as the second argument; any uninstall happens
            // later in onExtractionDone when the result's uninstall flag is set.
            this.app?.let { appViewModel.extractApk(it, true) }
        }

        findViewById<Button>(R.id.launch_app_btn).setOnClickListener {
            this.app?.let { launchApp(it.packageName) }
        }
    }

    fun onExtractionDone(result: AppViewModel.ExtractionResult){
        extractionDialog?.dismiss()
        toast(result.msg, Toast.LENGTH_LONG)
        // Every status except FAILED, with the uninstall flag set, starts the uninstall, so the
        // dialog is already dismissed by then.
        if(result.status != ExtractionStatus.FAILED && result.uninstall){
            result.app?.let { uninstall(it) }
        }
    }

    private fun createExtractionDialog(){
        // Inflated with no parent because the dialog supplies its own container; this one dialog
        // is reused by each show and dismiss.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_extraction, null)
        extractionDialog = AlertDialog.Builder(this)
            .setView(dialogView).create()
        dialogView.findViewById<TextView>(R.id.loading_tv).text = "Extracting APK..."
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun launchApp(pkgName: String) {
        // A null intent, meaning no launcher entry or a package not visible to this app, falls
        // back to a store page whose address is the template string followed by the package name.
        val intent: Intent? = packageManager.getLaunchIntentForPackage(pkgName)
        if(intent == null){
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("${getString(R.string.app_playstore_link_template)}${pkgName}"))
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }else{
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    private fun uninstall(app: App) {
        try {
            // If this throws, no event is posted, the screen stays open and nothing is shown to
            // the user.
            appUtils.uninstallApp(app.packageName)
            EventBus.getDefault().post(UninstallEvent(app))
            finish()
        }catch(e:Exception){
        }
    }
}
