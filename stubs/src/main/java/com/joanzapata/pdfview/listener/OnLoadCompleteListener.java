// Stand-in for com.joanzapata.pdfview (android-pdfview 1.0.x) load listener, written from the app's calls.
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
