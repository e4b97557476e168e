// Stand-in for the guideview library's Component (com.binioter.guideview, served by no registry),
// written from this app's callers: a view that a guide step shows next to its highlighted target.
package com.binioter.guideview;

import android.view.LayoutInflater;
import android.view.View;

public interface Component {
    /** Where the view sits against the highlight (getAnchor). */
    int ANCHOR_LEFT = 1, ANCHOR_TOP = 2, ANCHOR_RIGHT = 3, ANCHOR_BOTTOM = 4, ANCHOR_OVER = 5;
    /** How the view lines up along that side (getFitPosition): its start, end or centre. */
    int FIT_START = 1, FIT_END = 2, FIT_CENTER = 3;

    View getView(LayoutInflater inflater);

    int getAnchor();

    int getFitPosition();

    /** Extra shift in dp, right for x and down for y. */
    int getXOffset();

    int getYOffset();
}
