package com.sothree.slidinguppanel.library;

public final class R
{
    public static final class styleable
    {
        /**
         * Each index picks a slot in the SlidingUpPanelLayout array, 0 through 4.
         */
        public static int SlidingUpPanelLayout_collapsedHeight = 0;
        public static int SlidingUpPanelLayout_dragView = 4;
        public static int SlidingUpPanelLayout_fadeColor = 2;
        public static int SlidingUpPanelLayout_flingVelocity = 3;
        public static int SlidingUpPanelLayout_shadowHeight = 1;
        /**
         * Reordering entries breaks the index constants above.
         */
        public static final int SlidingUpPanelLayout[] = {
            2130771968, 2130771969, 2130771970, 2130771971, 2130771972
        };
    }
}
