/*
 * Keys under which CommonCache keeps a clone's nickname, icon and lock flag; each key holds its
 * kind, the package and the user id, so no two clones or kinds share one.
 */
package com.mh.multipleapp.cache

object CacheKV {
    fun appNameKey(packageName: String, userId: Int) = "key_app_name_${packageName}_$userId"

    fun appIconKey(packageName: String, userId: Int) = "key_app_icon_${packageName}_$userId"

    fun appLockKey(packageName: String, userId: Int) = "key_app_lock_${packageName}_$userId"
}
