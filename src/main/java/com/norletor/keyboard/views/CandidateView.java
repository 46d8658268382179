/*
 * Draws each suggestion centred in its column at a fixed strip height read from resources, and
 * turns an ACTION_UP touch into the index of the column under it for pickSuggestionManually.
 * setSuggestions replaces the whole list and requests a redraw.
 */
package com.norletor.keyboard.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.norletor.keyboard.R;
import com.norletor.keyboard.SMARTKeyboardService;
import com.norletor.keyboard.interfaces.ICandidateView;

import java.util.ArrayList;
import java.util.List;

/**
 * Strip of suggested words, each in an equal share of the width; a tap on a word hands its index
 * to the service.
 */
public class CandidateView extends View implements ICandidateView {
    private final int mHeight;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> mSuggestions = new ArrayList<>();
    private SMARTKeyboardService mService;

    public CandidateView(Context context) {
        super(context);
        // The strip height comes from candidate_height, and the text is set to half that height.
        mHeight = getResources().getDimensionPixelSize(R.dimen.candidate_height);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(mHeight / 2f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public void setSuggestions(List<String> suggestions) {
        mSuggestions = suggestions;
        invalidate();
    }

    @Override
    public void setService(SMARTKeyboardService service) {
        mService = service;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is whatever the parent offers; the height is mHeight whatever the spec asks.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mSuggestions.size();
        for (int i = 0; i < count; i++) {
            // With a width of 900 and 3 suggestions, the centres are 150, 450 and 750.
            float centreX = (i + 0.5f) * getWidth() / count;
            // The baseline sits at 65% of the height, below the middle, so text half the strip's
            // height stays inside it.
            canvas.drawText(mSuggestions.get(i), centreX, mHeight * 0.65f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = mSuggestions.size();
        // Nothing is picked without a service or suggestions, and the zero-width check keeps the
        // division below from dividing by zero.
        if (event.getAction() == MotionEvent.ACTION_UP && mService != null && count > 0 && getWidth() > 0) {
            // x of 600 on a width of 900 with 3 suggestions gives 600*3/900 = 2; Math.min keeps a
            // touch at or past the right edge from giving index count.
            mService.pickSuggestionManually(Math.min(count - 1, (int) (event.getX() * count / getWidth())));
        }
        // Returning true for every event keeps the rest of the gesture coming to this view, so the
        // ACTION_UP after a press arrives here.
        return true;
    }
}
