/*
 * A FrameLayout that hosts the software-rendered view and turns Android key, touch and trackball
 * input into events on LogicalDocument.vm, each framed by beginEvent, pushes in a fixed order,
 * then endEvent with a numeric id. updateLayout keeps the largest size seen per orientation in
 * static fields, exposes it through getTrackWidth and getTrackHeight, and reports changes to
 * Browser.instance. Repaint, pause, resume and texture sync are all forwarded to activeView.
 * Touch, trackball and key-up input is first recorded in AndroidNativeImage, and the VM is only
 * fed once LogicalDocument.started is set.
 */
package com.opera.mini.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.mini.generic.LogicalDocument;

public class MiniView extends FrameLayout {
  /**
   * Each constructor call overwrites this, so the most recently built view wins;
   * requestSyncTextures reads it and needs a view to have been constructed first.
   */
  public static MiniView instance;

  public MiniView(final Context context, AttributeSet xmlAttributes) {
    super(context, xmlAttributes);
    instance = this;

    // onTouchEvent checks this for null before use, so a null from create only disables
    // multi-touch handling.
    touchAdapter = MultiTouchAdapter.create(getContext());
    // Horizontal axis that accelerates repeated same-direction trackball motion; the result is
    // delta times velocity, truncated toward zero, so 0.5 at velocity 1 returns 0.
    trackballX = new TrackballAxis() {

      private int ratio = 80;
      // Starts at 0, so the first call sees a dt far above 1500 ms and begins at velocity 1.
      private long lastEvent;
      private float velocity = 1.0f;
      private float lastDelta;

      public int collect(float delta) {
        if (delta == 0) {
          return 0;
        }
        long now = System.currentTimeMillis();
        long dt = now - lastEvent;
        float absDelta = Math.abs(delta);

        // The product is negative only when the signs differ; the initial lastDelta of 0 never
        // counts as a direction change.
        if (dt > 1500 || lastDelta * delta < 0) { // Too large dt or direction change, reset
          velocity = 1.0f;
        } else if (dt > 0) {
          // Deltas at least as large as the last one speed up the axis by ratio*|delta|/dt;
          // smaller ones slow it, never below 1. e.g. ratio 80, |delta| 0.5, dt 20 ms adds 2.
          // Two events within one millisecond keep the speed.
          if (absDelta >= Math.abs(lastDelta)) {
            velocity += ratio * absDelta / dt;
          } else {
            velocity -= ratio * absDelta / dt;
            velocity = Math.max(velocity, 1.0f);
          }
        }

        lastEvent = now;
        lastDelta = delta;
        return (int)(delta * velocity);
      }
    };

    // Same algorithm as the horizontal axis with a smaller ratio, so vertical motion speeds up
    // more slowly: |delta| 0.5 over 20 ms adds 1.625 instead of 2.
    trackballY = new TrackballAxis() {

      private int ratio = 65;
      private long lastEvent;
      private float velocity = 1.0f;
      private float lastDelta;

      public int collect(float delta) {
        if (delta == 0) {
          return 0;
        }
        long now = System.currentTimeMillis();
        long dt = now - lastEvent;
        float absDelta = Math.abs(delta);

        if (dt > 1500 || lastDelta * delta < 0) { // Too large dt or direction change, reset
          velocity = 1.0f;
        } else if (dt > 0) {
          if (absDelta >= Math.abs(lastDelta)) {
            velocity += ratio * absDelta / dt;
          } else {
            velocity -= ratio * absDelta / dt;
            velocity = Math.max(velocity, 1.0f);
          }
        }

        lastEvent = now;
        lastDelta = delta;
        return (int)(delta * velocity);
      }
    };

    // Initializing Software renderer for 2D operations
    swView = new MiniSWView(context, this);
    addView(swView.getView());

    // View swap trick
    swView.getView().setVisibility(View.GONE);
    swView.getView().setVisibility(View.VISIBLE);

    // Every repaint, pause, resume and syncTextures call goes through activeView, which starts as
    // the software view.
    activeView = swView;
  }

  /**
   * Static, so shared by all instances; zero until updateLayout first sets them and zeroed again
   * whenever updateLayout resets the track.
   */
  private static int trackWidth = 0;
  private static int trackHeight = 0;

  public static int getTrackWidth() {
    return trackWidth;
  }

  public static int getTrackHeight() {
    return trackHeight;
  }

