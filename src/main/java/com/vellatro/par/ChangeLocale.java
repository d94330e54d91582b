/*
 * Returns the language code of the locale in the context's current resource configuration.
 */
package com.vellatro.par;

import android.content.Context;

public class ChangeLocale {

    @SuppressWarnings("deprecation")
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
