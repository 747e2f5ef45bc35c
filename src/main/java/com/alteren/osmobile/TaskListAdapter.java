/*
 * Backs a RecyclerView of Task rows with a SortedList that keeps tasks ordered by Task.compareTo
 * and forwards each insert, removal, move and change to the matching notify call.
 * onCreateViewHolder inflates the row from getLayoutId and saves the parent's context, which
 * onBindViewHolder later passes to TaskViewRules for the status icon. A tap hands the task to the
 * OnDataSelected callback given to the constructor, and a long press toggles the task's mark and
 * saves it through the task repository. The sorted list is private, so it only changes through
 * add, remove, clear and replaceAll.
 */
package com.alteren.osmobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;

import java.util.List;

@SuppressWarnings ({"ConstantConditions", "ResultOfMethodCallIgnored"})
public class TaskListAdapter extends RecyclerView.Adapter<TaskListAdapter.ViewHolder> {

    // Set in onCreateViewHolder and read in onBindViewHolder; this works because RecyclerView
    // creates a holder before it binds one.
    private Context context;
    // Tint for status icons whose semaphore is neither GREEN nor RED.
    private static String ORANGE = "#995c00";

    private OnDataSelected onDataSelected;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View viewColor;
        public TextView textViewPriority;
        public TextView textViewPriorityMarker;
        public TextView textViewModelName;
        public TextView textViewDescriptionMain;
        public TextView textViewDescriptionAdditional;
        public ImageView imageViewInstanceStatus;
        public ImageView imageViewMarkTask;

        public TextView textViewCritical;
        public TextView textViewRequired;

        public ViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not when the holder is built, because
                    // the holder is reused for other rows. It is NO_POSITION while the list is
                    // changing, and treatOnDataSelectedIfNecessary filters that out.
                    treatOnDataSelectedIfNecessary(v, getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    markAction(v.findViewById(R.id.mark_image));
                    // Returning true consumes the long press, so no click is delivered for it.
                    return true;
                }

