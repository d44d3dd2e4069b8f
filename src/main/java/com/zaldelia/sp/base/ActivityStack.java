/*
 * Keeps one process-wide stack of live activities so the newest can be read and all can be
 * finished. pushActivity adds an activity and popActivity removes it. finishAllActivities keeps
 * taking the top entry, removing and finishing it until the stack is empty, then ends the process.
 */
package com.zaldelia.sp.base;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {
    private static ActivityStack instance = new ActivityStack();
    /**
     * Created lazily by pushActivity or finishActivity. Until then it is null, which
     * getTopActivity and popActivity treat as an empty stack.
     */
    private static Stack<Activity> activities;

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return instance;
    }

    /**
     * 获取栈顶的activity，先进后出原则
     */
    public Activity getTopActivity() {
        if (activities == null || activities.isEmpty()) {
            return null;
        }
        return activities.lastElement();
    }

    public void finishActivity(Activity activity) {
        if (activities == null) {
            activities = new Stack<>();
        }
        if (activities.isEmpty()) {
            return;
        }
        if (activity != null) {
            activities.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public void finishAllActivities() {
        Activity activity;
        // Each pass removes the top entry through finishActivity, so the loop stops once the stack
        // is empty.
        while ((activity = getTopActivity()) != null) {
            finishActivity(activity);
        }
        // After every activity is finished, the process is killed and the VM is exited, so this
        // method never returns normally.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
        System.exit(0);
    }

    public void popActivity(Activity activity) {
        if (activities != null) {
            activities.remove(activity);
        }
    }

    public void pushActivity(Activity activity) {
        if (activities == null) {
            activities = new Stack<>();
        }
        // Removing before adding keeps at most one entry per activity and moves a re-pushed
        // activity to the top.
        activities.remove(activity);
        activities.add(activity);
    }
}
