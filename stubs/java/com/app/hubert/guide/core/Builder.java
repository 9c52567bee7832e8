/*
 * Stand-in for NewbieGuide (com.app.hubert.guide.core.Builder), not served by any registry here:
 * only the members this app chains after NewbieGuide.with(activity).
 */
package com.app.hubert.guide.core;

import android.app.Activity;

import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

public class Builder {

    Activity activity;
    String label;
    boolean alwaysShow = false;
    int showCounts = 1;
    OnGuideChangedListener onGuideChangedListener;
    final List<GuidePage> guidePages = new ArrayList<>();

    public Builder(Activity activity) {
        this.activity = activity;
    }

    /** The guide's name: how often it was shown is remembered under it. */
    public Builder setLabel(String label) {
        this.label = label;
        return this;
    }

    /** Show every time, whatever was shown before. */
    public Builder alwaysShow(boolean b) {
        this.alwaysShow = b;
        return this;
    }

    /** How many times the guide of this label is shown at most (1 by default). */
    public Builder setShowCounts(int count) {
        this.showCounts = count;
        return this;
    }

    public Builder setOnGuideChangedListener(OnGuideChangedListener listener) {
        this.onGuideChangedListener = listener;
        return this;
    }

    public Builder addGuidePage(GuidePage page) {
        guidePages.add(page);
        return this;
    }

    public Controller show() {
        if (label == null || label.isEmpty()) {
            throw new IllegalArgumentException("the param 'label' is missing, please call setLabel()");
        }
        Controller controller = new Controller(this);
        controller.show();
        return controller;
    }
}
