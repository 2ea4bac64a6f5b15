/*
 * Stand-in for the virtual engine's install result (not rebuilt).
 */
package top.niunaijun.blackbox.entity.pm

class InstallResult(val success: Boolean, val msg: String)
