/*
 * Holds the coordinate list for a newly added map marker.
 */
package com.alteren.osmobile.ui.mapStep

class NewMark {
    var coordinates: MutableList<Double> = ArrayList()
}
