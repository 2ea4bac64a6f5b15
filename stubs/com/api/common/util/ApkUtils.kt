/*
 * Replacement for the maker's common library (not served): tells an APK's bitness from the ABIs
 * under its lib/ folder.
 */
package com.api.common.util

import java.util.zip.ZipFile

object ApkUtils {
    private val abis32 = setOf("armeabi", "armeabi-v7a", "x86", "mips")

    /** 32 when lib/ holds only 32-bit ABIs, else 64 (also with no native code). */
    fun apkBit(path: String): Int {
        val abis = ZipFile(path).use { zip ->
            zip.entries().asSequence().map { it.name.split('/') }
                .filter { it.size > 2 && it[0] == "lib" }.map { it[1] }.toSet()
        }
        return if (abis.isNotEmpty() && abis32.containsAll(abis)) 32 else 64
    }
}
