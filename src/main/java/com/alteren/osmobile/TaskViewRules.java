/*
 * Shared display rules for task rows. It shows or hides the critical and required badges, either
 * through a TaskListAdapter holder or by looking up ids on a plain view. It also toggles the mark
 * image and builds a status icon tinted by the task's semaphore. getTaskStatusImage picks the icon
 * with getImageByTask and then applies the tint.
 */
package com.alteren.osmobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.alteren.osmobile.model.Task;

class TaskViewRules {

    /**
     * Tint used for any semaphore that is neither green nor red.
     */
    private static String ORANGE = "#995c00";

    /**
     * Uses the holder's cached views; the View overload applies the same rule by id lookup.
     */
    public void configureTaskNotifications(TaskListAdapter.ViewHolder holder, Task task) {
        if (task.isCriticalTask()) {
            holder.textViewCritical.setVisibility(View.VISIBLE);
        } else {
            holder.textViewCritical.setVisibility(View.GONE);
        }

        if(task.isRequiredTask()){
            holder.textViewRequired.setVisibility(View.VISIBLE);
        } else {
            holder.textViewRequired.setVisibility(View.GONE);
        }
    }

    /**
     * The view must contain text_view_critical and text_view_required, or findViewById returns
     * null and the call throws.
     */
    public void configureTaskNotifications(View view, Task task) {
        if (task.isCriticalTask()) {
            view.findViewById(R.id.text_view_critical).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.text_view_critical).setVisibility(View.GONE);
        }

        if(task.isRequiredTask()){
            view.findViewById(R.id.text_view_required).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.text_view_required).setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the image's space, so the row layout does not shift between
     * tasks.
     */
    public void configureImageViewMark(View view, Task task) {
        final ImageView markImage = (ImageView) view.findViewById(R.id.mark_image);

        if (task.isMarked() || task.isWaitingResponse()) {
            markImage.setVisibility(View.VISIBLE);
        } else {
            markImage.setVisibility(View.INVISIBLE);
        }
    }

    public Drawable getTaskStatusImage(Context context, Task task) {
        Drawable drawable = AppCompatResources.getDrawable(context, getImageByTask(task));
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        drawable = DrawableCompat.wrap(drawable).mutate();

        Task.Semaphore semaphore = task.getSemaphore();

        // GREEN keeps the original colours and RED tints red. Any other value, including a null
        // semaphore, tints orange.
        if (semaphore != Task.Semaphore.GREEN) {
            int color = Color.parseColor(ORANGE);
            if (semaphore == Task.Semaphore.RED) {
                color = Color.RED;
            }
            DrawableCompat.setTint(drawable, color);
        }
        return drawable;
    }

    /**
     * The checks run in a fixed order: canceled, shared, locked, waiting, read, then the default.
     * A task that is locked and also waiting therefore shows the lock icon.
     */
    private int getImageByTask(Task task) {
        int image;
        if (task.isCanceled()) {
            image = R.drawable.ic_block_black_24dp;
        } else if (task.isAtSharedStatus()) {
            image = R.drawable.ic_action_refresh;
        } else if (task.isLocked()) {
            image = R.drawable.ic_lock_black_48dp;
        } else if (task.getStatus() == Task.STATUS_WAITING) {
            image = R.drawable.ic_watch_later_black_48dp;
        } else if (task.isRead()) {
            image = R.drawable.ic_drafts_black_24dp;
        } else {
            image = R.drawable.instance_icon;
        }
        return image;
    }
}
