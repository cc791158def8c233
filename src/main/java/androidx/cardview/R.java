package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor = 2130903133;
    
    public static final int cardCornerRadius = 2130903134;
    
    public static final int cardElevation = 2130903135;
    
    public static final int cardMaxElevation = 2130903136;
    
    public static final int cardPreventCornerOverlap = 2130903137;
    
    public static final int cardUseCompatPadding = 2130903138;
    
    public static final int cardViewStyle = 2130903139;
    
    public static final int contentPadding = 2130903200;
    
    public static final int contentPaddingBottom = 2130903201;
    
    public static final int contentPaddingLeft = 2130903202;
    
    public static final int contentPaddingRight = 2130903203;
    
    public static final int contentPaddingTop = 2130903204;

    private attr() {}
  }
  
  public static final class color {
    public static final int cardview_dark_background = 2131034170;
    
    public static final int cardview_light_background = 2131034171;
    
    public static final int cardview_shadow_end_color = 2131034172;
    
    public static final int cardview_shadow_start_color = 2131034173;

    private color() {}
  }
  
  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 2131099728;
    
    public static final int cardview_default_elevation = 2131099729;
    
    public static final int cardview_default_radius = 2131099730;

    private dimen() {}
  }
  
  public static final class style {
    public static final int Base_CardView = 2131623951;
    
    public static final int CardView = 2131624135;
    
    public static final int CardView_Dark = 2131624136;
    
    public static final int CardView_Light = 2131624137;

    private style() {}
  }
  
  public static final class styleable {
    public static final int[] CardView;
    
    public static final int CardView_android_minHeight = 1;
    
    public static final int CardView_android_minWidth = 0;
    
    public static final int CardView_cardBackgroundColor = 2;
    
    public static final int CardView_cardCornerRadius = 3;
    
    public static final int CardView_cardElevation = 4;
    
    public static final int CardView_cardMaxElevation = 5;
    
    public static final int CardView_cardPreventCornerOverlap = 6;
    
    public static final int CardView_cardUseCompatPadding = 7;
    
    public static final int CardView_contentPadding = 8;
    
    public static final int CardView_contentPaddingBottom = 9;
    
    public static final int CardView_contentPaddingLeft = 10;
    
    public static final int CardView_contentPaddingRight = 11;
    
    public static final int CardView_contentPaddingTop = 12;
    
    static {
      int[] arrayOfInt = new int[13];
      arrayOfInt[0] = 16843071;
      arrayOfInt[1] = 16843072;
      arrayOfInt[2] = 2130903133;
      arrayOfInt[3] = 2130903134;
      arrayOfInt[4] = 2130903135;
      arrayOfInt[5] = 2130903136;
      arrayOfInt[6] = 2130903137;
      arrayOfInt[7] = 2130903138;
      arrayOfInt[8] = 2130903200;
      arrayOfInt[9] = 2130903201;
      arrayOfInt[10] = 2130903202;
      arrayOfInt[11] = 2130903203;
      arrayOfInt[12] = 2130903204;
      CardView = arrayOfInt;
    }

    private styleable() {}
  }
}
