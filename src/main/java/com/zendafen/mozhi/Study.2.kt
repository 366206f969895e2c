package com.zendafen.mozhi

import android.view.ViewGroup

/** Remove all child views from a ViewGroup in one call. */
fun ViewGroup.clear() = removeAllViews()
