package com.ixnovik.app;

/**
 * The styleable arrays that UserView and StarDisplay read (declared in values/attrs_views.xml),
 * in the index order their code reads them.
 */
public final class StyleableAttrs {
    /** 0 interiorClickable, 1 empty colour, 2 filled colour, 3 rating, 4 active, 5 image size, 6 star margin. */
    public static final int[] StarDisplay = {
            R.attr.sd_interiorClickable, R.attr.sd_emptyColor, R.attr.sd_filledColor, R.attr.sd_rating,
            R.attr.sd_active, R.attr.sd_imageSize, R.attr.sd_starMargin
    };

    /** 0 avatar size, 1 caption top margin. */
    public static final int[] UserView = {
            R.attr.uv_avatarSize, R.attr.uv_captionTopMargin
    };

    private StyleableAttrs() {
    }
}
