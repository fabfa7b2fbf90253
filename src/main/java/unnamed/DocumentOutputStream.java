/*
 * Collects bytes for a document in memory and stores them in one write when closed. create()
 * builds the stream around an in-memory buffer wrapped by a DataOutputStream, and each write or
 * writeX call goes through that wrapper. close() resolves the store namespace and qualified name
 * from the document id, writes the buffered bytes, then drops all state.
 */
package unnamed;

import com.opera.mini.generic.LogicalDocument;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class DocumentOutputStream
  extends OutputStream {

  public ByteArrayBuffer buffer;
  private int documentId;
  private String name;
  public DataOutputStream out;

  /**
   * Each write method needs buffer and out, which only this factory sets.
   */
  public final static DocumentOutputStream create(int documentId,
                                                            String name)
    throws IOException {

    DocumentOutputStream docStream = new DocumentOutputStream();
    docStream.buffer = new ByteArrayBuffer();
    docStream.out = new DataOutputStream(docStream.buffer);
    docStream.name = name;
    docStream.documentId = documentId;

    return docStream;
  }

  public final void writeByte(int value)
    throws IOException {
    this.out.writeByte(value);
  }

  public final void writeLong(long value)
    throws IOException {
    this.out.writeLong(value);
  }

  public final void writeShort(int value)
    throws IOException {
    this.out.writeShort(value);
  }

  public final void writeInt(int value)
    throws IOException {
    this.out.writeInt(value);
  }

  @Override
  public final void close()
    throws IOException {

    try {
      String namespace = LogicalDocument.storeNameFor(this.documentId);
      // The qualified name replaces the plain one, so the stored key depends on both id and name.
      this.name = LogicalDocument.qualifyName(this.documentId, this.name);

      // Passes 0 and size() so only the bytes written so far are stored.
      LogicalDocument.store.write(namespace, this.name, this.buffer.getBuffer(),
        0, this.buffer.size());
    } finally {
      // The finally releases the streams even if the store write fails; afterwards every field is
      // cleared, so any later write or close on this stream fails.
      out.close();
      this.buffer.close();
      this.out = null;
      this.buffer = null;
      this.name = null;
      this.documentId = 0;
    }
  }

  @Override
  public final void flush()
    throws IOException {
    this.out.flush();
  }

  @Override
  public final void write(int value)
    throws IOException {
    this.out.write(value);
  }

  @Override
  public final void write(byte[] b)
    throws IOException {
    this.out.write(b);
  }

  @Override
  public final void write(byte[] b, int off, int len)
    throws IOException {
    this.out.write(b, off, len);
  }

}
