package com.galrodex.mahjong3d;

import android.content.Context;
import android.content.res.Resources;

public class LocaleUtil {

    /**
     * Looks a string up by its resource name, in the language of the context.
     *
     * @throws Resources.NotFoundException when no string has that name
     */
    public static String getLocalizedStringByStringIdentifier(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException(name);
        }
        return context.getString(id);
    }
}
