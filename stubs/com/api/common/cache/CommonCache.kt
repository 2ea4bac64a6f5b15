/*
 * Replacement for the maker's common library (not served): a key-value cache kept in
 * SharedPreferences, so values survive a restart. Byte arrays are stored as Base64 text.
 */
package com.api.common.cache

import android.content.Context
import android.util.Base64

class CommonCache(context: Context) {
    private val prefs = context.getSharedPreferences("common_cache", Context.MODE_PRIVATE)

    fun get(key: String): Any? = prefs.all[key]

    fun get(key: String, default: Any): Any = prefs.all[key] ?: default

    fun set(key: String, value: Any) {
        val editor = prefs.edit()
        when (value) {
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    fun getByteArray(key: String): ByteArray? =
        prefs.getString(key, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    fun setByteArray(key: String, value: ByteArray) {
        prefs.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).apply()
    }
}
