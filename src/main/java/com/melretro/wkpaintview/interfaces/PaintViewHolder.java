/*
 * Registration points for a paint view's events, each setter taking one of the nested listener
 * types: canvas creation, touch samples keyed by stroke id, deletion of one or many strokes, and a
 * selection tap.
 */
package com.melretro.wkpaintview.interfaces;

import java.util.ArrayList;

/**
 * Lets the owner of a paint view register for its events.
 */
public interface PaintViewHolder {

    void setCallback(Callback callback);

    void setOnDeleteCallback(OnDeleteCallback callback);

    void setOnTouchCallback(OnTouchCallback callback);

    void setOnSelectCallback(OnSelectCallback callback);

    interface Callback {
        // 画布位图已创建
        void surfaceCreated(PaintViewHolder holder);
    }

    interface OnTouchCallback {
        void onTouchDown(int id, float x, float y, float pressure);

        void onTouchMove(int id, float x, float y, float pressure);

        void onTouchUp(int id, float x, float y, float pressure);
    }

    interface OnDeleteCallback {
        void onLineDelete(int id);

        /**
         * Reports the ids of strokes removed together, as one list.
         */
        void onVastLineDeleteEnd(ArrayList<Integer> ids);
    }

    interface OnSelectCallback {
        void onTouchUp(float x, float y);
    }
}
