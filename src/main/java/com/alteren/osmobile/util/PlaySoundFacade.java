package com.alteren.osmobile.util;

import android.content.Context;

import com.alteren.osmobile.R;

/**
 * Extra sound of the new-task notification (Parameter.soundType 2, app in the background).
 */
public class PlaySoundFacade {

    private static PlaySoundFacade instance;

    private PlaySoundFacade() {
    }

    public static synchronized PlaySoundFacade getInstance() {
        if (instance == null) {
            instance = new PlaySoundFacade();
        }
        return instance;
    }

    public void playSoundOnNewOS(Context context) {
        TaskSongsUtil.play(context, R.raw.sound_new_task);
    }
}
