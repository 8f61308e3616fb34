package androidx.recyclerview;

public final class R {

    private R() {
        // Uninstantiable
    }

    public static final class attr {
        public static int fastScrollEnabled = 0x7f04016b;
        public static int fastScrollHorizontalThumbDrawable = 0x7f04016c;
        public static int fastScrollHorizontalTrackDrawable = 0x7f04016d;
        public static int fastScrollVerticalThumbDrawable = 0x7f04016e;
        public static int fastScrollVerticalTrackDrawable = 0x7f04016f;
        public static int layoutManager = 0x7f040202;
        public static int recyclerViewStyle = 0x7f040328;
        public static int reverseLayout = 0x7f04032d;
        public static int spanCount = 0x7f04036e;
        public static int stackFromEnd = 0x7f040391;

        private attr() {}
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f0700df;
        public static int fastscroll_margin = 0x7f0700e1;
        public static int fastscroll_minimum_range = 0x7f0700e2;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f07012c;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f07012d;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f07012e;

        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f0902c8;

        private id() {}
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        public static int[] RecyclerView = {
                android.R.attr.orientation,
                android.R.attr.clipToPadding,
                android.R.attr.descendantFocusability,
                0x7f04016b, 0x7f04016c, 0x7f04016d, 0x7f04016e, 0x7f04016f,
                0x7f040202, 0x7f04032d, 0x7f04036e, 0x7f040391,
        };

        private styleable() {}
    }
}
