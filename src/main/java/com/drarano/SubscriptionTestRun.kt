/*
 * Suspending MainActivity extension that only delegates to runSubscriptionTest.
 */
package com.drarano

import com.drarano.ui.ListItem

internal suspend fun MainActivity.subscriptionTestRun(group: ListItem.Group) {
    runSubscriptionTest(group)
}
