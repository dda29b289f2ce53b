package com.drarano

import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.core.view.isVisible
import com.drarano.db.profile.GeoCategoryRepository
import kotlin.jvm.internal.Ref

/**
 * Подставить в [onlineCategoryAuto] категории для [src] через [GeoCategoryRepository.listCategories].
 * Если [initialOnlineCategory] задан И [pickedOnlineSource] всё ещё совпадает с [src] — выставить категорию.
 * Если манифест не получен — показать подсказку об ошибке.
 */
internal suspend fun loadCategoriesFor(
    repository: GeoCategoryRepository,
    src: String,
    onlineHint: TextView,
    onlineCategories: Ref.ObjectRef<List<String>>,
    onlineCategoryAuto: AutoCompleteTextView,
    activity: ProfileEditActivity,
    initialOnlineCategory: String?,
    pickedOnlineSource: Ref.ObjectRef<String>,
) {
    // The views below are changed after this suspension, so the calling coroutine must resume on
    // the main thread.
    val manifest = repository.listCategories(src)
    // On failure the previous category list and adapter stay in place, and the hint stays visible
    // with the error text.
    if (manifest == null) {
        onlineHint.text = "Не удалось загрузить категории $src"
        return
    }
    val names = manifest.categories.map { it.name }
    onlineCategories.element = names
    onlineCategoryAuto.setAdapter(activity.enrichedCategoryAdapter(names))

    // Выставить категорию только если выбранный источник всё ещё тот же src.
    if (initialOnlineCategory != null && pickedOnlineSource.element == src) {
        // With filter false, setting the text does not open the dropdown.
        onlineCategoryAuto.setText(initialOnlineCategory, false)
    }
    // The hint is hidden only after a successful load.
    onlineHint.isVisible = false
}
