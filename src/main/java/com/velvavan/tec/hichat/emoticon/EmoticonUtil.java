/*
 * Builds, on the first request, a regex that matches any emoticon code literally and keeps it for
 * later calls. Gives a drawable sized 20 dp square for a code.
 */
package com.velvavan.tec.hichat.emoticon;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.velvavan.tec.app.MyApp;
import com.velvavan.tec.male.R;

import java.util.regex.Pattern;

/**
 * Finds emoticon codes in text and gives the image drawn for them.
 */
public final class EmoticonUtil {
    private static Pattern pattern;

    private EmoticonUtil() {
    }

    public static synchronized Pattern getPattern() {
        if (pattern == null) {
            StringBuilder regex = new StringBuilder();
            for (String code : EmoticonTable.emoticons) {
                // Pattern.quote keeps each code's brackets literal, and no separator goes before
                // the first code. Two codes a and b give \Qa\E|\Qb\E.
                regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(code));
            }
            pattern = Pattern.compile(regex.toString());
        }
        return pattern;
    }

    public static Drawable getDrawable(String code) {
        Drawable drawable = ContextCompat.getDrawable(MyApp.instance, R.drawable.icon_emoticon);
        // 20 dp in pixels: on a screen of density 3 the bounds are 60 by 60.
        int size = (int) (20 * MyApp.instance.getResources().getDisplayMetrics().density);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }
}
