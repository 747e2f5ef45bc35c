/*
 * Lists the observations stored in the task's os_observation_var variable, split into label and
 * value pairs, and offers a fab that runs the task through execOs. The observation text is parsed
 * into ObservationLabel items, which an ObservationArrayAdapter shows in a ListView. The step
 * title is suppressed, and the screen reports that it is not a flow box.
 */
package com.alteren.osmobile.ui.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.alteren.osmobile.R;
import com.alteren.osmobile.ui.screens.adapters.ObservationArrayAdapter;
import com.alteren.osmobile.ui.vo.ObservationLabel;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StepDetailActivity extends BaseStepActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.task_detail_complet);

            List<ObservationLabel> observations = getObservationLabels();

            ListView list = findViewById(R.id.task_detail_list);
            ObservationArrayAdapter adapter = new ObservationArrayAdapter(R.layout.task_detail_view, observations, this);
            list.setAdapter(adapter);

            View fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    execOs(StepDetailActivity.this,
                            StepDetailActivity.this.getTask(), false);
                }
            });

        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    @Override
    protected boolean isFlowBox() {
        return false;
    }

    private String getObservation() {
        return getTask().getVariableValue("os_observation_var");
    }

    private List<ObservationLabel> getObservationLabels() {
        return getObservatonList(getObservation());
    }

    private List<ObservationLabel> getObservatonList(String observation) {
        List<ObservationLabel> obsLabels = new ArrayList<>();
        // Each entry is a label ending in a colon, one whitespace character, a bracketed value and
        // two CRLF line breaks; for example "Name: [A]\r\n\r\nCity: [B]\r\n\r\n" gives ("Name:",
        // "A") and then ("City:", "B").
        String regex = "^(.*?:)[\\s]\\[(.*?)\\]\r\n\r\n";

        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(observation);

        // Without MULTILINE, ^ matches only at the start of the input, so the loop runs at most
        // once. Each call consumes one leading entry and recurses on the remainder, and parsing
        // stops at the first text that does not fit the pattern.
        while (matcher.find()) {
            obsLabels.add(new ObservationLabel(matcher.group(1), matcher.group(2)));
            if (matcher.end() < observation.length())
                obsLabels.addAll(getObservatonList(observation.substring(matcher.end())));
        }

        return obsLabels;
    }

    @Override
    protected void putStepTitle() {}
}
