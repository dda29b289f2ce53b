package com.drarano

import com.drarano.db.profile.Profile
import com.drarano.db.profile.ProfileRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Профиль сайтов по умолчанию, читается в IO-потоке. */
internal suspend fun refreshSiteDefault(repo: ProfileRepository): Profile? =
    withContext(Dispatchers.IO) { repo.getDefault() }
