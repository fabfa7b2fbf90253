/*
 * Decodes one record from a DataInput, with the field layout picked by kind, which each
 * constructor fixes. read() fills the fields and returns the record's absolute offset, adding base
 * to stored relative offsets. getOffset() and getType() then report the decoded position and a
 * type code through the MultiTouchAdapter overrides; kind 1 reports offset -1.
 */
package unnamed;

import com.opera.mini.android.MultiTouchAdapter;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads one entry whose layout depends on kind: 1, 2, 3, or any other value for an entry
 * list.
 */
public final class TouchDataReader
  extends MultiTouchAdapter {

  public byte[] data;
  public int[] entries;
  public int offset;
  public boolean enabled;
  public byte variant;
  public boolean sequential;
  public byte subtype;
  public int position;
  public int size;
  public int kind;

  public TouchDataReader() {
    super(0, 0);
    // Kind -1 selects the entry-list layout in read().
    this.kind = -1;
    this.variant = 0;
    this.subtype = 0;
  }

  public TouchDataReader(int position) {
    super(0, 0);
    this.kind = 1;
    this.offset = -1;
  }

  public TouchDataReader(int position, byte variant,
                         boolean sequential, byte subtype, int size) {
    super(0, 0);
    this.kind = 3;
    this.position = position;
    this.variant = variant;
    this.sequential = sequential;
    this.subtype = subtype;
    this.size = size;
  }

  public TouchDataReader(int first, int second) {
    super(0, 0);
    this.kind = 2;
    this.offset = -1;
    // Starts with -1 in offset, size and position until read() fills them.
    this.size = -1;
    this.position = -1;
  }

  public TouchDataReader(int type, int first, int size) {
    super(0, 0);
    this.kind = 3;
    this.position = -1;
    this.subtype = 0;
    this.variant = 0;
  }

  @Override
  public final int getOffset() {
    int offset;

    // Kind 1 reports -1 even after read() has stored an offset; kind 2 uses offset and kind 3 uses
    // position.
    switch (this.kind) {
      case 1:
        offset = -1;
        break;

      case 2:
        offset = this.offset;
        break;

      case 3:
        offset = this.position;
        break;

      default:
        offset = -1;
        break;
    }

    return offset;
  }

  @Override
  public final byte getType() {
    // Maps kind 3 to 2, 2 to 1, 1 to 0, and anything else to 4.
    return (byte) (this.kind != 3 ?
      (this.kind != 2 ?
        (this.kind != 1 ? 4 : 0) : 1) : 2);
  }

  @Override
  public final int read(DataInput in, int base)
    throws IOException {
    int offset = 0;

    switch (this.kind) {
      case 1:
        // Kind 1 keeps the raw int without adding base, then four data bytes, and read() returns
        // 0.
        this.offset = in.readInt();
        this.data = new byte[4];
        in.readFully(this.data);
        break;

      case 2:
        this.offset = in.readInt() + base;
        this.size = in.readUnsignedShort();
        this.position = in.readUnsignedShort();
        // The array is as long as the larger of the two shorts; size 10 and position 16 read 16
        // bytes.
        this.data = new byte[this.size > this.position ?
          this.size : this.position];
        in.readFully(this.data);
        offset = this.offset;
        break;

      case 3:
        this.position = in.readInt() + base;
        // Bits 0-2 give variant, bit 3 clear means sequential, bits 4-6 give subtype; 43 gives
        // variant 3, sequential false, subtype 2.
        int flags = in.readUnsignedByte();
        this.variant = (byte) (flags & 7);
        this.sequential = (flags & 8) == 0;
        this.subtype = (byte) ((flags & 112) >> 4);
        // For this kind read() takes no data bytes; only the size is read.
        this.size = in.readInt();
        offset = this.position;
        break;

      default:
        // Here subtype and variant swap bit places compared to kind 3; bit 3 clear sets enabled
        // and bit 7 clear sets sequential.
        flags = in.readUnsignedByte();
        this.subtype = (byte) (flags & 7);
        this.enabled = (flags & 8) == 0;
        this.variant = (byte) ((flags & 112) >> 4);
        this.sequential = (flags & 128) == 0;
        // Stored raw, without adding base.
        this.offset = in.readInt();
        int count = in.readShort();
        // At least one entry is required, since entries[0] is what read() returns.
        if (count <= 0) {
          throw new IOException("Invalid entry count: " + count);
        }
        this.entries = new int[count];
        // Entries are delta-coded: the first is relative to base and each next one to the one
        // before; base 100 with 5, 3, 4 gives 105, 108, 112.
        this.entries[0] = in.readInt() + base;

        for (int i = 1; i < this.entries.length; i++) {
          this.entries[i] = in.readInt() + this.entries[i - 1];
        }

        offset = this.entries[0];
    }

    return offset;
  }
}
