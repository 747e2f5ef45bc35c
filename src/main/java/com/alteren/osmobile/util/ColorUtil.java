package com.alteren.osmobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;

public class ColorUtil {

    private static final String SHARED_NAME = "SHARED_NAME";
    private static final String COLOR_PREFERENCE = "COR_PREFERENCE";
    private static final int COLOR_ORANGE = -996270592;

    public static final String[] MATERIAL_DESIGN_COLOR_ARRAY =
            {
                    "#EF5350", // Material Design Red 400
                    "#EC407A", // Material Design Pink 400
                    "#AB47BC", // Material Design Purple 400
                    "#7E57C2", // Material Design Deep Purple 400
                    "#5C6BC0", // Material Design Indigo 400
                    "#2196F3", // Material Design Blue 500
                    "#039BE5", // Material Design Light Blue 600
                    "#0097A7", // Material Design Cyan 700
                    "#009688", // Material Design Teal 500
                    "#43A047", // Material Design Green 600
                    "#689F38", // Material Design Light Green 700
                    "#FF5722", // Material Design Deep Orange 500
                    "#8D6E63", // Material Design Brown 400
                    "#757575", // Material Design Grey 600
                    "#78909C"  // Material Design Blue Grey 400
            };

    public static int getColorPresent(Context activity){
        SharedPreferences preferences = activity.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);

        return preferences.getInt(COLOR_PREFERENCE, COLOR_ORANGE);
    }

    public static void saveColorPresent(Context activity, int color){
        SharedPreferences preferences = activity.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editPreferences = preferences.edit();

        editPreferences.putInt(COLOR_PREFERENCE, color);
        editPreferences.commit();
    }

    private static LinkedList<String> colorsQueue = new LinkedList<>();

    public static String getMaterialColor(){
        if (colorsQueue.isEmpty()){
            loadMaterialColors();
        }

        return colorsQueue.pop();
    }

    private static void loadMaterialColors() {
        for (String colorHex : MATERIAL_DESIGN_COLOR_ARRAY){
            colorsQueue.add(colorHex);
        }
    }
}
