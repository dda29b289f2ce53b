package com.drarano.parsing

import org.json.JSONArray

// Reads the alpn entry at the given index.
private class AlpnEntryFunction(private val alpnArr: JSONArray) : (Int) -> CharSequence {
    /**
     * Throws JSONException when index i holds no value.
     */
    override fun invoke(i: Int): CharSequence = alpnArr.getString(i)
}
