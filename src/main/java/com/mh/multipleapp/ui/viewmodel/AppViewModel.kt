/*
 * Builds the app lists shown by the multi-app screens and passes user actions on them to
 * BlackBoxCore. loadInstallApps lists the packages already inside BlackBoxCore, with one entry per
 * package and user id, while loadOutsideInstallApps and loadOutsideSdcardApps list
 * device-installed apps and apk files on /sdcard as install candidates. All three loaders share
 * one CommonCache that stores per-clone nicknames, icons, lock flags and per-version apk bitness,
 * and they sort their results with the same Collator. The remaining suspend functions install,
 * reinstall, uninstall, launch, stop or clear a package, keyed by package name and, for clones,
 * user id.
 */
package com.mh.multipleapp.ui.viewmodel

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Process
import androidx.lifecycle.SavedStateHandle
import com.api.common.DataResult
import com.api.common.await
import com.api.common.cache.CommonCache
import com.api.common.categories.convertDrawable
import com.api.common.categories.toFile
import com.api.common.categories.toRange
import com.api.common.ui.BaseViewModel
import com.api.common.util.ApkUtils
import com.blankj.utilcode.util.ShellUtils
import com.mh.multipleapp.cache.CacheKV
import com.mh.multipleapp.ui.entity.AppEntity
import com.mh.multipleapp.ui.entity.MultipleAppEntity
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.Collator
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.delay
import top.niunaijun.blackbox.BlackBoxCore
import top.niunaijun.blackbox.MultiAppHelper
import top.niunaijun.blackbox.core.GmsCore
import top.niunaijun.blackbox.entity.pm.InstallResult
import top.niunaijun.blackbox.utils.Slog

