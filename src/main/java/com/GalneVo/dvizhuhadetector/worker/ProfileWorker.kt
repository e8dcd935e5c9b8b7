/*
 * Sends the saved profile with ServerRepository.profile; MainViewModel.registerUser enqueues it
 * as the unique "registration" work, and a false answer asks WorkManager to retry.
 */
package com.GalneVo.dvizhuhadetector.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.GalneVo.dvizhuhadetector.data.PreferencesManager
import com.GalneVo.dvizhuhadetector.data.ServerRepository

class ProfileWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (ServerRepository().profile(PreferencesManager(applicationContext))) Result.success() else Result.retry()
}
