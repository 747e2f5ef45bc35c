/*
 * Binds each Form in the adapter's list to an item_grid row that shows its title, an "answered X
 * of Y" summary and a progress bar. getView reuses the recycled row when it is given one. Because
 * of that, every widget in the row is rewritten on each call, so no value from a previously shown
 * form remains.
 */
package com.alteren.osmobile.ui.grid;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alteren.osmobile.BaseCustomAdapter;
import com.alteren.osmobile.R;
import com.alteren.osmobile.ui.grid.component.Form;

import java.util.List;

public class GridAdapter extends BaseCustomAdapter<Form> {

    public GridAdapter(Activity activity, List<Form> listForm) {
        super(activity, listForm);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i("*** ADAPTER", " GET VIEW START");
        Form form = getItem(position);

        if (convertView == null) {
            // The row is inflated without a parent because it is new; later calls receive it back
            // as convertView.
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_grid, null);
        }

        TextView textViewFormTitle = convertView.findViewById(R.id.text_view_grid_title);
        textViewFormTitle.setText(form.getTitle());

        TextView textViewGridDescription = convertView.findViewById(R.id.text_view_grid_description);
        // The count of valuable cells becomes the progress maximum and the answered count becomes
        // the progress. For example, 3 answered of 10 gives max 10 and progress 3, and the text
        // wraps those two numbers in the three string resources.
        int totalFilledFields = form.getValuablesCells().size();
        int totalAnswerFields = form.numberOfFieldsAnswer();

        String alreadyAnswered =
                activity.getString(R.string.already_answered) +
                " " + totalAnswerFields + " " +
                activity.getString(R.string.of) + " " + totalFilledFields +
                " " + activity.getString(R.string.fields_to_be_filled);

        textViewGridDescription.setText(alreadyAnswered);

        ProgressBar progressBar = convertView.findViewById(R.id.progress_bar_poll);
        progressBar.setMax(totalFilledFields);
        progressBar.setProgress(totalAnswerFields);

        return convertView;
    }
}
