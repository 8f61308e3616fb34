package com.welrovan.smart.android.beta

import android.os.Looper
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Lets the IO thread and the (paused) main looper run until done() or about 10 s have passed. */
internal fun obSettle(done: () -> Boolean = { false }) {
    for (i in 0 until 100) {
        val latch = CountDownLatch(1)
        AppExecutors.executeOnIoThread(Runnable { latch.countDown() })
        latch.await(2, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        if (done()) return
        Thread.sleep(20)
    }
}
