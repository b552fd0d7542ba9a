/*
 * Builds one TipperRepository and keeps the application context, once, under double-checked
 * locking; later init calls change nothing, and repository or getRepository throw
 * IllegalStateException until init has run.
 */
package com.quanetec.app.data

import android.content.Context

object ServiceLocator {
    @Volatile
    private var repo: TipperRepository? = null

    @Volatile
    private var context: Context? = null

    val appContext: Context? get() = context

    fun init(context: Context) {
        if (repo != null) return
        synchronized(this) {
            // Rechecking inside the lock keeps two threads that both passed the first check from
            // building two repositories.
            if (repo != null) return
            val db = TipperDatabase.getInstance(context)
            ServiceLocator.context = context.applicationContext
            repo = TipperRepository(db.tipperDao(), context.applicationContext)
        }
    }

    val repository: TipperRepository
        @JvmName("repository") get() = getRepository()

    fun getRepository(): TipperRepository {
        return repo ?: error("ServiceLocator not initialized. Call init() in Application.onCreate().")
    }
}
