/*
 * Shows a list of font file paths as RecyclerView rows, each with a sample button drawn in that
 * font and a label holding the bare file name. One position is tracked as selected and drawn with
 * highlight colours. setSelectedPosition does not notify the adapter, so the caller must refresh
 * the rows itself. Clicks reach the OnItemClickListener in three ways: the sample button and a
 * long press on the row report the position stored in the holder at bind time, and a plain row
 * click is resolved through the attached RecyclerView in onClick.
 */
package cn.com.ralrizo.laser.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.data.FontInfo;

import java.util.List;

/**
 *                   描述：选择字体*/

public class RecyclerAdapterFonts extends RecyclerView.Adapter<RecyclerAdapterFonts.ViewHolder> implements View.OnClickListener {

    private static final String TAG = RecyclerAdapterFonts.class.getSimpleName();
    private List<String> mData;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Starts at 35, so row 35 is highlighted until setSelectedPosition is called; a value past the
     * end highlights nothing.
     */
    private int selectedPosition = 35;
    /**
     * Set this before rows are created: each ViewHolder captures the listener it is given at
     * construction, so a later change reaches only the adapter's own onClick and holders created
     * afterwards.
     */
    private OnItemClickListener onItemClickListener;
    /**
     * Assigned in onAttachedToRecyclerView; onClick needs it to map a clicked row view to its
     * adapter position.
     */
    private RecyclerView mRecyclerView;

    /**
     * 监听接口的初始化
     * @param onItemClickListener
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    /**
     * 构造函数，用来初始化对象
     * @param context
     * @param datas
     */
    public RecyclerAdapterFonts(Context context, List<String> datas) {
        this.mContext = context;
        this.mData = datas;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 用来创建视图的，这个方法是必须要重写的
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 自定义一个布局用来显示
        View view = mInflater.inflate(R.layout.material_recycle_item_font, parent, false);
        // Whole-row clicks go to this adapter's onClick rather than to the holder.
        view.setOnClickListener(this);
        // 实例化viewholder
        return new ViewHolder(view, onItemClickListener);
    }

    /**
     * 用来为控件绑定数据的
     * @param viewHolder
     * @param position
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // 通过位置获取字体名字
        String fontSrc = mData.get(position);
        // When no typeface is found, the button keeps its current typeface unchanged.
        Typeface type = FontInfo.getTypeface(mContext, fontSrc);
        if(type != null){
            viewHolder.btnExample.setTypeface(type);
        }
        viewHolder.btnExample.setText(mContext.getString(R.string.engraving));
        // Keeps only the text after the last slash and removes every ".otf" and ".ttf". Example:
        // "/a/b/Hei.ttf" becomes "Hei". With no slash, lastIndexOf gives -1, so the substring
        // starts at 0 and the whole string is kept.
        String fontName = fontSrc.substring(fontSrc.lastIndexOf("/") + 1).replace(".otf", "").replace(".ttf", "");
        viewHolder.tvTips.setText(fontName);

        // The button and long-press listeners read this field when they fire; it is rewritten on
        // every bind because holders are recycled.
        viewHolder.position = position;

        // Both branches set all three colours because a recycled holder would otherwise keep the
        // colours from its previous bind.
        if (position == selectedPosition) {
            viewHolder.btnExample.setTextColor(Color.parseColor("#FFFFFF"));
            viewHolder.btnExample.setBackgroundColor(Color.parseColor("#487EFB"));
            viewHolder.tvTips.setTextColor(Color.parseColor("#0000ff"));
        } else {
            viewHolder.btnExample.setTextColor(Color.parseColor("#487EFB"));
            viewHolder.btnExample.setBackgroundColor(Color.parseColor("#ECF0F3"));
            viewHolder.tvTips.setTextColor(Color.parseColor("#487EFB"));
        }
    }

    /**
     * 获取数据的行数
     * @return
     */
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * 在onAttachedToRecyclerView方法创建之后，记录这个创建的RecyclerView，
     * 方便获取每个子Item的position位置
     * @param recyclerView
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * 内部类，就是用来找到并缓存内部的控件的，
     * 一定要继承recyclerView的ViewHolder否则是用不了的
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener {
        Button btnExample;
        TextView tvTips;
        FontInfo fontInfo;

        int position;

        public ViewHolder(final View itemView, final OnItemClickListener onItemClickListener) {
            super(itemView);
            btnExample = itemView.findViewById(R.id.btn_example);
            tvTips = itemView.findViewById(R.id.tv_tips);
            fontInfo = new FontInfo();

            // Button clicks bypass the row's click listener and report the position stored at bind
            // time.
            btnExample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position, v);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemLongClick(position, itemView);
                    }
                    // Returning true marks the long press as handled, so no normal click follows
                    // it.
                    return true;
                }
            });
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                        ContextMenu.ContextMenuInfo contextMenuInfo) {
            // 获取条目在适配器中的位置
            int adapterPosition = getAdapterPosition();
        }
    }

    /**
     * 首先定义一个回调接口
     */
    public interface OnItemClickListener {
        void onItemClick(int position, View view);

        /**
         * Receives the whole row view, not the child that was pressed.
         */
        void onItemLongClick(int position, View view);
    }

    /**
     * RecycleView的点击通过其子View的点击而触发，由于我们自行定义的子View，RecycleView无法确定需要触发哪个点击事件，
     * 所以我们需要复写该方法返回需要触发的事件，每次点击触发该接口
     * @param v
     */
    @Override
    public void onClick(View v) {
        // 获取点击的子View在RecyclerView中所在的的position
        int position = mRecyclerView.getChildAdapterPosition(v);
        // getChildAdapterPosition gives NO_POSITION (-1) for a view not laid out yet or being
        // removed; such a click is dropped.
        Log.e(TAG, "onClick parent: " + position);
        if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
            onItemClickListener.onItemClick(position, v);
        }
    }

}
