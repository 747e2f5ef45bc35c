/*
 * Side menu fragment that shows counts of pending transitions, photos and locations read from
 * DataToBeSentController, above a fixed list of seven navigation entries. onViewCreated fills the
 * counters, builds the entry list, hands it to MenuAdapter with a callback into itemClicked, and
 * plays the MotionLayout transition. onResume refreshes only the counters. Each entry carries an
 * integer code, and itemClicked maps that code either to an activity launch or to the exit dialog.
 */
package com.alteren.osmobile.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alteren.osmobile.AboutActivity
import com.alteren.osmobile.ApplicationContext
import com.alteren.osmobile.AvailabilityActivity
import com.alteren.osmobile.CustomerSearchTabHost
import com.alteren.osmobile.ExitAppDialog
import com.alteren.osmobile.OSSearch
import com.alteren.osmobile.ProductivityWorkflowActivity
import com.alteren.osmobile.R
import com.alteren.osmobile.SettingLoginActivity
import com.alteren.osmobile.controller.DataToBeSentController
import com.alteren.osmobile.ui.TextViewDroidSans
import com.alteren.osmobile.util.ParameterNameFacade

class FragmentMenu : Fragment() {

    /**
     * These codes are the only link between a row and its action in itemClicked, so they must stay
     * distinct; the display order comes from generateListMenuItems, not from these values.
     */
    private val MENU_DRAWER_AVAILABILITY = 1
    private val MENU_DRAWER_ADD_CLIENT = 2
    private val MENU_DRAWER_SEARCH_OS = 3
    private val MENU_DRAWER_SETTINGS = 4
    private val MENU_DRAWER_PRODUCTIVITY = 5
    private val MENU_DRAWER_ABOUT = 6
    private val MENU_DRAWER_EXIT = 7

    private lateinit var motionLayout: MotionLayout
    private lateinit var recyclerViewMenu: RecyclerView
    private lateinit var menuAdapter: MenuAdapter
    private var itens: List<MenuItem>? = null
    /**
     * Re-read from ParameterNameFacade on every access, but used only while the list is built, so
     * the search label keeps the value it had when the view was created.
     */
    val entityName: String
        get() = ParameterNameFacade.getParameterName(ApplicationContext.getAppContext())

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_menu, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before any field below is assigned; it looks the counter views up through view!!,
        // which is already non-null because onCreateView has returned the inflated layout.
        atualizeSynchronizationData()

        recyclerViewMenu = view.findViewById(R.id.menu_list)
        // This id comes from the com.alteren.osmobile.microcity R class, not from this module's R.
        motionLayout = view.findViewById(com.alteren.osmobile.microcity.R.id.motion_layout)
        itens = generateListMenuItems()

        recyclerViewMenu.layoutManager = LinearLayoutManager(context)
        // activity!! requires the fragment to be attached; the lambda forwards every row click to
        // itemClicked with that row's MenuItem.
        menuAdapter = MenuAdapter(activity!!.applicationContext, itens!!) { state -> itemClicked(state) }
        recyclerViewMenu.adapter = menuAdapter

