// Stand-in for Anko's view padding property (org.jetbrains.anko, not served).
package org.jetbrains.anko

import android.view.View

var View.leftPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)
