/*
 * Replacement for the maker's common library (not served): a ViewModel that gives subclasses the
 * application context.
 */
package com.api.common.ui

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

abstract class BaseViewModel(val context: Context, savedStateHandle: SavedStateHandle) : ViewModel()
