/*
 * Streams a network response to the script VM in one of two modes chosen by responseType. In plain
 * mode parseResponse reads the header, skips one byte and hands the body over in 10 KB chunks. In
 * multipart mode it reads a header and then a sequence of typed entries until an end or error
 * entry. Each reported step pushes its values onto the VM stack while holding the scheduler lock
 * and then posts an event number, with separate numbers per mode for headers and errors.
 * Cancellation is checked after each blocking read, once the lock is taken.
 */
package unnamed;

import com.opera.mini.generic.LogicalDocument;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class StreamTask extends BackgroundTask {
  // -1 selects the multipart stream protocol, anything else the plain body
  public int responseType;

  public StreamTask(String url) {
    // Uses the base constructor that fixes connection type 1; responseType stays 0, so plain mode.
    super(url, 0, 1);
  }

  public StreamTask(String url, int presetHandle, int pairArray,
                    String contentType, boolean gzip) {
    super(url, presetHandle, pairArray, contentType, gzip, 0);
  }

  public StreamTask(String url, int presetHandle, int pairArray,
                    String contentType, boolean gzip, String body) {
    // The only constructor that selects multipart mode; it passes priority 1 to the base.
    super(url, presetHandle, pairArray, contentType, gzip, 1);
    this.responseType = -1;
  }

  public StreamTask(String url, int presetHandle, String body) {
    super(url, presetHandle, body, null, true, 0);
  }

  @Override
  public final InputStream wrapStream(InputStream inputStream) {
    // Multipart responses are read through a ConnectionStream wrapper; plain ones as they arrive.
    if (this.responseType != -1) {
      return super.wrapStream(inputStream);
    }

    return new ConnectionStream(inputStream);
  }

  @Override
  public void cancel() {
    // In plain mode the open connection is also closed; multipart mode only sets the flag, which
    // parseResponse checks after each entry.
    if (this.responseType != -1) {
      super.cancel();
      if (this.connection != null) {
        this.connection.close();
      }
    } else {
      super.cancel();
    }
  }

  @Override
  public void onError(int code, String error) {
    if (this.responseType != -1) {
        // Pushes the message, with a fallback when null, and 0, then posts 11; a cancelled task
        // only releases the lock and posts nothing.
        LogicalDocument.scheduler.lock();
        if (this.cancelled) {
          LogicalDocument.scheduler.unlock();
          return;
        }

        LogicalDocument.vm.apush(LogicalDocument.vm.newString(error
          != null ? error : "Unspecified error"));

        LogicalDocument.vm.ipush(0);
        this.signal(11);

    } else {
        // Same values as plain mode but event 32, which multipart entry 6 and unknown entry types
        // also use.
        LogicalDocument.scheduler.lock();
        if (this.cancelled) {
          LogicalDocument.scheduler.unlock();
          return;
        }

        LogicalDocument.vm.apush(LogicalDocument.vm.newString(error
          != null ? error : "Unspecified error"));

        LogicalDocument.vm.ipush(0);
        this.signal(32);

    }
  }

  @Override
  public void onHeaders(int statusCode, String contentType, Vector headers) {
    // The base pushes status, content type and headers and keeps the lock; if it saw the cancel
    // flag it already released the lock, so no event is posted.
    if (this.responseType != -1) {
        super.onHeaders(statusCode, contentType, headers);
        if (!this.cancelled) {
          this.signal(8);
          return;
        }

    } else {
        super.onHeaders(statusCode, contentType, headers);
        if (!this.cancelled) {
          this.signal(26);
          return;
        }

    }
  }

  public void readBody(DataInputStream inputStream)
    throws IOException {
    int length;

    // Chunks of up to 10240 bytes; each is pushed as a byte array and posted as event 9.
    byte[] buffer = new byte[10240];
    
    for (;;) {
      if (cancelled) {
        return;
      }

      length = -1;
      // An EOFException leaves length at -1, which counts the same as a normal end of stream.
      try {
        length = inputStream.read(buffer);
      } catch (EOFException e) {
        // length stays -1 and is reported as end of stream
      }
      
      LogicalDocument.scheduler.lock();
      if (cancelled) {
        LogicalDocument.scheduler.unlock();
        return;
      }

      // End of stream posts event 10 once and stops the loop.
      if (length <= 0) {
        this.signal(10);
        return;
      }

      LogicalDocument.vm.apush(LogicalDocument.vm.wrapNativeByteArrayData(buffer, 0, length));
      this.signal(9);
    }
  }

  @Override
  public final void parseResponse(DataInputStream responseStream)
    throws IOException {
    java.util.Stack contentTypes;
    int headerCount;
    boolean finished;

    if (this.responseType != -1) {
        // The first byte must be 1; anything else is reported as an encoding error.
        if (responseStream.readByte() != 1) {
          this.onError(0, "Unsupported encoding");
          return;
        }

        this.readHeader(responseStream);
        if (!this.cancelled) {
          // One byte between header and body is read and discarded.
          responseStream.read();
          this.readBody(responseStream);
          return;
        }
        return;
    }

    // Holds the content types of open parts: entry 2 pushes one and entry 4 pops the most recent,
    // so each 4 must follow an unmatched 2.
    contentTypes = new java.util.Stack();
    if (responseStream.readByte() != 1) {
      this.onError(0, "Unsupported encoding");
      return;
    }
    readHeader(responseStream);
    if (cancelled) {
      return;
    }
    finished = false;
    do {
      String contentType;
      String[] headers;
      // The entry payload is read before the lock is taken, so blocking reads happen unlocked.
      byte entryType = responseStream.readByte();
      
      switch (entryType) {
        case 2:
          contentType = responseStream.readUTF();
          headers = null;
          // Pair count times two strings, so 2 pairs read 4 strings; a count of 0 leaves headers
          // null.
          headerCount = responseStream.readShort() << 1;
          if (headerCount > 0) {
            headers = new String[headerCount];
            for (int i = 0; i < headers.length; i++) {
              headers[i] = responseStream.readUTF();
            }
          }
          break;
          
        case 3:
        // Entries 3 and 6 carry only a string; 1, 4, 5 and unknown types carry no payload.
        case 6:
          contentType = responseStream.readUTF();
          headers = null;
          break;
          
        default:
          contentType = null;
          headers = null;
          break;
      }

      LogicalDocument.scheduler.lock();
      if (cancelled) {
        LogicalDocument.scheduler.unlock();
        return;
      }

      // Entry 1 posts 27, 2 posts 28, 3 posts 29, 4 posts 30 and 5 posts 31; 6 and unknown types
      // post 32 with a string and 0 like onError; 5, 6 and unknown types end the loop.
      switch (entryType) {
        case 1:
          this.signal(27);
          break;

        case 3:
          LogicalDocument.vm.apush(LogicalDocument.vm.newString(contentType));
          this.signal(29);
          break;
          
        case 6:
          LogicalDocument.vm.apush(LogicalDocument.vm.newString(contentType));
          LogicalDocument.vm.ipush(0);
          this.signal(32);
          finished = true;
          break;
          
        case 2:
          contentTypes.push(contentType);
          LogicalDocument.vm.apush(LogicalDocument.vm.newString(contentType));
          headerCount = 0;
          if (headers != null) {
            LogicalDocument.vm.allocateNativeArrayData(headers.length);
            for (int i = 0; i < headers.length; i++) {
              LogicalDocument.vm.appendNativeArrayString(headers[i]);
            }

            // headerCount now holds the native array reference pushed below, or 0 when there were
            // no headers.
            headerCount = LogicalDocument.vm.wrapNativeArrayData();
          }
          LogicalDocument.vm.apush(headerCount);
          this.signal(28);
          break;
          
        case 4:
          LogicalDocument.vm.apush(LogicalDocument.vm.newString(
            (String) contentTypes.pop()));
          this.signal(30);
          break;
          
        case 5:
          this.signal(31);
          finished = true;
          break;
        
        default:
          LogicalDocument.vm.apush(
            LogicalDocument.vm.newString("Protocol error (" + entryType + ")"));
          LogicalDocument.vm.ipush(0);
          this.signal(32);
          finished = true;
          break;
      }
    } while (!cancelled && !finished);
  }

}