  /**
   * updateLayout sets this to trackHeight minus the current view height; setState sends an event
   * whenever it changes.
   */
  public int state;
  private boolean initialized; // Is set to true on first updateLayout()
  public MiniViewInterface swView;
  public MiniViewInterface activeView;
  private MultiTouchAdapter touchAdapter;
  private TrackballAxis trackballX;
  private TrackballAxis trackballY;
  /**
   * Makes notifyReady fire Browser.instance.onViewReady at most once per view.
   */
  private boolean readyNotified;
  /**
   * Read at class load, then refreshed on every updateLayout so the next call can detect that
   * fullscreen mode was left.
   */
  private static boolean lastFullscreen = LogicalDocument.isFullscreen();

  // Maps Android key codes to the key codes expected by the VM.
  private int mapKey(int keycode, KeyEvent event) {
    switch (keycode) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        return 2;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        return 5;
      case KeyEvent.KEYCODE_DPAD_UP:
        return 1;
      case KeyEvent.KEYCODE_MENU:
        return -11;
      case KeyEvent.KEYCODE_DEL:
        return -6;
      case KeyEvent.KEYCODE_BACK:
        return -5;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
        return 8;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        return 6;
      case KeyEvent.KEYCODE_SEARCH:
        return -13;
    }

    // Other printable keys map to their Unicode character.
    if (event.isPrintingKey()) {
      return event.getUnicodeChar();
    }

