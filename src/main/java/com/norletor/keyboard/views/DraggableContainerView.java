/*
 * A vertical container that stacks a candidate strip over a keyboard view, can be dragged around
 * the screen by touch, and moves a highlighted key in response to D-pad key codes.
 * setCandidateView must come before setKeyboardView, which dereferences the candidate view, and
 * setKeyboardView before setLayout, which sizes from the keyboard's height. Touch events turn raw
 * screen points into a top-left position in mTopLeft. That position is reported to the drag
 * listener while moving and to the keyboard manager when the finger lifts. processFunctionKey
 * keeps the D-pad selection in mSelectedKey and pushes each change to the keyboard view, which
 * draws the highlight.
 */
package com.norletor.keyboard.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norletor.keyboard.R;
import com.norletor.keyboard.interfaces.ICandidateView;
import com.norletor.keyboard.interfaces.IDragListener;
import com.norletor.keyboard.interfaces.IDraggableKeyboardManager;
import com.norletor.keyboard.interfaces.IDraggableView;
import com.norletor.keyboard.interfaces.IKeyboardContainerView;
import com.norletor.keyboard.interfaces.IKeyboardView;
import com.norletor.keyboard.interfaces.ITypedKeyboard;
import com.norletor.keyboard.states.KeyboardType;

import java.util.ArrayList;
import java.util.List;

public class DraggableContainerView extends LinearLayout implements IDraggableView, IKeyboardContainerView {

    /**
     * Set by setLayout; getContainerWidth reports only half of this value.
     */
    private int mContainerWidth;
    /**
     * The keyboard height plus a fixed 8 pixels; the candidate strip height is added only when
     * read through getContainerHeight.
     */
    private int mContainerHeight;

    //border drawable for background
    private Drawable mTouchBorder;

    //top-left point of the moved window
    private Point mTopLeft;
    //previous touch point
    private int mStartX;
    private int mStartY;
    //offset of touch to Left-Top point
    private Point mTouchOffset;

    //main drag listener
    private IDragListener mDragListener;
    /**
     * Told when a drag starts inside the drag area and where the window ended up when the finger
     * lifts.
     */
    private IDraggableKeyboardManager mDraggableKeyboardManager;
    // content view in main container
    private IKeyboardView mContentView = null;

    /**
     * The D-pad selection. It is null until the first function key arrives, then defaults to the
     * first key, and it is cleared again when focus is lost.
     */
    private Keyboard.Key mSelectedKey;

    /**
     * Refreshed from the current keyboard on every processFunctionKey call; getNearestKeysArray
     * maps key indexes through it, so it must already be filled.
     */
    private List<Keyboard.Key> mKeys;

    /**
     * Must be set before setKeyboardView, which casts it to a View and moves it into the new
     * column.
     */
    private ICandidateView mCandidateView;

    public DraggableContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @Override
    public void registerKeyboardManager(IDraggableKeyboardManager keyboardManager) {
        mDraggableKeyboardManager = keyboardManager;
    }

    @Override
    public void registerDragListener(IDragListener listener) {
        // While no listener is registered, ACTION_MOVE and ACTION_UP are ignored, and so is the
        // final setDragged call.
        this.mDragListener = listener;
    }

    @Override
    public void unregisterDragListener() {
        this.mDragListener = null;
    }

