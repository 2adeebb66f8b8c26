/*
 * Keeps one lazily created manager that adds a loading_view overlay to an Activity's content root
 * and later removes it. Dismissing also clears the shared instance, so the next getInstance call
 * creates a new manager.
 */
package com.sytenia.ishare.utils.widget.loading_view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.sytenia.ishare.R;

public class LoadingViewManager {
    public static LoadingViewManager instance;
    public View loadingView;

    public static LoadingViewManager getInstance() {
        if (instance == null)
            instance = new LoadingViewManager();
        return instance;
    }

    public void addLoadingViewToActivity(Activity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // Inflating with root but attachToRoot false gives the view layout params from the content
        // root, and addView then puts it after the existing children. A second call before
        // dismissing replaces loadingView, so only the newest overlay is removed later.
        loadingView = activity.getLayoutInflater().inflate(R.layout.loading_view, root, false);
        root.addView(loadingView);
    }

    /**
     * Hides the view and takes it out of the content root.
     */
    public void dissmissLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
        instance = null;
    }
}
