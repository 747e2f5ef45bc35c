/*
 * Shows every stored device log message as one block of text. It loads all elements from the DAO
 * singleton and writes each as its activity value, a dash and the formatted device date on its own
 * line. The result goes into the one text view of the item layout, which here serves as the whole
 * screen.
 */
package com.alteren.osmobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.alteren.osmobile.model.DeviceLogMessage;
import com.alteren.osmobile.persistence.DeviceLogMessageDAO;

import java.text.SimpleDateFormat;
import java.util.List;

public class DeviceLogMessageList extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the single-row item layout as this screen's content, so text_view_log below is
        // found in it.
        setContentView(R.layout.device_log_message_item);

        // Month is unpadded (M), and hours use the 24-hour clock (HH), so
        // 14:05 prints as 14:05.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-M-yyyy HH:mm:ss");
        TextView txtMsgs = (TextView) findViewById(R.id.text_view_log);

        DeviceLogMessageDAO deviceLogMessageDAO = DeviceLogMessageDAO.getInstance(this);
        List<DeviceLogMessage> deviceLogMessages = deviceLogMessageDAO.getAllElements();

        // An empty list leaves the text view holding an empty string.
        StringBuilder strMsgs = new StringBuilder();
        for (DeviceLogMessage msg : deviceLogMessages) {
            strMsgs.append(msg.getActivityValue());
            strMsgs.append(" - ");
            strMsgs.append(simpleDateFormat.format(msg.getDeviceDate()));
            strMsgs.append("\n");
        }

        txtMsgs.setText(strMsgs.toString());
    }
}