    @Override
    public Keyboard.Key processFunctionKey(int keyCode) {
        Keyboard keyboard = getKeyboard();
        // Re-read each time so that the indexes from getNearestKeys match the keyboard that is
        // showing now, even after a layout switch.
        mKeys = keyboard.getKeys();
        Keyboard.Key key = null;

        if (mSelectedKey == null) {
            mSelectedKey = mKeys.get(0);
        }
        // CENTER does not move; it only reapplies the highlight to the current key and returns it.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            mContentView.changeFocusKey(mSelectedKey);
            return mSelectedKey;
        }
        // LEFT probes at the key's top-left corner and accepts only keys with the same vertical
        // middle (same row) whose middle lies further left, keeping the closest. Example: previous
        // key x=100, width 50, middle 125; same-row keys with middles 75 and 25 give distances 50
        // and 100, so the one at 75 wins.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            Keyboard.Key prevKey = mSelectedKey;
            Keyboard.Key[] nearestKeys = getNearestKeysArray(prevKey.x, prevKey.y);
            int minXDistance = Integer.MAX_VALUE;
            for (int i = 0; i < nearestKeys.length; i++) {
                int xDistance = Math.abs(getMidX(prevKey) - getMidX(nearestKeys[i]));
                if (getMidY(nearestKeys[i]) == getMidY(prevKey)
                        && xDistance < minXDistance
                        && getMidX(nearestKeys[i]) < getMidX(prevKey)) {
                    minXDistance = xDistance;
                    key = nearestKeys[i];
                }
            }
        }
        // RIGHT mirrors LEFT: it probes at the top-right corner and accepts only same-row keys
        // whose middle lies further right.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            Keyboard.Key prevKey = mSelectedKey != null ? mSelectedKey : mKeys.get(0);
            Keyboard.Key[] nearestKeys = getNearestKeysArray(prevKey.x + prevKey.width, prevKey.y);
            int minXDistance = Integer.MAX_VALUE;
            for (int i = 0; i < nearestKeys.length; i++) {
                int xDistance = Math.abs(getMidX(prevKey) - getMidX(nearestKeys[i]));
                if (getMidY(nearestKeys[i]) == getMidY(prevKey)
                        && xDistance < minXDistance
                        && getMidX(nearestKeys[i]) > getMidX(prevKey)) {
                    minXDistance = xDistance;
                    key = nearestKeys[i];
                }
            }
        }
        // UP probes at the key's centre and accepts keys starting above it. A candidate must be no
        // farther than the current best in both axes, and a tie replaces the earlier one. Example:
        // from middle (125,150), a key with middle (130,100) gives distances 5 and 50 and is kept;
        // a later key with middle (125,50) has a y distance of 100 and is rejected.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            Keyboard.Key previousSelectedKey = mSelectedKey != null ? mSelectedKey : mKeys.get(0);
            Keyboard.Key[] nearestKeys = getNearestKeysArray(getMidX(previousSelectedKey), getMidY(previousSelectedKey));
            int minXDistance = Integer.MAX_VALUE;
            int minYDistance = Integer.MAX_VALUE;
            for (int i = 0; i < nearestKeys.length; i++) {
                int yDistance = Math.abs(getMidY(previousSelectedKey) - getMidY(nearestKeys[i]));
                int xDistance = Math.abs(getMidX(previousSelectedKey) - getMidX(nearestKeys[i]));
                if (nearestKeys[i].y < previousSelectedKey.y && yDistance <= minYDistance &&
                        xDistance <= minXDistance) {
                    minYDistance = yDistance;
                    minXDistance = xDistance;
                    key = nearestKeys[i];
                }
            }
        }
        // DOWN probes at the bottom-left corner and measures from the previous key's bottom edge
        // to the candidate's top edge, and between left edges. It accepts keys that start lower,
        // with the same no-farther-in-both-axes rule as UP.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            Keyboard.Key previousSelectedKey = mSelectedKey != null ? mSelectedKey : mKeys.get(0);
            Keyboard.Key[] nearestKeys = getNearestKeysArray(previousSelectedKey.x, previousSelectedKey.y + previousSelectedKey.height
            );
            int minXDistance = Integer.MAX_VALUE;
            int minYDistance = Integer.MAX_VALUE;
            for (int i = 0; i < nearestKeys.length; i++) {
                int yDistance = Math.abs(previousSelectedKey.y + previousSelectedKey.height - nearestKeys[i].y);
                int xDistance = Math.abs(previousSelectedKey.x - nearestKeys[i].x);
                if (nearestKeys[i].y > previousSelectedKey.y && yDistance <= minYDistance
                        && xDistance <= minXDistance) {
                    key = nearestKeys[i];
                    minYDistance = yDistance;
                    minXDistance = xDistance;
                }
            }
        }
        // Only a newly found key replaces the selection and is redrawn as focused.
        if (key != null) {
            mSelectedKey = key;
            mContentView.changeFocusKey(key);
        }

        return mSelectedKey;

    }


    //override

    @Override
    public void setLayout(int inputWidth, int inputHeight, float scalingFactor) {

        // With a keyboard view, the container becomes inputWidth plus padding wide (320 for
        // NUMERIC) and keyboard height plus 8 plus the candidate strip high. The keyboard view
        // gets inputWidth minus two left margins. Without a keyboard view, the container takes the
        // input size unchanged.
        Log.d("DraggableContainerView", "set layout");
        Log.d("DraggableContainerView", "set layout, height: " + inputHeight);
        Log.d("DraggableContainerView", "set layout, width: " + inputWidth);
        Log.d("DraggableContainerView", "set layout, scalingFactor: " + scalingFactor);
        Log.d("DraggableContainerView", "set layout, mContentView: " + mContentView);


        // The content view must be a DraggableKeyboardView and its keyboard must implement
        // ITypedKeyboard, since both are cast without checks.
        if (mContentView != null) {
            //determine height
            Keyboard keyboard = ((DraggableKeyboardView) mContentView).getKeyboard();
            int kbHeight = keyboard.getHeight();

            // Example: scalingFactor 1.5 gives padding round(37.5)=38 and margins 30, so
            // inputWidth 1000 makes the container 1038 wide and the keyboard view 940.
            int kbPadding = Math.round(25 * scalingFactor);
            int kbMarginLeft = Math.round(20 * scalingFactor);
            int kbMarginRight = Math.round(20 * scalingFactor);

            //fixed layout

            if(((ITypedKeyboard) keyboard).getKeyboardType() == KeyboardType.NUMERIC){
                // NUMERIC ignores inputWidth and uses a fixed 320-pixel width.
                mContainerWidth = 320;
            }else {
                mContainerWidth = inputWidth + kbPadding;
            }
            mContainerHeight = kbHeight + 8;

            // FrameLayout params, so this view has to sit directly in a FrameLayout. It is as high
            // as its content: the drag strip, the candidate strip and the keyboard.
            setLayoutParams(new FrameLayout.LayoutParams(mContainerWidth, getContainerHeight()));

            //adjust left margin

            if (((View)mContentView).getLeft() > 0) {
                ((View)mContentView).setLeft(-((View)mContentView).getLeft() + kbPadding + kbMarginLeft + kbMarginRight - 1);
            }
            ((DraggableKeyboardView) mContentView).setLayoutParams(new LinearLayout.LayoutParams(inputWidth - kbMarginLeft * 2, kbHeight));

            // Links the keyboard view back to this container.
            mContentView.setParentView(this);


        } else {
            //fixed layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(inputWidth, inputHeight);
            setLayoutParams(params);
        }
        invalidate();

    }

    @Override
    public IKeyboardView getKeyboardView() {
        return  mContentView;
    }

    @Override
    public void setCandidateView(ICandidateView candidateView) {
        // Only stored here; it is placed in the layout by the next setKeyboardView call.
        mCandidateView = candidateView;
    }

    @Override
    public void setKeyboardView(View contentView) {

        // Builds a vertical column with the candidate strip on top and the keyboard view below it,
        // then adds that column to this container.
        mContentView = (IKeyboardView) contentView;
        LinearLayout candidateContainer = new LinearLayout(getContext());
        candidateContainer.setOrientation(LinearLayout.VERTICAL);

        // An Android view can have only one parent, and addView throws if the child is still
        // attached elsewhere, so the strip is first removed from its old parent.
        if (((View) mCandidateView).getParent() != null) {
            ((ViewGroup) ((View) mCandidateView).getParent()).removeView((View) mCandidateView);
        }


        candidateContainer.addView((View) mCandidateView);

        // Each newly attached keyboard starts with an empty suggestion list.
        mCandidateView.setSuggestions(new ArrayList<>());

        candidateContainer.addView(contentView);

        addView(candidateContainer);
    }

    @Override
    public Keyboard getKeyboard() {
        // Returns null when no keyboard view is set, and processFunctionKey and
        // getNearestKeysArray depend on a non-null result.
        if (mContentView != null) {
            return ((DraggableKeyboardView) mContentView).getKeyboard();
        }
        return null;
    }


    @Override
    public int getXPosition(){
        // Reads mTopLeft, which starts at (0,0) and changes only through dragging or
        // updatePosition.
        return mTopLeft.x;
    }
    @Override
    public int getYPosition(){
        return mTopLeft.y;
    }

    @Override
    public int getContainerWidth() {
        // Half of the width stored by setLayout; for example 1038 is reported as 519.
        return mContainerWidth / 2;
    }

    @Override
    public int getContainerHeight() {
        // Adds the candidate_height dimension to the stored height; setLayout uses this sum as the
        // container's layout height.
        return mContainerHeight + getResources().getDimensionPixelSize(R.dimen.candidate_height);
    }

    @Override
    public void updatePosition(int positionX, int positionY) {
        // Only records the position and does not move the view; the next ACTION_DOWN computes its
        // grab offset from it.
        mTopLeft.set(positionX, positionY);
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("DraggableContainerView", "detaching: " + toString());
        super.onDetachedFromWindow();
    }

