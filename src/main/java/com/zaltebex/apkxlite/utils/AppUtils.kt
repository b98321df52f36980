/*
 * Reads installed packages into App models and copies their APK files into an extraction folder
 * under external storage. It can also save app icons as PNGs, read an APK archive's info, and
 * start install or uninstall screens. Every new file goes through copyFile or saveIconToStorage
 * and is then passed to refreshFileSystem, so the media scanner indexes it. Extraction results
 * reach callers in one of two ways: by writing to the view model's result holders, or by returning
 * and emitting Resource values. Both paths build the same destination name and skip a copy when
 * identical content already exists there.
 */
package com.zaltebex.apkxlite.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import com.zaltebex.apkxlite.AppViewModel
import com.zaltebex.apkxlite.AppViewModel.ExtractionResult
import com.zaltebex.apkxlite.AppViewModel.MultipleExtractionResult
import com.zaltebex.apkxlite.ExtractionStatus
import com.zaltebex.apkxlite.R
import com.zaltebex.apkxlite.models.App
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils
import org.greenrobot.eventbus.EventBus
import xyz.ralveria.apkextractor.events.ApkExtractedEvent

class AppUtils(private val context: Context) {

    private val TAG = "apkxlite.utils"

    /**
     * The result is the external storage root joined with the localized extracted_apks folder
     * name; each extraction and icon path is built on this.
     */
    fun extractionPath(): String {
        return Constants.externalStorage + "/" + context.getString(R.string.extracted_apks)
    }

    /**
     * Only activities matching ACTION_MAIN with CATEGORY_LAUNCHER are returned, so apps with no
     * launcher entry are left out.
     */
    suspend fun getAllApps(): List<ResolveInfo> {
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)

