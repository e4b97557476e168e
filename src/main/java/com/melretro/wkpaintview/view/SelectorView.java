/*
 * A transparent overlay view that lets the user drag out a dashed selection rectangle and then
 * shows a horizontal popup of image buttons next to it. A stylus with the secondary button pressed
 * turns select mode on; once it is on, a finger, stylus or mouse can also draw. Touch points are
 * clamped to the view, the rectangle is drawn on an offscreen bitmap that onDraw copies to the
 * screen, and down, move and up points go to an optional touch callback. Releasing a popup button
 * sends the normalized rectangle and that button's id to the OnSelectorListener. mSelectStatus
 * ties the steps together: 1 once the popup shows, 2 after a button acts, and 0 when select mode
 * is turned off or a tap inside the rectangle is reported.
 */
package com.melretro.wkpaintview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SelectorView extends View {

	static private final String TAG = "SelectorView";

	static private final String PNG_DELETE = "/assets/delete.png";
	static private final String PNG_DELETE_DOWN = "/assets/delete_down.png";

	static private final String PNG_MOVE = "/assets/move_tail.png";
	static private final String PNG_MOVE_DOWN = "/assets/move_tail_down.png";

	static private final String PNG_ROTATE = "/assets/rotate.png";
	static private final String PNG_ROTATE_DOWN = "/assets/rotate_down.png";

	static private final String PNG_STRETCH = "/assets/stretch.png";
	static private final String PNG_STRETCH_DOWN = "/assets/stretch_down.png";

	static private final String PNG_SAVE_RECT = "/assets/save_rect.png";
	static private final String PNG_SAVE_RECT_DOWN = "/assets/save_rect_down.png";

	/**
	 * Mutable x/y pair, used both for clamped view-relative touch points and for the raw screen
	 * point that anchors the popup.
	 */
	public class Position {
		public int x = 0;
		public int y = 0;

	}

	/**
	 * Ids passed as nameId to OnSelectorListener.onSelected. The built-in styles only create
	 * buttons for BT_ROTATE, BT_STRETCH, BT_DELETE, BT_MOVE and BT_SAVE_RECT; custom buttons carry
	 * whatever id addCustomizeButton receives.
	 */
	public static final int BT_DELETE = 0;
	public static final int BT_MOVE = 1;
	public static final int BT_SOUND = 2;// 听读
	public static final int BT_JUMPSEARCH = 3;// 联想
	public static final int BT_WRONGBOOK = 4;// 错本
	public static final int BT_NOTEBOOK = 5;// 笔记
	public static final int BT_SPEECH = 6;// 快答
	public static final int BT_ROTATE = 7;// 旋转
	public static final int BT_STRETCH = 8;// 拉伸

	public static final int BT_SAVE_RECT = 9;// 保存选区图片
	public static final int BT_CUSTOMIZE_00 = 100;// 自定义按钮
	public static final int BT_CUSTOMIZE_01 = 101;
	public static final int BT_CUSTOMIZE_02 = 102;
	public static final int BT_CUSTOMIZE_03 = 103;
	public static final int BT_CUSTOMIZE_04 = 104;

	/**
	 * SelectorFuncBar compares the style with single exact values, so a combination of flags falls
	 * to its default case and leaves the bar inactive. Only STYLE_RSDM and STYLE_RSDMS add
	 * buttons; STYLE_NONE and STYLE_CUSTOMIZE keep the bar active but empty.
	 */
	public static final int STYLE_DM = 0x00000001;
	public static final int STYLE_SJS = 0x00000002;
	public static final int STYLE_RSDM = 0x00000004;    //旋转 - 拉伸 - 删除 - 移动
	public static final int STYLE_SJDM = 0x00000008;
	public static final int STYLE_SJNW = 0x00000010;
	public static final int STYLE_DMNW = 0x00000020;
	public static final int STYLE_NONE = 0x00000040;
	public static final int STYLE_RSDMS = 0x00000080;   //旋转 - 拉伸 - 删除 - 保存 - 移动
	public static final int STYLE_CUSTOMIZE = 0x00000100;   //自定义风格

	public interface OnClickSelectorButtonListener {
		void onClick(int nameId);
	}

	public interface OnSelectorListener {
		/**
		 * rect is a normalized copy with left <= right and top <= bottom. onTouchEvent passes
		 * nameId 1 when an existing rectangle is tapped; popup buttons pass their own id.
		 */
		void onSelected(SelectorView selectorView, Rect rect, int nameId);
	}

	/**
	 * 增加临屏外带绘制接口， 按下、移动、抬起对应 手势点（按下、移动、抬起）
	 */
	public interface OnOzSelectorTouchCallBack {
		void onTouchDown(float x, float y);
		void onTouchMove(float x, float y);
		void onTouchUp(float x, float y);
	}

	private Context mContext;
	private OnOzSelectorTouchCallBack mOnOzSelectorTouchCallBack;

	// mSelectStatus 选区框状态：0-无选区框，1-出现选区框及功能按钮，2-选区框已执行某种功能操作
	private int mSelectStatus = 0;
	/**
	 * Until createCanvasBitmap runs on the first non-zero size, this is a canvas with no bitmap
	 * behind it.
	 */
	protected Canvas mCanvas = null;
	private Bitmap mBitmap;
	private Paint mBitmapPaint;

	private boolean bSelectMode = false;
	private Boolean active = false;

	/**
	 * When true, the next onDraw clears the offscreen bitmap instead of copying it to the screen,
	 * and resets the flag to false.
	 */
	private boolean cleanScreen = true;
	// 记录按下的状态
	private boolean downFlag = false;

	private int mStyle;// 风格

	/**
	 * Optional. It is consulted only on ACTION_UP, to cancel an earlier selection in the paint
	 * view.
	 */
	private WkPaintView mPaintview = null;

	/**
	 * Alias of this, used inside the inner-class listeners.
	 */
	private SelectorView thisSV;
	/** 功能按钮弹窗的屏幕坐标*/
	Position mPositionSelectorButtonStart = new Position();
	/** 视图的矩形坐标*/
	private Rect rootRect = new Rect();
	/** 记录起始位置，用于触摸事件绘图具体坐标判断*/
	private Rect mRect = new Rect(0, 0, 0, 0);
	/** 记录按下时的位置，用于判断拖动距离 */
	private Rect downRect = new Rect(0, 0, 0, 0);
	/**
	 * Dashed 1 px gray stroke for the rectangle; the dash effect is 5 px on, 5 px off, with phase
	 * 1.
	 */
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PathEffect effects = new DashPathEffect(new float[] { 5, 5 }, 1);
	private PopupWindow popupWindow;

	private LinearLayout linearLayout;
	private ImageView mImageView[];
	private LayoutParams llParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);

	public void bindPaintView(WkPaintView view) {
		mPaintview = view;
	}

	public SelectorView(Context context, int style) {
		super(context);
		initial(context, style);
	}

	public SelectorView(Context context, AttributeSet attrs, int style) {
		super(context, attrs);
		initial(context, style);
	}

	public SelectorView(Context context, AttributeSet attrs, int defStyle,
			int style) {
		super(context, attrs, defStyle);
		initial(context, style);
	}

	/**
	 * mArrayListSelectorButtons must exist before SelectorFuncBar is built, because its
	 * constructor adds buttons to that list and creates popupWindow and linearLayout from it.
	 */
	private void initial(Context context, int style) {
		mStyle = style;
		mContext = context;
		thisSV = this;

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.GRAY);
		mPaint.setStrokeWidth(1);
		mPaint.setPathEffect(effects);

		mArrayListSelectorButtons = new ArrayList<SelectorView.SelectorButton>();
		mSelectorFuncBar = new SelectorFuncBar(mContext, mStyle);
		mCanvas = new Canvas();
	}

	public boolean isSelectMode() {
		return bSelectMode;
	}

	/**
	 * Leaving select mode also drops the selection status to 0. Turning it on leaves the status
	 * unchanged.
	 */
	public void setSelectMode(boolean bSelectMode) {
		this.bSelectMode = bSelectMode;
		if (false == bSelectMode) {
			mSelectStatus = 0;// 选择模式退出，取消选区框状态
		}
	}

	/**
	 * 将坐标限制在当前视图的范围内
	 */
	private Position getSelectorViewActivePosition(int x, int y) {
		// rootRect is filled from getX/getY, the view's position in its parent, and it is reused
		// by showPopupWindow. Each axis is clamped on its own; for a view at x=100 with width 300,
		// x=50 becomes 100 and x=450 becomes 400.
		Position position = new Position();
		// 视图的坐标
		rootRect.left = (int) thisSV.getX();
		rootRect.top = (int) thisSV.getY();
		rootRect.right = rootRect.left + thisSV.getWidth();
		rootRect.bottom = rootRect.top + thisSV.getHeight();

		// --------判断点击位置是否超过视图的位置------
		int l = 0;
		int t = 0;
		if (x < rootRect.left) {
			l = rootRect.left;
		} else if (x > rootRect.right) {
			l = rootRect.right;
		} else {
			l = x;
		}

		if (y < rootRect.top) {
			t = rootRect.top;
		} else if (y > rootRect.bottom) {
			t = rootRect.bottom;
		} else {
			t = y;
		}

		position.x = l;
		position.y = t;
		return position;
	}

	/**
	 * 绘制选框所在的画布位图，或清空画布
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// In the clearing branch nothing is copied to the screen for this frame.
		if (cleanScreen) {
			cleanScreen = false;
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		} else {
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		}

	}

	// 释放画布bitmap对象
	private void recycleCanvasBitmap() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();// 释放画布bitmap对象
			mBitmap = null;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		createCanvasBitmap(w, h);// 创建与视图大小一样的画布对象
	}

	/**
	 * create canvas bitmap
	 */
	protected void createCanvasBitmap(int width, int height) {
		// A zero width or height keeps the previous bitmap and canvas, because createBitmap cannot
		// make an empty bitmap.
		if (width == 0 || height == 0) {
			return;
		}
		// A new Canvas is made so that no canvas still points at the recycled bitmap.
		recycleCanvasBitmap();
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas();
		mCanvas.setBitmap(mBitmap);

	}

	/**
	 * 触摸事件 目的：绘制选区框。
	 * 三种状态：按下，移动，抬起。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true only for events it consumes. Returning false lets the touch reach the views
		// underneath.
		Position position = new Position();

		int buttonState = event.getButtonState();
		int toolTypeVal;

		int toolTypeCount = event.getPointerCount();
		boolean rightestBT = false;
		// 遍历所有支撑点（如手-指）
		for (int i = 0; i < toolTypeCount; i++) {
			toolTypeVal = event.getToolType(i);
			// A stylus with the secondary button pressed switches select mode on. Otherwise a
			// finger, stylus or mouse is taken only while select mode is already on. One qualifying
			// pointer is enough.
			if ((MotionEvent.TOOL_TYPE_STYLUS == toolTypeVal) && (buttonState == MotionEvent.BUTTON_SECONDARY)) {
				setSelectMode(true);
				rightestBT = true;
				break;
			} else if (isSelectMode()
					&& (MotionEvent.TOOL_TYPE_STYLUS == toolTypeVal || MotionEvent.TOOL_TYPE_FINGER == toolTypeVal
					|| MotionEvent.TOOL_TYPE_MOUSE == toolTypeVal)) {
				rightestBT = true;
				break;
			}
		}

		if (!rightestBT) {
			return false;
		}
		// 查看是否开启按钮
		if (mArrayListSelectorButtons.size() <= 0) {
			return false;
		}

		position = getSelectorViewActivePosition((int) event.getX(), (int) event.getY());

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 判断点击的地方是否属于屏幕上的已存在的矩形区域
			Rect selectRect = convert2StandardRect(mRect);
			if (selectRect.contains((int) event.getX(), (int) event.getY())
					&& 1 == mSelectStatus) {
				// 当选择框存在，并在矩形区域内触摸，则激活选框。
				if (null != mOnSelectorListener) {
					mOnSelectorListener.onSelected(thisSV, selectRect, 1);
					mSelectStatus = 0;
				}
				return false;
			}

			// 如果按钮状态为2或处于选择模式：隐藏选区框
			if (buttonState == MotionEvent.BUTTON_SECONDARY || isSelectMode()) {
				// Erases the previous rectangle. cleanScreen is set back to false below, before
				// the redraw runs, so onDraw copies the bitmap that has just been cleared.
				mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				cleanScreen = true;
				invalidate();
			} else {
				return false;
			}
			// 以下是符合条件的按下操作
			// 记录外部调用的笔势down事件
			if (null != mOnOzSelectorTouchCallBack) {
				mOnOzSelectorTouchCallBack.onTouchDown(position.x, position.y);

			}

			cleanScreen = false;
			downFlag = true;
			this.setVisibility(View.VISIBLE);
			// Both corners start at the down point. left/top stay fixed as the anchor, and
			// right/bottom follow the moves.
			mRect.left = mRect.right = position.x;
			mRect.top = mRect.bottom = position.y;
			downRect.set(mRect);
			invalidate();
			// Raw screen coordinates, because the popup is placed in screen space.
			mPositionSelectorButtonStart = new Position();
			mPositionSelectorButtonStart.x = (int) event.getRawX();
			mPositionSelectorButtonStart.y = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			if (downFlag) {
				// 记录外部调用的笔势up事件
				if (null != mOnOzSelectorTouchCallBack) {
					// The callback gets the last move corner, not the coordinates of the up event
					// itself.
					mOnOzSelectorTouchCallBack.onTouchUp(mRect.right, mRect.bottom);
				}
				// Both axes must move more than 20 px. Down at (100,100) with a last move at
				// (130,115) gives dx 30 and dy 15, so the rectangle is discarded.
				if (Math.abs(mRect.right - downRect.left) > 20
						&& Math.abs(mRect.bottom - downRect.top) > 20) {
					if (mSelectorFuncBar.active && null != mPositionSelectorButtonStart) {
						// Uses the smaller of the down and up raw x, so after a leftward drag the
						// popup lines up with the rectangle's left edge.
						if (event.getRawX() < mPositionSelectorButtonStart.x) {
							mPositionSelectorButtonStart.x = (int) event
									.getRawX();
						}
						// mSelectStatus==2:表示已处在存在选区状态，此时再拉出选区，需要结束Mark笔迹击中状态
						if (2 == mSelectStatus && null != mPaintview
								&& WkPaintView.STATE_DRAW != mPaintview.mStateMachine) {
							// Status 2 means a button already acted on the previous rectangle.
							// Starting a new one first cancels that selection in the paint view,
							// unless the paint view is in STATE_DRAW.
							mPaintview.rectCancelSelectAndRemoveInvalidStatus();
						}
						showPopupWindow(mRect, mPositionSelectorButtonStart);
						mSelectStatus = 1;// 选区框已启用，且还未执行具体操作。
					}

				} else {
					// A drag too small in either direction clears the rectangle and shows no
					// popup.
					cleanScreen = true;
					invalidate();
				}
				downFlag = false;
			} else {
				return false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 如果按钮状态为2或处于选择模式：表示绘制选框
			if (buttonState == MotionEvent.BUTTON_SECONDARY || isSelectMode()) {
				// 记录外部调用的笔势move事件
				if (null != mOnOzSelectorTouchCallBack) {
					mOnOzSelectorTouchCallBack.onTouchMove(position.x, position.y);

				}

				// Only the moving corner changes. The bitmap is cleared and the whole rectangle is
				// redrawn on each move, so earlier outlines never build up.
				mRect.right = position.x;
				mRect.bottom = position.y;
				mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				mCanvas.drawRect(mRect, mPaint);
				invalidate();
			} else {
				return false;
			}
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * revised selection-rectangle's(x,y) from moved to shown (standard rectangle)
	 */
	private Rect convert2StandardRect(Rect rect) {

		// Orders the corners. (200,50,100,150) becomes (100,50,200,150).
		Rect tempRect = new Rect();
		tempRect.left = (rect.left < rect.right) ? rect.left : rect.right;
		tempRect.top = (rect.top < rect.bottom) ? rect.top : rect.bottom;
		tempRect.right = (rect.right > rect.left) ? rect.right : rect.left;
		tempRect.bottom = (rect.bottom > rect.top) ? rect.bottom : rect.top;

		return tempRect;
	}

	// 显示窗口
	private void showPopupWindow(Rect rect, Position pos) {
		// The popup goes 10 px above the rectangle, or below it when there is less than 70 px of
		// room between the rectangle's top and the view's top.
		final int deltaOfPopupWindowAndRect = 10;
		final int POPUP_WINDOW_HEIGHT = 70;
		int x = pos.x;
		int y;
		int[] location = new int[2];

		Rect selectRect = convert2StandardRect(rect);

		thisSV.getLocationOnScreen(location);// get location on screen
		// location[1] is the view's screen y, and rootRect.top is its y in the parent from the
		// last clamping. Their difference turns parent coordinates into screen y.
		int yOffest = location[1] - rootRect.top;// 得到窗口的偏移值（此处是Y值）
		if ((selectRect.top - rootRect.top) < POPUP_WINDOW_HEIGHT) {
			// With rootRect.top 0, location[1] 50 and a rectangle spanning 40..200: 40 < 70, so y
			// = 200+50+10 = 260. With top 300 it would be 300-70+50-10 = 270.
			y = selectRect.bottom + yOffest + deltaOfPopupWindowAndRect;
		} else {
			y = selectRect.top - POPUP_WINDOW_HEIGHT + yOffest
					- deltaOfPopupWindowAndRect;
		}

		popupWindow.setContentView(linearLayout);
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		// Not focusable but touchable outside. With a background set, a touch outside dismisses
		// the popup, and the dismiss listener then clears the rectangle.
		popupWindow.setFocusable(false);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
	}

	public interface setSelectorButtonCallback {
		public void onClick(int nameId);
	}

	private SelectorFuncBar mSelectorFuncBar;
	private ArrayList<SelectorButton> mArrayListSelectorButtons;

	/**
	 * Builds the popup from the shared button list. addCustomizeButton builds a new one with
	 * STYLE_CUSTOMIZE, which adds nothing but rebuilds the popup from every button in the list.
	 */
	private class SelectorFuncBar {

		public boolean active = true;

		public SelectorFuncBar(Context context, int style) {
			switch (style) {

			case STYLE_RSDM:
				mArrayListSelectorButtons.add(new SelectorButton(context,
						PNG_ROTATE, PNG_ROTATE_DOWN, BT_ROTATE));
				mArrayListSelectorButtons.add(new SelectorButton(context,
						PNG_STRETCH, PNG_STRETCH_DOWN, BT_STRETCH));
				mArrayListSelectorButtons.add(new SelectorButton(context,
						PNG_DELETE, PNG_DELETE_DOWN, BT_DELETE));
				mArrayListSelectorButtons.add(new SelectorButton(context,
						PNG_MOVE, PNG_MOVE_DOWN, BT_MOVE));
				break;
			case STYLE_NONE:

				break;
			case STYLE_RSDMS:
				mArrayListSelectorButtons.add(new SelectorButton(context,
						PNG_ROTATE, PNG_ROTATE_DOWN, BT_ROTATE));
				mArrayListSelectorButtons.add(new SelectorButton(context,
						PNG_STRETCH, PNG_STRETCH_DOWN, BT_STRETCH));
				mArrayListSelectorButtons.add(new SelectorButton(context,
						PNG_DELETE, PNG_DELETE_DOWN, BT_DELETE));
				mArrayListSelectorButtons.add(new SelectorButton(context,
						PNG_SAVE_RECT, PNG_SAVE_RECT_DOWN, BT_SAVE_RECT));
				mArrayListSelectorButtons.add(new SelectorButton(context,
						PNG_MOVE, PNG_MOVE_DOWN, BT_MOVE));
				break;
			case STYLE_CUSTOMIZE:

				break;

			default:
				// An inactive bar makes ACTION_UP skip the popup, so rectangles can be drawn but
				// never act.
				active = false;
				break;
			}

			if (active) {
				initFuncBar(mArrayListSelectorButtons);
			}
		}

		/**
		 * An empty list returns early and leaves popupWindow and linearLayout as they were, still
		 * null on the first build. Otherwise a new popup and layout are made each time.
		 */
		public void initFuncBar(ArrayList<SelectorButton> List) {
			if (List.size() <= 0) {
				return;
			}
			if (null != linearLayout) {
				// Detaches the ImageViews from the old layout; a View can have only one parent, so
				// addView below would fail on them otherwise.
				linearLayout.removeAllViews();
			}

			popupWindow = new PopupWindow(mContext);
			linearLayout = new LinearLayout(mContext);
			linearLayout.removeAllViews();
			for (int i = 0; i < List.size(); i++) {
				linearLayout.addView(List.get(i).mImageView);
			}
			linearLayout.setLayoutParams(llParams);
			linearLayout.setBackgroundColor(Color.TRANSPARENT);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			// Each button's listener is replaced, so rebuilding never stacks callbacks.
			for (int i = 0; i < List.size(); i++) {

				List.get(i)
						.setOnClickSelectorButtonListener(
								new OnClickSelectorButtonListener() {

									@Override
									public void onClick(int nameId) {

										// Status becomes 2 only when a listener is set. The popup
										// is dismissed and the rectangle cleared in every case.
										if (null != mOnSelectorListener) {
											Rect selectRect = convert2StandardRect(mRect);
											mOnSelectorListener.onSelected(
													thisSV, selectRect, nameId);
											mSelectStatus = 2;// 已执行选区框上的功能操作

										}
										popupWindow.dismiss();
										cleanScreen = true;
										invalidate();
									}
								});
			}

			// Fires on any dismissal, whether from a button or an outside touch, so the rectangle
			// never outlives its popup.
			popupWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							cleanScreen = true;
							invalidate();
						}
					});
		}

	}

	/**
	 * Wraps an ImageView with a normal and a pressed icon. The touch listener shows the pressed
	 * icon on down, restores it on up and then reports nameId; it consumes every event it
	 * receives.
	 */
	public class SelectorButton {

		private Context mContext;
		private ImageView mImageView;

		private int resId;
		private int resDownId;
		private int nameId;
		private String resPath;
		private String resPathDown;
		private OnClickSelectorButtonListener mCallback;

		public SelectorButton(Context context, int resid, int resid_down,
				int nameId) {
			this.resId = resid;
			this.resDownId = resid_down;
			this.nameId = nameId;
			mContext = context;

			mImageView = new ImageView(mContext);
			this.setNormalIcon();
			mImageView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {

					case MotionEvent.ACTION_UP:
						setNormalIcon();
						if (null != mCallback) {
							mCallback.onClick(SelectorButton.this.nameId);
						}
						break;
					case MotionEvent.ACTION_DOWN:
						setDownIcon();
						break;
					}
					return true;
				}

			});

		}

		/**
		 * The paths are looked up as class resources by getBitmapFromAsset, which decodes them
		 * again on each icon change.
		 */
		public SelectorButton(Context context, String respath,
				String respath_down, int nameId) {
			this.resPath = respath;
			this.resPathDown = respath_down;
			this.nameId = nameId;
			mContext = context;

			mImageView = new ImageView(mContext);
			this.setNormalIconPath();
			mImageView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {

					case MotionEvent.ACTION_UP:
						setNormalIconPath();
						if (null != mCallback) {
							mCallback.onClick(SelectorButton.this.nameId);
						}
						break;
					case MotionEvent.ACTION_DOWN:
						setDownIconPath();
						break;
					}
					return true;
				}

			});

		}

		public void setNormalIcon() {

			mImageView.setImageResource(this.resId);

		}

		public void setDownIcon() {

			mImageView.setImageResource(this.resDownId);

		}

		public void setNormalIconPath() {
			mImageView.setImageBitmap(getBitmapFromAsset(this.resPath));
		}

		public void setDownIconPath() {
			mImageView.setImageBitmap(getBitmapFromAsset(this.resPathDown));
		}

		public void setOnClickSelectorButtonListener(
				OnClickSelectorButtonListener onClickBtnCB) {
			mCallback = onClickBtnCB;
		}

	}

	// 判定指定的点是否位于某块矩形之内
	private Boolean isPointInRect(int x, int y, Rect rectxy) {
		// Edges count as inside here, unlike Rect.contains, which excludes the right and bottom
		// edges.
		Boolean ACTIVE;
		if (x >= rectxy.left && x <= rectxy.right) {
			if (y >= rectxy.top && y <= rectxy.bottom) {
				ACTIVE = true;
			} else {
				ACTIVE = false;
			}
		} else {
			ACTIVE = false;
		}
		return ACTIVE;
	}

	/**
	 * The leading slash makes Class.getResourceAsStream resolve the path from the classpath root.
	 * A null or missing path logs and returns null; undecodable data makes decodeStream return
	 * null.
	 */
	private Bitmap getBitmapFromAsset(String filename) {
		if (null == filename) {
			return null;
		}

		Bitmap bitmap = null;
		InputStream is = null;

		is = getClass().getResourceAsStream(filename);

		if (is == null) {
			Log.e(TAG, "assetPath = " + filename);
			Log.e(TAG, "is == null, can not get file asset");
			return null;
		}
		bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;

	}

	private OnSelectorListener mOnSelectorListener;

	public void setOnSelectorListener(OnSelectorListener l) {
		mOnSelectorListener = l;
	}

	/**
	 * Despite its name, this stores the down/move/up callback that onTouchEvent feeds with clamped
	 * points.
	 */
	public void setOnClickSelectorButtonListener(
			OnOzSelectorTouchCallBack l) {
		mOnOzSelectorTouchCallBack = l;
	}

	/**
	 * Appends a button and rebuilds the popup so that it holds every button in the list, built-in
	 * ones included. When the list was empty, this also lets onTouchEvent start handling touches.
	 */
	public void addCustomizeButton(String respath, String respath_down,
			int nameId) {
		mArrayListSelectorButtons.add(new SelectorButton(mContext, respath,
				respath_down, nameId));
		// 更新对象体信息
		mSelectorFuncBar = new SelectorFuncBar(mContext, STYLE_CUSTOMIZE);
	}

	/**
	 * Empties the whole list, built-in buttons too, so onTouchEvent then returns false for every
	 * event.
	 */
	public void clearCustomizeButton() {
		mArrayListSelectorButtons.clear();
	}
}
