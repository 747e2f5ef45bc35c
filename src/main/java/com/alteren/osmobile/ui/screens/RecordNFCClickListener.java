package com.alteren.osmobile.ui.screens;

import com.alteren.osmobile.model.RecordNFC;

/**
 * Told when the remove button of an NFC record row is tapped.
 */
public interface RecordNFCClickListener {

    void onClickRemoveRecord(RecordNFC record);
}
