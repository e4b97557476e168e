/*
 * Holds an image view with a list of TextViews laid over it. The layout's onTouchEvent turns a
 * short tap on empty space into an input dialog, and the entered text is added at the tap point.
 * Each added TextView gets its own DragListener for moving and a long-click listener for removal.
 * mTexts mirrors the text children, so setTypeface, size and removeAllThings affect the texts and
 * never the image. mDownX and mDownY are shared between the layout's tap check and the long-press
 * handler, which sets mDownX to NaN so that no dialog follows.
 */
package cn.com.ralrizo.laser.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import cn.com.ralrizo.laser.R;

/**
 * A picture (getImageView, hidden until the caller shows it) with texts over it. A tap on a free
 * spot asks for a text and places it there; a text is moved by dragging it and removed by a long
 * press. Every text added or removed is reported to the TextEventCallBack.
 */
public class MyRelativeLayout extends RelativeLayout {
    /**
     * The size is in sp, so it follows the user's font-size setting.
     */
    private static final float TEXT_SIZE_SP = 32;

    private final ImageView mImageView;
    /**
     * These are the only texts tracked, in the order they were added. The image view is not in
     * this list.
     */
    private final List<TextView> mTexts = new ArrayList<>();
    private Typeface mTypeface = Typeface.DEFAULT;
    private TextEventCallBack mCallBack;
    /**
     * The system's touch slop in pixels. It is used both to decide that a layout touch is a tap
     * and that a text drag has started.
     */
    private final int mTouchSlop;
    /**
     * This is NaN after a long-press removal. Math.abs(x - NaN) < slop is false, so the following
     * ACTION_UP opens no dialog.
     */
    private float mDownX;
    private float mDownY;

    public MyRelativeLayout(Context context) {
        this(context, null);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setVisibility(View.GONE);
        // The image is added first, so it sits beneath every text. MATCH_PARENT with FIT_CENTER
        // scales the picture to fit inside the layout.
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public interface TextEventCallBack {
        void addText(String text);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setTextEventCallBack(TextEventCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * The font of every text, now and later; null is the default font.
     */
    public void setTypeface(Typeface typeface) {
        // Texts added later read mTypeface in addText, so null is mapped to the default font here.
        mTypeface = typeface == null ? Typeface.DEFAULT : typeface;
        for (TextView text : mTexts) {
            text.setTypeface(mTypeface);
        }
    }

    public int size() {
        return mTexts.size();
    }

    public void removeAllThings() {
        // Iterates over a copy because removeText removes from mTexts. Each removal is still
        // reported to the callback.
        for (TextView text : new ArrayList<>(mTexts)) {
            removeText(text);
        }
    }

    /**
     * Places a text with its top left corner at (x, y) of this layout.
     */
    private void addText(String content, float x, float y) {
        TextView text = new TextView(getContext());
        text.setText(content);
        text.setTextColor(Color.BLACK);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        text.setTypeface(mTypeface);
        text.setOnTouchListener(new DragListener());
        text.setOnLongClickListener(v -> {
            mDownX = Float.NaN; // the lift of this press reaches the layout, and asks for no text
            removeText((TextView) v);
            return true;
        });
        // setX and setY work through translation from the laid-out spot, so they are applied after
        // the view has been added with wrap-content size.
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        text.setX(x);
        text.setY(y);
        mTexts.add(text);
        if (mCallBack != null) {
            mCallBack.addText(content);
        }
    }

    private void removeText(TextView text) {
        removeView(text);
        mTexts.remove(text);
        if (mCallBack != null) {
            // Removal is reported through the same addText method, passing the removed text's
            // content.
            mCallBack.addText(text.getText().toString());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on DOWN is what lets this layout receive the matching UP.
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // Example with a slop of 16 px: a down at (100, 200) and an up at (110, 205)
                // counts as a tap and opens the dialog. An up at (130, 200) does not.
                if (Math.abs(event.getX() - mDownX) < mTouchSlop && Math.abs(event.getY() - mDownY) < mTouchSlop) {
                    showInputDialog(mDownX, mDownY);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * x and y are captured by the lambda, so the text lands at the tapped spot even though it is
     * added later. Input that is empty after trimming adds nothing.
     */
    private void showInputDialog(float x, float y) {
        EditText input = new EditText(getContext());
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.my_relative_layout_add_text)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String content = input.getText().toString().trim();
                    if (!content.isEmpty()) {
                        addText(content, x, y);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Moves a text with the finger once it has gone past the touch slop; a touch that stays put is
     * left to the long-press removal.
     */
    private class DragListener implements OnTouchListener {
        private float startRawX;
        private float startRawY;
        private float startX;
        private float startY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startRawX = event.getRawX();
                    startRawY = event.getRawY();
                    startX = v.getX();
                    startY = v.getY();
                    dragging = false;
                    // Returning false lets the TextView run its own handling of DOWN, which starts
                    // the long-press timer used for removal.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - startRawX;
                    float dy = event.getRawY() - startRawY;
                    // Example with a slop of 16: dx 10 and dy 12 give 15.6, so there is no drag
                    // yet. dx 12 and dy 12 give 17.0, so the drag starts.
                    if (!dragging && Math.hypot(dx, dy) > mTouchSlop) {
                        dragging = true;
                        // Cancelling the pending long press means a drag never removes the text,
                        // and clearing the pressed state drops its touch feedback.
                        v.cancelLongPress();
                        v.setPressed(false);
                    }
                    if (dragging) {
                        // The new position is the start position plus the raw screen delta. Raw
                        // coordinates are used because the view itself moves, which would shift
                        // the view-relative getX and getY.
                        v.setX(startX + dx);
                        v.setY(startY + dy);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    boolean wasDragging = dragging;
                    dragging = false;
                    // Consuming UP only after a drag keeps a drag from being handled as a click. A
                    // touch that stayed put returns false and is left to the TextView.
                    return wasDragging;
                default:
                    return false;
            }
        }
    }
}
