package com.opera.mini.generic;

/** A font as the page painter uses it. */
public interface FontAdapter {
    /** Distance from the top of a line to its baseline. */
    int getBaseline();
}