        return context.packageManager.queryIntentActivities(intent, 0)

    }

    suspend fun getInstalledApps(addSystemApps: Boolean): ArrayList<App> {
        // The package list is fetched on the Default dispatcher; building the models below then
        // runs on the caller's dispatcher.
        val packages = withContext(Dispatchers.Default) {
            getInstalledPackages()
        }
        val appArray: ArrayList<App> = ArrayList()

        for (info in packages) {
            try {
                val packageManager: PackageManager = context.packageManager
                val appInfo: ApplicationInfo = info.applicationInfo

                // When addSystemApps is false, packages carrying FLAG_SYSTEM are skipped.
                if (addSystemApps || !isSystemApp(info)) {

                    val apkFile = File(appInfo.sourceDir)

                    // If the app's own icon cannot be loaded or converted, the bundled ic_apk
                    // drawable is used instead.
                    val icon = try {
                        appInfo.loadIcon(packageManager).toBitmap()
                    } catch (e: Exception) {
                        ContextCompat.getDrawable(context, R.drawable.ic_apk)!!.toBitmap()
                    }

                    val title = appInfo.loadLabel(packageManager).toString()

                    // Both size arguments come back as raw byte counts, because the first call
                    // also uses the default formatted = false.
                    val app = App(
                        title,
                        info.packageName,
                        info.versionName,
                        info.versionCode,
                        icon,
                        getFileSize(apkFile),
                        isSystemApp(info),
                        getFileSize(apkFile, false).toInt(),
                        appInfo.publicSourceDir,
                        info.firstInstallTime
                    )

                    appArray.add(app)
                }
            } catch (e: Exception) {
                continue
            }
        }

        return appArray
    }

    fun getInstalledPackages(): MutableList<PackageInfo> {
        return context.packageManager.getInstalledPackages(0)
    }

    fun isSystemApp(pkgInfo: PackageInfo): Boolean {
        // Kotlin evaluates the infix and before !=, so this tests whether the FLAG_SYSTEM bit is
        // set in the flags.
        return pkgInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
    }

    fun extractApk(
        appViewModel: AppViewModel,
        app: App,
        uninstall: Boolean = false
    ) {

        val source = File(app.sourceDir)
        // The name joins the app name, version code and version name; for example Notes, 12 and
        // 1.2 give Notes_v12_1.2.apk.
        val destination = File(
            extractionPath() + "/${app.appName}_v${app.versionCode}_${app.versionName}.apk"
        )

        // An existing file is reported as FAILED at once, with no copy attempted and no coroutine
        // started.
        if (destination.exists()) {
            appViewModel._extractionResult.value = ExtractionResult(
                ExtractionStatus.FAILED,
                "APK Already Extracted!",
                app,
                uninstall
            )
        } else {
            // A bare STARTED result is assigned directly, while the outcomes from the IO coroutine
            // below are sent with postValue.
            appViewModel._extractionResult.value = ExtractionResult(ExtractionStatus.STARTED)

            val result = ExtractionResult(
                ExtractionStatus.STARTED,
                "",
                app,
                uninstall
            )

            // The copy runs on the IO dispatcher inside viewModelScope, so it is cancelled
            // together with the view model.
            appViewModel.viewModelScope.launch(Dispatchers.IO) {
                try {
                    val copied = copyFile(source, destination)

                    if (copied) {
                        refreshFileSystem(destination)

                        result.status = ExtractionStatus.SUCCESSFUL
                        result.msg = context.getString(R.string.extraction_complete)
                        appViewModel._extractionResult.postValue(result)

                        // The event is posted only when a copy was actually written.
                        EventBus.getDefault().post(ApkExtractedEvent())
                    } else {
                        result.status = ExtractionStatus.FAILED
                        result.msg = "APK Already Extracted!"
                        appViewModel._extractionResult.postValue(result)
                    }
                } catch (e: IOException) {
                    result.status = ExtractionStatus.FAILED
                    result.msg = e.localizedMessage ?: ""
                    appViewModel._extractionResult.postValue(result)
                }
            }
        }

    }

    fun extractMultipleApks(
        appViewModel: AppViewModel,
        apps: ArrayList<App>,
        uninstallAll: Boolean
    ) {
        // This result object is reused and changed for every app, and apps is shared with the
        // final COMPLETED result.
        val result = MultipleExtractionResult(ExtractionStatus.STARTED, apps = apps)
        appViewModel._multipleExtractionResult.value = result

        appViewModel.viewModelScope.launch(Dispatchers.IO) {
            apps.forEachIndexed { i, app ->
                val source = File(app.sourceDir)
                val destination = File(
                    extractionPath() + "/${app.appName}_v${app.versionCode}_${app.versionName}.apk"
                )
                // Progress is counted from 1, so the third app reports 3.
                result.progress = (i + 1)

                try {
                    val copied = copyFile(source, destination)
                    if (copied) {
                        refreshFileSystem(destination)
                        result.status = ExtractionStatus.SUCCESSFUL
                        result.msg = "${app.appName} Extracted"
                    } else {
                        result.status = ExtractionStatus.FAILED
                        result.msg = "${app.appName} Already Extracted!"
                    }
                } catch (e: IOException) {
                    result.status = ExtractionStatus.FAILED
                    result.msg = e.localizedMessage ?: ""
                }

                // Each app's outcome is set on the main thread as a copy, so none is merged away.
                withContext(Dispatchers.Main) { appViewModel._multipleExtractionResult.value = result.copy() }
            }

            // The final result reports progress equal to apps.size and carries uninstallAll
            // through to the observer.
            appViewModel._multipleExtractionResult.postValue(
                MultipleExtractionResult(
                    ExtractionStatus.COMPLETED,
                    context.getString(R.string.extraction_complete),
                    apps.size,
                    apps,
                    uninstallAll
                )
            )
        }
    }

    suspend fun extractApk(
        app: App,
        uninstall: Boolean = false
    ): Resource<String> {

        val source = File(app.sourceDir)
        val destination = File(
            extractionPath() + "/${app.appName}_v${app.versionCode}_${app.versionName}.apk"
        )

        // If the destination already exists, an error is returned and nothing else runs.
        return if (destination.exists()) {
            Resource.error("APK Already Extracted!")
        } else {

            Resource.loading()
            Resource.success(
                ExtractionResult(
                    ExtractionStatus.STARTED,
                    "",
                    app,
                    uninstall
                )
            )

            // The value of this IO block is what the function returns: success with the completion
            // text, or an error with a message.
            withContext(Dispatchers.IO) {

                try {
                    val copied = copyFile(source, destination)

                    if (copied) {
                        refreshFileSystem(destination)

                        Resource.success(context.getString(R.string.extraction_complete))
                    } else {
                        Resource.error("APK Already Extracted!")

                    }
                } catch (e: IOException) {
                    Resource.error(e.localizedMessage ?: "")
                }
            }

        }
    }

    suspend fun extractMultipleApks(
        apps: ArrayList<App>,
        uninstallAll: Boolean
    ) = flow<Resource<String>> {

        apps.forEachIndexed { i, app ->

            val source = File(app.sourceDir)
            val destination = File(
                extractionPath() + "/${app.appName}_v${app.versionCode}_${app.versionName}.apk"
            )
            // Before each copy, the collector receives a loading value with the 1-based position
            // of that app.
            emit(Resource.loading(i + 1))

            try {
                val copied = copyFile(source, destination)

                if (copied) {
                    refreshFileSystem(destination)
                    emit(Resource.success("${app.appName} Extracted"))

                } else {
                    emit(Resource.error("${app.appName} Already Extracted!"))

                }
            } catch (e: IOException) {
                emit(Resource.error(e.localizedMessage ?: ""))
            }
        }
    }.flowOn(Dispatchers.IO)


    suspend fun saveMultipleIcons(apps: ArrayList<App>) = flow<Resource<String>> {

        val iconPath = "${extractionPath()}/icons"
        // If the icons folder is missing, it is created and a single error is emitted, and the
        // flow ends without saving any icon; collecting again can then proceed.
        if (!File(iconPath).exists()) {
            setUpAppDirectories()
            emit(Resource.error("Icons folder has not been created - Try again!"))
            return@flow
        }

        // For each app, the save outcome is emitted before the loading value with its 1-based
        // position.
        apps.forEachIndexed { i, app ->

            val iconFile = File(iconPath, "${app.packageName}${app.versionName}" + ".png")

            if (saveIconToStorage(app.icon, iconFile))
                emit(Resource.success("${app.appName}'s icon saved"))
            else
                emit(Resource.error("${app.appName}'s icon not saved"))

            emit(Resource.loading(i + 1))
        }
    }.flowOn(Dispatchers.IO)

    /*
    *   Save icons of Apps as PNG files
    * */

    internal fun saveIconToStorage(bitmap: Bitmap, file: File): Boolean {

        // Only a failure to open the file returns false; a failure while compressing is thrown to
        // the caller.
        val fos: FileOutputStream = try {
            FileOutputStream(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return false
        }

        // use closes the stream even if compress throws; for PNG the quality value 100 has no
        // effect because the format is lossless.
        fos.use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            it.flush()
        }

        refreshFileSystem(file)

        return true
    }


    /*
    *   Get information about the APK
    * */

    fun getApkInfo(apkFilePath: String): ApplicationInfo? {

        val pm: PackageManager = context.packageManager
        // This returns null when the path cannot be parsed as a package archive, and null is then
        // passed straight through.
        val packageInfo: PackageInfo? = pm.getPackageArchiveInfo(apkFilePath, 0)

        val applicationInfo: ApplicationInfo? = packageInfo?.applicationInfo
        // Both paths are pointed at the archive so that labels and icons loaded from this info are
        // read from that file.
        applicationInfo?.sourceDir = apkFilePath
        applicationInfo?.publicSourceDir = apkFilePath

        return applicationInfo
    }


    /*
    *   Uninstall and Install APK
    * */

    fun uninstallApp(pkgName: String) {
        val intent = Intent(Intent.ACTION_UNINSTALL_PACKAGE)
        // The package: scheme identifies which package the system uninstall screen acts on.
        intent.data = Uri.parse("package:$pkgName")
        context.startActivity(intent)
    }


    fun installApp(apkFile: File, andDelete: Boolean = false) {
        val intent = Intent(Intent.ACTION_VIEW)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val apkUri: Uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",
                apkFile
            )

            // These flags let the receiving installer access the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(
                Uri.fromFile(apkFile),
                "application/vnd.android.package-archive"
            )
        }

        context.startActivity(intent)

        //delete file after starting installation intent
        if (andDelete)
            deleteFile(apkFile)
    }


    /*
    *   Copy APKs from Source to Destination
    * */

    internal fun copyFile(source: File, destination: File): Boolean {
        // Commons IO returns false here when the destination is missing or its bytes differ, so
        // the copy runs in those cases and the method returns true.
        if (!FileUtils.contentEquals(source, destination)) {
            FileUtils.copyFile(source, destination)
            return true
        } else {
            // Identical content already exists, so nothing is written and the method returns
            // false.
            Log.i(TAG, "File already exits...")
        }

        return false
    }

    fun deleteFile(file: File): Boolean {
        return file.delete()
    }

    fun setUpAppDirectories(): Boolean {

        val parent = File(extractionPath())
        // The result is true only when the icons folder was created during this call; if both
        // folders already exist, it returns false.
        return try {
            if (!parent.exists()) {
                // The icons folder is attempted only after the parent folder was created
                // successfully.
                if (parent.mkdir())
                    File(extractionPath() + "/icons").mkdir()
                else false

            } else {
                val child = File(extractionPath() + "/icons")
                if (!child.exists()) {
                    child.mkdir()
                } else {
                    false
                }
            }
        } catch (e: IOException) {
            false
        }
    }


    /*
    *   Get useful information of the App
    * */

    fun getFileSize(file: File, formatted: Boolean = false): String {

        // The length is cut to Int, and the unit sizes use integer division by 1024.
        val length: Int = file.length().toInt()
        val kbs = length / 1024
        val mbs = kbs / 1024

        return if (formatted)
            // For example, 3,500,000 bytes gives 3417 KB and 3 MB, so the result is "3 MB";
            // 500,000 bytes gives 488 KB and 0 MB, so the result is "488 KB".
            if (mbs < 1) "$kbs KB" else "$mbs MB"
        else
            length.toString()
    }

    fun formatDate(date: Date?, format: String = "dd/MM/yyyy hh:mm a"): String {

        // A null date gives an empty string; otherwise the default pattern produces text such as
        // 05/03/2021 02:30 PM in the device locale.
        return if (date != null)
            SimpleDateFormat(format, Locale.getDefault()).format(date)
        else ""
    }


    /*
    *   Refresh File System
    * */

    internal fun refreshFileSystem(file: File) {
        // A null MIME type lets the scanner infer the type from the file extension; the callback
        // only logs the scanned path and its Uri.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(file.toString()),
            null,
        ) { path, uri -> //optional callback
            Log.i("ExternalStorage", "Scanned: $path")
            Log.i("ExternalStorage", "-> uri= $uri")
        }
    }


}
