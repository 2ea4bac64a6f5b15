/*
 * Stand-in for the virtual engine (a host program, not rebuilt). It runs no app: it keeps the
 * clones per (package, user id), each with a data folder, and answers from that state.
 */
package top.niunaijun.blackbox

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import java.io.File
import top.niunaijun.blackbox.entity.pm.InstallResult

class InstalledPackage(val userId: Int, val application: ApplicationInfo, val originApkPath: String) {
    var running = false
}

class BlackBoxCore private constructor() {
    private lateinit var context: Context
    private val clones = LinkedHashMap<Pair<String, Int>, InstalledPackage>()

    val allInstalledPackages: List<InstalledPackage>
        get() = synchronized(clones) { clones.values.toList() }

    fun attach(context: Context) {
        this.context = context
    }

    fun isPackageInstalled(packageName: String) =
        allInstalledPackages.any { it.application.packageName == packageName }

    fun installPackageAsUser(apk: File, userId: Int): InstallResult {
        val info = context.packageManager.getPackageArchiveInfo(apk.path, 0)?.applicationInfo
            ?: return InstallResult(false, "not an APK: $apk")
        info.sourceDir = apk.path
        info.publicSourceDir = apk.path
        return install(info, userId)
    }

    /** Takes the package from the device, else from a clone of it already installed. */
    fun installPackageAsUser(packageName: String, userId: Int): InstallResult {
        val info = try {
            context.packageManager.getApplicationInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            allInstalledPackages.firstOrNull { it.application.packageName == packageName }?.application
        } ?: return InstallResult(false, "unknown package: $packageName")
        return install(info, userId)
    }

    private fun install(info: ApplicationInfo, userId: Int): InstallResult {
        dataDir(info.packageName, userId).mkdirs()
        synchronized(clones) { clones[info.packageName to userId] = InstalledPackage(userId, info, info.sourceDir) }
        return InstallResult(true, "")
    }

    fun uninstallPackageAsUser(packageName: String, userId: Int) {
        synchronized(clones) { clones.remove(packageName to userId) }
        dataDir(packageName, userId).deleteRecursively()
    }

    /**
     * Only sets the running flag and starts no process, unlike the real engine, which launches the
     * clone's app inside its virtual environment.
     */
    fun launchApk(packageName: String, userId: Int): Boolean {
        val clone = synchronized(clones) { clones[packageName to userId] } ?: return false
        clone.running = true
        return true
    }

    /**
     * Only clears the flag, whereas the real engine stops the clone's processes.
     */
    fun stopPackage(packageName: String, userId: Int) {
        synchronized(clones) { clones[packageName to userId] }?.running = false
    }

    fun clearPackage(packageName: String, userId: Int) {
        dataDir(packageName, userId).listFiles()?.forEach { it.deleteRecursively() }
    }

    fun dataDir(packageName: String, userId: Int) = File(context.filesDir, "clones/$packageName/$userId")

    companion object {
        private val instance = BlackBoxCore()

        fun get() = instance
    }
}
