/*
 * Gson model for one element group: its name, icon type, distance-filter flag and items, with the
 * icon and default colour derived from the type.
 */
package com.alteren.osmobile.ui.mapStep

import com.google.gson.annotations.SerializedName
import com.alteren.osmobile.R

class Element {
    companion object {
        const val ELEMENT_TYPE_POLE = "1"
        const val ELEMENT_TYPE_TREE = "8"
    }

    var name = ""

    @SerializedName("icon_type")
    var elementType: String? = ELEMENT_TYPE_POLE

    @SerializedName("filter_by_distance")
    var filterByDistance = true

    var items: MutableList<ItemElement> = ArrayList()

    /**
     * Only "8" selects the tree icon; null, "1" or any other value gets the pole icon, and the
     * default colour follows the same rule.
     */
    fun getElementIcon(): Int {
        return if (elementType == ELEMENT_TYPE_TREE)
            R.drawable.ic_tree_element
        else
            R.drawable.ic_pole_element
    }

    fun getElementDefaultColor(): String {
        return if (elementType == ELEMENT_TYPE_TREE)
            "#FF32CD32"
        else
            "#FF00FFFF"
    }
}
