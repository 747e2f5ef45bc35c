/*
 * Shows tasks as RecyclerView rows with a priority badge, workflow name, status icon and a
 * description split into a main line and extra lines. The adapter keeps two lists: dataSet, which
 * is shown, and originalDataSet, a copy taken at construction. filter rebuilds dataSet from that
 * copy and then redraws the list. A row click goes from the ViewHolder's listener through
 * treatOnDataSelectedIfNecessary to the OnDataSelected callback, with the row's adapter position.
 */
package com.alteren.osmobile;

import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.model.Task;

import java.util.ArrayList;
import java.util.List;

public class TaskListMapAdapter extends RecyclerView.Adapter<TaskListMapAdapter.ViewHolder> {

    private OnDataSelected onDataSelected;
    /**
     * Rows come from this list, which is the caller's own list object, so filter's clear and
     * addAll also change the caller's list.
     */
    private List<Task> dataSet;
    /**
     * Snapshot taken in the constructor, and filter always starts from it. Tasks added to the
     * caller's list later are not seen by filter, and the next filter call drops them from
     * dataSet.
     */
    private List<Task> originalDataSet;

    /**
     * Receives the clicked view and its position in dataSet, which is the filtered list, not the
     * snapshot.
     */
    public interface OnDataSelected{
        void onDataSelected(View view, int position);
    }

    public TaskListMapAdapter(OnDataSelected onDataSelected, List<Task> dataSet) {
        this.onDataSelected = onDataSelected;
        this.dataSet = dataSet;
        this.originalDataSet = new ArrayList<>(dataSet);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout comes from getLayoutId, so a subclass can override it to use another
        // layout that has the same view ids.
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Task task = dataSet.get(position);
        // Because rows are recycled, the else branch must hide both priority views; otherwise a
        // row reused from a task with a priority would keep the old badge.
        if (task.hasPriority()) {
            // Appending "" turns the value into a String, so the text overload of setText is used;
            // a bare int would be read as a string resource id.
            holder.textViewPriority.setText(task.retrievePriority()+"");
            holder.textViewPriority.setVisibility(View.VISIBLE);
            holder.textViewPriorityMarker.setVisibility(View.VISIBLE);
        } else {
            holder.textViewPriority.setVisibility(View.GONE);
            holder.textViewPriorityMarker.setVisibility(View.GONE);
        }
        holder.textViewModelName.setText(task.retrieveWorkflowName());
        holder.imageViewInstanceStatus.setImageResource(getImageByInstance(task));
        putDescriptionInstance(task, holder.textViewDescriptionMain, holder.textViewDescriptionAdditional);

    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Splits the description on " - ". The first piece goes to the main view, and every later
     * piece is appended to the additional view followed by a newline. For example, "A - B - C"
     * gives main "A" and additional "B\nC\n". The main view receives the Spanned from
     * Html.fromHtml and keeps its formatting, while the StringBuilder keeps only the plain
     * characters of the later pieces.
     */
    @SuppressWarnings("deprecation")
    private void putDescriptionInstance(Task instance,
                                        TextView textViewInstanceMain,
                                        TextView textViewInstanceAdditional) {
        String[] splittedDescription = instance.createDescriptionCompleteFormat().split(" - ");
        StringBuilder description = new StringBuilder();
        for (int i=0; i< splittedDescription.length; i++) {
            if (i == 0) {
                textViewInstanceMain.setText(Html.fromHtml(splittedDescription[i]));
            } else {
                description.append(Html.fromHtml(splittedDescription[i]))
                        .append("\n");
            }
        }
        // A description with no " - " splits into one piece, and so does an empty one, so the
        // additional view is hidden in both cases.
        if (splittedDescription.length > 1) {
            textViewInstanceAdditional.setText(description.toString());
            textViewInstanceAdditional.setVisibility(View.VISIBLE);
        } else {
            textViewInstanceAdditional.setVisibility(View.GONE);
        }
    }

    /**
     * The checks run in a fixed order, so a task that is both canceled and read shows the error
     * icon, and one that is locked and read shows the lock.
     */
    private int getImageByInstance(Task instance) {
        int image;
        if (instance.isCanceled()) {
            image = R.drawable.ic_error_black_48dp;
        } else if (instance.isLocked()) {
            image = R.drawable.ic_lock_black_48dp;
        } else if (instance.isRead()) {
            image = R.drawable.ic_drafts_black_24dp;
        } else  {
            image = R.drawable.instance_icon;
        }
        return image;
    }

    /**
     * Clicks are dropped when there is no valid position or no listener.
     */
    private void treatOnDataSelectedIfNecessary(View view, int itemPosition) {
        if (itemPosition != RecyclerView.NO_POSITION && onDataSelected != null) {
            onDataSelected.onDataSelected(view, itemPosition);
        }
    }

    /**
     * Keeps only the tasks whose text contains the given string, ignoring case
     * @param filter String to search for
     */
    public void filter(String filter) {
        // The filter argument must not be null. Both sides are lower-cased with the default
        // locale, so "ABC" matches a task whose toString contains "xabcx".
        String textToFilter = filter.toLowerCase();

        List<Task> copy = originalDataSet;
        List<Task> filtered = new ArrayList<>();

        // dataSet is emptied before it is refilled, so when nothing matches the list shows no
        // rows.
        dataSet.clear();

        // An empty filter restores every task from the snapshot, in snapshot order.
        if (textToFilter.isEmpty()) {
            dataSet.addAll(copy);
        } else {
            for (Task aux : copy) {
                if (aux.toString().toLowerCase().contains(textToFilter)) {
                    filtered.add(aux);
                } else if(aux.toString().toLowerCase().contains(textToFilter)){
                    filtered.add(aux);
                }
            }
            if (filtered.size() > 0 ) {
                dataSet.addAll(filtered);
            }
        }

        Log.v("MyListAdapter", String.valueOf(dataSet.size()));
        // The contents are replaced wholesale, so every row is redrawn instead of signalling
        // changes per item.
        notifyDataSetChanged();
    }

    protected int getLayoutId() {
        return R.layout.unique_task;
    }

    /**
     * Declared as an inner, non-static class so its click listener can reach the adapter's private
     * treatOnDataSelectedIfNecessary.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View viewColor;
        public TextView textViewPriority;
        public TextView textViewPriorityMarker;
        public TextView textViewModelName;
        public TextView textViewDescriptionMain;
        public TextView textViewDescriptionAdditional;
        public ImageView imageViewInstanceStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            // The listener is attached once per created holder. It reads the position only when
            // the click happens, so the position stays right after rows move or are filtered.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the layout
                    // is changing; treatOnDataSelectedIfNecessary ignores that case.
                    treatOnDataSelectedIfNecessary(view, getAdapterPosition());
                }
            });

            viewColor = itemView.findViewById(R.id.view_color);
            textViewPriority = (TextView) itemView.findViewById(R.id.text_view_number_priority);
            textViewPriorityMarker = (TextView) itemView.findViewById(R.id.text_view_number_priority_marker);
            textViewModelName = (TextView) itemView.findViewById(R.id.text_view_model_name);
            textViewDescriptionMain = (TextView) itemView.findViewById(R.id.text_view_instance_description_main);
            textViewDescriptionAdditional = (TextView) itemView.findViewById(R.id.text_view_instance_description_additional);
            imageViewInstanceStatus = (ImageView) itemView.findViewById(R.id.image_view_instance_status);
        }
    }
}
