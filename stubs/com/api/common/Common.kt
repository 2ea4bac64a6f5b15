/*
 * Replacement for the maker's common library (not served): a result wrapper and await, which runs
 * a block off the main thread and returns its value.
 */
package com.api.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

sealed class DataResult<out T> {
    data class Success<out T>(val data: T) : DataResult<T>()
}

suspend fun <T> await(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)
