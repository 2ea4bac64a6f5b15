package com.mh.multipleapp.ui

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.SavedStateHandle
import com.api.common.cache.CommonCache
import com.mh.multipleapp.ui.viewmodel.AppViewModel
import kotlinx.coroutines.runBlocking

/**
 * Launcher: builds the view model by hand and shows each clone's nickname on a line.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = AppViewModel(CommonCache(applicationContext), applicationContext, SavedStateHandle())
        val apps = runBlocking { viewModel.loadInstallApps() }
        setContentView(TextView(this).apply { text = apps.joinToString("\n") { it.fakeName ?: it.name } })
    }
}