                private void markAction(ImageView imageViewMarkTask){
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    Task task = mSortedList.get(position);

                    // Toggles the mark and persists the task
                    if (imageViewMarkTask.getVisibility() == View.VISIBLE) {
                        imageViewMarkTask.setVisibility(View.INVISIBLE);
                        task.setMarked(false);
                    } else {
                        imageViewMarkTask.setVisibility(View.VISIBLE);
                        task.setMarked(true);
                    }
                    RepositoryFactory.getInstance().createTaskRepository().save(task);
                }
            });


            viewColor = itemView.findViewById(R.id.view_color);

            textViewPriority = itemView.findViewById(R.id.text_view_number_priority);
            textViewPriorityMarker = itemView.findViewById(R.id.text_view_number_priority_marker);
            textViewModelName = itemView.findViewById(R.id.text_view_model_name);
            textViewDescriptionMain = itemView.findViewById(R.id.text_view_instance_description_main);
            textViewDescriptionAdditional = itemView.findViewById(R.id.text_view_instance_description_additional);
            imageViewInstanceStatus = itemView.findViewById(R.id.image_view_instance_status);
            imageViewMarkTask = itemView.findViewById(R.id.mark_image);

            textViewCritical = itemView.findViewById(R.id.text_view_critical);
            textViewRequired = itemView.findViewById(R.id.text_view_required);

        }
    }


    // Receives the tapped row view, its adapter position and the task at that position.
    public interface OnDataSelected{
        void onDataSelected(View itemView, int position, Task task);
    }

    // SortedList indexes are the adapter positions, so get(position) returns the task RecyclerView
    // shows at that position.
    private final SortedList<Task> mSortedList = new SortedList<>(Task.class, new SortedList.Callback<Task>() {
        @Override
        public int compare(Task o1, Task o2) {
            return o1.compareTo(o2);
        }

        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count) {
            notifyItemRangeChanged(position, count);
        }

        @Override
        public boolean areContentsTheSame(Task oldItem, Task newItem) {
            // return true if the contents of the items are the same or false if they are different
            return oldItem.equals(newItem);
        }

        // Tasks with the same task number count as one row: adding such a task replaces the
        // existing entry rather than inserting a duplicate, and equals decides whether onChanged
        // fires for it.
        @Override
        public boolean areItemsTheSame(Task item1, Task item2) {
            // the task number identifies an item
            return item1.getTaskNumber() == item2.getTaskNumber();
        }
    });

    public TaskListAdapter(OnDataSelected onDataSelected){
        super();
        this.onDataSelected = onDataSelected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // inflate the custom layout
        View taskView = inflater.inflate(getLayoutId(), parent, false);
        // Return a new holder instance
        return new ViewHolder(taskView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        Task task = mSortedList.get(i);

        // The priority number and its marker are shown or hidden together; GONE also frees their
        // space in the row.
        if (task.hasPriority()) {
            holder.textViewPriority.setText(String.valueOf(task.retrievePriority()));
            holder.textViewPriority.setVisibility(View.VISIBLE);
            holder.textViewPriorityMarker.setVisibility(View.VISIBLE);
        }
        else {
            holder.textViewPriority.setVisibility(View.GONE);
            holder.textViewPriorityMarker.setVisibility(View.GONE);
        }

        holder.textViewModelName.setText(task.retrieveWorkflowName());

        // The mark icon, the notification views and the status drawable are delegated to
        // TaskViewRules, which is given the context saved in onCreateViewHolder.
        TaskViewRules taskViewRules = new TaskViewRules();

        taskViewRules.configureImageViewMark(holder.imageViewMarkTask, task);
        taskViewRules.configureTaskNotifications(holder, task);
        holder.imageViewInstanceStatus.setImageDrawable(taskViewRules.getTaskStatusImage(context, task));
        putDescriptionInstance(task, holder.textViewDescriptionMain, holder.textViewDescriptionAdditional);

    }

    @Override
    public int getItemCount() {
        return mSortedList.size();
    }

    private void configureImageViewMark(View view, Task task) {
        ImageView imageViewMark = view.findViewById(R.id.mark_image);
        if (task.isMarked())
            imageViewMark.setVisibility(View.VISIBLE);
        else
            imageViewMark.setVisibility(View.INVISIBLE);
    }

    /**
     * Coloca os campos para a descricao da instance
     * @param instance Instance selecionada
     */
    private void putDescriptionInstance(Task instance, TextView textViewInstanceMain, TextView textViewInstanceAdditional){
        // A null description becomes empty, which split turns into one empty part: the main text
        // is cleared and the additional view hidden. Otherwise the text is cut at each " - ", the
        // first part goes to the main view as HTML, and each later part takes its own line. E.g.
        // "A - B - C" gives main "A" and additional "B\nC\n".
        String description = instance.createDescriptionCompleteFormat();

        description = (description == null ? "" : description);

        String[] s = description.split(" - ");
        StringBuilder sb = new StringBuilder();
        for (int i=0; i < s.length; i++){
            if (i == 0)
                textViewInstanceMain.setText(Html.fromHtml(s[i]));
            else{
                sb.append(Html.fromHtml(s[i]));
                sb.append("\n");
            }
        }

        // The additional view is only shown when the split produced more than one part.
        if (s.length > 1) {
            textViewInstanceAdditional.setText(sb.toString());
            textViewInstanceAdditional.setVisibility(View.VISIBLE);
        }else
            textViewInstanceAdditional.setVisibility(View.GONE);

    }

    private Drawable getTaskStatusImage(Task task) {

        // mutate gives this drawable its own state, so tinting it does not recolor other uses of
        // the same resource. GREEN keeps the original colors, RED tints red, and any other
        // semaphore gets ORANGE.
        Drawable drawableLocked = DrawableCompat.wrap(AppCompatResources.getDrawable(context, getImageByTask(task))).mutate();
        Task.Semaphore semaphore = task.getSemaphore();

        if (semaphore != Task.Semaphore.GREEN) {
            int defaultColor = Color.parseColor(ORANGE);
            int color = semaphore == Task.Semaphore.RED ? Color.RED : defaultColor;
            DrawableCompat.setTint(drawableLocked, color);
        }
        return drawableLocked;
    }

    /**
     * retorna a imagem do task
     */
    private int getImageByTask(Task task) {
        // Checks run in order and the first match wins, so a canceled task that is also locked
        // shows the block icon. When none match, the default instance icon is used.
        if (task.isCanceled())
            return R.drawable.ic_block_black_24dp;
        else if (task.isAtSharedStatus())
            return R.drawable.ic_action_refresh;
        else if (task.isLocked())
            return R.drawable.ic_lock_black_48dp;
        else if (task.getStatus() == Task.STATUS_WAITING)
            return R.drawable.ic_watch_later_black_48dp;
        else if (task.isRead())
            return R.drawable.ic_drafts_black_24dp;
        else {
            return R.drawable.instance_icon;
        }
    }

    private void treatOnDataSelectedIfNecessary(View itemView, int position){
        // Skips clicks without a valid position, and adapters built with a null callback.
        if (position != RecyclerView.NO_POSITION && onDataSelected != null) {
            Task task = mSortedList.get(position);
            onDataSelected.onDataSelected(itemView, position, task);
        }
    }

    /**
     * {@link SortedList#add(Object)}
     */
    public void add(Task model) {
        mSortedList.add(model);
    }

    /**
     * {@link SortedList#remove(Object)}
     */
    public void remove(Task model) {
        mSortedList.remove(model);
    }

    /**
     * {@link SortedList#addAll(java.util.Collection)}
     */
    public void add(List<Task> models) {
        mSortedList.addAll(models);
    }

    /**
     * {@link SortedList#clear()}
     */
    public void clear() {
        // Removes all rows with one range-removal notification.
        mSortedList.clear();
    }

    public void remove(List<Task> models) {
        // Batching merges the per-item removals into fewer notify calls, delivered at
        // endBatchedUpdates.
        mSortedList.beginBatchedUpdates();
        for (Task model : models) {
            mSortedList.remove(model);
        }
        mSortedList.endBatchedUpdates();
    }

    public void replaceAll(List<Task> models) {

        mSortedList.beginBatchedUpdates();
        // Walks backwards because removing at index i only shifts later items, which were already
        // visited. Tasks already present, matched by equals, are dropped from models so addAll
        // inserts only the new ones; models must therefore be modifiable and is changed for the
        // caller. E.g. current [1,2,3] and models [2,3,4]: 3 and 2 are kept and leave models as
        // [4], 1 is removed, then 4 is added, giving [2,3,4].
        for (int i = mSortedList.size() - 1; i >= 0; i--) {
            final Task model = mSortedList.get(i);
            if (!models.contains(model)) {
                mSortedList.remove(model);
            } else {
                // Already in the list; only the remaining models are added afterwards.
                models.remove(model);
            }
        }
        mSortedList.addAll(models);
        mSortedList.endBatchedUpdates();
    }

    protected int getLayoutId(){
        // Row layout used by onCreateViewHolder. A subclass can override it, but the layout must
        // contain the ids that ViewHolder looks up.
        return R.layout.unique_task;
    }

}
