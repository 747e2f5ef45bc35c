package com.alteren.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alteren.osmobile.R;

/**
 * Chat tab of the main menu, opened with the chat settings as arguments. The chat itself runs on
 * Firebase, which can't be had here, so the tab shows its notice that there are no messages.
 */
public class FragmentContacts extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }
}
