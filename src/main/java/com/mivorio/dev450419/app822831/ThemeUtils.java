package com.mivorio.dev450419.app822831;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours from the theme: a theme attribute that names a style (such as the toolbar theme), the
 * icon colours that style sets, and colour attributes of the context's theme.
 */
public class ThemeUtils
{
    /** The style resource the attribute names in the context's theme, or 0 when it names none. */
    public static int getStyleResId(Context context, int attrRes)
    {
        TypedValue value = new TypedValue();
        // The true argument follows references to the final resource. A literal value leaves
        // resourceId 0.
        if (context.getTheme().resolveAttribute(attrRes, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the style laid over it. */
    public static Resources.Theme getStyle(Context context, int styleResId)
    {
        // A new theme copied from the context's, so applying the style leaves the context's theme
        // unchanged. The true argument lets the style override attributes already set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The icon colour of the style: its primary text colour (black when it has none). */
    public static int getIconColor(Resources.Theme style)
    {
        return getColor(style, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The dimmer icon colour of the style: its secondary text colour, else primaryColor. */
    public static int getSecondaryIconColor(Resources.Theme style, int primaryColor)
    {
        return getColor(style, android.R.attr.textColorSecondary, primaryColor);
    }

    /** The colour the attribute has in the context's theme, or -1 when the theme does not set it. */
    public static int getAttributeColor(Context context, int attrRes)
    {
        // -1 is 0xFFFFFFFF, opaque white, so an attribute set to white cannot be told from an
        // unset one.
        return getColor(context.getTheme(), attrRes, -1);
    }

    private static int getColor(Resources.Theme theme, int attrRes, int defaultColor)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attrRes });
        try
        {
            // A colour state list gives its default colour.
            return a.getColor(0, defaultColor);
        }
        finally
        {
            // Recycled in finally, so the array is returned even when getColor throws.
            a.recycle();
        }
    }
}
