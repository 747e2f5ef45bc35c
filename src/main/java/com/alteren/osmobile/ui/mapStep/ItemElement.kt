/*
 * Gson model for one item of an element, with its coordinate list, optional tree kind, property
 * text and icon colour. getBitmapIcon tints a drawable resource with a parsed colour string and
 * renders the result into a bitmap.
 */
package com.alteren.osmobile.ui.mapStep

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.util.Log
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import com.google.gson.annotations.SerializedName
import com.alteren.osmobile.ApplicationContext

class ItemElement {
    var id: String? = null
    var coordinates: MutableList<Double> = ArrayList()

    @SerializedName("treekind_id")
    var treeKindId: Int? = null
    /**
     * The getter appends the tree kind to the stored text on every read without changing the
     * field, so the text never accumulates. Example: "Altura 3m" with treeKindId 12 reads as
     * "Altura 3m, Espécie:12"; a null field reads as "null, Espécie:12".
     */
    var properties: String? = null
        get() {
            var result = field;

            treeKindId?.let {
                result += ", Espécie:$treeKindId"
            }

            return result
        }

    @SerializedName("icon_color")
    var iconColor: String? = null

    companion object {
        /**
         * Same text that the properties getter places before the tree kind id.
         */
        const val TERM_TREE_KIND_ID = ", Espécie:"
        /**
         * Indices into coordinates, which hold longitude first and latitude second.
         */
        const val LONGITUDE = 0
        const val LATITUDE = 1
    }

    /**
     * Returns null when the resource cannot be loaded; Color.parseColor throws
     * IllegalArgumentException on an unparseable colour string before any drawable work.
     */
    fun getBitmapIcon(
            icon: Int,
            color: String
    ): Bitmap? {

        val parsedColor = Color.parseColor(color)

        val drawable: Drawable? = AppCompatResources.getDrawable(
                ApplicationContext.getAppContext(), icon
        )

        drawable?.apply {
            // The tint goes on the wrapped drawable so that DrawableCompat can apply it across API
            // levels.
            val wrappedDrawable = DrawableCompat.wrap(this)

            DrawableCompat.setTint(wrappedDrawable, parsedColor)

            return getBitmap(wrappedDrawable)
        }

        return null
    }

    private fun getBitmap(drawable: Drawable): Bitmap {
        Log.e("OsMobile", "getBitmap: 2")
        // The cast makes the call resolve to the VectorDrawable overload instead of recursing into
        // this one; any other drawable type throws.
        return if (drawable is VectorDrawable) {
            getBitmap(drawable as VectorDrawable)
        } else {
            throw IllegalArgumentException("unsupported drawable type")
        }
    }

    private fun getBitmap(vectorDrawable: VectorDrawable): Bitmap {
        // The bitmap takes the vector's intrinsic size, and the bounds cover the whole canvas, so
        // the vector is drawn at its natural size.
        val bitmap = Bitmap.createBitmap(
                vectorDrawable.intrinsicWidth,
                vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
        vectorDrawable.draw(canvas)
        return bitmap
    }
}
