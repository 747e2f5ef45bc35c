package com.alteren.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.alteren.chat.model.Message;
import com.alteren.osmobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat tab of the main menu, opened with the chat settings as arguments. It lists the messages
 * handed to it under "Messages" (an ArrayList of Message, each shown by its text) and an empty
 * notice when there are none.
 */
public class FragmentContacts extends Fragment {

    public static final String ARG_MESSAGES = "Messages";

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        List<Message> messages = null;
        if (getArguments() != null) {
            messages = (List<Message>) getArguments().getSerializable(ARG_MESSAGES);
        }
        if (messages == null) {
            messages = new ArrayList<>();
        }
        ListView listView = (ListView) view.findViewById(R.id.list_view_messages);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, messages));
        listView.setEmptyView(view.findViewById(R.id.text_view_no_messages));
        return view;
    }
}
