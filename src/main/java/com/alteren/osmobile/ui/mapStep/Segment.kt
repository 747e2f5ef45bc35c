/*
 * Gson model for a named, coloured segment whose coordinates nest three list levels deep.
 */
package com.alteren.osmobile.ui.mapStep

class Segment {
    var name: String? = null
    var color: String? = null
    /**
     * The innermost lists are positions indexed by LONGITUDE and LATITUDE.
     */
    var coordinates: MutableList<MutableList<MutableList<Double>>> = ArrayList()

    companion object {
        const val LONGITUDE = 0
        const val LATITUDE = 1
    }
}
