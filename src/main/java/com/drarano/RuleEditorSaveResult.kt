package com.drarano

/**
 * Result of the Wi-Fi access check before saving: commits the rule if access is
 * available, otherwise shows a toast that the rule was not saved. Closes the dialog
 * in both cases.
 */
internal class RuleEditorSaveResult(
    private val commit: () -> Unit,
    private val activity: NetworkRulesActivity,
    private val dialog: androidx.appcompat.app.AlertDialog,
): (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // granted is whether Wi-Fi access is available; only then is the rule written.
        if (granted) {
            commit.invoke()
        } else {
            android.widget.Toast.makeText(activity, "Правило не сохранено — нет доступа к Wi-Fi (нужно разрешение на местоположение)", android.widget.Toast.LENGTH_LONG).show()
        }
        // Dismissed in both branches, so a refused save also closes the editor.
        dialog.dismiss()
    }
}
