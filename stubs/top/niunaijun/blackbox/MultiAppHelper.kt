/*
 * Stand-in for the virtual engine's helper (not rebuilt): installs one more clone of an installed
 * package under its next free user id.
 */
package top.niunaijun.blackbox

import top.niunaijun.blackbox.entity.pm.InstallResult

object MultiAppHelper {
    fun installExistedPackage(packageName: String): InstallResult {
        val core = BlackBoxCore.get()
        val used = core.allInstalledPackages.filter { it.application.packageName == packageName }.map { it.userId }
        return core.installPackageAsUser(packageName, generateSequence(0) { it + 1 }.first { it !in used })
    }
}
