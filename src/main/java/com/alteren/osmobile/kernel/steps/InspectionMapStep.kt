/*
 * Defines a workflow step that shows a map of elements and segments, configured by JSON settings
 * that are parsed once when the step is built. The base-class hooks (title, variable, script,
 * transition flag, view class) read straight from those settings, and the view is
 * InspectionMapStepActivity. Element and segment JSON comes from files in the app's private
 * storage named by the settings lists, or, in SOURCE_ADDITIONAL_FIELD mode, from task variables
 * that hold either file names or the JSON itself. An element that fails to load is skipped with a
 * toast, while a failing segment load throws to the caller. filterElementsByDistance then keeps
 * only the markers within a radius of a location.
 */
package com.alteren.osmobile.kernel.steps

import com.alteren.osmobile.kernel.Constants
import android.app.Activity
import android.content.Context
import android.location.Location
import android.widget.Toast
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.alteren.osmobile.ApplicationContext
import com.alteren.osmobile.communication.basics.DataSerializer
import com.alteren.osmobile.kernel.BasicStep
import com.alteren.osmobile.ui.mapStep.Element
import com.alteren.osmobile.ui.mapStep.Segment
import com.alteren.osmobile.ui.screens.InspectionMapStepActivity
import com.alteren.osmobile.util.DistanceUtils
import java.io.FileNotFoundException

