/*
 * Stand-in for the Microsoft Clarity SDK (usage analytics), which no registry here serves. It keeps
 * the configuration it is given and records nothing.
 */
package com.microsoft.clarity

import android.content.Context

object Clarity {
    @Volatile
    var config: ClarityConfig? = null
        private set

    /** Takes the configuration; returns whether the SDK started (never, in this stand-in). */
    fun initialize(context: Context, config: ClarityConfig): Boolean {
        this.config = config
        return false
    }
}
