package com.opera.mini.generic;

/** A decoded image that a GraphicsAdapter can draw. */
public interface ImageAdapter {
}
