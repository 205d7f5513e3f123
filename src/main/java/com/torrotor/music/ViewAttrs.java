package com.torrotor.music;

/**
 * Attribute sets read by the app's custom views.
 */
final class ViewAttrs {

    private ViewAttrs() {}

    static final class Styleable {
        /**
         * 0 ratio-by flags (1 width, 2 height), 1 heightRatio, 2 parent view id, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
