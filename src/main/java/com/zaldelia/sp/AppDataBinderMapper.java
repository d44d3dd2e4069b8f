/*
 * Resolves data binding classes for this module's layouts. Each layout resource id is first turned
 * into a small local number, then the view's root tag is checked against the expected
 * "layout/<name>_0" string before the matching binding class is built. A second table turns such a
 * tag back into a resource id, and the BR table names only id 0. Layouts the tables don't list
 * yield null or 0, leaving them to other mappers such as the one collectDependencies returns. The
 * layout names, tag strings and local numbers in the three tables must stay in step.
 */
package com.zaldelia.sp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import com.zaldelia.sp.binding.ActivityWebBinding;
import com.zaldelia.sp.binding.FragmentUserGuideBinding;
import com.zaldelia.sp.binding.LoadingBindingImpl;
import com.zaldelia.sp.binding.MarqueeBindingImpl;
import com.zaldelia.sp.binding.NetErrorBinding;
import com.zaldelia.sp.binding.PlanDetailBinding;
import com.zaldelia.sp.binding.QrCodeBinding;
import com.zaldelia.sp.binding.RootBindingImpl;
import com.zaldelia.sp.binding.ScrollTextBinding;
import com.zaldelia.sp.binding.ShopInfoBinding;
import com.zaldelia.sp.binding.SliderPlayBinding;
import com.zaldelia.sp.binding.ThumbnailBindingImpl;
import com.zaldelia.sp.binding.VideoPairBinding;
import com.zaldelia.sp.binding.VideoPlayerBindingImpl;
import com.zaldelia.sp.binding.WebLoadingBinding;
import com.zaldelia.sp.binding.WebViewBindingImpl;
import com.zaldelia.sp.databinding.FragmentScreenNewBinding;
import com.zaldelia.sp.databinding.ViewUserGuideOneBinding;
import com.zaldelia.sp.databinding.ViewUserGuideTwoBinding;
import com.zaldelia.sp.databinding.ViewUserGuideZeroBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps the app's layout ids and layout tags to their data binding classes.
 */
public class AppDataBinderMapper extends DataBinderMapper {
  
    /**
     * Local numbers start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 must
     * mean "not one of these layouts". Each number has to appear once in the lookup table and once
     * as a case in getDataBinder.
     */
    private static final int LAYOUT_ACTIVITYMAIN = 1;

    private static final int LAYOUT_ACTIVITYPLAY = 2;

    private static final int LAYOUT_ACTIVITYSTANDBY = 3;

    private static final int LAYOUT_ACTIVITYWEB = 4;

    private static final int LAYOUT_FRAGMENTACTIVITY = 5;

    private static final int LAYOUT_FRAGMENTFENPING = 6;

    private static final int LAYOUT_FRAGMENTNETERROR = 7;

    private static final int LAYOUT_FRAGMENTSCREENBIND = 8;

    private static final int LAYOUT_FRAGMENTSCREENEXPIRE = 9;

    private static final int LAYOUT_FRAGMENTSCREENINFO = 10;

    private static final int LAYOUT_FRAGMENTSLIDESHOW = 11;

    private static final int LAYOUT_FRAGMENTTEXTSHOW = 12;

    private static final int LAYOUT_FRAGMENTUSERGUIDE = 13;

    private static final int LAYOUT_FRAGMENTVIDEOPLAY = 14;

    private static final int LAYOUT_FRAGMENTWEB = 15;

    private static final int LAYOUT_VIEWRESTHUMB = 16;

    private static final int LAYOUT_FRAGMENTSCREENNEW = 17;

    private static final int LAYOUT_VIEWUSERGUIDEONE = 18;

    private static final int LAYOUT_VIEWUSERGUIDETWO = 19;

    private static final int LAYOUT_VIEWUSERGUIDEZERO = 20;

