package androidx.coordinatorlayout;

public final class R {

  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130968856;
    public static int keylines = 2130969116;
    public static int layout_anchor = 2130969127;
    public static int layout_anchorGravity = 2130969128;
    public static int layout_behavior = 2130969129;
    public static int layout_dodgeInsetEdges = 2130969174;
    public static int layout_insetEdge = 2130969183;
    public static int layout_keyline = 2130969184;
    public static int statusBarBackground = 2130969477;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 2131361897;
    public static int end = 2131361972;
    public static int left = 2131362088;
    public static int none = 2131362162;
    public static int right = 2131362198;
    public static int start = 2131362260;
    public static int top = 2131362312;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131887199;

    private style() {}
  }

  public static final class styleable {
    public static int[] CoordinatorLayout = {2130969116, 2130969477};
    public static int[] CoordinatorLayout_Layout = {16842931, 2130969127, 2130969128, 2130969129, 2130969174, 2130969183, 2130969184};
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
    public static int CoordinatorLayout_Layout_layout_anchor = 1;
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    public static int CoordinatorLayout_Layout_layout_behavior = 3;
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static int CoordinatorLayout_Layout_layout_keyline = 6;
    public static int CoordinatorLayout_keylines = 0;
    public static int CoordinatorLayout_statusBarBackground = 1;

    private styleable() {}
  }
}
