package com.mivorio.dev450419.app822831;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service: no ad network is rebuilt here. The banner layout is left empty
 * and gone, and refresh does nothing.
 */
public class AdBannerHelper
{
    public static void loadBanner(Activity activity, LinearLayout adLayout)
    {
        adLayout.setVisibility(View.GONE);
    }

    public static void refresh()
    {
    }
}
