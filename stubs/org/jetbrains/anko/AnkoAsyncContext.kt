// Stand-in for Anko Commons' async helpers (Anko is not served): doAsync runs a task on a
// background executor and uiThread posts back to the main looper while the receiver is alive.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper

import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "anko-async").apply { isDaemon = true }
}

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit(Callable {
        try {
            context.task()
        } catch (e: Throwable) {
            System.err.println(e.stackTraceToString())
        }
    })
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    // Always posts, even from the main thread; Anko runs f at once there.
    Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}
