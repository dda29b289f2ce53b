package com.drarano.db.profile

import androidx.room.withTransaction
import com.drarano.db.AppDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Gateway для чтения и записи профилей
 * с вложенными действиями (включая per-key targets).
 * Транзакционно: createWithActions(), replaceActions() делают
 * parent + dependent вставки внутри withTransaction.
 */
class ProfileRepository(
    private val db: AppDatabase,
    internal val dao: ProfileDao,
) {
    // ============= Обзор =============

    fun observeAll(): Flow<List<Profile>> = dao.observeAll()
    fun observeCommon(): Flow<List<Profile>> = dao.observeByScope(ProfileScope.COMMON)
    fun observeForConnections(): Flow<List<Profile>> = dao.observeByScope(ProfileScope.PER_CONNECTION)

    suspend fun getById(id: Long): Profile? = dao.getById(id)
    suspend fun getDefault(): Profile? = dao.getDefault()

    // ============= Read с actions + targets =============

    suspend fun getWithActions(id: Long): ProfileWithActions? =
        dao.getWithActions(id)?.let { sortActions(it) }

    fun observeWithActions(id: Long): Flow<ProfileWithActions?> =
        dao.observeWithActions(id).map { it?.let(::sortActions) }

    // ============= CRUD =============

    /**
     * Создать новый профиль с actions. В транзакции. Возвращает полный
     * ProfileWithActions через [getWithActions].
     */
    suspend fun createWithActions(
        profile: Profile,
        actions: List<ActionWithTargets>,
    ): ProfileWithActions = db.withTransaction {
        val id = dao.insertProfile(profile.copy(id = 0))
        for (awt in actions) {
            // The profileId is forced to the new row, so actions copied from another profile
            // attach to this one and not to their source.
            val aid = dao.insertAction(awt.action.copy(id = 0, profileId = id))
            if (awt.targets.isNotEmpty()) {
                // Each action's targets are re-pointed at that action's new id; an empty list
                // skips the insert call.
                dao.insertTargets(awt.targets.map { it.copy(id = 0, actionId = aid) })
            }
        }
        // A null read throws, which rolls back the whole insert.
        getWithActions(id) ?: throw IllegalArgumentException(
            "Profile $id disappeared between insert and read",
        )
    }

    /**
     * Атомарно заменить actions+targets профиля в одной транзакции:
     * либо применяются все новые actions, либо ничего.
     * Each action: id ignored, profileId forced to [profileId]; targets:
     * id ignored, actionId assigned after action insert.
     */
    suspend fun replaceActions(
        profileId: Long,
        actions: List<ActionWithTargets>,
    ) {
        db.withTransaction {
            // Deleting before inserting inside one transaction means a failed insert also undoes
            // the delete, so the old actions survive.
            dao.deleteActionsOf(profileId)
            for (awt in actions) {
                val aid = dao.insertAction(awt.action.copy(id = 0, profileId = profileId))
                if (awt.targets.isNotEmpty()) {
                    dao.insertTargets(awt.targets.map { it.copy(id = 0, actionId = aid) })
                }
            }
        }
    }

    /** Переименовать. */
    suspend fun rename(profileId: Long, newName: String) {
        val current = dao.getById(profileId) ?: return
        dao.updateProfile(current.copy(name = newName))
    }

    /**
     * Клонировать профиль с actions. Копия получает новое имя
     * "<original> (копия)" и isDefault = false.
     */
    suspend fun duplicate(profileId: Long): ProfileWithActions? {
        val source = getWithActions(profileId) ?: return null
        val clone = source.profile.copy(
            id = 0,
            name = "${source.profile.name} (копия)",
            isDefault = false,
            ownerConnectionId = null, // клонированный профиль не привязан к соединению
            createdAt = System.currentTimeMillis(),
        )
        // The source rows carry their own ids, but createWithActions resets them, so the source
        // rows stay unchanged.
        return createWithActions(clone, source.actions)
    }

    /** Сделать COMMON профиль default, сбрасывая флаг у остальных профилей. */
    suspend fun setDefault(profileId: Long) {
        val current = dao.getById(profileId) ?: return
        // Only COMMON profiles can become default; a missing or other-scope profile is ignored.
        if (current.scope != ProfileScope.COMMON) return
        db.withTransaction {
            // Clearing and marking in one transaction means readers never see the two steps half
            // done.
            dao.clearAllDefaults()
            dao.markAsDefault(profileId)
        }
    }

    /** Удалить профиль. */
    suspend fun delete(profileId: Long) {
        dao.deleteProfileById(profileId)
    }

    /**
     * sortedBy is stable, so actions with equal orderIndex keep the DAO's order.
     */
    private fun sortActions(p: ProfileWithActions): ProfileWithActions =
        p.copy(actions = p.actions.sortedBy { it.action.orderIndex })
}
