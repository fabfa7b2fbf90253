package com.opera.mini.android;

/** Turns the trackball moves of one axis into accelerated steps. */
interface TrackballAxis {
    /**
     * delta is this axis's raw move; returns the steps to take, which may be 0.
     */
    int collect(float delta);
}