class InspectionMapStep(
        id: Int,
        successors: HashMap<String, Int>,
        jsonSettings: String
) : BasicStep(id, Constants.INSPECTION_MAP_STEP, successors) {

    /**
     * Numeric codes paired with each map action; the settings default is
     * ACTION_INSERT_NEW_MARKER_SELECT_ELEMENT.
     */
    enum class Action(val action: Int) {
        ACTION_DO_NOTHING(0),
        ACTION_SELECT_ELEMENT(1),
        ACTION_INSERT_NEW_MARKER_SELECT_ELEMENT(2)
    }

    /**
     * Shape of the step's JSON settings; the initializers are the values a freshly constructed
     * instance holds.
     */
    class Settings {

        /**
         * Chooses whether list entries are read directly as file names (SOURCE_RESOURCE) or as
         * names of task variables (SOURCE_ADDITIONAL_FIELD).
         */
        enum class SourceData(val source: Int) {
            SOURCE_RESOURCE(0),
            SOURCE_ADDITIONAL_FIELD(1)
        }

        var requireConfirmation = false
        var required = false
        var title = "Map Step"
        var variable = "mapStep"
        var script = ""

        var sourceElement = SourceData.SOURCE_RESOURCE
        /**
         * Holds file names without the .json suffix, or task variable names, depending on
         * sourceElement.
         */
        var elementList: List<String> = emptyList()

        var sourceSegment = SourceData.SOURCE_RESOURCE
        var segmentList: List<String> = emptyList()

        var action = Action.ACTION_INSERT_NEW_MARKER_SELECT_ELEMENT
        var isGenerateTransition = true
    }

    /**
     * Parsed once, at construction, and every getter below reads from this object.
     */
    val settings: Settings =
            DataSerializer.getInstance().toObject(jsonSettings, Settings::class.java)

    override fun getTitle(): String {
        return settings.title
    }

    override fun getVariable(): String {
        return settings.variable
    }

    override fun isGenerateTransition(): Boolean {
        return settings.isGenerateTransition
    }

    override fun getScript(): String {
        return settings.script
    }

    /**
     * Passes the configured variable name and an empty string to processInstance.
     */
    override fun executeCurrentStep(context: Context) {
        processInstance(settings.variable, "", context)
    }

    override fun getStepView(): Class<out Activity> {
        return InspectionMapStepActivity::class.java
    }

    /**
     * Reads each entry as a file, falling back to a task variable. An entry whose load or parse
     * throws is left out and its message is shown in a long toast, so the result can be shorter
     * than the configured list.
     */
    fun getListElements(): List<Element> {
        val elementList: MutableList<Element> = ArrayList()
        val elementNameFileList: List<String> = getElementNameFileList()

        for (nameFile in elementNameFileList) {
            try {
                val json = retrieveJsonFromFileOrAddField(nameFile)
                val element: Element = Gson().fromJson(json, Element::class.java)
                elementList.add(element)
            } catch (e: Exception) {
                Toast.makeText(
                        ApplicationContext.getAppContext(),
                        e.message,
                        Toast.LENGTH_LONG
                ).show()
            }
        }

        return elementList
    }

    /**
     * In resource mode this returns a copy of the settings list. In additional-field mode each
     * entry is a variable name: if the variable's value parses as an Element, the name itself is
     * kept, so that, with no file of that name, retrieveJsonFromFileOrAddField reads the variable;
     * otherwise the value is taken as a file name. Example: variable poles holding {"name":"P"}
     * yields poles, while one holding poles_a yields poles_a.
     */
    private fun getElementNameFileList(): List<String> {
        val elementNameFileList: MutableList<String> = settings.elementList.toMutableList()

        if (settings.sourceElement == Settings.SourceData.SOURCE_ADDITIONAL_FIELD) {
            elementNameFileList.clear()
            for (variable in settings.elementList) {
                val jsonList = getTask().getVariableValue(variable)
                if (verifyIsJson(jsonList)) {
                    elementNameFileList.add(variable)
                } else {
                    elementNameFileList.add(getTask().getVariableValue(variable))
                }
            }
        }

        return elementNameFileList
    }

    /**
     * True when Gson can parse the text as an Element; only JsonSyntaxException maps to false.
     */
    private fun verifyIsJson(jsonList: String): Boolean {
        try {
            Gson().fromJson(jsonList, Element::class.java)
            return true
        } catch (e: JsonSyntaxException) {
            return false
        }
    }

    /**
     * Loads segments the same way as elements, but with no variable fallback and no error
     * handling, so a missing file or bad JSON throws out of this method.
     */
    fun getListSegments(): List<Segment> {
        val segments: MutableList<Segment> = ArrayList()

        val segmentNameFileList: List<String> = getSegmentNameFileList()

        for (nameFile in segmentNameFileList) {
            val json = retrieveJsonFromFile(nameFile)
            val segment = Gson().fromJson(json, Segment::class.java)
            segments.add(segment)
        }

        return segments
    }

    /**
     * In additional-field mode each variable's value must itself be a file name; segment JSON
     * cannot come straight from a variable.
     */
    private fun getSegmentNameFileList(): List<String> {
        val segmentNameFileList: MutableList<String> = settings.segmentList.toMutableList()

        if (settings.sourceSegment == Settings.SourceData.SOURCE_ADDITIONAL_FIELD) {
            segmentNameFileList.clear()

            for (variable in settings.segmentList) {
                segmentNameFileList.add(getTask().getVariableValue(variable))
            }
        }

        return segmentNameFileList
    }

    /**
     * Only FileNotFoundException triggers the fallback, which treats nameFile as a task variable
     * name and returns its value.
     */
    fun retrieveJsonFromFileOrAddField(nameFile: String): String {
        return try {
            retrieveJsonFromFile(nameFile)
        } catch (exception: FileNotFoundException) {
            getTask().getVariableValue(nameFile)
        }
    }

    /**
     * Reads nameFile plus .json from the app's private files via openFileInput, and closes the
     * reader after reading the whole text.
     */
    fun retrieveJsonFromFile(nameFile: String): String {
        return ApplicationContext.getAppContext().openFileInput("$nameFile.json").bufferedReader()
                .use { it.readText() }
    }

    /**
     * Keeps, in input order, the markers strictly closer than limite meters to targetLocation.
     * Example: with limite 100, markers at 99.5 m and 100 m give only the first.
     */
    fun filterElementsByDistance(
            markersOptions: List<MarkerOptions>,
            targetLocation: Location,
            limite: Int
    ): List<MarkerOptions> {
        val markersFiltered: MutableList<MarkerOptions> = ArrayList()

        for (markerOption in markersOptions) {
            val distance: Float = DistanceUtils.getDistanceInMeters(
                    targetLocation,
                    markerOption.position.latitude,
                    markerOption.position.longitude
            )

            if (distance < limite) {
                markersFiltered.add(markerOption)
            }
        }

        return markersFiltered
    }

    override fun disableFab(context: Context) {
        // DO NOTHING
        // mantém o botão habilitado
    }
}
