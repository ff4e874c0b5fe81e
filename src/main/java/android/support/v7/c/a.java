/*
 * Lists five attribute ids for a recycler view and the position of each within that list, all set
 * once in a static initializer.
 */
package android.support.v7.c;

public final class a {
    public static final class a_2 {
        public static final int RecyclerView_android_orientation;
        public static final int RecyclerView_layoutManager;
        public static final int RecyclerView_reverseLayout;
        public static final int RecyclerView_spanCount;
        public static final int RecyclerView_stackFromEnd;
        public static final int[] RecyclerView;

        static {
            RecyclerView = new int[]{16842948, 2130772186, 2130772187, 2130772188, 2130772189};
            // Each index must match the array order: spanCount 2 selects the third id, and
            // reverseLayout 3 selects the fourth.
            RecyclerView_android_orientation = 0;
            RecyclerView_layoutManager = 1;
            RecyclerView_spanCount = 2;
            RecyclerView_reverseLayout = 3;
            RecyclerView_stackFromEnd = 4;
        }
    }
}
