/*
 * Renames the activity's profile through its repository, from inside a coroutine.
 */
package com.drarano

suspend fun ProfileEditActivity.renameProfile(name: String) {
    repo.rename(profileId, name)
}
