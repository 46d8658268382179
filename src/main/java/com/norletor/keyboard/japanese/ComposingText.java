package com.norletor.keyboard.japanese;

import java.util.ArrayList;
import java.util.List;

/**
 * Text being composed, in layers: 0 holds the keys as typed, 1 the text after romaji to kana,
 * 2 the converted text. Each layer is a list of segments with a cursor, and each segment above
 * layer 0 stands for a range of segments in the layer below.
 */
public class ComposingText {
    private static final int LAYERS = 3;

    @SuppressWarnings("unchecked")
    private final List<StrSegment>[] mLayers = new List[LAYERS];
    private final int[] mCursor = new int[LAYERS];

    public ComposingText() {
        for (int layer = 0; layer < LAYERS; layer++) {
            mLayers[layer] = new ArrayList<>();
        }
    }

    /**
     * Inserts the segment at layer1's cursor and a copy of it at the cursor of each layer up to
     * layer2, each standing for the one inserted below it.
     */
    public void insertStrSegment(int layer1, int layer2, StrSegment segment) {
        int index = mCursor[layer1];
        mLayers[layer1].add(index, segment);
        mCursor[layer1]++;
        for (int layer = layer1 + 1; layer <= layer2; layer++) {
            shiftLower(layer, 0, index, 1);
            int upper = mCursor[layer];
            mLayers[layer].add(upper, new StrSegment(segment.string, index, index));
            mCursor[layer]++;
            index = upper;
        }
    }

    public StrSegment getStrSegment(int layer, int index) {
        return mLayers[layer].get(index);
    }

    /**
     * Replaces count segments from index on with one segment standing for all that they stood
     * for.
     */
    public void replaceStrSegment(int layer, int index, int count, StrSegment segment) {
        List<StrSegment> segments = mLayers[layer].subList(index, index + count);
        segment.from = segments.get(0).from;
        segment.to = segments.get(count - 1).to;
        segments.clear();
        mLayers[layer].add(index, segment);
        if (mCursor[layer] > index) {
            mCursor[layer] = Math.max(index + 1, mCursor[layer] - count + 1);
        }
    }

    public int size(int layer) {
        return mLayers[layer].size();
    }

    public String toString(int layer) {
        StringBuilder text = new StringBuilder();
        for (StrSegment segment : mLayers[layer]) {
            text.append(segment.string);
        }
        return text.toString();
    }

    /**
     * Removes the segment right of the cursor, or left of it, together with the segments it
     * stands for in the layers below.
     */
    public void delete(int layer, boolean rightside) {
        int index = rightside ? mCursor[layer] : mCursor[layer] - 1;
        if (index >= 0 && index < mLayers[layer].size()) {
            deleteRange(layer, index, index);
        }
    }

    public void clear() {
        for (int layer = 0; layer < LAYERS; layer++) {
            mLayers[layer].clear();
            mCursor[layer] = 0;
        }
    }

    private void deleteRange(int layer, int first, int last) {
        List<StrSegment> segments = mLayers[layer].subList(first, last + 1);
        int lowerFirst = segments.get(0).from;
        int lowerLast = segments.get(segments.size() - 1).to;
        segments.clear();
        if (mCursor[layer] > last) {
            mCursor[layer] -= last - first + 1;
        } else if (mCursor[layer] > first) {
            mCursor[layer] = first;
        }
        if (layer > 0 && lowerFirst >= 0) {
            deleteRange(layer - 1, lowerFirst, lowerLast);
            shiftLower(layer, first, lowerFirst, -(lowerLast - lowerFirst + 1));
        }
    }

    /**
     * Moves by delta the lower-layer indexes, from lowerIndex on, of the segments of layer from
     * index start on.
     */
    private void shiftLower(int layer, int start, int lowerIndex, int delta) {
        List<StrSegment> segments = mLayers[layer];
        for (int i = start; i < segments.size(); i++) {
            StrSegment segment = segments.get(i);
            if (segment.from >= lowerIndex) {
                segment.from += delta;
                segment.to += delta;
            }
        }
    }
}
