package com.drarano.masking

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.drarano.IMaskingStatus

/**
 * Binder stub the service calls to push masking status changes. Pushes are handed to a
 * {@link MaskingStatusDispatch}; the state-change callback runs on the main looper.
 */
class MaskingStatusReceiver(
    /** The generation this receiver's pushes are applied under. */
    generation: Long,
    onStateChange: () -> Unit
) : IMaskingStatus.Stub() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val dispatch = MaskingStatusDispatch(
        generation,
        { block: () -> Unit ->
            mainHandler.post {
                // Catching here keeps an exception from the callback from escaping on the main
                // looper. Errors are not caught.
                try {
                    block()
                } catch (e: Exception) {
                    Log.w(TAG, "onStateChange reflection failed", e)
                }
            }
        },
        onStateChange,
        { msg: String -> Log.w(TAG, "onMaskingStatus: $msg") }
    )

    /**
     * Incoming binder calls arrive off the main thread. A null json is passed to the dispatch
     * unchanged.
     */
    override fun onMaskingStatus(json: String?) {
        dispatch.onPush(json)
    }

    private companion object {
        const val TAG = "MaskingStatusRecv"
    }
}
