/*
 * Runs one network request on its own thread and hands the results to a script VM through the
 * shared LogicalDocument registries. Construction registers a handle and a task id. run() calls
 * process(), which calls execute() to open the connection, pass the response to the subclass's
 * parseResponse() and close it, then unregisters the handle and drops the task. Subclasses parse
 * the stream and report through onHeaders(), onError() and signal(), which push values onto the VM
 * stack under the scheduler lock and post events to the script object behind the handle. cancel()
 * here only sets a flag that each step checks.
 */
package unnamed;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.android.AndroidNativeImage;
import com.opera.mini.generic.LogicalDocument;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public abstract class BackgroundTask extends Thread {
  /**
   * Pre-incremented in the constructor, so the first task gets id 1.
   */
  private static int nextId = 0;

  public ConnectionStream connection;
  public boolean cancelled;
  public String url;
  public String body;
  public String contentType;
  public int priority;
  public int mode;
  /**
   * Registered handle; 0 means nothing is posted by signal or notifyComplete and onHeaders pushes
   * nothing.
   */
  public int handle;
  public boolean gzip;
  /**
   * 0 lets execute pick the type from the URL; any other value is passed on as is.
   */
  public int connectionType;
  public Integer id;

  /**
   * Every other constructor ends here, so each task sits in LogicalDocument.tasks until process()
   * removes it.
   */
  public BackgroundTask(String url, int presetHandle) {
    super();
    this.url = url;
    this.handle = LogicalDocument.registerHandle(presetHandle);
    this.id = new Integer(++BackgroundTask.nextId);

    LogicalDocument.tasks.put(this.id, this);
  }

  /**
   * Registers with handle 0, no body or content type, gzip on and priority 0, then fixes
   * connection type 1 so execute skips the URL-based choice.
   */
  public BackgroundTask(String url, int presetHandle, int priority) {
    this(url, 0, null, null, true, 0);
    this.connectionType = 1;
  }

  public BackgroundTask(String url, int presetHandle, int pairArray, String contentType,
                        boolean gzip, int priority) {
    this(url, presetHandle,
      bodyFromNativeArray(pairArray), contentType, gzip, priority);
  }

  public BackgroundTask(String url, int presetHandle, String body,
                        String contentType, boolean gzip, int priority) {
    this(url, presetHandle);
    this.body = body;
    this.contentType = contentType;
    this.gzip = gzip;
    this.priority = priority;
  }

  // Joins the name/value pairs of a native array into "name:value" lines.
  private static String bodyFromNativeArray(int pairArray) {
    // A zero array means no body; execute later sends it as an empty string.
    if (pairArray == 0) {
      return null;
    }

    StringBuffer body = new StringBuffer();
    int size = LogicalDocument.vm.getNativeArraySize(pairArray);
    LogicalDocument.vm.loadNativeArray(pairArray, size);

    // Elements alternate name and value, so size >> 1 pairs are read and an odd last element is
    // dropped; [a, 1, b, 2] gives "a:1\nb:2".
    for (int arrayIndex = 0; arrayIndex < size >> 1; arrayIndex++) {
      if (body.length() != 0) {
        body.append('\n');
      }

      body.append(LogicalDocument.vm.loadString(
        BreamVM.nativeArrayBuffer[(arrayIndex << 1) + 0]));
      body.append(':');
      body.append(LogicalDocument.vm.loadString(
        BreamVM.nativeArrayBuffer[(arrayIndex << 1) + 0 + 1]));
    }
    return body.toString();
  }

  /**
   * Hook for subclasses to wrap the raw connection before parsing; here it is returned unchanged.
   */
  public InputStream wrapStream(InputStream connection) {
    return connection;
  }

  public void cancel() {
    cancelled = true;
  }

  public abstract void onError(int code, String error);

  public void onHeaders(int statusCode, String contentType, Vector headers) {
    if (this.handle == 0) {
      return;
    }

        // On the cancelled path the lock is released here; otherwise it stays held on return with
        // status, content type and header array (or 0) pushed, ready for the caller's next signal.
        LogicalDocument.scheduler.lock();
        if (this.cancelled) {
          LogicalDocument.scheduler.unlock();
          return;
        }
        LogicalDocument.vm.ipush(statusCode);
        LogicalDocument.vm.apush(LogicalDocument.vm.newString(contentType));
        if (headers == null || headers.isEmpty()) {
          LogicalDocument.vm.apush(0);
        } else {
          // Holds every header string in the order readHeader stored them, names and values
          // alternating.
          LogicalDocument.vm.allocateNativeArrayData(headers.size());
          for (Enumeration e = headers.elements(); e.hasMoreElements(); ) {
            LogicalDocument.vm.appendNativeArrayString((String) e.nextElement());
          }

          LogicalDocument.vm.apush(LogicalDocument.vm.wrapNativeArrayData());
        }
  }

  public void execute() throws IOException {
    // Option tables indexed by slot number; slots not set stay null or 0.
    Object[] opts = new Object[94];
    int[] values = new int[94];
    // connection setup
    if (this.body == null) {
      // Null becomes empty so getBytes() below always has a string to encode.
      this.body = "";
    }
    // Encoded with the platform default charset.
    opts[64] = this.body.getBytes();
    values[65] = this.gzip ? 1 : 0;
    // 3 when a content type is given, 1 otherwise.
    values[29] = this.contentType != null ? 3 : 1;
    opts[42] = this.contentType;
    values[37] = this.priority;
    opts[53] = this.url;
    values[93] = this.mode;

    this.connection = AndroidNativeImage.openConnection(opts, values,
      this.connectionType != 0 ? this.connectionType : AndroidNativeImage.connectionTypeFor(this.url, null));

    // The finally closes the connection whether parsing ends, throws, or is skipped because the
    // task was cancelled before reading.
    try {
      if (!this.cancelled) {
        parseResponse(new DataInputStream(
          this.wrapStream(this.connection)));
      }
    } finally {
      this.connection.close();
    }
  }

  public final void signal(int event) {
    if (this.handle != 0) {
      // Posts the event to the script object behind the handle; with handle 0 nothing is posted.
      LogicalDocument.scheduler.postEvent(LogicalDocument.resolveHandle(this.handle), event);
    }
  }

  public abstract void parseResponse(DataInputStream responseStream) throws IOException;

  public final void notifyComplete() {
    if (this.handle != 0)
    {
      LogicalDocument.scheduler.postCompletion(LogicalDocument.resolveHandle(this.handle));
    }
  }

  public final void process() {
    try {
      // Any Exception from execute is reported once through onError with code 0 and its message,
      // or its toString() when the message is null; a cancelled task reports nothing.
      execute();
    } catch (Exception e) {
      if (!this.cancelled) {
        String errorMessage = e.getMessage();
        this.onError(0, errorMessage != null ? errorMessage
          : e.toString());
      }
    }
    // Runs after success or a caught exception, so the handle and the tasks entry are released
    // when the task ends.
    LogicalDocument.unregisterHandle(this.handle);

    LogicalDocument.tasks.remove(this.id);
  }

  public final void readHeader(DataInputStream dataInputStream)
    throws IOException {
    // Layout: status short, one UTF string read and discarded, content type, pair count, then two
    // UTF strings per pair.
    int statusCode = dataInputStream.readShort();
    dataInputStream.readUTF();

    String contentType = dataInputStream.readUTF();
    // Shifted because each pair is two strings; a count of 3 reads 6 strings.
    int headerCount = dataInputStream.readShort() << 1;
    Vector headers = new Vector(headerCount);
    for (int i = 0; i < headerCount; ++i) {
      headers.addElement(dataInputStream.readUTF());
    }

    onHeaders(statusCode, contentType, headers);
  }

  @Override
  public void run() {
    // Prepares the native side for this thread before any work runs.
    AndroidNativeImage.initThread();
    process();
  }

}
