package com.alteren.osmobile.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.R;

/**
 * Sounds of the task events: new tasks received, tasks canceled by the server, task finished.
 */
public class TaskSongsUtil {

    private static TaskSongsUtil instance;

    private TaskSongsUtil() {
    }

    public static synchronized TaskSongsUtil getInstance() {
        if (instance == null) {
            instance = new TaskSongsUtil();
        }
        return instance;
    }

    public void makeSoundNewTask() {
        play(R.raw.sound_new_task);
    }

    public void makeSoundCanceledTask() {
        play(R.raw.sound_canceled_task);
    }

    public void makeSoundFinishTask() {
        play(R.raw.sound_finish_task);
    }

    /**
     * The player is released when the sound ends. A sound that cannot be played is skipped.
     */
    static void play(Context context, int soundResource) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, soundResource);
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mediaPlayer.start();
    }

    private void play(int soundResource) {
        play(ApplicationContext.getAppContext(), soundResource);
    }
}
