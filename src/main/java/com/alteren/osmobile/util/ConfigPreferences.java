/*
 * Gives typed read and write access to one private SharedPreferences file named by
 * PREFERENCES_NAME, with each setting's key and default kept as constants here. Each getConfig
 * overload reads a value of its own type and falls back to the default passed in. Each saveConfig
 * overload writes a value of its own type through an editor and applies it.
 */
package com.alteren.osmobile.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Classe helper para lidar com as configuracoes do App.
 */

public class ConfigPreferences {
    public static final String PREFERENCES_NAME = "CONFIG_PREFERENCES";

    /*
        Google Play
     */
    public static final String GOOGLE_PLAY_PREFERENCE_NAME = "GOOGLE_PLAY_CONFIG";
    /**
     * Not final, so a default passed from here is whatever this field holds when the call is made.
     */
    public static boolean GOOGLE_PLAY_DEFAULT_VALUE = true;

    /*
        Instance
    */
    public static final String INSTANCE_PREFERENCE_NAME = "INSTANCE_CURRENT";
    public static int INSTANCE_DEFAULT_VALUE = -1;

    /*
          Instalation ID
      */
    public static final String INSTALLATION_ID = "INSTALLATION_ID";
    public static final String NOT_FOUND = "Nao encontrado";

    /*
             METANDATA_SYNC_LAST_UPDATE
         */
    public static final String METADATA_SYNC_LAST_UPDATE = "METADATA_SYNC_LAST_UPDATE";
    public static String METADATA_SYNC_LAST_UPDATE_DEFAULT_VALUE = null;

    public static boolean getConfig(Context context, String param, boolean defaultValue){

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);


        // A key stored with another type makes SharedPreferences throw ClassCastException instead
        // of returning the default, so each key must always be saved and read with the same
        // overload.
        return preferences.getBoolean(param, defaultValue);
    }

    public static int getConfig(Context context, String param, int defaultValue){

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        return preferences.getInt(param, defaultValue);
    }

    public static String getConfig(Context context, String param, String defaultValue){

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        return preferences.getString(param, defaultValue);
    }

    public static void saveConfig(Context context, String param, boolean value){

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editPreferences = sharedPreferences.edit();

        editPreferences.putBoolean(param, value);
        // apply updates the in-memory values at once, so a following getConfig already sees the
        // new value, while the disk write happens in the background.
        editPreferences.apply();
    }

    public static void saveConfig(Context context, String param, int value){

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editPreferences = sharedPreferences.edit();

        editPreferences.putInt(param, value);
        editPreferences.apply();
    }

    public static void saveConfig(Context context, String param, String value){

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editPreferences = sharedPreferences.edit();

        editPreferences.putString(param, value);
        editPreferences.apply();
    }


}
