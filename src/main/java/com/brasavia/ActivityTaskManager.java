/*
 * Keeps one process-wide registry of Activity instances, grouped by a string key in insertion
 * order, so callers can look up or finish every activity under one key, under all keys, or under
 * all keys but one. Every public method is synchronized on the single instance, so the map and its
 * lists are changed by one thread at a time. Nothing unregisters an activity when it ends.
 * Instead, putActivity and getActivity first prune activities that are finishing or destroyed and
 * drop keys left empty; the close methods finish and remove without pruning.
 */
package com.brasavia;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity管理：按类的简单名登记所有活动的Activity
 */
public class ActivityTaskManager {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static ActivityTaskManager instance;

    /**
     * Keys keep the order in which each one was first put; each list keeps its activities in the
     * order they were put.
     */
    private final Map<String, ArrayList<Activity>> activities = new LinkedHashMap<>();

    public static synchronized ActivityTaskManager getInstance() {
        if (instance == null) {
            instance = new ActivityTaskManager();
        }
        return instance;
    }

    /**
     * Putting the same activity twice under one name stores it twice, so it would be finished
     * twice.
     */
    public synchronized void putActivity(String name, Activity activity) {
        removeDead();
        ArrayList<Activity> list = activities.get(name);
        if (list == null) {
            list = new ArrayList<>();
            activities.put(name, list);
        }
        list.add(activity);
    }

    /** 该名称下仍存活的Activity，先登记的在前；没有时为空列表 */
    public synchronized ArrayList<Activity> getActivity(String name) {
        removeDead();
        ArrayList<Activity> list = activities.get(name);
        // Returns a copy, so a caller can iterate it or finish its activities without changing the
        // registry's own list.
        return list == null ? new ArrayList<Activity>() : new ArrayList<>(list);
    }

    public synchronized void closeActivity(String name) {
        // An unknown name returns null and nothing happens.
        ArrayList<Activity> list = activities.remove(name);
        if (list != null) {
            for (Activity activity : list) {
                activity.finish();
            }
        }
    }

    public synchronized void closeAllActivity() {
        for (ArrayList<Activity> list : activities.values()) {
            for (Activity activity : list) {
                activity.finish();
            }
        }
        // The map is cleared only after the loops, because removing entries while iterating
        // values() would throw ConcurrentModificationException.
        activities.clear();
    }

    /** 关闭除 name 以外的所有Activity */
    public synchronized void closeAllActivityExceptOne(String name) {
        Iterator<Map.Entry<String, ArrayList<Activity>>> it = activities.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<Activity>> entry = it.next();
            if (!entry.getKey().equals(name)) {
                for (Activity activity : entry.getValue()) {
                    activity.finish();
                }
                // Removing through the iterator is the only safe way to drop entries during the
                // loop; the entry whose key equals name keeps all its activities.
                it.remove();
            }
        }
    }

    // 没有地方注销，已结束或已销毁的在这里清掉
    private void removeDead() {
        Iterator<ArrayList<Activity>> it = activities.values().iterator();
        while (it.hasNext()) {
            ArrayList<Activity> list = it.next();
            Iterator<Activity> ai = list.iterator();
            while (ai.hasNext()) {
                Activity activity = ai.next();
                // An activity is dropped once finish() has been called on it, even before it is
                // destroyed.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    ai.remove();
                }
            }
            // Empty lists are removed, so getActivity's null check and closeActivity see the name
            // as absent.
            if (list.isEmpty()) {
                it.remove();
            }
        }
    }
}
