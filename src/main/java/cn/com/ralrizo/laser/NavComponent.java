package cn.com.ralrizo.laser;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.binioter.guideview.Component;

/**
 * The text of one home guide step, shown centred above the highlighted button (below it where the
 * screen has no room above): the home buttons fill the screen, so nothing would fit below the lower ones.
 */
public class NavComponent implements Component {
    private String mText;

    public void setText(String text) {
        mText = text;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        TextView view = (TextView) inflater.inflate(R.layout.layout_guide_component, null);
        view.setText(mText);
        return view;
    }

    @Override
    public int getAnchor() {
        return Component.ANCHOR_TOP;
    }

    @Override
    public int getFitPosition() {
        return Component.FIT_CENTER;
    }

    @Override
    public int getXOffset() {
        return 0;
    }

    @Override
    public int getYOffset() {
        return -4;
    }
}
