// Stand-in for com.lcw.library.imagepicker's selection singleton, written from the app's calls.
package com.lcw.library.imagepicker.manager;

import java.util.ArrayList;

public class SelectionManager {

    private static final SelectionManager INSTANCE = new SelectionManager();
    private final ArrayList<String> selectPaths = new ArrayList<>();

    public static SelectionManager getInstance() {
        return INSTANCE;
    }

    public ArrayList<String> getSelectPaths() {
        return selectPaths;
    }

    /** 选中/取消；已达上限时返回 false。 */
    public boolean toggle(String path, int maxCount) {
        if (selectPaths.remove(path)) {
            return true;
        }
        if (selectPaths.size() >= maxCount) {
            return false;
        }
        return selectPaths.add(path);
    }

    public void removeAll() {
        selectPaths.clear();
    }
}
