package com.drarano

import com.drarano.db.profile.Profile
import kotlinx.coroutines.flow.FlowCollector

/** Передаёт адаптеру имена профилей по id и имя профиля по умолчанию. */
class ProfileListCollector(private val activity: MainActivity) : FlowCollector<List<Profile>> {
    override suspend fun emit(value: List<Profile>) {
        // Duplicate ids keep the last name; the first default profile wins, else null.
        activity.adapter.setProfileSnapshot(
            value.associate { it.id to it.name },
            value.firstOrNull { it.isDefault }?.name,
        )
    }
}
