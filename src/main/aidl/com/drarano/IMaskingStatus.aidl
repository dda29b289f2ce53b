package com.drarano;

/** Receives the engine core's masking status frames (JSON). */
interface IMaskingStatus {
    void onMaskingStatus(String json);
}