        motionLayout.transitionToEnd()
    }

    override fun onResume() {
        super.onResume()

        // Re-reads the counts each time the fragment comes back to the front, for example after
        // returning from one of the activities started from this menu.
        atualizeSynchronizationData()
    }

    /**
     * runOnUiThread runs the block at once when called on the main thread, as it is from
     * onViewCreated and onResume. It depends on both activity and view being non-null, which holds
     * between onViewCreated and onDestroyView.
     */
    private fun atualizeSynchronizationData() {
        activity!!.runOnUiThread {
            val numTransitions = view!!.findViewById<TextViewDroidSans>(R.id.text_view_number_transitions)
            numTransitions.text = getNumTransition().toString()

            val numPhoto = view!!.findViewById<TextViewDroidSans>(R.id.text_view_number_photos)
            numPhoto.text = getNumPhoto().toString()

            val numLocation = view!!.findViewById<TextViewDroidSans>(R.id.text_view_number_locations)
            numLocation.text = getNumLocation().toString()
        }
    }

    private fun getDataToBeSentController(): DataToBeSentController =
        DataToBeSentController.getInstance()

    private fun getNumPhoto(): Int =
        getDataToBeSentController().getNumPhoto()

    private fun getNumLocation(): Int =
        getDataToBeSentController().getNumLocation()

    private fun getNumTransition(): Int =
        getDataToBeSentController().getNumTransition()

    /**
     * The order of the add calls is the order shown on screen. The search label is the "find"
     * string, a space and entityName joined together.
     */
    private fun generateListMenuItems(): List<MenuItem> {
        val list = ArrayList<MenuItem>()
        list.add(MenuItem(MENU_DRAWER_AVAILABILITY, R.drawable.availability, getString(R.string.availability_management)))
        list.add(MenuItem(MENU_DRAWER_ADD_CLIENT, R.drawable.ic_person_black_48dp, getString(R.string.customers)))
        list.add(MenuItem(MENU_DRAWER_SEARCH_OS, R.drawable.ic_search_black_48dp, getString(R.string.find) + " " + entityName))
        list.add(MenuItem(MENU_DRAWER_SETTINGS, R.drawable.ic_tune_black_48dp, getString(R.string.config_title)))
        list.add(MenuItem(MENU_DRAWER_PRODUCTIVITY, R.drawable.ic_trending_up, getString(R.string.productivity)))
        list.add(MenuItem(MENU_DRAWER_ABOUT, R.drawable.ic_info_black_48dp, getString(R.string.about)))
        list.add(MenuItem(MENU_DRAWER_EXIT, R.drawable.ic_keyboard_return_black_48dp, getString(R.string.menu_close_completely)))

        return list
    }

    private fun itemClicked(item: MenuItem) {
        val code = item.code

        // Any code without a branch falls through and the click does nothing.
        when {
            code == MENU_DRAWER_SETTINGS -> onClickSetting()
            code == MENU_DRAWER_EXIT -> onClickExit()
            code == MENU_DRAWER_ABOUT -> changeActivity(AboutActivity::class.java)
            code == MENU_DRAWER_ADD_CLIENT -> changeActivity(CustomerSearchTabHost::class.java)
            code == MENU_DRAWER_SEARCH_OS -> changeActivity(OSSearch::class.java)
            code == MENU_DRAWER_AVAILABILITY -> changeActivity(AvailabilityActivity::class.java)
            code == MENU_DRAWER_PRODUCTIVITY -> changeActivity(ProductivityWorkflowActivity::class.java)
        }
    }

    /**
     * The intent targets the host activity as its context, and startActivity goes through the
     * fragment, so the fragment must still be attached when a row is tapped.
     */
    private fun changeActivity(targetClass: Class<out Activity?>) {
        val intent = Intent(activity, targetClass)
        startActivity(intent)
    }

    private fun onClickExit() {
        ExitAppDialog(activity)
    }

    private fun onClickSetting() {
        changeActivity(SettingLoginActivity::class.java)
    }

    /**
     * Uses one row layout for every entry; each bind sets the text and the icon, hides the number
     * view and installs the click listener for that position.
     */
    inner class MenuAdapter(context: Context, private val itens: List<MenuItem>, private val clickListener: (MenuItem) -> Unit) :
        RecyclerView.Adapter<MenuAdapter.MenuAdapterViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuAdapterViewHolder {
            val view = inflater.inflate(
                R.layout.menu_fragment_item,
                parent,
                false
            )
            return MenuAdapterViewHolder(view)
        }

        override fun getItemCount(): Int {
            return itens.size
        }

        override fun onBindViewHolder(holder: MenuAdapterViewHolder, position: Int) {
            val item = itens[position]
            // description is typed Any and shown through toString; every entry built in
            // generateListMenuItems passes a String.
            holder.itemView.findViewById<TextView>(R.id.text_view_item_drawer).text = item.description.toString()
            holder.itemView.findViewById<ImageView>(R.id.image_view_item_drawer).setImageResource(item.imageId)

            val textViewItemNumber = holder.itemView.findViewById<TextView>(R.id.text_view_item_number)
            // Set on every bind because rows are recycled, so no row keeps a visibility left over
            // from an earlier bind.
            textViewItemNumber.visibility = View.GONE

            holder.bind(item, clickListener)
        }

        inner class MenuAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bind(item: MenuItem, clickListener: (MenuItem) -> Unit) {
                // The listener is replaced on each bind, so a recycled holder reports the item it
                // currently shows rather than the one it was first created for.
                itemView.setOnClickListener { clickListener(item) }
            }
        }
    }

    /**
     * code defaults to 0, which matches no branch in itemClicked; every entry in
     * generateListMenuItems passes its own code.
     */
    inner class MenuItem(
        val code: Int = 0,
        val imageId: Int,
        val description: Any
    )
}
