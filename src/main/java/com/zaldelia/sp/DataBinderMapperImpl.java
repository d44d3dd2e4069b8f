/*
 * Maps Android layout resource ids and root-view tags to the data-binding classes for seventeen
 * layouts, and maps them back again. getDataBinder turns a resource id into a local constant
 * through INTERNAL_LAYOUT_ID_LOOKUP, checks the view's tag against the expected "layout/<name>_0"
 * string, and builds the matching binding. getLayoutId goes the other way, from tag to resource
 * id, through InnerLayoutIdLookup. convertBrIdToString reads InnerBrLookup, and
 * collectDependencies adds the base adapters mapper from the library. All tables are static and
 * filled once in static initializers, so nothing here changes after class load.
 */
package com.zaldelia.sp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldelia.sp.databinding.ActivityMainBindingImpl;
import com.zaldelia.sp.databinding.ActivityPlayBindingImpl;
import com.zaldelia.sp.databinding.ActivityPushBindingImpl;
import com.zaldelia.sp.databinding.ActivitySplashBindingImpl;
import com.zaldelia.sp.databinding.FragmentFenPingBindingImpl;
import com.zaldelia.sp.databinding.FragmentNetErrorBindingImpl;
import com.zaldelia.sp.databinding.FragmentScreenExpireBindingImpl;
import com.zaldelia.sp.databinding.FragmentScreenInfoBindingImpl;
import com.zaldelia.sp.databinding.FragmentScreenNewBindingImpl;
import com.zaldelia.sp.databinding.FragmentSlideshowBindingImpl;
import com.zaldelia.sp.databinding.FragmentTextShowBindingImpl;
import com.zaldelia.sp.databinding.FragmentUserGuideBindingImpl;
import com.zaldelia.sp.databinding.FragmentVideoPlayBindingImpl;
import com.zaldelia.sp.databinding.ViewResThumbBindingImpl;
import com.zaldelia.sp.databinding.ViewUserGuideOneBindingImpl;
import com.zaldelia.sp.databinding.ViewUserGuideTwoBindingImpl;
import com.zaldelia.sp.databinding.ViewUserGuideZeroBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 and not 0 because SparseIntArray.get returns 0 for a missing key.
   * getDataBinder reads any value that is not above 0 as "layout not handled here", so a constant
   * of 0 would never be reached.
   */
  private static final int LAYOUT_ACTIVITYMAIN = 1;

  private static final int LAYOUT_ACTIVITYPLAY = 2;

  private static final int LAYOUT_ACTIVITYPUSH = 3;

  private static final int LAYOUT_ACTIVITYSPLASH = 4;

  private static final int LAYOUT_FRAGMENTFENPING = 5;

  private static final int LAYOUT_FRAGMENTNETERROR = 6;

  private static final int LAYOUT_FRAGMENTSCREENEXPIRE = 7;

  private static final int LAYOUT_FRAGMENTSCREENINFO = 8;

  private static final int LAYOUT_FRAGMENTSCREENNEW = 9;

  private static final int LAYOUT_FRAGMENTSLIDESHOW = 10;

  private static final int LAYOUT_FRAGMENTTEXTSHOW = 11;

  private static final int LAYOUT_FRAGMENTUSERGUIDE = 12;

  private static final int LAYOUT_FRAGMENTVIDEOPLAY = 13;

  private static final int LAYOUT_VIEWRESTHUMB = 14;

  private static final int LAYOUT_VIEWUSERGUIDEONE = 15;

  private static final int LAYOUT_VIEWUSERGUIDETWO = 16;

  private static final int LAYOUT_VIEWUSERGUIDEZERO = 17;

  /**
   * Keys are R.layout ids and values are the local constants above. The capacity of 17 matches the
   * number of puts. Adding a layout needs an entry here, a case in the getDataBinder switch, and a
   * tag entry in InnerLayoutIdLookup, all kept in step.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(17);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.activity_play, LAYOUT_ACTIVITYPLAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.activity_push, LAYOUT_ACTIVITYPUSH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.activity_splash, LAYOUT_ACTIVITYSPLASH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.fragment_fen_ping, LAYOUT_FRAGMENTFENPING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.fragment_net_error, LAYOUT_FRAGMENTNETERROR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.fragment_screen_expire, LAYOUT_FRAGMENTSCREENEXPIRE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.fragment_screen_info, LAYOUT_FRAGMENTSCREENINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.fragment_screen_new, LAYOUT_FRAGMENTSCREENNEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.fragment_slideshow, LAYOUT_FRAGMENTSLIDESHOW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.fragment_text_show, LAYOUT_FRAGMENTTEXTSHOW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.fragment_user_guide, LAYOUT_FRAGMENTUSERGUIDE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.fragment_video_play, LAYOUT_FRAGMENTVIDEOPLAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.view_res_thumb, LAYOUT_VIEWRESTHUMB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.view_user_guide_one, LAYOUT_VIEWUSERGUIDEONE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.view_user_guide_two, LAYOUT_VIEWUSERGUIDETWO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zaldelia.sp.R.layout.view_user_guide_zero, LAYOUT_VIEWUSERGUIDEZERO);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An id this mapper does not know, such as one from another module, yields 0. That skips the
    // whole block and falls through to the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // For a known layout a missing tag is an error, not a miss: the method throws here rather
      // than returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Example: layoutId R.layout.activity_main gives 1, so the case below requires the tag
      // "layout/activity_main_0" and returns an ActivityMainBindingImpl. Any other tag on that
      // view throws IllegalArgumentException naming the layout and the received tag. Each case
      // either returns or throws, so no case falls through.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPLAY: {
          if ("layout/activity_play_0".equals(tag)) {
            return new ActivityPlayBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_play is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPUSH: {
          if ("layout/activity_push_0".equals(tag)) {
            return new ActivityPushBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_push is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSPLASH: {
          if ("layout/activity_splash_0".equals(tag)) {
            return new ActivitySplashBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_splash is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFENPING: {
          if ("layout/fragment_fen_ping_0".equals(tag)) {
            return new FragmentFenPingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_fen_ping is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTNETERROR: {
          if ("layout/fragment_net_error_0".equals(tag)) {
            return new FragmentNetErrorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_net_error is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCREENEXPIRE: {
          if ("layout/fragment_screen_expire_0".equals(tag)) {
            return new FragmentScreenExpireBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_screen_expire is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCREENINFO: {
          if ("layout/fragment_screen_info_0".equals(tag)) {
            return new FragmentScreenInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_screen_info is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCREENNEW: {
          if ("layout/fragment_screen_new_0".equals(tag)) {
            return new FragmentScreenNewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_screen_new is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSLIDESHOW: {
          if ("layout/fragment_slideshow_0".equals(tag)) {
            return new FragmentSlideshowBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_slideshow is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTTEXTSHOW: {
          if ("layout/fragment_text_show_0".equals(tag)) {
            return new FragmentTextShowBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_text_show is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTUSERGUIDE: {
          if ("layout/fragment_user_guide_0".equals(tag)) {
            return new FragmentUserGuideBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_user_guide is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVIDEOPLAY: {
          if ("layout/fragment_video_play_0".equals(tag)) {
            return new FragmentVideoPlayBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_video_play is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWRESTHUMB: {
          if ("layout/view_res_thumb_0".equals(tag)) {
            return new ViewResThumbBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_res_thumb is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWUSERGUIDEONE: {
          if ("layout/view_user_guide_one_0".equals(tag)) {
            return new ViewUserGuideOneBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_user_guide_one is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWUSERGUIDETWO: {
          if ("layout/view_user_guide_two_0".equals(tag)) {
            return new ViewUserGuideTwoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_user_guide_two is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWUSERGUIDEZERO: {
          if ("layout/view_user_guide_zero_0".equals(tag)) {
            return new ViewUserGuideZeroBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_user_guide_zero is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the lookup gave 0. The lookup yields only values 1 to 17, and every one of
    // those has a case that returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, which also keeps views[0] below from
    // failing.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked. A known layout with an untagged first view throws,
      // but a tagged one still gets null, because no case here builds a binding from several root
      // views.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0, the same "not found" value as an unknown tag.
    if (tag == null) {
      return 0;
    }
    Integer layoutId = InnerLayoutIdLookup.sKeys.get(tag);
    // The null check avoids unboxing a missing entry, which would throw NullPointerException. An
    // unknown tag such as "layout/other_0" therefore returns 0.
    return layoutId == null ? 0 : layoutId;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is stored, so it returns "_all". Any other id comes back as null from
    // SparseArray.get.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 1 fits the single dependency added below. Each call builds a new list and a
    // new library mapper instance.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * A nested holder class like this is initialized by the JVM on first access to sKeys, not when
   * the outer class loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      // Id 0 is the only binding-variable id in this table.
      sKeys.put(0, "_all");
    }
  }

  /**
   * The keys must be exactly the tag strings tested in getDataBinder. A tag listed in that switch
   * but missing here makes getLayoutId return 0 for it.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(17);

    static {
      sKeys.put("layout/activity_main_0", com.zaldelia.sp.R.layout.activity_main);
      sKeys.put("layout/activity_play_0", com.zaldelia.sp.R.layout.activity_play);
      sKeys.put("layout/activity_push_0", com.zaldelia.sp.R.layout.activity_push);
      sKeys.put("layout/activity_splash_0", com.zaldelia.sp.R.layout.activity_splash);
      sKeys.put("layout/fragment_fen_ping_0", com.zaldelia.sp.R.layout.fragment_fen_ping);
      sKeys.put("layout/fragment_net_error_0", com.zaldelia.sp.R.layout.fragment_net_error);
      sKeys.put("layout/fragment_screen_expire_0", com.zaldelia.sp.R.layout.fragment_screen_expire);
      sKeys.put("layout/fragment_screen_info_0", com.zaldelia.sp.R.layout.fragment_screen_info);
      sKeys.put("layout/fragment_screen_new_0", com.zaldelia.sp.R.layout.fragment_screen_new);
      sKeys.put("layout/fragment_slideshow_0", com.zaldelia.sp.R.layout.fragment_slideshow);
      sKeys.put("layout/fragment_text_show_0", com.zaldelia.sp.R.layout.fragment_text_show);
      sKeys.put("layout/fragment_user_guide_0", com.zaldelia.sp.R.layout.fragment_user_guide);
      sKeys.put("layout/fragment_video_play_0", com.zaldelia.sp.R.layout.fragment_video_play);
      sKeys.put("layout/view_res_thumb_0", com.zaldelia.sp.R.layout.view_res_thumb);
      sKeys.put("layout/view_user_guide_one_0", com.zaldelia.sp.R.layout.view_user_guide_one);
      sKeys.put("layout/view_user_guide_two_0", com.zaldelia.sp.R.layout.view_user_guide_two);
      sKeys.put("layout/view_user_guide_zero_0", com.zaldelia.sp.R.layout.view_user_guide_zero);
    }
  }
}