//private


    private void initialize() {

        // Sets the border background and installs the touch listener that drives dragging.
        mTouchBorder = getResources().getDrawable(R.drawable.border_touch);

        mTopLeft = new Point(0, 0);
        mTouchOffset = new Point();

        //set border
        this.setBackground(mTouchBorder);

        // ACTION_DOWN inside the drag area stores the grab offset, so the window keeps the same
        // point under the finger. Example: top-left (200,300) with a touch at (250,320) gives
        // offset (50,20), and a move to (400,500) puts the top-left at (350,480).
        this.setOnTouchListener(new OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                // Masking out the pointer index lets secondary-pointer actions fall through to the
                // default branch.
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        mStartX = (int) motionEvent.getRawX();
                        mStartY = (int) motionEvent.getRawY();
                        // Needs a view with id drag_area inside this container, or the lookup in
                        // isViewContains returns null.
                        if (isViewContains(mStartX, mStartY)) {
                            mDraggableKeyboardManager.startKeyboardViewMove();
                            mTouchOffset.set(mStartX - mTopLeft.x, mStartY - mTopLeft.y);

                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Uses whatever offset was stored by the last ACTION_DOWN inside the drag
                        // area.
                        if (mDragListener != null) {
                            processRawTouchPoint((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                            mDragListener.onMove(mTopLeft.x, mTopLeft.y);

                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mDragListener != null) {
                            // On release the border is reapplied, the final position goes to the
                            // listener, the drag is finished, and the manager receives the resting
                            // coordinates.
                            v.setBackground(mTouchBorder);
                            processRawTouchPoint((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                            mDragListener.onMove(mTopLeft.x, mTopLeft.y);
                            mDragListener.onDragFinished();
                            mDraggableKeyboardManager.setDragged(mTopLeft.x, mTopLeft.y);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }

        });

    }
    private void processRawTouchPoint(int x, int y) {
            // Converts the raw screen point into the window's top-left by subtracting the grab
            // offset.
            mTopLeft.set(x - mTouchOffset.x, y - mTouchOffset.y);
    }
    private boolean isViewContains(int rx, int ry) {
        // Gets the drag area's bounds in screen coordinates so they can be compared with the raw
        // touch point.
        View draggableArea = this.findViewById(R.id.drag_area);


        int[] location = new int[2];
        draggableArea.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + draggableArea.getWidth(),
                location[1] + draggableArea.getHeight());
        return rect.contains(rx, ry);
    }


    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Cleanup

        if (!gainFocus) {
            // Losing focus drops the D-pad selection, so the next function key starts again from
            // the first key.
            mSelectedKey = null;
        }
        Log.d("DraggableContainerView", "on focus changed: " + gainFocus);

    }

    private Keyboard.Key[] getNearestKeysArray(int x, int y) {
        // getNearestKeys returns indexes into the keyboard's key list; they are mapped through
        // mKeys, which must hold that same list. An empty result yields an empty array, and the
        // direction loops then find nothing.
        int[] indexes = getKeyboard().getNearestKeys(x, y);
        Keyboard.Key[] result = new Keyboard.Key[indexes.length];
        if (indexes.length != 0) {
            for (int i = 0; i < indexes.length; i++) {
                result[i] = mKeys.get(indexes[i]);
            }
        }
        return result;
    }

    private int getMidX(Keyboard.Key key) {
        // Integer division rounds down; a key at x=10 with width 55 has its middle at 37.
        return key.x + key.width / 2;
    }

    private int getMidY(Keyboard.Key key) {
        return key.y + key.height / 2;
    }

}
