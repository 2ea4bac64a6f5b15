/*
 * Stand-in for the virtual engine's Google check (not rebuilt): the Play Store and Google's
 * com.google.android.* apps and services.
 */
package top.niunaijun.blackbox.core

object GmsCore {
    fun isGoogleAppOrService(packageName: String) =
        packageName == "com.android.vending" || packageName.startsWith("com.google.android.")
}
