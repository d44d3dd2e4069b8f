/*
 * Base fragment that registers itself with AppLifecycleHelper as a ScreenStateListener from attach
 * to detach. It does so only when the subclass's shouldTrackScreen returns true.
 */
package com.zaldelia.sp.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zaldelia.sp.lifecycle.ScreenStateListener;
import com.zaldelia.sp.lifecycle.AppLifecycleHelper;

public abstract class BaseFragment extends Fragment implements ScreenStateListener {
  protected boolean loopOne = false;

  public void onResumeComplete() {
  }

  /**
   * Read in both onAttach and onDetach. It must return the same value at both points, or a
   * register will have no matching unregister.
   */
  protected abstract boolean shouldTrackScreen();

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (shouldTrackScreen()) {
      AppLifecycleHelper.register(this);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    if (shouldTrackScreen()) {
      AppLifecycleHelper.unregister(this);
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }
}
