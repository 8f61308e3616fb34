package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object Helper {

    /** Fills the tag, colour and category tables of both kinds from the server, in the background. */
    @JvmStatic
    fun insertMasters(context: Context) {
        val app = context.applicationContext
        if (!app.isNetworkAvailable()) return
        GlobalScope.launch(Dispatchers.IO) {
            TagType.values().forEach { ApiService.loadMasters(app, it) }
        }
    }
}
