package com.prirovex.laguperpisahansekolah;

import android.content.Context;

public class ActivityTitles {
    /** The title of the activity at the index of activity_000_classes ("" where there is none). */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        return (id != 0 ? context.getString(id) : "");
    }
}
