/*
 * An open FragmentActivity subclass with no members, which activities can extend.
 */
package com.galtedex.musicalarm.presentation

import android.support.v4.app.FragmentActivity

open class BaseActivity : FragmentActivity()
