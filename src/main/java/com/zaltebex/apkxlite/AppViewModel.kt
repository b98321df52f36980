/*
 * Builds the list of installed apps on a background thread, posting per-app loading progress, then
 * sorts it by name and publishes it to observers. Private LiveData fields are exposed read-only,
 * while the three extraction fields are public so that AppUtils, which receives this view model in
 * the extraction calls, can update them. The init block sets up the app directories before any
 * loading or extraction can run.
 */
package com.zaltebex.apkxlite

import android.app.Application
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zaltebex.apkxlite.models.App
import com.zaltebex.apkxlite.utils.AppUtils
import com.zaltebex.apkxlite.utils.toBitmap
import java.io.File
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Application context, so holding it does not keep an activity alive.
     */
    private var context: Context = application.applicationContext
    private var appUtils: AppUtils
    private val _installedApps = MutableLiveData<ArrayList<App>>()
    private val _appLoading = MutableLiveData<AppLoading>()
    private val _isExtracting = MutableLiveData<Boolean>()
    /**
     * Left public, unlike the fields above, so code outside the class can set extraction state.
     */
    val _extractionResult = MutableLiveData<ExtractionResult>()
    val _isExtractingMultipleApks = MutableLiveData<Boolean>()
    val _multipleExtractionResult = MutableLiveData<MultipleExtractionResult>()


    //region Public Properties
    val installedApps: LiveData<ArrayList<App>>
        get() = _installedApps
    val appsLoadingState: LiveData<AppLoading>
        get() = _appLoading
    val isExtracting: LiveData<Boolean>
        get() = _isExtracting
    val extractionResult: LiveData<ExtractionResult>
        get() = _extractionResult
    val isExtractingMultipleApks: LiveData<Boolean>
        get() = _isExtractingMultipleApks
    val multipleApkExtractionResult: LiveData<MultipleExtractionResult>
        get() = _multipleExtractionResult
    //endregion

    init {
        // Runs once per view model; resetAppDirectories repeats the same setup on demand.
        appUtils = AppUtils(context)
        appUtils.setUpAppDirectories()
    }

    //region Internal Structs
    data class AppLoading(
        val progress: Int,
        val currentIndex: Int,
        val totalAppsCount: Int,
        val appName: String
    )

    data class ExtractionResult(
        var status: ExtractionStatus = ExtractionStatus.PENDING,
        var msg: String = "",
        var app: App? = null,
        var uninstall : Boolean = false
    )

    data class MultipleExtractionResult(
        var status: ExtractionStatus = ExtractionStatus.PENDING,
        var msg: String = "",
        var progress: Int = 0,
        var apps: ArrayList<App>? = null,
        var uninstallAll : Boolean = false
    )

    private object SortType {
        const val APP_NAME = 0
        const val APP_SIZE = 1
        const val APP_INSTALL_DATE = 2
    }

    //endregion

    fun loadInstalledApps(addSystemApps: Boolean = false) {
        // Launched in viewModelScope, so loading is cancelled when the view model is cleared.
        viewModelScope.launch {
            val apps = ArrayList<App>()
            withContext(Dispatchers.IO) {
                // With addSystemApps false, only packages that isSystemApp rejects are kept.
                val packages = appUtils.getInstalledPackages().filter {
                    when (addSystemApps) {
                        false -> !appUtils.isSystemApp(it)
                        else -> true
                    }
                }
                packages.forEachIndexed { i, packageInfo ->
                    val packageInfoPath = File(packageInfo.applicationInfo.sourceDir)
                    // Falls back to the bundled APK icon if loading or converting the app icon
                    // throws; the !! throws if that drawable cannot be found.
                    val icon = try {
                        packageInfo.applicationInfo.loadIcon(context.packageManager)
                            .toBitmap()
                    } catch (e: Exception) {
                        ContextCompat.getDrawable(context, R.drawable.ic_apk)!!.toBitmap()
                    }
                    val app = App(
                        appName = packageInfo.applicationInfo.loadLabel(context.packageManager)
                            .toString(),
                        packageName = packageInfo.packageName,
                        versionName = packageInfo.versionName,
                        versionCode = packageInfo.versionCode,
                        icon = icon,
                        size = appUtils.getFileSize(packageInfoPath, true),
                        isSystemApp = appUtils.isSystemApp(packageInfo),
                        realSize = appUtils.getFileSize(packageInfoPath).toInt(),
                        sourceDir = packageInfo.applicationInfo.publicSourceDir,
                        installTime = packageInfo.firstInstallTime
                    )
                    apps.add(app)
                    // One-based count, so the last package reports exactly 100 percent.
                    val progressIndex = i + 1
                    // Loading progress as a percentage of all filtered packages
                    val progress: Int =
                        round((progressIndex) * 100f / packages.size).toInt()
                    // postValue is used because this runs on the IO dispatcher; LiveData may merge
                    // rapid posts, so observers can skip intermediate values.
                    _appLoading.postValue(
                        AppLoading(
                            progress,
                            (progressIndex),
                            packages.size,
                            app.appName
                        )
                    )
                }
            }
            // Runs after the IO block completes, back on the launching dispatcher, with the
            // default name sort.
            sortApps(appsList = apps)
            // Direct assignment works because viewModelScope launches on the main thread.
            _installedApps.value = apps
        }
    }

    /**
     * Sorts the given list in place on the Default dispatcher rather than returning a new list.
     */
    private suspend fun sortApps(sortType: Int = SortType.APP_NAME, appsList: ArrayList<App>) {
        withContext(Dispatchers.Default) {
            when (sortType) {
                SortType.APP_NAME -> {
                    appsList.sortWith { o1, o2 ->
                        when {
                            // Plain string comparison is case-sensitive, so for example "Zoom"
                            // sorts before "alarm".
                            o1!!.appName > o2!!.appName -> 1
                            o1.appName < o2.appName -> -1
                            else -> 0
                        }
                    }
                }
                SortType.APP_SIZE -> {
                    appsList.sortWith { o1, o2 ->
                        when {
                            o1!!.realSize > o2!!.realSize -> 1
                            o1.realSize < o2.realSize -> -1
                            else -> 0
                        }
                    }
                }
                // Reversed comparison gives newest installs first, e.g. times 200 and 100 order as
                // 200, 100.
                SortType.APP_INSTALL_DATE -> {
                    appsList.sortWith { o1, o2 ->
                        when {
                            o1!!.installTime < o2!!.installTime -> 1
                            o1.installTime > o2.installTime -> -1
                            else -> 0
                        }
                    }
                }
            }

        }
    }

    fun removeApp(app: App) {
        // Removes the first entry with the same package name; if the list is unset or no entry
        // matches, the method returns without notifying.
        _installedApps.value?.removeAt(_installedApps.value?.indexOfFirst { it.packageName == app.packageName }?.takeIf { it >= 0 } ?: return)
        // Reassigning the same list notifies observers, which the in-place removal alone does not
        // do.
        _installedApps.value = installedApps.value
    }

    fun resetAppDirectories() {
        appUtils.setUpAppDirectories()
    }

    fun extractApk(app: App, uninstall: Boolean = false) {
        // Passes this view model so extraction progress and results can reach its public LiveData
        // fields.
        appUtils.extractApk(this, app, uninstall)
    }

    fun extractMultipleApks(apps: ArrayList<App>, uninstallAll: Boolean = false) {
        appUtils.extractMultipleApks(this, apps, uninstallAll)
    }

}
