/*
 * Pairs a selected item element with a new mark, both created empty.
 */
package com.alteren.osmobile.ui.mapStep

class InspectionMapResult {
    val itemElement = ItemElement()
    val newMark = NewMark()
}
