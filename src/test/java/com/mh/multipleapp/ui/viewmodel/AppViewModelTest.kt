/*
 * Drives AppViewModel against Robolectric's package manager and the BlackBoxCore singleton,
 * sharing one CommonCache, so keys set through cache are what the view model reads. Each test
 * starts with no clones and places device packages whose sourceDir is a real APK built by aapt. It
 * then lists, clones or acts on them and checks the rows, the cache and the engine state.
 */
package com.mh.multipleapp.ui.viewmodel

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.lifecycle.SavedStateHandle
import com.api.common.DataResult
import com.api.common.cache.CommonCache
import com.mh.multipleapp.cache.CacheKV
import com.mh.multipleapp.ui.entity.AppEntity
import com.mh.multipleapp.ui.entity.MultipleAppEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import top.niunaijun.blackbox.BlackBoxCore

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private val cache = CommonCache(context)
    private val vm = AppViewModel(cache, context, SavedStateHandle())
    private val core = BlackBoxCore.get()

    /**
     * Uninstalling also deletes each clone's data folder, so no test sees another test's files.
     */
    @Before
    fun noClones() {
        // The engine is one instance for the whole run.
        core.allInstalledPackages.forEach { core.uninstallPackageAsUser(it.application.packageName, it.userId) }
    }

    /** A real APK of the package, made by aapt from the app's manifest, with a native lib for the ABI. */
    private fun apk(dir: File, packageName: String, abi: String = "arm64-v8a"): File {
        // The empty libmain.so under lib/<abi> sets the APK's ABI, and armeabi-v7a alone makes the
        // 32-bit case.
        val raw = tmp.newFolder()
        File(raw, "lib/$abi").mkdirs()
        File(raw, "lib/$abi/libmain.so").createNewFile()
        val file = File(dir, "$packageName.apk")
        // The manifest path is relative, so the run needs the module folder as its working
        // directory, and aapt and the framework APK must be at these paths.
        val aapt = ProcessBuilder(
            "aapt", "package", "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "--rename-manifest-package", packageName, "-F", file.path, raw.path
        ).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        return file
    }

    /**
     * The defaults pass the device filters: uid 10050 is inside the kept range, flags 0 is not a
     * system app, and versionCode 7 ends the bitness cache keys.
     */
    private fun installOnDevice(pkg: String, label: String = pkg, uid: Int = 10050, flags: Int = 0, abi: String = "arm64-v8a") {
        val info = ApplicationInfo().also {
            it.packageName = pkg; it.nonLocalizedLabel = label; it.uid = uid; it.flags = flags
            it.sourceDir = apk(tmp.root, pkg, abi).path
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().also { it.packageName = pkg; it.applicationInfo = info; it.versionCode = 7 })
    }

    private fun clones() = runBlocking { vm.loadInstallApps() }

    private fun twoChatClones(): List<MultipleAppEntity> {
        installOnDevice("com.example.chat", "Chat")
        core.installPackageAsUser("com.example.chat", 0)
        core.installPackageAsUser("com.example.chat", 1)
        return clones()
    }

    @Test
    fun listsClonesWithDefaultNicknameStoredOnce() {
        val list = twoChatClones()
        // The expected default nickname is the label plus userId + 1, so user 0 gives Chat1 and
        // user 1 gives Chat2.
        assertEquals(listOf("Chat1", "Chat2"), list.map { it.fakeName })
        assertEquals(listOf(0, 1), list.map { it.userId })
        assertFalse(list[0].lock)
        // The first load has already stored the real icon bytes under the clone's icon key.
        assertArrayEquals(list[0].iconData, cache.getByteArray(CacheKV.appIconKey("com.example.chat", 0)))
        // A rename, a new icon and a lock stored in the cache are kept on the next load.
        cache.set(CacheKV.appNameKey("com.example.chat", 0), "Work chat")
        cache.setByteArray(CacheKV.appIconKey("com.example.chat", 0), byteArrayOf(1, 2))
        cache.set(CacheKV.appLockKey("com.example.chat", 0), true)
        val again = clones()[0]
        assertEquals("Work chat", again.fakeName)
        assertArrayEquals(byteArrayOf(1, 2), again.fakeIconData)
        assertTrue(again.lock)
        // Keys carry the user id, so renaming user 0 leaves user 1 at its default.
        assertEquals("Chat2", clones()[1].fakeName)
    }

    @Test
    fun clonesSortedByRealLabelInChineseOrder() {
        listOf("com.a" to "支付", "com.b" to "微信", "com.c" to "阿里", "com.d" to "apple").forEach { (pkg, label) ->
            installOnDevice(pkg, label)
            core.installPackageAsUser(pkg, 0)
        }
        // If nicknames were sorted, zzz would put com.c last; the expected order follows the real
        // labels.
        cache.set(CacheKV.appNameKey("com.c", 0), "zzz")
        assertEquals(listOf("apple", "阿里", "微信", "支付"), clones().map { it.name })
    }

    @Test
    fun deviceListLeavesOutOwnGoogleSystemAnd32BitApps() {
        installOnDevice("com.example.notes", "Notes")
        // This upper-case form is still expected to be left out, so the own-package match must
        // ignore case.
        installOnDevice("COM.MH.MULTI.APP.BIT64")
        installOnDevice("com.mh.multi.app.bit32")
        installOnDevice("com.google.android.gms")
        // 9999 and 20000 are expected to be left out while 19999 stays in, so both uid bounds are
        // tested.
        installOnDevice("com.example.uid.low", uid = 9999)
        installOnDevice("com.example.uid.high", uid = 20000)
        installOnDevice("com.example.system", flags = ApplicationInfo.FLAG_SYSTEM)
        // This APK has only an armeabi-v7a library, so it counts as 32-bit and is dropped.
        installOnDevice("com.example.arm32", abi = "armeabi-v7a")
        installOnDevice("com.example.edge", uid = 19999)
        val list = runBlocking { vm.loadOutsideInstallApps() }.map { it.appPackage }
        assertTrue(list.containsAll(listOf("com.example.notes", "com.example.edge")))
        listOf("COM.MH.MULTI.APP.BIT64", "com.mh.multi.app.bit32", "com.google.android.gms", "com.example.uid.low",
            "com.example.uid.high", "com.example.system", "com.example.arm32").forEach { assertFalse(it, it in list) }
    }

    @Test
    fun bitnessIsCachedPerPackageAndVersionAndZeroMeansNotCached() {
        installOnDevice("com.example.notes")
        installOnDevice("com.example.maps")
        // Keys are key_bit_<package>_<versionCode>. The maps APK is really 64-bit, so dropping it
        // shows the cached 32 is used without reading the APK.
        cache.set("key_bit_com.example.maps_7", 32)
        // A stored 0 counts as not cached: notes is measured again and 64 is written back.
        cache.set("key_bit_com.example.notes_7", 0)
        val list = runBlocking { vm.loadOutsideInstallApps() }.map { it.appPackage }
        assertEquals(listOf("com.example.notes"), list.filter { it.startsWith("com.example") })
        assertEquals(64, cache.get("key_bit_com.example.notes_7"))
    }

    @Test
    fun sdcardListParsesApksAndSkipsBadOnesAlone() {
        // Uses the host's /sdcard and remembers whether the test created it, so cleanup removes
        // only that.
        val sdcard = File("/sdcard")
        val madeSdcard = !sdcard.exists()
        val dir = File(sdcard, "multipleapp-test")
        dir.mkdirs()
        try {
            val good = apk(dir, "com.example.good")
            apk(dir, "com.example.old", "armeabi-v7a")
            apk(dir, "com.mh.multi.app.bit64")
            // This file is not a zip; it must be skipped without losing the good APK beside it.
            File(dir, "broken.apk").writeText("not an apk")
            // Other APKs may already be under /sdcard, so only rows from this folder count.
            val list = runBlocking { vm.loadOutsideSdcardApps() }.filter { it.apkPath.contains("multipleapp-test") }
            assertEquals(listOf("com.example.good"), list.map { it.appPackage })
            assertEquals(good.canonicalPath, File(list[0].apkPath).canonicalPath)
        } finally {
            dir.deleteRecursively()
            if (madeSdcard) sdcard.delete()
        }
    }

    @Test
    fun installAppPutsFirstCopyInUserZeroAndLaterOnesInNextUsers() {
        val file = apk(tmp.root, "com.example.game")
        // A count of 3 is expected to give users 0, 1 and 2, all on the same APK.
        runBlocking { vm.installApp(AppEntity("Game", null, "com.example.game", file.path), 3) }
        val list = clones()
        assertEquals(listOf(0, 1, 2), list.map { it.userId })
        assertTrue(list.all { it.apkPath == file.path })
    }

    @Test
    fun installAppLogsAFailedInstall() {
        val junk = File(tmp.root, "junk.apk").apply { writeText("not an apk") }
        // No exception reaches this point; the failure shows only as an error log under the tag
        // app and as no clone.
        runBlocking { vm.installApp(AppEntity("Junk", null, "com.example.junk", junk.path)) }
        assertTrue(clones().isEmpty())
        assertTrue(ShadowLog.getLogsForTag("app").any { it.msg.startsWith("install app error:") })
    }

    @Test
    fun reinstallReturnsTheResult() {
        val (first) = twoChatClones()
        assertTrue(runBlocking { vm.reInstallApp(first) }.success)
    }

    @Test
    fun uninstallRemovesThatCloneAlone() {
        val (first, second) = twoChatClones()
        runBlocking { vm.uninstallApp(second) }
        assertEquals(listOf(first.userId), clones().map { it.userId })
    }

    @Test
    fun launchAndStopActOnThatCloneAlone() {
        val (first, second) = twoChatClones()
        assertEquals(DataResult.Success(true), runBlocking { vm.launchApp(first, 10) })
        runBlocking { vm.launchApp(second) }
        runBlocking { vm.stopApp(first) }
        // Clones come back in install order (user 0, then user 1), so only user 1 is still
        // running.
        assertEquals(listOf(false, true), core.allInstalledPackages.map { it.running })
    }

    @Test
    fun cleanEmptiesThatClonesDataAlone() {
        val (first) = twoChatClones()
        val kept = File(core.dataDir("com.example.chat", 1), "kept.txt").apply { writeText("1") }
        val gone = File(core.dataDir("com.example.chat", 0), "prefs/gone.txt").apply { parentFile.mkdirs(); writeText("0") }
        runBlocking { vm.cleanAppData(first) }
        assertFalse(gone.exists())
        assertTrue(kept.exists())
        // Cleaning empties user 0's folder, nested files included, and keeps the folder itself.
        assertTrue(core.dataDir("com.example.chat", 0).isDirectory)
    }
}
