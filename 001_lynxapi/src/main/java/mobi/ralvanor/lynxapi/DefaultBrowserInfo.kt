/*
 * Finds the activity that handles an http view intent by default and reports its label, version
 * code and package name as one formatted string. The public extension runs the private lookup
 * inside a try block, so any exception is printed and returned beside an empty string instead of
 * being thrown. getPackageVersion picks between the long and int version codes by API level.
 */
package mobi.ralvanor.lynxapi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import kotlin.Pair

/**
 * Yields the string with null on success; on failure the string stays empty, because its
 * assignment never completes.
 */
fun Context.getDefaultBrowserInfo(): Pair<String, Exception?> {
    var exception: Exception? = null
    var browserInfo = ""
    try {
        val packageManager = this.packageManager!!
        browserInfo = defaultBrowserInfo(packageManager)
    } catch (e: Exception) {
        e.printStackTrace()
        exception = e
    }
    return Pair(browserInfo, exception)
}

private fun defaultBrowserInfo(packageManager: PackageManager): String {
    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
    var appName = ""
    var versionName = ""
    var packageName = ""
    // API 33 and up take the flags wrapped in ResolveInfoFlags, while older levels take the plain
    // int.
    val resolveInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.resolveActivity(browserIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()) )
    } else {
        packageManager.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
    }
    // Name and version are only looked up when a default browser package resolves
    resolveInfo?.activityInfo?.packageName?.let { pkgName ->
        packageName = pkgName
        appName = resolveInfo.loadLabel(packageManager).toString()
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0) )
        } else {
            packageManager.getPackageInfo(packageName, 0)
        }
        versionName = getPackageVersion(packageInfo!!)
    }

    // When nothing resolves, all three fields stay empty, giving "AppName: , Version: ,
    // PackageName:".
    return "BrowserInformation: { " +
            "AppName: " +
            appName +
            ", " +
            "Version: " +
            versionName +
            ", " +
            "PackageName: " +
            packageName +
            " }"
}

/**
 * On API 28 and up, longVersionCode also carries versionCodeMajor in its upper 32 bits.
 */
fun getPackageVersion(packageInfo: PackageInfo): String {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toString()
        }
    } catch (e: PackageManager.NameNotFoundException) {
        "N/A"
    }
}
