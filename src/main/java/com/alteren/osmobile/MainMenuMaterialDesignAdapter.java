/*
 * Adapts workflows and their tasks to an expandable list, with one group row per workflow and one
 * child card per task. The adapter works on the caller's list object directly, and filter clears
 * and refills it from a copy taken at construction. Group rows show the workflow name with any
 * new-version marker removed, along with a task count and an expand indicator; navigation
 * workflows use a different look. Child rows split each task description on " - " into a main line
 * and extra lines.
 */
package com.alteren.osmobile;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Workflow;
import com.alteren.osmobile.util.WorkflowUtil;

import java.util.ArrayList;
import java.util.List;

public class MainMenuMaterialDesignAdapter extends BaseExpandableListAdapter {

    private static String ORANGE = "#995c00";
    /**
     * Snapshot of the full list taken at construction, used as the source for every filter call.
     */
    private List<Workflow> workflowComplete;

    public MainMenuMaterialDesignAdapter(Context context, List<Workflow> listWorkflow) {
        this.context = context;
        // The caller's list object itself, so filter changes that list in place.
        this.workflows = listWorkflow;
        this.workflowComplete = new ArrayList<>(listWorkflow);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Recycled rows are reused; a row is inflated only when none is passed in.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.model_group_row, null);
        }
        // get image indicator
        View viewBorder = convertView.findViewById(R.id.view_border);
        ImageView imageViewIndicator = (ImageView) convertView.findViewById(R.id.imageview_open_list_indicator);
        // get a model
        Workflow model = (Workflow) getGroup(groupPosition);
        TextView textViewNumber = (TextView) convertView.findViewById(R.id.text_view_indicator);
        // The task count is shown here; for navigation workflows it is blanked further down.
        textViewNumber.setText(String.valueOf(model.getTasks().size()));
        // get TextView name and set the name
        TextView textViewName = (TextView) convertView.findViewById(R.id.text_view_model_name);
        TextView textViewThereIsNewVersion = (TextView) convertView.findViewById(R.id.text_view_there_is_new_version);
        String workflowName = model.getName();
        // format the name and show the label if there is a new version for this workflow
        if (WorkflowUtil.isThereNewVersionForThisWorkflow(workflowName)) {
            textViewThereIsNewVersion.setVisibility(View.VISIBLE);
            workflowName = WorkflowUtil.removeNewVersionTextOfWorkflowName(workflowName);
        } else {
            textViewThereIsNewVersion.setVisibility(View.GONE);
        }
        textViewName.setText(workflowName);
        // get image to set shape
        ImageView imageViewModelShape = (ImageView) convertView.findViewById(R.id.image_view_model_shape);

        // Navigation workflows hide the count and the indicator and use the orange shape. Other
        // workflows show a clear icon when expanded and an add icon when collapsed.
        if(model.isNavigation()){
            imageViewIndicator.setVisibility(View.INVISIBLE);
            textViewNumber.setText("");
            imageViewModelShape.setImageResource(R.drawable.ic_primebuilder_orange_fill);
        } else {
            imageViewIndicator.setVisibility(View.VISIBLE);
            imageViewModelShape.setImageResource(R.drawable.ic_primebuilder_logo_fill);
            if (isExpanded) {
                imageViewIndicator.setImageResource(R.drawable.ic_clear_black_48dp);
            } else {
                imageViewIndicator.setImageResource(R.drawable.ic_add_black_48dp);
            }
        }

        putBorderOnPreLollipopDevices(viewBorder, isExpanded);

        return convertView;
    }

    /**
     * On API 21 and below, the border appears only while the group is expanded. On newer devices
     * it is always hidden.
     */
    private void putBorderOnPreLollipopDevices(View viewBorder, boolean isExpanded) {
        // only devices up to API 21 (Android 5) get the border
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            putBorderIfExpanded(viewBorder, isExpanded);
        } else {
            viewBorder.setVisibility(View.GONE);
        }
    }

    private void putBorderIfExpanded(View viewBorder, boolean isExpanded) {
        if (isExpanded) {
            viewBorder.setVisibility(View.VISIBLE);
        } else {
            viewBorder.setVisibility(View.GONE);
        }
    }

    @Override
    public int getGroupCount() {
        return workflows.size();
    }

    @Override
    public long getGroupId(int i) {
        // the workflow's number, so an expanded group stays with its workflow when the list changes
        return workflows.get(i).getNumber();
    }

    @Override
    public boolean hasStableIds() {
        // Declares stable ids, which relies on getGroupId returning each workflow's number.
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Delegates to getRealChildView.
        return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.instance_item, null);
        }

        ImageView imageviewInstanceStatus = (ImageView) convertView.findViewById(R.id.image_view_instance_status);
        View cardView = convertView.findViewById(R.id.card_content);
        TextView descriptionInstance = (TextView) convertView.findViewById(R.id.text_view_instance_description_main);
        TextView descriptionInstanceAditional = (TextView) convertView.findViewById(R.id.text_view_instance_description_additional);

        // The child is fetched through getChild, which returns null only when the task list is
        // empty, and a group with no tasks reports zero children.
        Task task = (Task) getChild(groupPosition, childPosition);

        TaskViewRules taskViewRules = new TaskViewRules();
        taskViewRules.configureImageViewMark(convertView, task);
        taskViewRules.configureTaskNotifications(convertView, task);
        imageviewInstanceStatus.setImageDrawable(taskViewRules.getTaskStatusImage(context, task));
        String description = task.createDescriptionCompleteFormat();
        // A null description is treated as empty, so splitting yields a single empty main line.
        if(description == null){
            description = "";
        }

        // For example, "A - B - C" gives a main text of "A" and additional text of "B\nC\n". Each
        // part is rendered as HTML.
        String [] descriptionParts = description.split(" - ");

        StringBuilder descriptionAditionals = new StringBuilder();

        for (int i = 0; i < descriptionParts.length; i++) {
            if(i == 0){
                descriptionInstance.setText(Html.fromHtml(descriptionParts[i]));
            } else {
                descriptionAditionals.append(Html.fromHtml(descriptionParts[i])).append("\n");
            }
        }

        // The additional view is shown only when the description had at least one " - " separator.
        if(descriptionParts.length > 1){
            descriptionInstanceAditional.setText(descriptionAditionals.toString());
            descriptionInstanceAditional.setVisibility(View.VISIBLE);
        } else {
            descriptionInstanceAditional.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();

        // The last card in a group gets a bottom margin of 16 to separate it from the next group.
        // Other cards are reset to zero so that a recycled view loses any earlier margin.
        if (isLastChild) {
            params.setMargins(0, 0, 0, 16);
        } else {
            params.setMargins(0, 0, 0, 0);
        }
        // Needed so the margin change takes effect on a view that has already been laid out.
        cardView.requestLayout();

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getRealChildrenCount(groupPosition);
    }

    public int getRealChildrenCount(int groupPosition) {
        return workflows.get(groupPosition).getTasks().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return workflows.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<Task> tasks = workflows.get(groupPosition).getTasks();
        // Returns null for an empty task list instead of throwing. An out-of-range index on a
        // non-empty list still throws.
        return tasks.isEmpty() ? null : tasks.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are simply positions within their group.
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Data
     */
    private Context context;

    private List<Workflow> workflows;

    public void filter(String query) {
        // Matching is case-insensitive substring containment on the name, so "inst" matches
        // "Installation".
        query = query.toLowerCase();
        // The list is cleared first, so a query with no matches leaves it empty. An empty query
        // restores every workflow from the snapshot.
        workflows.clear();
        if (query.isEmpty()) {
            workflows.addAll(workflowComplete);
        } else {
            List<Workflow> workflowDTOS = workflowComplete;
            List<Workflow> newList = new ArrayList<>();
            for (Workflow workflow : workflowDTOS) {
                if (workflow.getName().toLowerCase().contains(query) || workflow.getName().toLowerCase().contains(query)) {
                    newList.add(workflow);
                }
            }
            if (newList.size() >0){
                workflows.addAll(newList);
            }
        }
        // Tells the list view to redraw groups from the rebuilt list.
        notifyDataSetChanged();
    }

}
