package com.welrovan.smart.android.beta.theme.api

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The app's shared thread pools: disk work, network work and the main thread.
 */
object AppExecutors {

    private val ioExecutor: Executor = Executors.newSingleThreadExecutor()
    private val networkExecutor: Executor = Executors.newFixedThreadPool(3)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun executeOnIoThread(runnable: Runnable) = ioExecutor.execute(runnable)

    fun executeOnNetworkThread(runnable: Runnable) = networkExecutor.execute(runnable)

    fun executeOnMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    /** Runs the tasks one after another on the disk thread, each starting when the one before has ended. */
    fun executeInSequence(vararg runnables: Runnable) = ioExecutor.execute { runnables.forEach { it.run() } }
}
