package com.drarano

import com.drarano.db.appsplit.AppSplitProfile
import com.drarano.db.appsplit.AppSplitProfileRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Профиль приложений по умолчанию, читается в IO-потоке. */
internal suspend fun refreshAppDefault(repo: AppSplitProfileRepository): AppSplitProfile? =
    withContext(Dispatchers.IO) { repo.getDefault() }