    /**
     * Maps a layout resource id to its local number. The static block fills it once with 20
     * entries, which matches the initial capacity.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(20);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_play, LAYOUT_ACTIVITYPLAY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_standby, LAYOUT_ACTIVITYSTANDBY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_web, LAYOUT_ACTIVITYWEB);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_activity, LAYOUT_FRAGMENTACTIVITY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_fen_ping, LAYOUT_FRAGMENTFENPING);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_net_error, LAYOUT_FRAGMENTNETERROR);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_screen_bind, LAYOUT_FRAGMENTSCREENBIND);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_screen_expire, LAYOUT_FRAGMENTSCREENEXPIRE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_screen_info, LAYOUT_FRAGMENTSCREENINFO);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_slideshow, LAYOUT_FRAGMENTSLIDESHOW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_text_show, LAYOUT_FRAGMENTTEXTSHOW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_user_guide, LAYOUT_FRAGMENTUSERGUIDE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_video_play, LAYOUT_FRAGMENTVIDEOPLAY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_web, LAYOUT_FRAGMENTWEB);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_res_thumb, LAYOUT_VIEWRESTHUMB);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_screen_new, LAYOUT_FRAGMENTSCREENNEW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_user_guide_one, LAYOUT_VIEWUSERGUIDEONE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_user_guide_two, LAYOUT_VIEWUSERGUIDETWO);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_user_guide_zero, LAYOUT_VIEWUSERGUIDEZERO);
    }

    /**
     * Builds the binding for one inflated root view. It returns null only when layoutId is not in
     * this module's table, and it throws when the layout is known but the view's tag is missing or
     * different.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Unknown ids come back as 0 and fall through to the null return. For example,
        // R.layout.fragment_web gives 15, which selects the LAYOUT_FRAGMENTWEB case.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            // The root tag names the layout with a _0 suffix. Without the tag the layout can't be
            // matched, so a missing tag raises an error instead of returning null.
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_ACTIVITYMAIN: {
                    // The tag must match exactly. Binding class names don't follow the layout
                    // names here (activity_main builds LoadingBindingImpl), so find the class in
                    // this switch rather than deriving it from the layout name.
                    if("layout/activity_main_0".equals(tag)) {
                        return new LoadingBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYPLAY: {
                    if("layout/activity_play_0".equals(tag)) {
                        return new MarqueeBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_play is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYSTANDBY: {
                    if("layout/activity_standby_0".equals(tag)) {
                        return new RootBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_standby is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYWEB: {
                    if("layout/activity_web_0".equals(tag)) {
                        // activity_web and fragment_web use two different classes, ActivityWebBinding
                        // here and WebViewBindingImpl below.
                        return new ActivityWebBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_web is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTACTIVITY: {
                    if("layout/fragment_activity_0".equals(tag)) {
                        return new WebLoadingBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_activity is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTFENPING: {
                    if("layout/fragment_fen_ping_0".equals(tag)) {
                        return new VideoPairBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_fen_ping is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTNETERROR: {
                    if("layout/fragment_net_error_0".equals(tag)) {
                        return new NetErrorBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_net_error is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTSCREENBIND: {
                    if("layout/fragment_screen_bind_0".equals(tag)) {
                        return new QrCodeBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_screen_bind is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTSCREENEXPIRE: {
                    if("layout/fragment_screen_expire_0".equals(tag)) {
                        return new ShopInfoBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_screen_expire is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTSCREENINFO: {
                    if("layout/fragment_screen_info_0".equals(tag)) {
                        return new PlanDetailBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_screen_info is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTSLIDESHOW: {
                    if("layout/fragment_slideshow_0".equals(tag)) {
                        return new SliderPlayBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_slideshow is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTTEXTSHOW: {
                    if("layout/fragment_text_show_0".equals(tag)) {
                        return new ScrollTextBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_text_show is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTUSERGUIDE: {
                    if("layout/fragment_user_guide_0".equals(tag)) {
                        return new FragmentUserGuideBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_user_guide is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTVIDEOPLAY: {
                    if("layout/fragment_video_play_0".equals(tag)) {
                        return new VideoPlayerBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_video_play is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTWEB: {
                    // The tag "layout/fragment_web_0" builds WebViewBindingImpl. A tag such as
                    // "layout/fragment_web_1" fails the equals check and reaches the throw below.
                    if("layout/fragment_web_0".equals(tag)) {
                        return new WebViewBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_web is invalid. Received: " + tag);
                }
                case  LAYOUT_VIEWRESTHUMB: {
                    if("layout/view_res_thumb_0".equals(tag)) {
                        return new ThumbnailBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for view_res_thumb is invalid. Received: " + tag);
                }
                // Cases 17 to 20 build classes from the databinding package, while cases 1 to 16
                // build classes from the binding package. Keep each import in step with its
                // package when editing a case.
                case  LAYOUT_FRAGMENTSCREENNEW: {
                    if("layout/fragment_screen_new_0".equals(tag)) {
                        return new FragmentScreenNewBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_screen_new is invalid. Received: " + tag);
                }
                case  LAYOUT_VIEWUSERGUIDEONE: {
                    if("layout/view_user_guide_one_0".equals(tag)) {
                        return new ViewUserGuideOneBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for view_user_guide_one is invalid. Received: " + tag);
                }
                case  LAYOUT_VIEWUSERGUIDETWO: {
                    if("layout/view_user_guide_two_0".equals(tag)) {
                        return new ViewUserGuideTwoBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for view_user_guide_two is invalid. Received: " + tag);
                }
                case  LAYOUT_VIEWUSERGUIDEZERO: {
                    if("layout/view_user_guide_zero_0".equals(tag)) {
                        return new ViewUserGuideZeroBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for view_user_guide_zero is invalid. Received: " + tag);
                }
            }
        }
        // Reached only for ids the lookup table lacks, since every local number from 1 to 20 has a
        // case that either returns or throws.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // A null or empty array yields null before the lookup table is consulted.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        // For a listed layout, only the first view's tag is checked, and a null tag throws. After
        // that, known and unknown layouts alike return null, because nothing here builds a binding
        // from several root views.
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag returns 0 before the map is read. A tag missing from the map also returns 0,
        // so null is never unboxed.
        if (tag == null) {
            return 0;
        }
        // For example, "layout/view_res_thumb_0" gives R.layout.view_res_thumb, the same pair that
        // getDataBinder checks for LAYOUT_VIEWRESTHUMB.
        Integer layoutId = InnerLayoutIdLookup.sKeys.get(tag);
        return layoutId == null ? 0 : layoutId;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Only id 0 is registered, so 0 returns "_all" and any other id returns null from
        // SparseArray.get.
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // The library's base-adapters mapper is the only other mapper offered for layouts and BR
        // ids that these tables don't list.
        result.add(new DataBinderMapperImpl());
        return result;
    }

    /**
     * The table sits in a nested class, so it is built when that class is first used, on the first
     * convertBrIdToString call, rather than when the mapper loads.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(1);

        static {
            sKeys.put(0, "_all");
        }
    }

    private static class InnerLayoutIdLookup {
        /**
         * Inverse of the tag checks in getDataBinder: each key is the exact tag accepted there,
         * and each value is its layout resource id. A key changed in one place but not the other
         * makes getLayoutId and getDataBinder disagree. Like InnerBrLookup, it is filled on first
         * use, here in getLayoutId.
         */
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(20);

