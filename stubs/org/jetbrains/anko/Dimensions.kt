// Stand-in for Anko's dip(), which no registry here serves: written from its caller, dp to px by the
// display's density.
package org.jetbrains.anko

import android.content.Context

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
