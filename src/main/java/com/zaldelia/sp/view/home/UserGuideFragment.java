/*
 * Shows a vertical, page-snapping list of guide pages from UserGuideAdapter and lets D-pad or page
 * keys step between them. currentPos is shared by the key handler, the scroll listener and
 * setPosition: keys move it and request a smooth scroll, and once scrolling settles the listener
 * reads it back from the snapped view. Page 2's holder is remembered when that page settles, told
 * onShow, and told onDetach when another page settles or the view is destroyed. setTicketInfo and
 * setPosition only take effect if called before onCreateView, because initView reads them once.
 */
package com.zaldelia.sp.view.home;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldelia.sp.R;
import com.zaldelia.sp.base.BaseFragment;
import com.zaldelia.sp.common.TicketInfo;
import com.zaldelia.sp.binding.FragmentUserGuideBinding;

public class UserGuideFragment extends BaseFragment {
    private FragmentUserGuideBinding binding;
    private TicketInfo ticketInfo;

    private UserGuideAdapter adapter;

    private PagerSnapHelper snapHelper;
    private MainActivity.RefreshListener mainCallback;
    private LinearLayoutManager layoutManager;
    /**
     * Index of the page in view, kept between 0 and 2 by onKeyDown; initView scrolls to it before
     * the first layout.
     */
    private int currentPos = 0;

    /**
     * The callback is kept in a field rather than in the arguments bundle, and initView hands it
     * to the adapter.
     */
    public static UserGuideFragment newInstance(MainActivity.RefreshListener mainCallback){
        UserGuideFragment fragment = new UserGuideFragment();
        fragment.mainCallback = mainCallback;
        return fragment;
    }

    public void setTicketInfo(TicketInfo ticketInfo){
        this.ticketInfo = ticketInfo;
    }

    public void setPosition(int pos){
        this.currentPos = pos;
    }

    /**
     * Does nothing until page 2 has settled at least once, since only the scroll listener sets
     * guideTwoViewHolder.
     */
    public void getScreenState(){
        if(guideTwoViewHolder != null){
            guideTwoViewHolder.getScreenState();
        }
    }

    /**
     * Steps one page per key press within pages 0 to 2; for example, at page 2 a down key leaves
     * currentPos at 2 and scrolls nothing. The page callbacks come later, from the scroll listener
     * once the smooth scroll stops.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
                if(currentPos >= 1) {
                    currentPos--;
                    binding.rvGuideList.smoothScrollToPosition(currentPos);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if(currentPos < 2) {
                    currentPos++;
                    binding.rvGuideList.smoothScrollToPosition(currentPos);
                }
                break;
        }
    }

    @Override
    protected boolean shouldTrackScreen() {
        return true;
    }

    @Override
    public void onStatusChanged(int netMobile) {

    }

    @Override
    public void onDisplayReady() {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView needs the inflated binding, so inflation comes first.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_user_guide, container, false);
        initData();
        initView();
        return binding.getRoot();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops page 2's work when the view goes away, even if that page is still on screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(guideTwoViewHolder != null){
            guideTwoViewHolder.onDetach();
        }
    }

    private void initView(){
        snapHelper = new PagerSnapHelper();
        // The snap helper settles each scroll on a single page, which the scroll listener then
        // finds with findSnapView.
        snapHelper.attachToRecyclerView(binding.rvGuideList);

        // ticketInfo and mainCallback are read here only once, so a later setTicketInfo call does
        // not reach an existing adapter.
        adapter = new UserGuideAdapter(getContext(), mainCallback, ticketInfo);
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        // Queued before the manager is attached, so the list first lays out at the page given to
        // setPosition instead of page 0.
        layoutManager.scrollToPosition(currentPos);
        layoutManager.setStackFromEnd(false);
        binding.rvGuideList.setLayoutManager(layoutManager);
        binding.rvGuideList.setAdapter(adapter);
        binding.rvGuideList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // once snapped, track the page; page 2 is told when it is shown or left
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    View view = snapHelper.findSnapView(layoutManager);
                    RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);

                    // This is the adapter position, the same index space that onKeyDown steps
                    // through.
                    currentPos = viewHolder.getAdapterPosition();
                    if(currentPos == 2){
                        // The cast relies on the adapter giving position 2 a
                        // UserGuideTwoViewHolder.
                        guideTwoViewHolder = (UserGuideAdapter.UserGuideTwoViewHolder) viewHolder;
                        guideTwoViewHolder.onShow();
                    }else{
                        // Any other page stops page 2's loops (a key has already moved
                        // currentPos when the scroll ends). The holder reference is kept after
                        // onDetach, so getScreenState still forwards to it.
                        if(guideTwoViewHolder != null){
                            guideTwoViewHolder.onDetach();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

            }
        });
    }

    /**
     * Null until page 2 first settles; it is never cleared afterwards.
     */
    private UserGuideAdapter.UserGuideTwoViewHolder guideTwoViewHolder;


    private void initData() {

    }
}