        static {
            sKeys.put("layout/activity_main_0", R.layout.activity_main);
            sKeys.put("layout/activity_play_0", R.layout.activity_play);
            sKeys.put("layout/activity_standby_0", R.layout.activity_standby);
            sKeys.put("layout/activity_web_0", R.layout.activity_web);
            sKeys.put("layout/fragment_activity_0", R.layout.fragment_activity);
            sKeys.put("layout/fragment_fen_ping_0", R.layout.fragment_fen_ping);
            sKeys.put("layout/fragment_net_error_0", R.layout.fragment_net_error);
            sKeys.put("layout/fragment_screen_bind_0", R.layout.fragment_screen_bind);
            sKeys.put("layout/fragment_screen_expire_0", R.layout.fragment_screen_expire);
            sKeys.put("layout/fragment_screen_info_0", R.layout.fragment_screen_info);
            sKeys.put("layout/fragment_slideshow_0", R.layout.fragment_slideshow);
            sKeys.put("layout/fragment_text_show_0", R.layout.fragment_text_show);
            sKeys.put("layout/fragment_user_guide_0", R.layout.fragment_user_guide);
            sKeys.put("layout/fragment_video_play_0", R.layout.fragment_video_play);
            sKeys.put("layout/fragment_web_0", R.layout.fragment_web);
            sKeys.put("layout/view_res_thumb_0", R.layout.view_res_thumb);
            sKeys.put("layout/fragment_screen_new_0", R.layout.fragment_screen_new);
            sKeys.put("layout/view_user_guide_one_0", R.layout.view_user_guide_one);
            sKeys.put("layout/view_user_guide_two_0", R.layout.view_user_guide_two);
            sKeys.put("layout/view_user_guide_zero_0", R.layout.view_user_guide_zero);
        }
    }
}
