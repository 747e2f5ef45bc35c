package com.alteren.osmobile.kernel.steps;

import java.util.HashMap;

/**
 * List step with type code 9. It has the settings and screens of the offline list, and exists
 * only in the JSON model format.
 */
public class OnlineListStep extends OfflineListStep {

    public OnlineListStep(int id, HashMap<String, Integer> successor, String settings) {
        super(id, successor, settings);
        setType(ONLINE_LIST);
    }
}
