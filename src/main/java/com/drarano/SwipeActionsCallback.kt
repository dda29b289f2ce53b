/*
 * Turns touch gestures on list rows into actions through ItemTouchHelper: a left swipe calls
 * confirmDelete, a right swipe calls openEditConfig, and a drag reorders rows under the same
 * parent. During a drag, onMove shifts only the displayed rows and records dragNetSteps and
 * dragMovedId on the activity. When the gesture ends, clearView calls commitDragIfAny so the order
 * is written once. While a row slides, onChildDraw paints the colored background it uncovers, plus
 * the icon once there is room for it.
 */
package com.drarano

import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.drarano.db.ManualOrderMove
import com.drarano.ui.ListItem

/**
 * Swipe right to edit, swipe left to delete, plus long-press drag to
 * reorder on touchscreens.
 */
internal class SwipeActionsCallback(
    dragDirs: Int,
    private val activity: MainActivity,
    private val editBg: ColorDrawable,
    private val editIcon: Drawable?,
    private val deleteBg: ColorDrawable,
    private val deleteIcon: Drawable?,
    private val pad: Int,
) : ItemTouchHelper.SimpleCallback(dragDirs, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    // Ghost rows can be swiped but not dragged.
    override fun getMovementFlags(
        rv: RecyclerView, vh: RecyclerView.ViewHolder,
    ): Int {
        // No gestures while a test is running.
        if (activity.adapter.testInProgress) return 0
        // Drag flags are 0, so ghost rows keep swiping but can never start a drag.
        if (activity.isGhostRow(vh)) return makeMovementFlags(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
        // Other rows use the dragDirs from the constructor, with LEFT and RIGHT as swipe
        // directions.
        return super.getMovementFlags(rv, vh)
    }

    // Long-press drag only on devices with a touchscreen.
    override fun isLongPressDragEnabled(): Boolean {
        return activity.adapter.hasTouchscreen
    }

    override fun onMove(
        rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder,
    ): Boolean {
        // Checked again on each move step, not only when the gesture starts.
        if (!activity.adapter.hasTouchscreen) return false
        if (activity.adapter.testInProgress) return false
        // A row that has no adapter position (NO_POSITION) ends the step with no move.
        val fromPos = vh.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return false
        val toPos = target.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return false
        val fromId = activity.rowEntryIdOf(fromPos)
            ?: return false
        val toId = activity.rowEntryIdOf(toPos)
            ?: return false

        val fromEntry = activity.shownEntries.firstOrNull { it.id == fromId }
            ?: return false
        val toEntry = activity.shownEntries.firstOrNull { it.id == toId }
            ?: return false
        // Only rows under the same parent can swap.
        if (fromEntry.parentId != toEntry.parentId) return false

        // Each call covers one step. Dragging from position 3 to 4 is DOWN and adds 1; going back
        // from 4 to 3 adds -1, so the two cancel out to 0.
        val dir = if (toPos > fromPos) ManualOrderMove.Direction.DOWN
            else ManualOrderMove.Direction.UP
        if (!activity.canMove(fromId, dir, false)) return false
        // Move in the displayed list only; the order is committed once in clearView.
        activity.adapter.moveItemInDisplay(fromPos, toPos)
        // Net steps moved, applied on drop.
        activity.dragNetSteps += if (dir == ManualOrderMove.Direction.DOWN) 1 else -1
        activity.dragMovedId = fromId
        return true
    }

    override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
        super.clearView(rv, vh)
        // Runs at the end of every gesture, including swipes and drags that moved nothing.
        activity.commitDragIfAny()
    }

    override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
        val pos = vh.bindingAdapterPosition
        // If no item is at the position, the method returns before the row is reset.
        val (entryId, name) = when (val item = activity.adapter.itemAt(pos) ?: return) {
            is ListItem.Group -> item.entry.id to item.entry.name
            is ListItem.Server -> item.entryId to item.name
        }
        // Snap the row back before acting.
        activity.adapter.notifyItemChanged(pos)
        // Any direction other than LEFT opens the editor.
        if (direction == ItemTouchHelper.LEFT) activity.confirmDelete(entryId, name)
        else activity.openEditConfig(entryId)
    }

    override fun onChildDraw(
        c: Canvas, rv: RecyclerView, vh: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean,
    ) {
        val v = vh.itemView
        when {
            dX > 0 -> { // swipe right → edit
                // The background grows from the row's left edge to the swipe distance; with v.left
                // 0 and dX 120 it covers 0 to 120.
                editBg.setBounds(v.left, v.top, v.left + dX.toInt(), v.bottom)
                editBg.draw(c)
                editIcon?.apply {
                    val ix = pad
                    val iy = v.top + (v.height - intrinsicHeight) / 2
                    // The icon appears only after the row has moved past the padding plus the icon
                    // width; with pad 32 and width 48, that is beyond 80 pixels.
                    if (dX > intrinsicWidth + ix) {
                        setBounds(v.left + ix, iy, v.left + ix + intrinsicWidth, iy + intrinsicHeight)
                        draw(c)
                    }
                }
            }
            dX < 0 -> { // swipe left → delete
                // This mirrors the edit case from the right edge, since dX is negative.
                deleteBg.setBounds(v.right + dX.toInt(), v.top, v.right, v.bottom)
                deleteBg.draw(c)
                deleteIcon?.apply {
                    val ix = pad
                    val iy = v.top + (v.height - intrinsicHeight) / 2
                    if (-dX > intrinsicWidth + ix) {
                        setBounds(v.right - ix - intrinsicWidth, iy, v.right - ix, iy + intrinsicHeight)
                        draw(c)
                    }
                }
            }
        }
        // super moves the row by dX after the background is drawn, so the row sits on top of it.
        super.onChildDraw(c, rv, vh, dX, dY, actionState, isCurrentlyActive)
    }
}
