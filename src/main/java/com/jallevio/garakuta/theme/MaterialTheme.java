package com.jallevio.garakuta.theme;

import com.jallevio.garakuta.rssreader.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An app theme: a display name and its style resource. Two themes are equal when their style ids
 * are, so a copy read back from an intent equals the constant.
 */
public class MaterialTheme implements Serializable {
    public static final MaterialTheme THEME_GREEN = new MaterialTheme("Green", R.style.AppTheme_Green);
    public static final MaterialTheme THEME_BLUE = new MaterialTheme("Blue", R.style.AppTheme_Blue);
    public static final MaterialTheme THEME_RED = new MaterialTheme("Red", R.style.AppTheme_Red);
    public static final MaterialTheme THEME_PURPLE = new MaterialTheme("Purple", R.style.AppTheme_Purple);

    // The order the theme dialog lists them in.
    private static final List<MaterialTheme> THEME_LIST = Collections.unmodifiableList(
            Arrays.asList(THEME_GREEN, THEME_BLUE, THEME_RED, THEME_PURPLE));

    private final String mName;
    private final int mThemeResId;

    private MaterialTheme(String name, int themeResId) {
        mName = name;
        mThemeResId = themeResId;
    }

    public String getName() {
        return mName;
    }

    public int getThemeResId() {
        return mThemeResId;
    }

    public static List<MaterialTheme> getThemeList() {
        return THEME_LIST;
    }

    /**
     * Returns the theme with that style id, or null when there is none.
     */
    public static MaterialTheme Find(int themeResId) {
        for (MaterialTheme theme : THEME_LIST) {
            if (theme.mThemeResId == themeResId) {
                return theme;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MaterialTheme)) return false;
        return mThemeResId == ((MaterialTheme) o).mThemeResId;
    }

    @Override
    public int hashCode() {
        return mThemeResId;
    }
}
