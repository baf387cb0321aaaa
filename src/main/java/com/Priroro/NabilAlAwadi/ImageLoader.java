package com.Priroro.NabilAlAwadi;

import android.content.res.Resources;
import android.widget.ImageView;

public final class ImageLoader
{

    /**
     * Shows the drawable in the view; when it cannot be loaded the view stays empty.
     */
    static void load(final ImageView view, final Resources resources, final int drawableId)
    {
        // A missing drawable, or one too large for memory, leaves whatever the view already
        // showed.
        try
        {
            view.setImageDrawable(resources.getDrawable(drawableId));
        }
        catch (Resources.NotFoundException e)
        {
        }
        catch (OutOfMemoryError e)
        {
        }
    }
}
