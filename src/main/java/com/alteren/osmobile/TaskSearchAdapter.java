/*
 * Binds search results, grouped as TaskSearchList.ScopeInstance, into rows. Each row shows the
 * workflow description, the code or observation, the customer name, the scheduled date and the
 * finish date, all read from the group's getCurrentInstance. The list is stored by reference, so
 * the owning activity adds to it and then calls notifyDataSetChanged. Every bind attaches a click
 * listener that hands the bound group to OnItemClickListener.
 */
package com.alteren.osmobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.communication.RestWebServiceCustomer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TaskSearchAdapter extends RecyclerView.Adapter<TaskSearchAdapter.MyViewHolder> {

    private List<TaskSearchList.ScopeInstance> instances;
    private TaskSearchAdapter.OnItemClickListener onItemClickListener;
    /**
     * Day/month/year with 24-hour time, using the device's default locale and time zone. One
     * instance is reused for every bind.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    public interface OnItemClickListener {
        void onClick(TaskSearchList.ScopeInstance scopeInstance);
    }

    /**
     * The list is kept as given, not copied, and the listener must not be null because clicks call
     * it without a check.
     */
    public TaskSearchAdapter(List<TaskSearchList.ScopeInstance> instances, OnItemClickListener onItemClickListener) {
        this.instances = instances;
        this.onItemClickListener = onItemClickListener;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.task_search_info, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final TaskSearchList.ScopeInstance instance = instances.get(position);
        holder.textViewName.setText(instance.getCurrentInstance().getWorkFlow().getDescription());
        holder.textViewTaskCode.setText(instance.getCurrentInstance().returnCodeOrObservation());
        RestWebServiceCustomer.ClientInfo client = instance.getCurrentInstance().getCustomer();
        if (client != null) {
            holder.textViewClientName.setText(client.getCustomerName());
        } else {
            // recycled views would otherwise keep the previous row's client
            holder.textViewClientName.setText("");
        }

        // The scheduled date must not be null, or format throws while the row is bound.
        holder.textViewOpenAt.setText(simpleDateFormat.format(instance.getCurrentInstance().getScheduledDate()));
        Date finishedAt = instance.getCurrentInstance().getFinishedAt();

        // A null finish date marks an open task, so the row shows the not_closed_yet string
        // resource.
        if (finishedAt == null) {
            holder.textViewClosedAt.setText(R.string.not_closed_yet);
        } else {
            holder.textViewClosedAt.setText(simpleDateFormat.format(finishedAt));
        }
        // A new listener is set on each bind and captures the final instance, so a click reports
        // the group this row was last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onClick(instance);
            }
        });
    }

    @Override
    public int getItemCount() {
        return instances.size();
    }

    /**
     * Caches the view lookups once for each inflated row.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView textViewName;
        TextView textViewTaskCode;
        TextView textViewClientName;
        TextView textViewOpenAt;
        TextView textViewClosedAt;

        MyViewHolder(View itemView) {
            super(itemView);

            textViewName = (TextView)  itemView.findViewById(R.id.text_view_name);
            textViewTaskCode = (TextView) itemView.findViewById(R.id.text_view_task_code);
            textViewClientName = (TextView) itemView.findViewById(R.id.text_view_name_client);
            textViewOpenAt = (TextView) itemView.findViewById(R.id.text_view_open_at);
            textViewClosedAt = (TextView) itemView.findViewById(R.id.text_view_closed_at);
        }
    }
}