    // Non-printing keys with no case above reach the VM as the raw Android key code.
    return keycode;
  }

  // Returns an array of printable characters for the specified key event.
  private char[] getKeyChars(KeyEvent event) {
    // onKeyDown passes this to String.valueOf, so non-printing keys give an empty string.
    return event.isPrintingKey()
            ? new char[] { (char) event.getUnicodeChar() }
            : new char[] {};
  }
  
  // Keys that should not be consumed by mini.
  private static boolean isSpecialKey(int keycode) {
    // onKeyDown and onKeyUp return false for these keys, leaving them to Android's default
    // handling.
    switch (keycode) {
    case KeyEvent.KEYCODE_VOLUME_UP:
    case KeyEvent.KEYCODE_VOLUME_DOWN:
    case KeyEvent.KEYCODE_CAMERA:
    case KeyEvent.KEYCODE_ALT_LEFT:
    case KeyEvent.KEYCODE_ALT_RIGHT:
    case KeyEvent.KEYCODE_SHIFT_LEFT:
    case KeyEvent.KEYCODE_SHIFT_RIGHT:
    case KeyEvent.KEYCODE_HEADSETHOOK:
    case KeyEvent.KEYCODE_FOCUS:
    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
    case KeyEvent.KEYCODE_MEDIA_STOP:
    case KeyEvent.KEYCODE_MEDIA_NEXT:
    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
    case KeyEvent.KEYCODE_MEDIA_REWIND:
    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
      return true;

    default:
      return false;
    }
  }

  private static void requestSyncTextures () {
    instance.activeView.syncTextures();
  }

  public final void notifyReady() {
    if (!readyNotified) {
      readyNotified = true;
      Browser.instance.onViewReady();
    }
  }

  /**
   * The browser is told only on an actual change and only when LogicalDocument.started is set.
   */
  public final void setState(int state) {
    // The event sent carries no pushed values, and nothing is sent when the same state is set
    // again.
    if (this.state != state) {
      this.state = state;
      if (LogicalDocument.started) {
        LogicalDocument.vm.beginEvent();
        LogicalDocument.vm.endEvent(21);
      }
    }
  }

  public final void repaintRegion(int width, int height, int top, int bottom) {
    activeView.repaint(width, height, top, bottom);
  }

  public final void pause() {
    activeView.onPause();
  }
  private static int screenLong;
  private static int screenShort;
  private static int orientation;
  private static int portraitMaxX, portraitMaxY, landscapeMaxX, landscapeMaxY;
  private int offset;
  private boolean portraitSeen, landscapeSeen;
  public boolean autoRotate;

  /**
   * width and height are this view's size, x and y the root view's size. Any Throwable is
   * swallowed, so a failure part-way leaves whatever static fields were already updated.
   */
  public final void updateLayout(int width, int height, int x, int y) {
    try {
      // The screen sides are read from the display metrics only on the first call and cached from
      // then on.
      if (!initialized) {
        screenLong = Math.max(AndroidUtils.displayMetrics.widthPixels, AndroidUtils.displayMetrics.heightPixels);
        screenShort = Math.min(AndroidUtils.displayMetrics.widthPixels, AndroidUtils.displayMetrics.heightPixels);
      }

      // Reset the track size when fullscreen mode was left, when the document
      // asks for it, or when the new size fills the screen outside fullscreen mode.

      if ((lastFullscreen && !LogicalDocument.isFullscreen())
              || LogicalDocument.application.shouldResetTrackSize()
              || (!LogicalDocument.isFullscreen()
              && (screenLong == Math.max(x, y))
              && (screenShort == Math.min(x, y)))) {
        // Clearing the maxima and seen flags makes the next orientation block start from the
        // current size alone.
        trackWidth = 0;
        trackHeight = 0;
        landscapeMaxY = 0;
        landscapeMaxX = 0;
        portraitMaxY = 0;
        portraitMaxX = 0;
        portraitSeen = false;
        landscapeSeen = false;
      }

      // On a 480x800 display a width of 480 means portrait and a width of 800 means landscape.
      if (width == screenShort) {
        // Portrait
        orientation = 1;
      } else if (width == screenLong) {
        // Landscape
        orientation = 2;
      } else {
        // Width matches neither screen side; take the orientation from the document.
        orientation
                = LogicalDocument.application.isLandscape()
                ? 2
                : 1;
      }

      boolean toUpdate = false;

      if (orientation == 1) {

        // On the first portrait layout after a landscape one, with autoRotate set, the height is
        // seeded so the bottom gap from the landscape pass carries over: screenLong 800, top 50
        // and offset 40 give 710.
        if (!portraitSeen && landscapeSeen && autoRotate) {
          portraitMaxY = (screenLong - getTop()) - offset;
        }

        portraitSeen = true;
        // Maxima only grow, so a layout that shrinks the view still keeps the largest size seen.
        // offset is computed before the clamp and can go negative: max 780, top 50 on an 800
        // screen gives offset -30, then the height is clamped to 750.
        portraitMaxX = Math.max(width, portraitMaxX);
        portraitMaxY = Math.max(height, portraitMaxY);
        offset = ((screenLong - (portraitMaxY + getTop())));
        portraitMaxY = Math.min(portraitMaxY, (screenLong - getTop()));
        // toUpdate marks an actual track size change; updateLayout only notifies the browser when
        // it is set.
        if (trackWidth != portraitMaxX || trackHeight != portraitMaxY) {
          trackWidth = portraitMaxX;
          trackHeight = portraitMaxY;
          toUpdate = true;
        }
      } else if (orientation == 2) {

        // Mirror of the portrait case, using the short screen side as the available height.
        if (!landscapeSeen && portraitSeen && autoRotate) {
          landscapeMaxY = (screenShort - getTop()) - offset;
        }

        landscapeSeen = true;
        landscapeMaxX = Math.max(width, landscapeMaxX);
        landscapeMaxY = Math.max(height, landscapeMaxY);
        offset = ((screenShort - (landscapeMaxY + getTop())));
        landscapeMaxY = Math.min(landscapeMaxY, (screenShort - getTop()));
        if (trackWidth != landscapeMaxX || trackHeight != landscapeMaxY) {
          trackWidth = landscapeMaxX;
          trackHeight = landscapeMaxY;
          toUpdate = true;
        }
      }

      // Notify the browser of a changed track size, unless it is the full
      // screen outside fullscreen mode.
      lastFullscreen = LogicalDocument.isFullscreen();
      // A track exactly the size of the screen is not reported unless fullscreen mode is on, and
      // nothing is reported before LogicalDocument.started.
      if ((screenShort != Math.min(trackWidth, trackHeight)
              || screenLong != Math.max(trackWidth, trackHeight)
              || lastFullscreen)
              && toUpdate
              && LogicalDocument.started) {
        Browser.instance.onTrackSizeChanged();
      }

      // Skipped on the first call; afterwards a 700 track with the view now 400 high gives state
      // 300, and 0 when the view is at its full height.
      if (initialized) {
        setState(trackHeight - height);
      }

      initialized = true;
    } catch (Throwable ignored) {
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The root view's size becomes the x and y that updateLayout compares against the screen
    // sides.
    View root = getRootView();
    updateLayout(w, h, root.getWidth(), root.getHeight());
  }

  public final void repaintAll() {
    activeView.repaint();
  }

  public final void resume() {
    activeView.onResume();
  }

  @Override
  public boolean onKeyDown(int keycode, KeyEvent event) {
    // Returning false before start leaves keys to Android's default handling.
    if (!LogicalDocument.started) {
      return false;
    }

    if (isSpecialKey(keycode)) {
      return false;
    }
      
    switch (keycode) {
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_MENU:
        // Held centre and menu keys are consumed on repeat without an event, so the VM sees one
        // press.
        if (event.getRepeatCount() > 0) {
          return true;
        }
        break;
      case KeyEvent.KEYCODE_BACK:
        if (LogicalDocument.currentPage != null) {
          // The flag is set before the key event is sent.
          LogicalDocument.currentPage.backPressed = true;
        }
    }
      
    int key = mapKey(keycode, event);

    // Pushed in order: mapped key, modifiers, Android key code, pointer key, characters, event
    // time, upper-cased characters; changing the order changes which value lands in each slot.
    LogicalDocument.vm.beginEvent();
    LogicalDocument.vm.ipush(key);
    LogicalDocument.vm.ipush(0);  // no modifiers
    LogicalDocument.vm.ipush(keycode);
    // Keypad digits also map to pointer keys.
    int vkPtrKey = 0;
    // Matches the mapped key, which for printing keys is the Unicode character, so the 8 key
    // arrives here as 56.
    switch (key) {
      case 56: vkPtrKey = 8; break;
      case 54: vkPtrKey = 10; break;
      case 50: vkPtrKey = 7; break;
      case 52: vkPtrKey = 9; break;
    }
    LogicalDocument.vm.ipush(vkPtrKey);
    LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(
            String.valueOf(getKeyChars(event))));
    // The cast keeps only the low 32 bits of the long event time; the trackball handler passes the
    // full value with wrapLong.
    LogicalDocument.vm.ipush((int)event.getEventTime());
    LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(
            String.valueOf(getKeyChars(event)).toUpperCase()));
    LogicalDocument.vm.endEvent(43);

    return true;
  }

  @Override
  public boolean onKeyUp(int keycode, KeyEvent event) {
    // Recorded before the started and special-key checks, so it happens for every key release.
    AndroidNativeImage.clearInput();
    AndroidNativeImage.addInput(keycode);
    AndroidNativeImage.setInputType(8);
    if (!LogicalDocument.started) {
      return false;
    }

    if (isSpecialKey(keycode)) {
      return false;
    }
      
    // Key-up sends only the mapped key, the raw key code and the truncated event time.
    LogicalDocument.vm.beginEvent();
    LogicalDocument.vm.ipush(mapKey(keycode, event));
    LogicalDocument.vm.ipush(keycode);
    LogicalDocument.vm.ipush((int)event.getEventTime());
    LogicalDocument.vm.endEvent(44);
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent me) {
    // Coordinates are truncated to whole pixels before being recorded and sent.
    int x = (int) me.getX();
    int y = (int) me.getY();
    AndroidNativeImage.clearInput();
    AndroidNativeImage.addInput(x);
    AndroidNativeImage.addInput(y);
    AndroidNativeImage.setInputType(2);

    if (!LogicalDocument.started) {
      return true;
    }

    // When the multi-touch adapter claims the event, no single-touch event is sent.
    if (touchAdapter != null && touchAdapter.onTouchEvent(me)) {
      return true;
    }

    int eventType;
    // Actions other than the four listed, including secondary-pointer actions, return false;
    // cancel and outside are consumed without an event.
    switch (me.getAction()) {
      case MotionEvent.ACTION_DOWN:
        eventType = 45;
        break;
      case MotionEvent.ACTION_UP:
        eventType = 46;
        break;
      case MotionEvent.ACTION_MOVE:
        eventType = 47;
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_OUTSIDE:
        eventType = -1;
        break;
      default:
        // not handled
        return false;
    }

    if (eventType != -1) {
      LogicalDocument.vm.beginEvent();
      LogicalDocument.vm.ipush(x);
      LogicalDocument.vm.ipush(y);
      LogicalDocument.vm.ipush((int) me.getEventTime());
      LogicalDocument.vm.ipush(0);
      LogicalDocument.vm.endEvent(eventType);

      return true;
    }

    return true;
  }

  @Override
  public boolean onTrackballEvent(MotionEvent me) {
    // Raw trackball values are scaled by the device precision before acceleration, and collect
    // runs before the started check, so velocity state changes even when no event is sent.
    int dx  = trackballX.collect(me.getX() * me.getXPrecision());
    int dy  = trackballY.collect(me.getY() * me.getYPrecision());

    AndroidNativeImage.clearInput();
    AndroidNativeImage.addInput(dx);
    AndroidNativeImage.addInput(dy);
    AndroidNativeImage.setInputType(2);

    if (!LogicalDocument.started) {
      return true;
    }

    // Trackball presses and releases are not consumed and go back to the system.
    if (me.getAction() == MotionEvent.ACTION_DOWN
            || me.getAction() == MotionEvent.ACTION_UP) {
      return false;
    }

    LogicalDocument.vm.beginEvent();
    LogicalDocument.vm.ipush(dx);
    LogicalDocument.vm.ipush(dy);
    // Unlike the key and touch handlers, the event time is passed in full as a long.
    LogicalDocument.vm.apush(LogicalDocument.vm.wrapLong(me.getEventTime()));
    LogicalDocument.vm.ipush(4);
    LogicalDocument.vm.endEvent(51);

    return true;
  }
}
