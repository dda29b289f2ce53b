/*
 * Lets the user send a diagnostic report from an activity. A dialog collects a comment and an
 * include-config flag, and shows the device ID with a copy button. A coroutine then shows a
 * non-cancelable progress dialog and builds and uploads an archive through DiagReporter off the
 * main thread. It turns the returned Result into a toast or a dialog, and the options are captured
 * at click time, before the first dialog closes.
 */
package com.drarano

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.drarano.db.SettingsStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog for sending a diagnostic report to the upload server.
 */
object DiagReportUi {

    fun showSendReportDialog(activity: AppCompatActivity) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_send_diag_report, null)
        val etComment = view.findViewById<EditText>(R.id.et_diag_comment)
        val cbConfig = view.findViewById<CheckBox>(R.id.cb_include_active_config)
        val tvDeviceId = view.findViewById<TextView>(R.id.tv_diag_device_id)
        val btnCopyId = view.findViewById<Button>(R.id.btn_diag_copy_id)

        // The same deviceId is shown, copied and later passed to the upload, so all three always
        // agree.
        val deviceId = SettingsStore.deviceId(activity)
        tvDeviceId.text = "ID: $deviceId"
        btnCopyId.setOnClickListener {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("device_id", deviceId))
            Toast.makeText(activity, "ID скопирован", Toast.LENGTH_SHORT).show()
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle("Отправить отчёт о проблеме")
            .setView(view)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Отправить", null)
            .create()

        // The positive button exists only after show(), so its listener is attached here;
        // replacing the builder's null listener stops the dialog from closing itself, hence the
        // explicit dismiss.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The checkbox and comment are read before dismissing, so the values sent are the
                // ones on screen at the moment of the click.
                val opts = DiagReporter.Options(
                    cbConfig.isChecked,
                    etComment.text.toString(),
                )
                dialog.dismiss()
                // The send runs in the activity's lifecycle scope, so it is cancelled if the
                // activity is destroyed.
                activity.lifecycleScope.launch { sendReport(activity, deviceId, opts) }
            }
        }
        dialog.show()
    }

    private suspend fun sendReport(
        activity: AppCompatActivity,
        deviceId: String,
        opts: DiagReporter.Options,
    ) {
        // Not cancelable, so the user cannot close it while the archive is built and uploaded; it
        // is dismissed only once a result is in.
        val progress = AlertDialog.Builder(activity)
            .setView(ProgressBar(activity).apply {
                isIndeterminate = true
                setPadding(48, 48, 48, 48)
            })
            .setTitle("Отправка отчёта…")
            .setCancelable(false)
            .create()
        progress.show()

        // Any exception from building or uploading is turned into a Failure rather than escaping,
        // so the progress dialog is still dismissed afterwards.
        val result = withContext(Dispatchers.IO) {
            try {
                val zip = DiagReporter.buildArchive(activity, opts)
                // A system property, when set, overrides the default upload endpoint.
                DiagReporter.upload(zip, deviceId, System.getProperty("com.drarano.diag.upload") ?: "https://upload.diag-reports.example")
            } catch (e: Exception) {
                // An exception with a null message falls back to a generic label.
                DiagReporter.Result.Failure(e.message ?: "ошибка")
            }
        }

        progress.dismiss()
        when (result) {
            is DiagReporter.Result.Success -> {
                val reportId = result.reportId
                // A blank report ID gets only a short thank-you toast; a non-blank one gets a
                // dialog that displays it.
                if (reportId.isBlank()) {
                    Toast.makeText(activity, "Отчёт отправлен, спасибо!", Toast.LENGTH_LONG).show()
                } else {
                    // Long IDs are shortened for display: a 36-character ID shows its first 8
                    // characters plus an ellipsis, while an ID of 8 characters or fewer is shown
                    // whole.
                    val shortId = if (reportId.length > 8) reportId.substring(0, 8) + "…" else reportId
                    AlertDialog.Builder(activity)
                        .setTitle("Отчёт отправлен")
                        .setMessage("Спасибо!\n\nID отчёта: $shortId")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Копировать ID") { _, _ ->
                            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // Copies the full reportId, not the shortened display form.
                            cm.setPrimaryClip(ClipData.newPlainText("report id", reportId))
                            Toast.makeText(activity, "ID скопирован", Toast.LENGTH_SHORT).show()
                        }
                        .show()
                }
            }
            is DiagReporter.Result.Failure -> {
                // The failure message is shown together with a hint to retry later.
                AlertDialog.Builder(activity)
                    .setTitle("Не удалось отправить")
                    .setMessage("${result.message}\n\nЛоги сохранены, попробуйте ещё раз позже.")
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }
}
