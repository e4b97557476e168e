// Stand-in for the guideview library's GuideBuilder (com.binioter.guideview, served by no registry),
// written from this app's callers: collects one guide step (target, mask alpha, highlight corner and
// padding, components, visibility listener) and makes its Guide.
package com.binioter.guideview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GuideBuilder {
    View targetView;
    int alpha = 150;
    /** Corner radius and padding of the highlight, in dp. */
    int corner;
    int padding;
    OnVisibilityChangedListener listener;
    final List<Component> components = new ArrayList<>();

    public interface OnVisibilityChangedListener {
        void onShown();

        void onDismiss();
    }

    public GuideBuilder setTargetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    /** Opacity of the mask, 0 (clear) to 255 (black). */
    public GuideBuilder setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public GuideBuilder setHighTargetCorner(int corner) {
        this.corner = corner;
        return this;
    }

    public GuideBuilder setHighTargetPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public GuideBuilder setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.listener = listener;
        return this;
    }

    public GuideBuilder addComponent(Component component) {
        components.add(component);
        return this;
    }

    public Guide createGuide() {
        return new Guide(this);
    }
}