class AppViewModel @Inject constructor(
    private val cache: CommonCache,
    @ApplicationContext context: Context,
    savedStateHandle: SavedStateHandle
) : BaseViewModel(context, savedStateHandle) {

    val pm: PackageManager = context.packageManager
    /**
     * Orders labels by Chinese locale collation rules; all three loaders sort their results with
     * it by name.
     */
    val cmp: Collator = Collator.getInstance(Locale.CHINA)
    /**
     * The /sdcard search output is split on this separator, and it falls back to a newline when
     * the property is absent.
     */
    private val LINE_SEP = System.getProperty("line.separator") ?: "\n"

    suspend fun loadInstallApps(): List<MultipleAppEntity> = await {
        val entityList = mutableListOf<MultipleAppEntity>()
        val appInfos = BlackBoxCore.get().allInstalledPackages
        for (ip in appInfos) {
            val userId = ip.userId
            val applicationInfo = ip.application
            val icon = convertDrawable(context, applicationInfo.loadIcon(pm))
            val name = applicationInfo.loadLabel(pm).toString()
            val packageName = applicationInfo.packageName
            // The nickname is kept per package and user id, and the first load seeds it with the
            // label plus userId + 1, so "Chat" with userId 0 becomes "Chat1".
            var nickName = cache.get(CacheKV.appNameKey(packageName, userId)) as String?
            if (nickName == null) {
                nickName = name + (userId + 1)
                cache.set(CacheKV.appNameKey(packageName, userId), nickName)
            }
            // The stored icon bytes are seeded the same way with the real icon, so later edits to
            // the stored bytes survive reloads.
            var nickIcon = cache.getByteArray(CacheKV.appIconKey(packageName, userId))
            if (nickIcon == null) {
                nickIcon = icon
                cache.setByteArray(CacheKV.appIconKey(packageName, userId), nickIcon)
            }
            // With no stored value, the clone counts as unlocked.
            val lock = cache.get(CacheKV.appLockKey(packageName, userId), false) as Boolean
            entityList.add(
                MultipleAppEntity(
                    userId,
                    name,
                    nickName,
                    icon,
                    nickIcon,
                    packageName,
                    ip.originApkPath,
                    ip.originApkPath,
                    64,
                    lock
                )
            )
        }
        // Sorting uses the real label, not the nickname, so renaming a clone does not move it in
        // the list.
        entityList.sortWith(Comparator { x, y -> cmp.compare(x.name, y.name) })
        entityList
    }

    suspend fun loadOutsideInstallApps(): List<AppEntity> = await {
        val entityList = mutableListOf<AppEntity>()
        val installedPackages = context.packageManager?.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            ?: mutableListOf()
        for (ip in installedPackages) {
            val applicationInfo = ip.applicationInfo
            val packageName = applicationInfo.packageName
            // Excludes the two package names in this check and anything GmsCore reports as a
            // Google app or service, then excludes system apps; only the remaining apps go through
            // the bitness check.
            if (("com.mh.multi.app.bit32".equals(ip.packageName, ignoreCase = true) ||
                        "com.mh.multi.app.bit64".equals(
                            ip.packageName,
                            ignoreCase = true
                        ))
                || GmsCore.isGoogleAppOrService(packageName)
            ) {

            } else if (isSystemApplication(ip)) {

            } else {
                // the apk's bitness is cached per package and version
                val cacheKey = "key_bit_" + packageName + "_" + ip.versionCode
                // A stored 0, which is also the default, means the bitness has not been measured
                // yet. Because the key includes versionCode (for example
                // key_bit_com.example.app_42), an app update triggers a fresh ApkUtils.apkBit read
                // of the apk.
                var bit: Int = (cache.get(cacheKey, 0) as Number).toInt()
                if (bit == 0) {
                    bit = ApkUtils.apkBit(applicationInfo.sourceDir)
                    cache.set(cacheKey, bit)
                }
                // Only apks measured as 32-bit are dropped. Every other result is listed.
                if (bit == 32) {

                } else {
                    val icon = applicationInfo.loadIcon(pm)
                    val label = applicationInfo.loadLabel(pm)
                    entityList.add(
                        AppEntity(
                            label.toString(),
                            convertDrawable(context, icon),
                            packageName,
                            applicationInfo.sourceDir
                        )
                    )
                }
            }
        }
        entityList.sortWith(Comparator { x, y -> cmp.compare(x.name, y.name) })
        entityList
    }

    suspend fun loadOutsideSdcardApps(): List<AppEntity> = await {
        val entityList = mutableListOf<AppEntity>()
        // Searches /sdcard down to five directory levels for files ending in .apk, passing false
        // for the root flag. A null successMsg leaves the list empty.
        val apks = ShellUtils.execCmd(
            "find  /sdcard/  -maxdepth 5 -type f -name \"*.apk\"",
            false
        ).successMsg
        apks?.split(LINE_SEP)?.forEach {
            try {
                val packageInfo = context.packageManager
                    .getPackageArchiveInfo(
                        it,
                        PackageManager.GET_PERMISSIONS
                    )
                // getPackageArchiveInfo returns null for a file it cannot parse. The !! then
                // throws, and the catch below skips that path without affecting the other files.
                val cacheKey = "key_bit_" + packageInfo!!.applicationInfo.packageName + "_" + packageInfo.versionCode
                var bit: Int = (cache.get(cacheKey, 0) as Number).toInt()
                if (bit == 0) {
                    bit = ApkUtils.apkBit(it)
                    cache.set(cacheKey, bit)
                }
                if (bit == 32) {

                } else {
                    // Setting both source paths to the archive file lets loadIcon and loadLabel
                    // resolve the label and icon from the apk's own resources.
                    packageInfo.applicationInfo.sourceDir = it
                    packageInfo.applicationInfo.publicSourceDir = it

                    val applicationInfo = packageInfo.applicationInfo
                    val packageName = applicationInfo.packageName
                    if ("com.mh.multi.app.bit32".equals(packageName, ignoreCase = true) ||
                        "com.mh.multi.app.bit64".equals(packageName, ignoreCase = true)
                    ) {

                    } else {
                        val icon = applicationInfo.loadIcon(pm)
                        val label = applicationInfo.loadLabel(pm)
                        entityList.add(
                            AppEntity(
                                label.toString(),
                                convertDrawable(context, icon),
                                packageName,
                                applicationInfo.sourceDir
                            )
                        )
                    }
                }
            } catch (ignored: Exception) {

            }
        }
        entityList.sortWith(Comparator { x, y -> cmp.compare(x.name, y.name) })
        entityList
    }

    // apps outside the regular app uid range or flagged as system count as system apps
    private fun isSystemApplication(packageInfo: PackageInfo): Boolean {
        // A uid below FIRST_APPLICATION_UID (for example 1000), a uid above LAST_APPLICATION_UID,
        // or the FLAG_SYSTEM bit marks the app as a system app.
        return packageInfo.applicationInfo.uid < Process.FIRST_APPLICATION_UID || packageInfo.applicationInfo.uid > Process.LAST_APPLICATION_UID || packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
    }

    suspend fun installApp(appEntity: AppEntity, number: Int = 1) {
        await {
            try {
                // Each round checks BlackBoxCore again. When the package is already present,
                // installExistedPackage is used; otherwise the apk file at apkPath is installed
                // for user 0. Failures are only logged, and the loop goes on.
                for (i in number.toRange()) {
                    if (BlackBoxCore.get().isPackageInstalled(appEntity.appPackage)) {
                        val result = MultiAppHelper.installExistedPackage(appEntity.appPackage)
                        if (!result.success) {
                            Slog.e("app", "install app error:" + result.msg)
                        }
                    } else {
                        val result = BlackBoxCore.get()
                            .installPackageAsUser(appEntity.apkPath.toFile(), 0)
                        if (!result.success) {
                            Slog.e("app", "install app error:" + result.msg)
                        }
                    }
                }
                delay(200)
            } catch (ignored: Exception) {

            }
        }
    }

    /**
     * Installs the package again by name for the same user id as the existing clone, and returns
     * BlackBoxCore's result unchanged.
     */
    suspend fun reInstallApp(appEntity: MultipleAppEntity): InstallResult = await {
        BlackBoxCore.get().installPackageAsUser(appEntity.appPackage, appEntity.userId)
    }

    suspend fun uninstallApp(appEntity: MultipleAppEntity) {
        await {
            BlackBoxCore.get().uninstallPackageAsUser(appEntity.appPackage, appEntity.userId)
        }
    }

    suspend fun launchApp(entity: MultipleAppEntity, delay: Int = 0): DataResult<Boolean> = await {
        // The parameter named delay hides the coroutine function, so the call needs its full
        // package name. With the default 0, there is no pause.
        kotlinx.coroutines.delay(delay.toLong())
        val launched = BlackBoxCore.get().launchApk(entity.appPackage, entity.userId)
        // Returns Success even when launchApk reports false, so callers must read the wrapped
        // Boolean to tell whether the launch happened.
        DataResult.Success(launched)
    }

    suspend fun stopApp(appEntity: MultipleAppEntity) {
        await {
            BlackBoxCore.get().stopPackage(appEntity.appPackage, appEntity.userId)
        }
    }

    suspend fun cleanAppData(appEntity: MultipleAppEntity) {
        await {
            BlackBoxCore.get().clearPackage(appEntity.appPackage, appEntity.userId)
        }
    }
}
