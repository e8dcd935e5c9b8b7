/*
 * Background poll: one ServerRepository.fetchLatestChance run, used by MainActivity's periodic
 * "detector-backup" work and by PushService's one-off sync. A failed fetch asks for a retry.
 */
package com.GalneVo.dvizhuhadetector.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.GalneVo.dvizhuhadetector.data.PreferencesManager
import com.GalneVo.dvizhuhadetector.data.ServerRepository

class DvizhuhaWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = ServerRepository()
        repository.fetchLatestChance(PreferencesManager(applicationContext))
        return if (repository.getReachable()) Result.success() else Result.retry()
    }
}
