/*
 * An empty support Fragment whose newInstance factory returns a fresh instance.
 */
package com.galtedex.ui.list.activity

import android.support.v4.app.Fragment

class ListAlarmFragment : Fragment() {

    companion object {
        fun newInstance() = ListAlarmFragment()
    }
}
