/*
 * Stores app split profiles through Room and adds rules for which profile is the default. Creating
 * a profile in an empty table makes it the default, and setDefault clears every flag before it
 * marks one profile. When the default profile is deleted, the first remaining profile becomes the
 * default. ensureSeeded fills an empty table from the current SettingsStore values.
 */
package com.drarano.db.appsplit

import android.content.Context
import androidx.room.withTransaction
import com.drarano.db.AppDatabase
import com.drarano.db.SettingsStore
import kotlinx.coroutines.flow.Flow

class AppSplitProfileRepository(
    private val db: AppDatabase,
    private val dao: AppSplitProfileDao,
) {
    fun observeAll(): Flow<List<AppSplitProfile>> = dao.observeAll()
    suspend fun getAll(): List<AppSplitProfile> = dao.getAll()
    suspend fun getById(id: Long): AppSplitProfile? = dao.getById(id)
    suspend fun getDefault(): AppSplitProfile? = dao.getDefault()

    suspend fun create(name: String, mode: SettingsStore.SplitMode = SettingsStore.SplitMode.EXCLUDE): AppSplitProfile {
        // The first profile ever created becomes the default one
        val isEmpty = dao.count() == 0
        val profile = AppSplitProfile(
            name = name,
            isDefault = isEmpty,
            mode = mode,
        )
        val id = dao.insert(profile)
        // The row is read back so the caller gets the id that the insert generated. requireNotNull
        // throws if the row cannot be found.
        return requireNotNull(dao.getById(id))
    }

    suspend fun rename(id: Long, newName: String) {
        val p = dao.getById(id) ?: return
        dao.update(p.copy(name = newName))
    }

    suspend fun update(profile: AppSplitProfile) {
        dao.update(profile)
    }

    suspend fun duplicate(id: Long): AppSplitProfile? {
        val original = dao.getById(id) ?: return null
        // Because the source profile exists, the table is not empty, so the new row is never made
        // default. The package lists are copied afterwards with an update.
        val newProfile = create("${original.name} (копия)", original.mode)
        val withData = newProfile.copy(
            mode = original.mode,
            excludePackages = original.excludePackages,
            includePackages = original.includePackages,
            isDefault = false,
        )
        dao.update(withData)
        return withData
    }

    suspend fun setDefault(id: Long) {
        dao.getById(id) ?: return
        // Clearing and marking run in one transaction, so an observer never sees the state between
        // the two steps.
        db.withTransaction {
            dao.clearAllDefaults()
            dao.markAsDefault(id)
        }
    }

    suspend fun delete(id: Long) {
        // The default flag must be read before the delete, because the row is gone afterwards.
        val wasDefault = dao.getById(id)?.isDefault == true
        db.withTransaction {
            // The config's link to this profile is cleared in the same transaction as the delete.
            db.configDao().clearAppSplitProfile(id)
            dao.deleteById(id)
        }
        if (wasDefault) {
            // This step runs outside the delete transaction. It promotes whichever profile getAll
            // returns first.
            val remaining = dao.getAll().firstOrNull()
            if (remaining != null) {
                setDefault(remaining.id)
            }
        }
    }

    suspend fun ensureSeeded(ctx: Context) {
        // Seeding happens only when the table is empty, so later calls do not overwrite existing
        // profiles.
        if (dao.count() > 0) return
        val profile = AppSplitProfile(
            name = "По умолчанию",
            isDefault = true,
            mode = SettingsStore.splitMode(ctx),
            excludePackages = SettingsStore.bypassAppsExcludeRaw(ctx),
            includePackages = SettingsStore.bypassAppsIncludeRaw(ctx),
        )
        dao.insert(profile)
    }
}
