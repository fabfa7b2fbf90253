/*
 * Receives the outcome of an input-method show or hide request and records in the browser whether
 * the soft keyboard is now hidden.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

import com.opera.mini.android.Browser;

public final class BrowserResultReceiver
  extends ResultReceiver {

  public BrowserResultReceiver(Handler handler) {
    super(handler);
  }

  @Override
  public final void onReceiveResult(int resultCode, Bundle bundle) {
    // Both shown results clear the flag and both hidden results set it; any other result code
    // leaves it unchanged.
    switch (resultCode) {
      case InputMethodManager.RESULT_UNCHANGED_SHOWN:
      case InputMethodManager.RESULT_SHOWN:
        Browser.instance.setKeyboardHidden(false);
        break;

      case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
      case InputMethodManager.RESULT_HIDDEN:
        Browser.instance.setKeyboardHidden(true);
    }
  }

}
