package com.norletor.keyboard.japanese;

/**
 * A piece of composing text. In layers above the first, from and to are the first and last
 * index of the segments it stands for in the layer below; -1 in layer 0.
 */
public class StrSegment {
    public String string;
    public int from = -1;
    public int to = -1;

    public StrSegment(String string) {
        this.string = string;
    }

    StrSegment(String string, int from, int to) {
        this(string);
        this.from = from;
        this.to = to;
    }
}
