/*
 * Holds one page in a compact binary form and serves it to the VM. load streams the bytes in,
 * reusing ranges from a parent document, while parseHeader and parseElements index the link list,
 * content blocks and hit areas. paint walks the element stream to draw boxes, inputs, images and
 * text. Most readers share one cursor, pos, with the bounds scratch fields nx, ny, nw and nh, so
 * several methods save and restore them. Content blocks map source y to painted y and may be
 * collapsed, which hides their elements; images decode lazily into cacheDoc slots, possibly
 * borrowed from a parent's cache.
 */
package com.opera.mini.generic;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.IOUtils;
import com.opera.mini.android.AndroidNativeImage;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Connection;
import unnamed.DocumentLoadException;
import unnamed.ValueCache;

public class Document {

	/**
	 * Static scratch buffer for decoded text and input values; callers switch to a new array when
	 * the content is longer than 512 chars.
	 */
	private static final char[] tempChars = new char[512];
	/**
	 * Static LogicalDocument used as the shared paint and decode queue: paint brackets its work
	 * with beginPaint and endPaint, several methods attach this document to it, and loadReadyImage
	 * queues decodes through it.
	 */
	private static final LogicalDocument paintQueue = new LogicalDocument(0,0,0,0,0,0);

	/**
	 * One-element out-parameter for synchronous decodes; whatever the decoder leaves in slot 0 is
	 * handed to storeImage and then cleared.
	 */
	public static ImageAdapter[] imageCache = new ImageAdapter[1];
	/**
	 * Memory estimates filled by loadReadyImage: [0] the scaled result, [1] the full-size image,
	 * [2] the peak needed while decoding.
	 */
	private static int[] sizeBuffer = new int[3];

	/**
	 * Out-parameter for background decodes in decodePendingImage, kept apart from imageCache so
	 * the two paths use separate slots.
	 */
	public static ImageAdapter[] imageCacheAsync = new ImageAdapter[1];

	private boolean useFullImages;
	public int hintMode;
	public byte colorMode;
	private boolean fixedWidth;
	private boolean autoScale;
	private int lastPaintWidth;
	private boolean scaleLocked;
	/**
	 * Accumulated invalidated area in painted coordinates; dirtyW greater than zero means
	 * non-empty, and the push methods empty it by zeroing dirtyW only.
	 */
	private int dirtyX, dirtyY, dirtyW, dirtyH;
	public boolean compactMode;
	private boolean hasDirtyBlocks;
	/**
	 * Offset of the first link record; 0 means the page has no link list, which createLinkDocument
	 * and beginRectSearch check.
	 */
	private int linkListStart;
	private int linkListEnd;
	/**
	 * Four ints per hit area: x, source y, width and height; y is converted with toContentY on
	 * every use, so collapsing a block moves or hides its areas.
	 */
	private int[] hitAreas;
	private int entryPos;
	private String userFieldName;
	private String passwordFieldName;
	private int lastX;
	private int lastY;
	private int footerOffset;
	public int documentHeight;
	public int activeIndex;
	private boolean loadedFlag;
	/**
	 * Resume point for fillNativeRects; -1 means the scan is finished or there is nothing to scan.
	 */
	private int rectSearchPos;
	private int rectX, rectY, rectW, rectH;
	private String selectedValues;
	private int entryCount;
	/**
	 * Non-null while a text search is active; openForm compares against it to step through
	 * matches.
	 */
	private LogicalDocument searchResult;
	public int bannerHeight;
	public int[] viewport;
	// Six ints per block: source y, height, first entry, current entry, flags, painted y
	private int[] contentBlocks;
	/**
	 * Visible rectangle in painted coordinates, set by setViewport; image slots and invalidations
	 * outside it are ignored.
	 */
	public int dirtyScreenX, dirtyScreenY, dirtyScreenW, dirtyScreenH;
	private byte[] data;
	/**
	 * Bytes of data received so far; equals data.length once loading has finished, and the parsers
	 * stay behind it while streaming.
	 */
	private int dataRead;
	public int heightHint;
	/**
	 * Offset of the first element; stays 0 until the header has been parsed, which load uses to
	 * parse the header only once.
	 */
	private int headerSize;
	private int height;
	public int pageIndex;
	private int imageDataStart;
	public boolean readOnly;
	public int headerWord;
	/**
	 * Byte gap under which two element ranges are merged into one, both when parseElements builds
	 * ranges and when paintRange joins them.
	 */
	private int mergeGaps;
	private int nh;
	private int numContentBlocks;
	private int nw;
	private int nx;
	private int ny;
	public int memoryHint;
	private int paintWidth;
	private int pos;
	private String baseUrl;
	private String urlPrefix;
	/**
	 * Offset of the url prefix string, which wrapLinkUrl reads directly to build absolute urls.
	 */
	private int headerEnd;
	private int bodyStart;
	private byte[] rawBytes;
	private boolean pendingEvent;
	private int version;
	private int docWidth;
	private int width;
	private int contentHeight;
	private int viewWidth;
	private int viewHeight;
	public int baseFlags = 1;
	/**
	 * Values supplied by trimCache, keyed by field name or by "0" and "1" for the user and
	 * password fields; paintInputNode moves each into the form when its field is drawn.
	 */
	private Hashtable pendingValues = new Hashtable<>();
	/**
	 * Field names listed by load record 87; such fields never receive pending values.
	 */
	private Vector excludedFields = new Vector<>();
	/**
	 * Image cache; its slots hold six ints each: key, data offset, x with marker bits in the top
	 * two bits, source y, packed width and height, and packed declared image width and height.
	 */
	private LogicalDocument cacheDoc = new LogicalDocument(0, 0, 0, 0, 0, 0, 0, 0);
	/**
	 * Cleared after a second failed synchronous decode; while false, decodeImage passes no
	 * out-parameter and loadReadyImage queues nothing in the background.
	 */
	private boolean useCache = true;
	public Document parent;
	public LogicalDocument formDocument;
	public final LogicalDocument logical;
	public final boolean primary;
	public int generation;

	/**
	 * When a parent is given, its image cache becomes formDocument so decodes can borrow already
	 * decoded images; a generation mismatch makes the parent drop all of its images.
	 */
	public Document(LogicalDocument logical, Document parent, boolean primary) {
		if (parent != null) {
			this.parent = parent;
			formDocument = parent.cacheDoc;
		}
		this.logical = logical;
		this.primary = primary;
		generation = logical.getGeneration();
		if (parent != null && generation != parent.generation) {
			parent.setUpdating(true);
		}
	}

	/**
	 * Finds what lies under point (px, py) by scanning link records between linkListStart and
	 * linkListEnd. Each record is a type byte, a rect count, 10-byte rects, a 16-bit payload
	 * length with payload, then children; only the first rect of a record containing the point
	 * counts. A hit image (73) or text (83) record wins over any link: href and imageUrl are then
	 * dropped. With no link list an empty result is returned, and the cursor is left where the
	 * scan ended.
	 */
	public final synchronized LogicalDocument createLinkDocument(int px, int py) {
		if (linkListStart==0) {
			return new LogicalDocument(this, px, py, null, null, null, 0);
		}
		pos = linkListStart;
		int textPos = 0;
		int imagePos = 0;
		String altText = null;
		String imageUrl = null;
		String href = null;
		while (pos<=linkListEnd) {
			final int recordStart = pos;
			final int recordType = readByte();
			int n = readByte();
			while (n>0) {
				readRect();
				// Rect y values are source coordinates; a rect in a collapsed block maps to -1 and
				// is treated as a miss.
				ny = toContentY(ny);
				if (ny<0||!AndroidNativeImage.intersects(px,py,1,1,nx,ny,nw,nh)) {
					--n;
					continue;
				}
				// Skips the remaining rects so pos lands on the payload; p remembers that spot so
				// the cursor can be rewound after the case reads from it.
				pos += (n-1)*10;
				final int p = pos;
				switch (recordType) {
					case 73:
						if (0==imagePos) {
							imagePos = recordStart;
						}
					break;
					case 76:
						if (null==href) {
							href = nurl();
						}
					break;
					case 78:
						if (null==href) {
							// Named anchors skip seven payload bytes before their name and become
							// baseUrl plus "#" and that name.
							pos += 7;
							href = baseUrl + "#" + nstr();
						}
					break;
					case 83:
						if (0==textPos) {
							textPos = recordStart;
						}
					break;
					case 105: {
						// Keeps the first URL found and takes alt text from the first attribute of
						// type 116; other attributes are skipped by their 16-bit length.
						imageUrl = imageUrl == null ? nurl() : imageUrl;
						int n2 = readByte();
						while (n2>0&&null==altText) {
							if (readByte()==116) {
								altText = nstr();
								--n2;
								continue;
							}
							pos = readUint16() + pos;
							--n2;
						}
					break;
					}
					default:
					break;
				}
				// Rewinds to the payload start so the length read below skips the whole payload,
				// no matter how much the case consumed.
				pos = p;
				break;
			}
			pos = readUint16() + pos;
			skipChildren();
		}
		// A hit image or text record suppresses the link and image url; only its start offset, in
		// imagePos, is passed on.
		if (imagePos != 0 || textPos != 0) {
			imageUrl = null;
			href = null;
		}
		return new LogicalDocument(this, px, py, href, imageUrl, altText, imagePos);
	}

	/**
	 * True releases every image and marks each freed slot for synchronous redecoding; false only
	 * trims the cache with updateImageCache(true).
	 */
	public final void setUpdating(boolean b) {
		synchronized (this) {
			if (b) {
				releaseAllImages();
			} else {
				updateImageCache(true);
			}
		}
	}

	/**
	 * In full-image mode, slots whose full image lies outside the viewport are released with both
	 * flags set, and every other slot with the last flag cleared. In scaled mode, a scaled image
	 * outside the viewport is released, and otherwise a full image is released only when
	 * keepFullImages is false. Slot i starts at b = i * 6 in slots.
	 */
	private void updateImageCache(boolean keepFullImages) {
		int b = 0;
		for (int i=0; i<cacheDoc.slotCount; ++i, b+=6) {
			if (useFullImages) {
				if (cacheDoc.fullImages[i]!=null && !isSlotVisible(b)) {
					cacheDoc.releaseImage(i, true, true);
				} else {
					cacheDoc.releaseImage(i, true, false);
				}
			} else {
				if (cacheDoc.scaledImages[i]!=null && !isSlotVisible(b)) {
					cacheDoc.releaseImage(i, true, true);
				} else if (!keepFullImages && cacheDoc.fullImages[i]!=null) {
					cacheDoc.releaseImage(i, false, true);
				}
			}
		}
	}

	/**
	 * Bit 31 of slots[b+2] marks the slot so loadReadyImage no longer queues it and
	 * getOrDecodeImage decodes it synchronously at the next paint.
	 */
	private void releaseAllImages() {
		int b = 0;
		for (int i=0; i<cacheDoc.slotCount; ++i, b+=6) {
			if (null!=cacheDoc.fullImages[i] || null!=cacheDoc.scaledImages[i]) {
				cacheDoc.slots[b + 2] |= 0x80000000;
				cacheDoc.releaseImage(i, true, true);
			}
		}
	}

	/**
	 * Reads a stored page by url and retries up to five times when the read throws. Each retry
	 * frees VM and document memory; the first also trims the parent's cache, and later ones post
	 * event 53 with the retry number. A missing file, a first byte other than 16 or any parse
	 * error sets state 7. On success the header and all elements are parsed at once, event 59 is
	 * posted when a footer exists, and state 5 is set. loadedFlag keeps parseHeader from changing
	 * the global documentFlag.
	 */
	public final void loadData(final String url) {
		loadedFlag = true;
		for (int r = 0; r<=4; ++r) {
			try {
				data = LogicalDocument.storage.loadFile(url);
				if (data==null) {
					clearNativeState();
					LogicalDocument.vm.postGlobalEvent(7);
					logical.setState(7);
					return;
				}
				break;
			} catch (final Throwable t) {
				LogicalDocument.vm.releaseMemory();
				logical.memory.freeMemory(r>1);
				if (0==r) {
					if (null!=parent) {
						parent.setUpdating(false);
					}
					LogicalDocument.vm.recoverMemory();
				} else {
					LogicalDocument.vm.ipush(r-1);
					LogicalDocument.vm.postGlobalEvent(53);
				}
			}
		}
		if (data==null) {
			logical.setState(7);
			return;
		}
		try {
			if (readUnsignedByteAt(0)!=16) {
				logical.setState(7);
				return;
			}
			// The whole file is present, so dataRead is set to the full length; parseElements
			// relies on that to parse up to the end.
			dataRead = data.length;
			parseHeader();
			pushState();
			parseElements(headerSize);
			if (footerOffset!=0) {
				logical.prepareCall();
				LogicalDocument.vm.postEvent(getLogicalId(), 59);
			}
			flushPendingEvent();
			logical.setState(5);
		} catch (final Throwable t) {
			logical.setState(7);
		}
	}

	/**
	 * Stores the file name and its size, cast to int, under url; paintInputNode looks these
	 * entries up by an input's field name.
	 */
	public final void addNamedImage(final String name, final String url) {
		if (logical.attachments==null) {
			logical.attachments = new Hashtable<>();
		}
		long size = LogicalDocument.storage.fileSize(name);
		logical.attachments.put(url, new Object[]{name, new Integer((int)size)});
	}

	/**
	 * Returns the byte length of a 16-bit length-prefixed UTF-8 string, prefix included, or -1
	 * when fewer than two bytes remain, the length overruns len or isValidUtf8 fails. Example:
	 * prefix 3 with 5 bytes left returns 5.
	 */
	private static int checkStringEntry(final byte[] a, final int pos, final int len) {
		if (len<2) {
			return -1;
		}
		int i = LogicalDocument.readUint16(a, pos);
		if (i+2>len) {
			return -1;
		}
		if (!AndroidNativeImage.isValidUtf8(a, pos+2, i)) {
			return -1;
		}
		i += 2;
		return i;
	}

	/**
	 * Validates a resource blob before it reaches the VM. Type 0 is a count byte followed by that
	 * many groups of four prefixed strings, the second non-empty; types 2 and 18 go to
	 * checkFormData; every other type, 3 to 5 included, is rejected. Any exception, such as
	 * reading past the array, also gives false, and the entries must end exactly at len.
	 */
	public static boolean isValidEntry(final int type, final byte[] a, final int len) {
		try {
			switch (type) {
				case 0:
					if (0==len) {
						return false;
					}
					int p = 0;
					final int n = a[p] & 0xff;
					++p;
					for (int i = 0; i<n; ++i) {
						final int m1 = readUtf8Length(a, p, len - p);
						if (m1<0) {
							return false;
						}
						p += m1;
						final int m2 = readUtf8Length(a, p, len - p);
						// A result of exactly 2 is an empty string, so this rejects empty strings
						// as well as invalid ones.
						if (m2<=2) {
							return false;
						}
						p += m2;
						final int m3 = checkStringEntry(a, p, len - p);
						if (m3<0) {
							return false;
						}
						p += m3;
						final int m4 = checkStringEntry(a, p, len - p);
						if (m4<0) {
							return false;
						}
						p += m4;
					}
					return p==len;
				case 18:
					return checkFormData(a, len, true);
				case 2:
					return checkFormData(a, len, false);
				case 3:
				case 4:
				case 5:
					return false;
			}
		} catch (final Throwable t) {
			return false;
		}
		return false;
	}

	/**
	 * Each of the n items is two prefixed strings, the second non-empty, then a flag byte, a third
	 * string only when the flag is non-zero, and with newItems a fourth string. The data must end
	 * exactly after the last item. Example: n 1, strings of 1 and 2 bytes, flag 0 and no newItems
	 * give 1+3+4+1 = 9 bytes.
	 */
	private static boolean checkFormData(final byte[] a, final int len, final boolean newItems) {
		if (0==len) {
			return false;
		}
		int p = 0;
		final int n = a[p] & 0xff;
		++p;
		for (int i = 0; i<n; ++i) {
			final int m1 = readUtf8Length(a, p, len - p);
			if (m1<0) {
				return false;
			}
			p += m1;
			final int m2 = readUtf8Length(a, p, len - p);
			if (m2<=2) {
				return false;
			}
			p += m2;
			// Guards the flag byte read below against running past len.
			if (p==len) {
				return false;
			}
			final int v = a[p];
			++p;
			if (0!=v) {
				final int m3 = checkStringEntry(a, p, len - p);
				if (m3<0) {
					return false;
				}
				p += m3;
			}
			if (newItems) {
				final int m4 = readUtf8Length(a, p, len - p);
				if (m4<0) return false;
				p += m4;
			}
		}
		return p==len;
	}

	/**
	 * Runs a text search over the page. Repeating the current search text steps to the next match,
	 * wrapping to 0, and returns 2 on wrap or 1 otherwise. New text clears the old search,
	 * normalises it and searches from headerSize, returning 1 when anything matched. 0 means no
	 * match, and o, when given, receives the current match's box.
	 */
	public final synchronized int openForm(final String id, final int distance, final int[] o) {
		if (id.equals(logical.searchText) && searchResult!=null) {
			if (!searchResult.hasMatches()) {
				return 0;
			}
			// Example: with 3 matches and currentMatch 2, the call sets it to 0 and returns 2.
			logical.currentMatch = logical.currentMatch<(searchResult.getMatchCount()-1) ? logical.currentMatch+1 : 0;
			if (o!=null) {
				computeFormBounds(o);
			}
			return logical.currentMatch != 0 ? 1 : 2;
		}
		if (searchResult!=null) {
			clearForm();
		}
		logical.searchText = id;
		searchResult = new LogicalDocument(0,0,0,0);
		// Arabic presentation forms are mapped back to their base letters
		final StringBuffer buffer = new StringBuffer(id);
		for (int i = 0; i < buffer.length(); i++) {
			final char c = buffer.charAt(i);
			if ('\ufe80' <= c && c < '\ufef5') {
				buffer.setCharAt(i, (char) ((AndroidNativeImage.arabicForms[c - 65152] & 0xff) + 1536));
			} else if ('\ufef5' <= c && c <= '\ufefc') {
				buffer.setCharAt(i, '\u0644');
				i++;
				buffer.insert(i, (char) ((AndroidNativeImage.lamAlefForms[c - 65269] & 0xff) + 1536));
			}
		}
		searchResult.search(this, headerSize, buffer.toString());
		if (!searchResult.hasMatches()) {
			return 0;
		}
		// A fresh search keeps an existing match index and only starts at 0 when none was set.
		if (logical.currentMatch ==-1) {
			logical.currentMatch = 0;
		}
		if (o!=null) {
			computeFormBounds(o);
		}
		return 1;
	}

	public final synchronized void clearForm() {
		searchResult = null;
		logical.searchText = null;
		logical.currentMatch = -1;
	}

	/**
	 * Builds and pushes a VM array of alternating names and values: "x" and "y" with y converted
	 * back to source y, then, for a tag 83 record at ptr, its name and the value of its first
	 * attribute of type 116 (empty otherwise), then every stored form value whose name does not
	 * start with "o:". The capacity of size*2 + 6 covers the four coordinate strings and that
	 * optional pair.
	 */
	public final synchronized void sendFormFields(final int contentY, final int x, final int ptr) {
		LogicalDocument.vm.allocateNativeArrayData(logical.formValues.size() * 2 + 6);
		LogicalDocument.vm.addNativeArrayString("x");
		LogicalDocument.vm.addNativeArrayString(String.valueOf(x));
		LogicalDocument.vm.addNativeArrayString("y");
		LogicalDocument.vm.addNativeArrayString(String.valueOf(toScreenYFromBlock(contentY)));
		if (readUnsignedByteAt(ptr)==83) {
			pos = ptr + 2 + data[ptr + 1] * 10;
			final String nodeName = AndroidNativeImage.encodeFormString(nstr());
			LogicalDocument.vm.addNativeArrayString(nodeName);
			int value = LogicalDocument.vm.emptyString();
			for (int i = readByte(); i>0; --i) {
				if (readByte()==116) {
					value = LogicalDocument.vm.wrapString(AndroidNativeImage.encodeFormString(nstr()));
					break;
				}
				pos += readUint16();
			}
			LogicalDocument.vm.nativeArrayDataAdd(value);
		}
		final Enumeration e = logical.formValues.keys();
		while (e.hasMoreElements()) {
			final String name = (String) e.nextElement();
			if (!name.startsWith("o:")) {
				LogicalDocument.vm.addNativeArrayString(AndroidNativeImage.encodeFormString(name));
				LogicalDocument.vm.addNativeArrayString(AndroidNativeImage.encodeFormString(logical.formValues.get(name).toString()));
			}
		}
		LogicalDocument.vm.apush(LogicalDocument.vm.wrapNativeArrayData());
	}

	/**
	 * Pushes document width, content height, body string, base url, raw header bytes and the
	 * footer and read-only flags, then posts event 57; logicalDoc true prepares the call context
	 * first.
	 */
	public final void sendState(final boolean logicalDoc) {
		if (logicalDoc) {
			logical.prepareCall();
		}
		LogicalDocument.vm.ipush(docWidth);
		LogicalDocument.vm.ipush(contentHeight);
		LogicalDocument.vm.apush(readStringAt(bodyStart));
		LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(baseUrl));
		LogicalDocument.vm.apush(LogicalDocument.vm.wrapByteArray(rawBytes));
		LogicalDocument.vm.ipush(footerOffset!=0 ? 1 :0);
		LogicalDocument.vm.ipush(readOnly ?1:0);
		LogicalDocument.vm.postEvent(getLogicalId(), 57);
	}

	public final void pushState() {
		sendState(true);
	}

	/**
	 * Converts a screen distance back to content units using the last paint width.
	 */
	private int scaleToContent(final int a) {
		return width * a / paintWidth;
	}

	private int scaleByWidth(final int x, final int paintW) {
		return width * x / paintW;
	}

	/**
	 * Maps content x to device pixels with the same rounding as toScreenX but at the screen width.
	 */
	private int scaleToDevice(final int a) {
		return ((a + 1) * logical.screenWidth - 1) / width;
	}

	/**
	 * Writes the current match's box into o as x, y, width and height: x is the smallest sum of
	 * entries 3 and 7, width the sum of entries 5, and y and height come from the last rect, with
	 * y converted by toContentY.
	 */
	public final void computeFormBounds(final int[] o) {
		final int[][] blocks = searchResult.getMatchRects(logical.currentMatch);
		for (int i = 0; i<blocks.length; ++i) {
			final int[] block = blocks[i];
			if (0==i) {
				o[0] = block[3] + block[7];
				o[2] = block[5];
			} else {
				o[0] = Math.min(o[0], block[3] + block[7]);
				o[2] += block[5];
			}
			o[1] = toContentY(block[4] + block[8]);
			o[3] = block[6];
		}
	}

	/**
	 * Binary search over blocks sorted by column orderIndex (0 for source y, 5 for painted y),
	 * with column 1 as height. Example: starts 0, 100 and 250 with heights 100, 150 and 50 and a
	 * of 120 return 1. A value outside every block throws, as does any search while
	 * numContentBlocks is 0.
	 */
	private synchronized int findContentBlock(final int a, final int orderIndex) {
		int start = 0;
		int n = numContentBlocks-1;
		while (start<=n) {
			final int mid = (start + n)>>1;
			if (contentBlocks[mid * 6 + orderIndex]>a) {
				n = mid - 1;
			} else if (contentBlocks[mid * 6 + orderIndex] + contentBlocks[mid * 6 + 1]>a) {
				return mid;
			} else {
				start = mid + 1;
			}
		}
		throw new RuntimeException("Error in findContentBlock.");
	}

	/**
	 * Recomputes painted y for every block: only blocks with flag bit 0 set take space, so a
	 * collapsed block gets the painted y of the next shown one. bannerHeight sums shown blocks
	 * lacking flag bit 1. Example: heights 100, 50 and 200 with the middle one collapsed give
	 * painted starts 0, 100 and 100 and contentHeight 300.
	 */
	private void layoutContentBlocks() {
		bannerHeight = 0;
		int lastDrawn = 0;
		for (int i = 0; i<numContentBlocks; ++i) {
			contentBlocks[i * 6 + 5] = lastDrawn;
			if ((contentBlocks[i * 6 + 4]& 1)!=0) {
				final int flags = contentBlocks[i * 6 + 4];
				lastDrawn += contentBlocks[i * 6 + 1];
				if ((flags& 2)==0) {
					bannerHeight += contentBlocks[i * 6 + 1];
				}
			}
		}
		contentHeight = lastDrawn;
		height = Math.max(contentHeight, viewHeight);
	}

	/**
	 * Width and height never drop below the view size, so a narrow page is laid out at least
	 * view-wide.
	 */
	public final synchronized void setSize(final int w, final int h) {
		viewWidth = w;
		viewHeight = h;
		final int nw = Math.max(viewWidth, docWidth);
		final int nh = Math.max(viewHeight, contentHeight);
		if (nw!=width || nh!=height) {
			width = nw;
			height = nh;
		}
	}

	/**
	 * Converts source y to painted y, or -1 when its block is collapsed. Example: a block at
	 * source 250 painted at 100 maps 260 to 110.
	 */
	public final int toContentY(final int orgY) {
		final int cbo = findContentBlock(orgY, 0);
		if ((contentBlocks[cbo * 6 + 4]& 1)==0) {
			return -1;
		}
		return contentBlocks[cbo * 6 + 5]+(orgY - contentBlocks[cbo * 6]);
	}

	/**
	 * Inverse of toContentY: looks up the block by painted start and returns the source y.
	 */
	public final int toScreenYFromBlock(final int contentY) {
		final int cbo = findContentBlock(contentY, 5);
		return contentBlocks[cbo * 6]+contentY - contentBlocks[cbo * 6 + 5];
	}

	/**
	 * Leaves y inside the banner unchanged and scales the rest by width/paintW. Example: banner
	 * 40, width 480 and paintW 240 map 140 to 100*2+40 = 240.
	 */
	private int mapToScreenY(final int origY, final int paintW) {
		if (origY<=bannerHeight) return origY;
		return (origY - bannerHeight)*width/paintW + bannerHeight;
	}

	/**
	 * Converts a screen rectangle at paint width paintW into the painted-space viewport. Without
	 * autoscale, a change of paint width marks the whole viewport dirty and writes it to the VM
	 * object. Entering autoscale with atLeast above 0 locks lastPaintWidth to the smaller of
	 * paintW and atLeast so paint stops adjusting it; atLeast 0 unlocks it.
	 */
	public final synchronized void setViewport(final int x, final int y, final int w, final int h, final int paintW, final boolean autoscale, final int atLeast) {
		dirtyScreenX = scaleByWidth(x, paintW);
		dirtyScreenY = mapToScreenY(y, paintW);
		dirtyScreenW = scaleByWidth(x + w, paintW) - dirtyScreenX;
		dirtyScreenH = mapToScreenY(y + h, paintW) - dirtyScreenY;
		paintQueue.attach(this);
		if (!autoscale) {
			scaleLocked = false;
			if (paintW!=lastPaintWidth) {
				dirtyX = dirtyScreenX;
				dirtyY = dirtyScreenY;
				dirtyW = dirtyScreenW;
				dirtyH = dirtyScreenH;
				pushBlockState();
			}
		} else {
			if (atLeast>0) {
				if (!autoScale) {
					lastPaintWidth = Math.min(paintW, atLeast);
					scaleLocked = true;
				}
			} else {
				scaleLocked = false;
			}
		}
		autoScale = autoscale;
	}

	/**
	 * Pushes the dirty rectangle as four ints and empties it; dirtyX, dirtyY and dirtyH keep stale
	 * values, which invalidate ignores while dirtyW is 0.
	 */
	private synchronized void pushDirtyRegion() {
		LogicalDocument.vm.ipush(dirtyX);
		LogicalDocument.vm.ipush(dirtyY);
		LogicalDocument.vm.ipush(dirtyW);
		LogicalDocument.vm.ipush(dirtyH);
		dirtyW = 0;
	}

	/**
	 * Same as pushDirtyRegion but writes the rectangle into fields 6 to 9 of the document's VM
	 * object.
	 */
	public final void pushBlockState() {
		LogicalDocument.vm.putField(logical.objectRef, 6, dirtyX);
		LogicalDocument.vm.putField(logical.objectRef, 7, dirtyY);
		LogicalDocument.vm.putField(logical.objectRef, 8, dirtyW);
		LogicalDocument.vm.putField(logical.objectRef, 9, dirtyH);
		dirtyW = 0;
	}

	public final synchronized void updateLogical() {
		paintQueue.attach(this);
	}

	/**
	 * Finds the last visible text element (tag 84 without the hidden attribute) that starts before
	 * offset val. Positioned elements store offsets from the previous positioned element, so
	 * positions are summed from headerSize onward. The cursor and nx/ny are saved and restored,
	 * and null means none was found.
	 */
	public final synchronized LogicalDocument subDocumentBefore(final int val) {
		final int p = pos, ox = nx, oy = ny;
		int rx = 0, ry = 0, srx = 0, sry = 0;
		int offset = -1;
		pos = headerSize;
		while (pos<val) {
			final int tp = pos;
			final int tag = readByte();
			switch (tag) {
				case 66:
				case 70:
				case 73:
				case 84:
					readBounds();
					rx += nx;
					ry += ny;
					if (tag==84&&!isHiddenNode(tp)) {
						sry = ry;
						srx = rx;
						offset = tp;
					}
					break;
				default:
					break;
			}
			skipElement(tag);
		}
		// offset starts at -1 and elements lie past the header, so a value above 0 means a match.
		LogicalDocument nld = offset>0 ? new LogicalDocument(this, offset, srx, sry) : null;
		nx = ox;
		ny = oy;
		pos = p;
		return nld;
	}

	/**
	 * Returns the next visible text element after the one at ptr, whose absolute position is (x,
	 * y). Stepping past the tag and its 10 bounds bytes and finishing it with skipElement leaves
	 * findNextTag to sum offsets onward; a hidden match restarts the loop from that element. Null
	 * when the stream ends first.
	 */
	public final synchronized LogicalDocument findDocumentFrom(final int ptr, final int x, final int y) {
		final int p = pos, ox = nx, oy = ny;
		final int[] offsets = {x, y, 0, 0};
		LogicalDocument nld = null;
		int t = ptr;
		while (null==nld && t!=-1) {
			++t;
			pos = t + 10;
			skipElement(84);
			t = findNextTag(pos, offsets);
			if (t!=-1&&!isHiddenNode(t)) {
				nld = new LogicalDocument(this, t, offsets[0], offsets[1]);
			}
		}
		nx = ox;
		ny = oy;
		pos = p;
		return nld;
	}

	/**
	 * Two-stage hit test for point (px, py) in painted coordinates. First a hit area containing
	 * the point, or else the nearest by squared distance, is chosen. Then all positioned elements
	 * are walked with absolute positions summed, and a visible text element containing the point
	 * ends the walk at once. Otherwise the nearest element, by vertical gap first and then
	 * horizontal, wins, but once a candidate overlaps the chosen area only overlapping ones may
	 * replace it.
	 */
	public final synchronized LogicalDocument findDocumentAt(final int px, final int py) {
		final int p = pos, ox = nx, oy = ny;
		int ih; // intersected or closest hit area
		if (hitAreas!=null) {
			ih = 0;
			int closest = -1;
			int cl = Integer.MAX_VALUE;
			while (true) {
				if (ih>=hitAreas.length) {
					ih = closest;
					break;
				}
				final int rx = hitAreas[ih];
				final int ry = toContentY(hitAreas[ih + 1]);
				final int rw = hitAreas[ih + 2];
				final int rh = hitAreas[ih + 3];
				if (AndroidNativeImage.intersects(px, py, 1, 1, rx, ry, rw, rh)) {
					break;
				}
				// clamp pulls the point to the nearest pixel inside the area, so d is 0 only
				// inside. Example: point (10, 50) and an area spanning x 20..29 and y 0..39 give
				// (20, 39) and d = 100 + 121 = 221.
				final int x = AndroidNativeImage.clamp(px, rx, rx + rw - 1);
				final int y = AndroidNativeImage.clamp(py, ry, ry + rh - 1);
				final int d = (px - x) * (px - x) + (py - y) * (py - y);
				if (d<cl) {
					closest = ih;
					cl = d;
				}
				ih += 4;
			}
		} else {
			ih = -1;
		}
		// Without hit areas the filter area is the whole page from (0, 0).
		int hw = width, hh = height;
		int hx, hy;
		if (ih>=0) {
			hx = hitAreas[ih];
			hy = toContentY(hitAreas[ih + 1]);
			hw = hitAreas[ih + 2];
			hh = hitAreas[ih + 3];
		} else {
			hx = 0;
			hy = 0;
		}
		pos = headerSize;
		int mx = 0, my = 0, p2 = -1, ddx = Integer.MAX_VALUE, ddy = Integer.MAX_VALUE;
		int bestX = 0, bestY = 0;
		boolean intersect = false;
		int result;
		while (true) {
			if (pos>=data.length) {
				my = bestY;
				mx = bestX;
				result = p2;
				break;
			}
			result = pos;
			final int tag = readByte();
			switch (tag) {
				case 66:
				case 70:
				case 73:
				case 84:
					readBounds();
					mx += nx;
					my += ny;
				break;
				default:
				break;
			}
			boolean newIntersect = intersect;
			int dx = ddx, dy = ddy;
			int candidate = p2;
			if (tag==84&&!isHiddenNode(result)) {
				final int ly = toContentY(my);
				final int lw = nw;
				final int lh = nh;
				int tdx, tdy;
				if (px<mx) {
					tdx = mx - px;
				} else if (px>=mx + lw) {
					// Gap to the element's edge; example: mx 100, width 20 and px 125 give
					// 125-100-20+1 = 6.
					tdx = px - mx - lw + 1;
				} else {
					tdx = 0;
				}
				if (py<ly) {
					tdy = ly - py;
				} else if (py>=ly + lh) {
					tdy = py - ly - lh + 1;
				} else {
					tdy = 0;
				}
				if (tdx==0&& tdy==0) {
					break;
				}
				final boolean hit = AndroidNativeImage.intersects(hx, hy, hw, hh, mx, ly, lw, lh);
				final boolean nearer = tdy<ddy || (tdy==ddy && tdx<ddx);
				// Before any overlapping candidate, overlap or nearness is enough; after one, both
				// are required.
				if (!intersect&&(hit||nearer) ||
					intersect&&hit&&nearer) {
					bestY = my;
					bestX = mx;
					newIntersect = hit;
					dx = tdx;
					dy = tdy;
					candidate = result;
				}
			}
			skipElement(tag);
			p2 = candidate;
			ddy = dy;
			ddx = dx;
			intersect = newIntersect;
		}
		nx = ox;
		ny = oy;
		pos = p;
		// A direct hit leaves result, mx and my on that element; at the end of data they come from
		// the best candidate, and -1 gives null.
		return result>0 ? new LogicalDocument(this, result, mx, my) : null;
	}

	/**
	 * Returns a VM int array of every hit area meeting rect (x, y, w, h), four ints each with y in
	 * painted coordinates. A counting pass sizes the array exactly before a copying pass; a
	 * non-zero fill reuses an existing array through reuseIntArray. Areas whose converted y is not
	 * positive are left out.
	 */
	public final int findHitArea(final int x, final int y, final int w, final int h, final int fill) {
		if (hitAreas==null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i<hitAreas.length; i += 4) {
			final int ty = toContentY(hitAreas[i + 1]);
			if (ty>0&&AndroidNativeImage.intersects(x, y, w, h, hitAreas[i], ty, hitAreas[i + 2], hitAreas[i + 3])) {
				++count;
			}
		}
		if (fill==0) {
			LogicalDocument.vm.beginIntArray(count<<2);
		} else {
			LogicalDocument.vm.reuseIntArray(count<<2);
		}
		for (int i = 0, o = 0; i<hitAreas.length; i += 4) {
			final int ty = toContentY(hitAreas[i + 1]);
			if (ty>0&&AndroidNativeImage.intersects(x, y, w, h, hitAreas[i], ty, hitAreas[i + 2], hitAreas[i + 3])) {
				BreamVM.intBuffer[o++] = hitAreas[i];
				BreamVM.intBuffer[o++] = ty;
				BreamVM.intBuffer[o++] = hitAreas[i + 2];
				BreamVM.intBuffer[o++] = hitAreas[i + 3];
			}
		}
		return LogicalDocument.vm.endIntArray();
	}

	/**
	 * Starts the resumable scan used by fillNativeRects; -1 means there is no link list and the
	 * scan yields nothing.
	 */
	public final void beginRectSearch(final int x, final int y, final int w, final int h) {
		if (linkListStart == 0) {
			rectSearchPos = -1;
		} else {
			rectSearchPos = linkListStart;
			rectX = x;
			rectY = y;
			rectW = w;
			rectH = h;
		}
	}

	public final int getDataLength() {
		return data.length;
	}

	/**
	 * Walks from val, adding each positioned element's relative offsets into offs so it holds
	 * absolute x and y, and returns the start of the first tag 84, with offs at its position, or
	 * -1 at dataRead. The cursor stays just after that element's bounds.
	 */
	public final int findNextTag(final int val, final int[] offs) {
		pos = val;
		while (pos<dataRead) {
			final int p = pos;
			final int tag = readByte();
			switch (tag) {
				case 66:
				case 70:
				case 73:
				case 84:
					readBounds();
					nx += offs[0];
					ny += offs[1];
					offs[0] = nx;
					offs[1] = ny;
					break;
				default:
					break;
			}
			if (tag==84) {
				return p;
			}
			skipElement(tag);
		}
		return -1;
	}

	/**
	 * Header layout: version byte, 16-bit width, 24-bit content height, an unused 16-bit value, a
	 * length-prefixed body string at bodyStart, a 16-bit length plus raw bytes, the url prefix
	 * string at headerEnd, the base url, a flags byte, headerWord and a 24-bit image data offset.
	 * Elements start at headerSize. Flag bits: 0 readOnly, 1 and 2 baseFlags, 3 the global
	 * documentFlag (skipped for pages read by loadData), 4 compactMode.
	 */
	private void parseHeader() {
		synchronized (this) {
			pos = 0;
			version = readByte();
			docWidth = readUint16();
			contentHeight = readUint24Pos();
			width = Math.max(docWidth, viewWidth);
			height = Math.max(contentHeight, viewHeight);
			readUint16();
			bodyStart = pos;
			// Skips the body string; its length prefix counts only its bytes.
			pos = readUint16() + pos;
			final int rawLength = readUint16();
			if (rawLength > 0) {
				rawBytes = new byte[rawLength];
				System.arraycopy(data, pos, rawBytes, 0, rawLength);
				pos = rawLength + pos;
			}
			headerEnd = pos;
			urlPrefix = nstr();
			baseUrl = nurl();
			final int flags = readByte();
			readOnly = (flags&1)!=0;
			baseFlags = (flags&6)>>>1;
			compactMode = (flags&0x10)!=0;
			if (!loadedFlag) {
				AndroidNativeImage.documentFlag = (flags&8)!=0;
			}
			headerWord = readUint16();
			imageDataStart = readUint24Pos();
			headerSize = pos;
		}
	}

	private static int readUint24At(final byte[] a, final int ofs) {
		return (((a[ofs] & 0xff) << 16) +
				((a[ofs + 1] & 0xff) << 8) +
				(a[ofs + 2] & 0xff));
	}

	public final int readUint24At(final int ofs) {
		return readUint24At(data, ofs);
	}

	/**
	 * Wraps the footer payload as a VM byte array; footerOffset points at a 16-bit size right
	 * before it. Without a footer the parent's is used, and 0 means none at all.
	 */
	public final int getFooterSize() {
		if (footerOffset != 0 && data != null) {
			final int sz = ((data[footerOffset] & 0xff) << 8) |
					(data[footerOffset + 1] & 0xff);
			return LogicalDocument.vm.wrapNativeByteArrayData(data, footerOffset + 2,
					sz);
		} else if (parent != null) {
			return parent.getFooterSize();
		} else {
			return 0;
		}
	}

	/**
	 * Queues at most one image decode per call; only when none was queued does it post the dirty
	 * region as event 61, which empties it. A queued decode leaves the region for a later call.
	 */
	public final void commitInvalidation() {
		if (!loadReadyImage()) {
			if (dirtyW>0) {
				logical.prepareCall();
				pushDirtyRegion();
				LogicalDocument.vm.postEvent(getLogicalId(), 61);
			}
		}
	}

	/**
	 * While images are borrowed from a parent cache, returns that share to this cache's limit and
	 * stops borrowing; the result tells whether anything was dropped.
	 */
	public final boolean dropParentCache() {
		if (formDocument != null) {
			synchronized (this) {
				releaseImages();
			}
			return true;
		}
		return false;
	}

	// Queues the first visible image that still has to be decoded
	private synchronized boolean loadReadyImage() {
		// Candidates lack an image of the currently painted kind, are not marked by bit 31, lie in
		// the viewport and have all their bytes. Slots with no declared size may decode in the
		// background while useCache is on.
		final ImageAdapter[] images = useFullImages ? cacheDoc.fullImages : cacheDoc.scaledImages;
		final int scale = useFullImages ? 256 : getScale256();
		int b = 0;
		for (int i = 0; i<cacheDoc.slotCount; ++i, b+=6) {
			if (images[i] == null && (cacheDoc.slots[b + 2]&0x80000000) == 0
					&& isSlotVisible(b) && hasData(cacheDoc.slots[b + 1])) {
				boolean background = useCache && cacheDoc.slots[b + 5]==0;
				// With a cache limit, a size estimate decides whether the decode can fit; if even
				// the peak cannot be allocated, the slot is marked for synchronous decoding and
				// its area invalidated so a repaint handles it.
				if (cacheDoc.cacheLimit>0) {
					// size estimate
					final int offset = cacheDoc.slots[b + 1];
					int w = cacheDoc.slots[b + 5] >>> 16;
					int h = cacheDoc.slots[b + 5] & 0xffff;
					final int[] sizeBuf = Document.sizeBuffer;
					final byte[] data = this.data;
					int p = offset + 2;
					final int length = LogicalDocument.readUint16(this.data, offset);
					if (w==0) w = -1;
					if (h==0) h = -1;
					final boolean hasSize = w!=-1 && h!=-1;
					// Streams whose first byte is 82, 67 or 88 carry their dimensions in the next
					// bytes, and all three estimates equal the decoded size.
					if (length>=4 && data[p]==82 || data[p]==67 || data[p]==88) {
						if (data[p]==88) {
							sizeBuf[0] = data[p + 1] << 3 | (data[p + 2] >>> 5 & 7) * ((data[p + 2] & 0x1f) << 6)
									| (data[p + 3] >>> 2 & 0x3f) * AndroidNativeImage.bytesPerPixel;
						} else {
							sizeBuf[0] = data[p + 1] * data[p + 2] * AndroidNativeImage.bytesPerPixel;
						}
						sizeBuf[1] = sizeBuf[2] = sizeBuf[0];
						AndroidNativeImage.estimateHeight = 0;
						AndroidNativeImage.estimateWidth = 0;
					} else {
						int srcHeight;
						int srcWidth;
						int subsample;
						// A stream starting with byte -119 holds 32-bit width and height at
						// offsets 16 and 20, and no subsampling is assumed.
						if (length>=23 && data[p]==-119) {
							srcWidth = LogicalDocument.readInt32(data, p + 16);
							p += 20;
							srcHeight = LogicalDocument.readInt32(data, p);
							subsample = 0;
						} else if (data[p]==-1 && data[p + 1]==-40) {
							int q = 2;
							while (true) {
								if (q<length && data[p + q]==-1) {
									q++;
									if (data[p + q]==-1) {
										continue;
									}
									if (data[p + q]!=0) {
										if (data[p + q]!=1 && (data[p + q]<-48 || data[p + q]>-41)) {
											if (data[p + q]!=-64 && data[p + q]!=-62) {
												q++;
												q += LogicalDocument.readUint16(data, p + q);
												continue;
											}
											srcWidth = LogicalDocument.readUint16(data, p + q + 6);
											srcHeight = LogicalDocument.readUint16(data, p + q + 4);
											break;
										}
										q++;
										continue;
									}
								}
								srcHeight = 0;
								srcWidth = 0;
								break;
							}
							// Picks the largest subsampling of 8, 4, 2 or 1 for which
							// 256/subsample stays above ratio. Example: ratio 100 ends at 2
							// because 128 > 100, while ratio 30 keeps 8.
							final int ratio = hasSize && srcWidth>0 ? w * 256 / srcWidth : scale;
							if (!AndroidNativeImage.noSubsampling && ratio<256) {
								for (subsample = 8; 256 / subsample<=ratio; subsample >>= 1) {}
							} else {
								subsample = 0;
							}
						} else {
							subsample = 0;
							srcHeight = 0;
							srcWidth = 0;
						}
						AndroidNativeImage.estimateHeight = h;
						AndroidNativeImage.estimateWidth = w;
						sizeBuf[1] = h * w * AndroidNativeImage.bytesPerPixel;
						if (scale!=256) {
							// Each scaled side rounds up. Example: w 100, h 60 and scale 128 give
							// (12799>>8)+1 = 50 and (7679>>8)+1 = 30, so 1500 pixels times
							// bytesPerPixel.
							sizeBuf[0] = ((w * scale - 1 >> 8) + 1) * ((h * scale - 1 >> 8) + 1) * AndroidNativeImage.bytesPerPixel;
							if (subsample>0) {
								// The peak is the subsampled source plus the scaled result, or
								// else the full image plus the scaled one.
								sizeBuf[2] = srcHeight * srcWidth * AndroidNativeImage.bytesPerPixel / subsample + sizeBuf[0];
							} else {
								sizeBuf[2] = sizeBuf[0] + sizeBuf[1];
							}
						} else {
							sizeBuf[0] = sizeBuf[2] = sizeBuf[1];
						}
					}
					if (!cacheDoc.canAllocate(Document.sizeBuffer[2])) {
						cacheDoc.slots[b + 2] |= 0x80000000;
						invalidateSlot(b);
						continue;
					}
					// A background decode needs room for full and scaled images at once; otherwise
					// it is queued in the foreground.
					if (background&&scale!=256&&!cacheDoc.canAllocate(Document.sizeBuffer[0]+Document.sizeBuffer[1])) background=false;
				}
				// Slot fields go out as key, offset, scale, x with marker bits masked, source y
				// and declared width and height.
				paintQueue.queueImageDecode(cacheDoc.slots[b + 0], cacheDoc.slots[b + 1],
									 scale, cacheDoc.slots[b + 2]&0x3fffffff,
									 cacheDoc.slots[b + 3], cacheDoc.slots[b + 5] >>> 16,
									 cacheDoc.slots[b + 5] & 0xffff, background);
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the slot's rectangle dirty from its stored x, y and packed size.
	 */
	private void invalidateSlot(final int b) {
		invalidate(cacheDoc.slots[b + 2]&0x3fffffff, cacheDoc.slots[b + 3], cacheDoc.slots[b + 4] >>> 16, cacheDoc.slots[b + 4] & 0xffff);
	}

	/**
	 * True when the 16-bit length at pos and the bytes it counts lie within dataRead, so partly
	 * received images are never decoded.
	 */
	private boolean hasData(final int pos) {
		return pos + 2 <= dataRead &&
				LogicalDocument.readUint16(data, pos) + pos <= dataRead;
	}

	/**
	 * Synchronous decode with up to three attempts. The first failure calls
	 * updateImageCache(false) and retries without an out-parameter; the second releases every
	 * image and turns off useCache; a third gives null. Borrowed parent images are dropped on the
	 * first failure of a primary document and on every later failure. A decoded image that cannot
	 * be stored triggers updateImageCache(false).
	 */
	private ImageAdapter decodeWithRetry(final int slot, final int offset, final int scale, final int w, final int h, final int x, final int y) {
		ImageAdapter[] out = Document.imageCache;
		int attempt = 0;
		// Without room for 256 pixels the decoder gets no out-parameter.
		if (!cacheDoc.canAllocate(AndroidNativeImage.bytesPerPixel * 256)) {
			out = null;
		}
		ImageAdapter adapter;
		while (true) {
			if (attempt <= 2) {
				try {
					adapter = decodeImage(offset, scale, w, h, x, y, out);
					break;
				} catch (Throwable e) {
					Document.imageCache[0] = null;
					if (attempt <= 1) {
						if ((primary || attempt > 0) && formDocument != null) {
							releaseImages();
						}
						if (attempt > 0) {
							useCache = false;
						}
						if (attempt == 0) {
							updateImageCache(false);
							out = null;
							attempt++;
							continue;
						}
						releaseAllImages();
						out = null;
						attempt++;
						continue;
					}
				}
			}
			adapter = null;
			break;
		}
		if (adapter != null && !cacheDoc.storeImage(slot, scale == 256, adapter, Document.imageCache[0])) {
			updateImageCache(false);
		}
		Document.imageCache[0] = null;
		return adapter;
	}

	/**
	 * Returns the cached image for key at the requested scale, 256 meaning full size. On a miss
	 * the slot is assigned, a copy from the parent cache is tried, and otherwise the slot's bounds
	 * are recorded. Only slots marked by bit 31 decode here; others return null, so paint draws a
	 * plain box and loadReadyImage queues the decode later.
	 */
	private synchronized ImageAdapter getOrDecodeImage(final int key, final int offset, final int x, final int y, final int w, final int h, final int scale, final int imgW, final int imgH) {
		final int slot = cacheDoc.findSlot(key);
		final ImageAdapter[] images = scale == 256 ? cacheDoc.fullImages : cacheDoc.scaledImages;
		if (cacheDoc.slotHasKey(slot, key)) {
			if (images[slot] != null) {
				return images[slot];
			}
		} else {
			cacheDoc.assignSlot(slot, key, offset);
		}
		ImageAdapter adapter;
		if (formDocument != null && formDocument.shareImage(key, scale, cacheDoc, slot) && images[slot] != null) {
			adapter = images[slot];
		} else {
			// Negative sizes mean none was declared and are stored as 0, which loadReadyImage
			// treats as eligible for background decoding.
			cacheDoc.setSlotBounds(slot, x, y, w, h, imgW < 0 ? 0 : imgW, imgH < 0 ? 0 : imgH);
			adapter = (cacheDoc.slots[slot * 6 + 2] & 0x80000000) != 0 && hasData(offset)
					? decodeWithRetry(slot, offset, scale, imgW, imgH, x, y) : null;
		}
		return adapter;
	}

	/**
	 * Without a declared size the whole stream is decoded at scale, with target only while
	 * useCache is on. With a size and a scale strictly between 0 and 256, the box is converted to
	 * device pixels, at least 1 each way. The data at offset is a 16-bit length followed by the
	 * image bytes.
	 */
	private ImageAdapter decodeImage(final int offset, final int scale, int w, int h, final int x, final int y, final ImageAdapter[] out) throws Throwable {
		boolean unscaled = false;
		final ImageAdapter[] target = useCache && w <= 0 && h <= 0 ? out : null;
		if (w > 0 && h > 0) {
			if (scale < 256 && scale > 0) {
				w = Math.max(1, scaleToDevice(x + w) - scaleToDevice(x));
				h = Math.max(1, scaleToDevice(y + h) - scaleToDevice(y));
			}
		} else {
			unscaled = true;
		}
		return unscaled
				? LogicalDocument.platform.getImageDecoder().decodeImage(data, offset + 2, LogicalDocument.readUint16(data, offset), scale, target, false)
				: LogicalDocument.platform.getImageDecoder()
				.decodeImageScaled(data, offset + 2, LogicalDocument.readUint16(data, offset), w, h, target);
	}

	/**
	 * Background counterpart of decodeWithRetry, allowing maxRetries retries that each free VM and
	 * document memory. After a success or any retry, the slot gets the image or, failing that, bit
	 * 31 for a synchronous decode at the next paint, and its area is invalidated. The async
	 * out-slot is cleared on exit.
	 */
	public final void decodePendingImage(final int key, final int offset, final int scale, final int w, final int h, final int x, final int y, final boolean background) {
		int attempt = 0;
		ImageAdapter[] out = background ? Document.imageCacheAsync : null;
		ImageAdapter adapter;
		while (true) {
			if (attempt <= LogicalDocument.maxRetries) {
				try {
					adapter = decodeImage(offset, scale, w, h, x, y, out);
					break;
				} catch (Throwable e) {
					Document.imageCacheAsync[0] = null;
					if (attempt != LogicalDocument.maxRetries) {
						if (primary && formDocument != null) {
							releaseImages();
						}
						clearNativeState();
						logical.memory.freeMemory(attempt > 0);
						LogicalDocument.vm.recoverMemory();
						attempt++;
						out = null;
						continue;
					}
				}
			}
			adapter = null;
			break;
		}
		if (adapter != null || attempt > 0) {
			synchronized (this) {
				final int slot = cacheDoc.findSlot(key);
				if (adapter == null || !cacheDoc.storeImage(slot, scale == 256, adapter, Document.imageCacheAsync[0])) {
					cacheDoc.slots[slot * 6 + 2] |= 0x80000000;
				}
				invalidateSlot(slot * 6);
			}
		}
		Document.imageCacheAsync[0] = null;
	}

	/**
	 * Paints the clip area at width paintW with the page origin at (px, py). Without blocks or
	 * data it only clears and returns whether width is non-zero; otherwise it returns true after
	 * drawing what fits in the paint time limit.
	 */
	public final synchronized boolean paint(final GraphicsAdapter g, final int px, int py, final int paintW) throws Throwable {
		paintQueue.beginPaint();
		try {
			final int cx = g.getClipX();
			final int cy = g.getClipY();
			final int cw = g.getClipWidth();
			final int ch = g.getClipHeight();
			g.fillRect(cx, cy, cw, ch, 16777215);
			if (contentBlocks == null || data == null) {
				this.paintWidth = paintW;
				return width != 0;
			}
			if (!autoScale) {
				lastPaintWidth = paintW;
			} else if (!scaleLocked) {
				// Under autoscale, lastPaintWidth follows paintW only when they differ by more
				// than about a twelfth. Example: last 480 and new 430 give 5160 < 5280, so last
				// becomes 430*11/12 = 394; new 470 changes nothing.
				if (paintW * 12 < lastPaintWidth * 11) {
					lastPaintWidth = paintW * 11 / 12;
				} else if (lastPaintWidth * 12 < paintW * 11) {
					lastPaintWidth = paintW * 12 / 11;
				}
			}
			paintWidth = paintW;
			g.clipRect(px, py, paintW, toScreenX(height));
			if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
				// Full-size images are used when painting at more than half the content width.
				useFullImages = paintW > width >> 1;
				if ( bannerHeight > 0 ) {
					this.paintWidth = width;
					fixedWidth = true;
					// The banner is painted with paintWidth equal to width, so toScreenX is the
					// identity there; py is then shifted so the scaled body starts right below it.
					final int bannerRow = Math.min(g.getClipY()-py, height-1);
					paintBlocks(g, px, py, bannerRow, Math.min(g.getClipHeight()+bannerRow-1, bannerHeight-1));
					this.paintWidth = paintW;
					py = bannerHeight-toScreenX(bannerHeight)+py;
				}
				fixedWidth = useFullImages;
				// Clip rows are converted to content rows that never start inside the banner and
				// are capped at height-1.
				final int row = Math.min(Math.max(bannerHeight, scaleToContent(g.getClipY() - py)),height-1);
				paintBlocks(g, px, py, row, Math.min(scaleToContent(g.getClipHeight()-1) + row, height-1));
			}
			g.setClip(cx, cy, cw, ch);

			paintQueue.attach(this);
			return true;
		} finally {
			paintQueue.endPaint();
		}
	}

	/**
	 * Fills one four-int range: start and end offsets of its elements and the absolute position of
	 * the element before it, from which its relative offsets count.
	 */
	private int setContentBlock(final int i, final int start, final int end) {
		contentBlocks[i + 0] = start;
		contentBlocks[i + 1] = end;
		contentBlocks[i + 2] = lastX;
		contentBlocks[i + 3] = lastY;
		return i;
	}

	// Draws the last lines that fit into the field, bottom up
	private void drawWrappedText(final GraphicsAdapter g, final char[] buf, final int len, final int color, final int loadedFont, final int fieldHeight) {
		final int maxLines = Math.max(fieldHeight/AndroidNativeImage.fontHeight(loadedFont), 1);
		int lines = 1;
		int i;
		for (i = 0; i < len && lines <= maxLines; i++) {
			lines += buf[i] == '\n' ? 1 : 0;
		}
		int line = lines;
		int lineStart;
		for (; i > 0; i = lineStart - 1) {
			line--;
			final int actualY = ny + toScreenX(fieldHeight * line / lines);
			int lineLength;
			if (line != 0) {
				lineStart = i;
				lineLength = 0;
				while ( buf[lineStart-1] != '\n' ) {
					lineLength++;
					if (--lineStart == 0) break;
				}
			} else {
				lineStart = 0;
				lineLength = i;
			}
			// A trailing \r of a CRLF line end is not drawn.
			if (lineLength > 0 && buf[lineStart+lineLength-1] == '\r')
				--lineLength;
			g.drawSmallChars(loadedFont, buf, lineStart, lineLength, nx, actualY, color,
							 fixedWidth, lastPaintWidth, paintWidth, width);
		}
	}

	/**
	 * Paints blocks first to last, a run of shown blocks. Each block keeps a cursor in slot 3 into
	 * its range list. Each round takes the lowest range start past pos, widens the end over ranges
	 * of any block starting within mergeGaps, and decodes the element stream over that span once,
	 * skipping elements outside the clip. Stops when no ranges remain or the paint time limit
	 * passes, then restores the clip.
	 */
	private void paintRange(final GraphicsAdapter g, final int px, final int py, final int first, final int last) throws Throwable {
		if (last<0) {
			return;
		}
		final int ft = toScreenX(contentBlocks[first * 6 + 5]) + py;
		final int scx = g.getClipX();
		final int scy = g.getClipY();
		final int scw = g.getClipWidth();
		final int sch = g.getClipHeight();
		g.clipRect(px, ft, paintWidth, toScreenX(contentBlocks[last * 6 + 0]+contentBlocks[last * 6 + 1]));
		// ly is the screen y of source y 0 for this run, so toScreenX of an element's source y
		// plus ly gives its screen y.
		final int ly = ft - toScreenX(contentBlocks[first * 6 + 0]);
		pos = 0;
		int ox = 0, oy = 0;
		while ( !LogicalDocument.passedPaintTimeLimit() ) {
			int nextPos = Integer.MAX_VALUE;
			for (int k=first; k<=last; ++k) {
				int kidx = contentBlocks[k * 6 + 3];
				while (contentBlocks[kidx] != 0) {
					contentBlocks[k * 6 + 3] = kidx;
					// Ranges ending at or before pos were already drawn and are passed over.
					if (contentBlocks[kidx + 1] <= pos) {
						kidx += 4;
						continue;
					}
					// ox and oy take the base position of the range that starts the span.
					nextPos = AndroidNativeImage.clamp(nextPos, pos, contentBlocks[kidx]);
					if (contentBlocks[kidx] == nextPos) {
						ox = contentBlocks[kidx + 2];
						oy = contentBlocks[kidx + 3];
					}
					break;
				}
			}
			if (nextPos == Integer.MAX_VALUE) break;
			int end = nextPos;
			while (true) {
				int newEnd = end;
				for (int k=first; k<=last; ++k) {
					int out = contentBlocks[k * 6 + 3];
					// Pulls in each range starting within mergeGaps of the current end, repeating
					// until the end stops growing.
					for (; contentBlocks[out] != 0 && contentBlocks[out] <= mergeGaps + newEnd;
							newEnd = Math.max(newEnd, contentBlocks[out + 1]), out += 4) {
						contentBlocks[k * 6 + 3] = out;
					}
				}
				if (end == newEnd) {
					pos = nextPos;
					int baseX = ox;
					int baseY = oy;
					while (pos < newEnd && !LogicalDocument.passedPaintTimeLimit()) {
						final int elementPos = pos;
						final int code = readByte();
						// Tags 83, 76 and 77 carry no bounds and are only skipped.
						if (code != 83 && code != 76 && code != 77) {
							readBounds();
							// Offsets are relative to the previous positioned element, so baseX
							// and baseY carry the absolute position; nwf and nhf keep the
							// content-space size for image slots and fields.
							nx = baseX + nx;
							ny += baseY;
							baseX = nx;
							baseY = ny;
							final int nwf = nw;
							final int nhf = nh;
							// Right and bottom edges are converted separately so neighbouring
							// elements meet without rounding gaps.
							nw = toScreenX(nx + nw);
							nh = toScreenX(ny + nh);
							nx = toScreenX(nx);
							ny = toScreenX(ny);
							nw -= nx;
							nh -= ny;
							nx += px;
							ny += ly;
							if (AndroidNativeImage.intersects(nx, ny, nw, nh, g.getClipX(),
									g.getClipY(), g.getClipWidth(), g.getClipHeight())) {
								final int c = readColor();
								switch (code) {
									case 66:
										g.fillRectAlpha(nx, ny, nw, nh, c);
										continue;
									case 70:
										paintInputNode(g, c, nhf);
										continue;
									case 73: {
										// Image records: a 24-bit offset into image data, then
										// attributes: 99 a tint color, 111 tile offsets, 122
										// declared width and height, others skipped by length.
										final int imgOffs = readInt24();
										int params = readByte();
										int imgH = -1;
										int imgW = -1;
										int offsetX = 0;
										int tint = 0;
										int offsetY = 0;
										while (params > 0) {
											switch (readByte()) {
												case 99: {
													final int clen = readUint16();
													tint = readColor();
													pos = clen - 4 + pos;
													--params;
													continue;
												}
												case 111:
													pos += 2;
													offsetX = readUint16();
													offsetY = readUint16();
													--params;
													continue;
												case 122:
													readUint16();
													imgW = readUint16();
													imgH = readUint16();
													--params;
													continue;
												default:
													pos += readUint16();
													--params;
													continue;
											}
										}
										if (nw > 0 && nh > 0) {
											// The key mixes declared size and tint. Example: imgH
											// 2, imgW 3 and tint 0 give (2<<10)+3 = 2051.
											final int key = (imgH<<10)+tint+imgW;
											ImageAdapter img;
											if (imgW!=-1&&imgH!=-1) {
												if (fixedWidth) {
													img = getOrDecodeImage(key, imageDataStart +imgOffs, baseX, baseY, nwf, nhf, 256, imgW, imgH);
												} else {
													img = getOrDecodeImage(key, imageDataStart +imgOffs, baseX, baseY, nwf, nhf, getScale256(), imgW, imgH);
												}
											} else if (fixedWidth) {
												img = getOrDecodeImage(key, imageDataStart +imgOffs, baseX, baseY, nwf, nhf, 256, -1, -1);
											} else {
												img = getOrDecodeImage(key, imageDataStart +imgOffs, baseX, baseY, nwf, nhf, getScale256(), -1, -1);
											}
											if (img != null) {
												final int mode = autoScale ? 0 : 1;
												g.drawImageTiledScaled(img, nx, ny, nw, nh,
													offsetX, offsetY, nw, nh, mode);
												continue;
											}
											// With no image yet, the box is filled with the
											// element's color.
											g.fillRect(nx, ny, nw, nh, c);
										}
										break;
									}
									case 84: {
										// Text records: a 16-bit font, attributes (type 114 holds
										// a 16-bit value that is read and dropped), then a
										// length-prefixed UTF-8 string.
										final int loadedFont = readUint16();
										int parts = readByte();
										while (parts > 0) {
											if (readByte() == 114) {
												readUint16();
												--parts;
												continue;
											}
											pos = readUint16() + pos;
											--parts;
										}
										final int len = readUint16();
										char[] buf = Document.tempChars;
										if (len > Document.tempChars.length)
											buf = new char[len];
										final int dl = IOUtils.decodeUTF8(data, pos, buf, 0, len);
										pos = len + pos;
										// Selection and focus are drawn before the text, which
										// ends up on top; hidden elements get neither.
										if (logical.selection.active && logical.selection.containsNode(elementPos) && !isHiddenNode(elementPos))
											logical.selection.paint(g, px, ly, nx, ny, nw, baseX, baseY, elementPos,
													buf, dl, loadedFont, nhf,
													!AndroidNativeImage.isRightToLeft(buf[0]));
										if (logical.focus.isFocused(elementPos) && !isHiddenNode(elementPos))
											logical.focus.paint(g, px, ly, c);
										drawWrappedText(g, buf, dl, c, loadedFont, nhf);

										// Each match entry holds char start and count in [1] and
										// [2], offset in [3] and [4], size in [5] and [6] and
										// match number in [9]; the current match gets its own
										// colors.
										if (searchResult != null) {
											final Vector vec = searchResult.getMatches(elementPos);
											if (vec != null) {
												for (int i=0; i<vec.size(); ++i) {
													final int[] fd = (int[]) vec.elementAt(i);
													final boolean sel = fd[9] == logical.currentMatch;
													final int bg = sel ? 61030 : 16772710;
													final int fg = sel ? 16777215 : 0;
													final int kx = nx+toScreenX(fd[3]);
													final int ky = ny+toScreenX(fd[4]);
													g.fillRect(kx, ky,
															toScreenX(fd[5]),
															toScreenX(fd[6]), bg);
													g.drawSmallChars(loadedFont, buf, fd[1], fd[2],
															kx, ky,
															fg, true, lastPaintWidth, paintWidth, width);
												}
											}
										}
										break;
									}
									default:
										break;
								}
								continue;
							}
							skipElement(code);
							continue;
						}
						skipElement(code);
					}
					break;
				}
				end = newEnd;
			}
		}
		g.setClip(scx, scy, scw, sch);
	}

	/**
	 * Draws an input whose record starts at its type byte: type, flags, name, default value, a
	 * 24-bit options offset and an unused 16-bit value. While the form holds no value for the
	 * name, one is taken from pendingValues; user and password fields use keys "0" and "1" and are
	 * skipped when a non-empty default was already posted under that name. The shown text depends
	 * on type and is drawn clipped to the field box.
	 */
	private void paintInputNode(final GraphicsAdapter g, final int color, final int fieldHeight) {
		final int type = readByte();
		final int flags = readByte();
		final String name = nstr();
		final String defaultValue = nstr();
		final int optionsPos = readUint24Pos();
		readUint16();
		if (!excludedFields.contains(name) && !logical.formValues.containsKey(name)) {
			final String userKey = Integer.toString(0);
			final String passwordKey = Integer.toString(1);
			final boolean posted = defaultValue.length() > 0 && logical.getPostData() != null
					&& logical.getPostData().indexOf(name + "=") != -1;
			String value;
			if (name.equals(userFieldName)) {
				if (pendingValues.containsKey(userKey) && !posted) {
					value = (String) pendingValues.remove(userKey);
				} else if (defaultValue.length() > 0) {
					value = defaultValue;
				} else {
					value = null;
				}
			} else if (type == 112 && name.equals(passwordFieldName)) {
				if (pendingValues.containsKey(passwordKey) && !posted) {
					value = (String) pendingValues.remove(passwordKey);
				} else if (defaultValue.length() > 0) {
					value = defaultValue;
				} else {
					value = null;
				}
			} else if (pendingValues.containsKey(name)) {
				value = (String) pendingValues.remove(name);
			} else {
				value = null;
			}
			if (value != null) {
				logical.setFieldValue(value, type, name);
			}
		}
		final String stored = (String) logical.formValues.get(name);
		final String text = stored == null ? defaultValue : stored;
		int length;
		char[] chars;
		switch (type) {
			case 83:
			case 85:
			case 120:
				chars = text.toCharArray();
				length = chars.length;
				break;
			// Multi-line text is wrapped to nw by turning the space before a word into a newline;
			// a word wider than the box gets a newline after its longest fitting prefix, found by
			// binary search without splitting surrogate pairs.
			case 97: {
				length = text.length();
				// The text is copied, so inserted newlines never change the stored value.
				if (length > tempChars.length) {
					chars = new char[length];
				} else {
					chars = tempChars;
				}
				text.getChars(0, length, chars, 0);
				final int loadedFont = logical.getLoadedFont();
				int lineWidth = 0;
				for (int i = 0; i < length; i++) {
					if (chars[i] == '\n') {
						lineWidth = 0;
					} else if (lineWidth == 0 || chars[i] == ' ') {
						int wordLength;
						for (wordLength = 1; i + wordLength < length && chars[i + wordLength] != ' ' && chars[i + wordLength] != '\n'; wordLength++) {}
						final int wordWidth = AndroidNativeImage.charsWidth(loadedFont, chars, i, wordLength);
						lineWidth += wordWidth;
						// lineWidth includes the word's leading space.
						if (lineWidth > nw) {
							if (wordWidth <= nw) {
								chars[i] = '\n';
								lineWidth = wordWidth;
							} else {
								if (chars[i] == ' ') {
									chars[i] = '\n';
								}
								final int maxWidth = nw;
								int breakAt;
								if (wordLength > 0) {
									breakAt = i + wordLength;
									if (AndroidNativeImage.charsWidth(loadedFont, chars, i, wordLength) > maxWidth) {
										breakAt--;
										if (AndroidNativeImage.isLowSurrogate(chars[breakAt])) {
											breakAt--;
										}
										// binary search for the longest prefix that fits
										int mid = i;
										int midWidth = 0;
										int low = i;
										while (low < breakAt) {
											mid = low + breakAt >> 1;
											if (AndroidNativeImage.isLowSurrogate(chars[mid])) {
												mid--;
											}
											midWidth = AndroidNativeImage.charsWidth(loadedFont, chars, i, mid - i);
											if (midWidth < maxWidth) {
												if (AndroidNativeImage.isHighSurrogate(chars[mid])) {
													low = mid + 2;
													continue;
												}
												low = mid + 1;
												continue;
											}
											if (midWidth == maxWidth) {
												break;
											}
											breakAt = mid;
										}
										if (midWidth > maxWidth) {
											breakAt = mid - 1;
											if (AndroidNativeImage.isLowSurrogate(chars[breakAt])) {
												breakAt--;
											}
										} else {
											breakAt = mid;
										}
									}
								} else {
									breakAt = i;
								}
								final int split = breakAt - i;
								if (split != 0) {
									// A full array grows by 10 chars before a newline is inserted,
									// which also moves it off tempChars.
									if (length == chars.length) {
										final char[] grown = new char[chars.length + 10];
										System.arraycopy(chars, 0, grown, 0, length);
										chars = grown;
									}
									i += split;
									System.arraycopy(chars, i, chars, i + 1, length - i);
									chars[i] = '\n';
									length++;
									lineWidth = 0;
									continue;
								}
								lineWidth = 0;
							}
						}
						i += wordLength - 1;
					}
				}
				break;
			}
			case 99:
				// Checkbox: drawn checked when having a stored value differs from flag bit 1.
				// Example: bit 1 set with no stored value gives checked, and storing a value
				// unchecks it.
				if (((stored != null ? 1 : 0) ^ ((flags & 2) != 0 ? 1 : 0)) != 0) {
					g.drawLine(nx + 1, ny + 1, nx + nw - 2, ny + nh - 2, 0);
					g.drawLine(nx + 1, ny + nh - 2, nx + nw - 2, ny + 1, 0);
				}
				length = 0;
				chars = null;
				break;
			case 102:
				// File input: shows the attached file name cut after its last char 47.
				if (logical.attachments != null && logical.attachments.containsKey(name)) {
					String fileName = (String) ((Object[]) logical.attachments.get(name))[0];
					int slash = fileName.lastIndexOf(47);
					if (slash >= 0 && slash < fileName.length()) {
						slash++;
						fileName = fileName.substring(slash);
					}
					chars = fileName.toCharArray();
					length = chars.length;
					break;
				}
				length = 0;
				chars = null;
				break;
			// Password: one mask char per character of the text.
			case 112:
				length = text.length();
				chars = new char[length];
				for (int i = 0; i < chars.length; i++) {
					chars[i] = AndroidNativeImage.passwordChar;
				}
				break;
			case 114:
				// Radio: checked when the stored value equals the default, or, with none stored,
				// when flag bit 1 is set.
				if (stored != null ? stored.equals(defaultValue) : (flags & 2) != 0) {
					g.fillArc(nx + 1, ny + 1, nw - 3, nh - 3, -90, 360, 4210752);
				}
				length = 0;
				chars = null;
				break;
			case 115: {
				final int savedPos = pos;
				pos = optionsPos;
				int count = readUint24Pos();
				// Selected values are NUL-separated, and wrapping both sides in NULs makes indexOf
				// match whole values only. Example: text a\0bc matches option bc but not b.
				final String selected = "\0" + text + "\0";
				final StringBuffer buffer = new StringBuffer();
				for (; count > 0; count--) {
					final String optionValue = nstr();
					final String optionLabel = nstr();
					final boolean isSelected = selected.indexOf("\0" + optionValue + "\0") >= 0;
					// Without flag bit 2 only the first selected label is shown; with it every
					// label is listed and selected ones get a leading *.
					if ((flags & 4) == 0) {
						if (isSelected) {
							buffer.append(optionLabel).append("\n");
							break;
						}
					} else {
						if (isSelected) {
							buffer.append("*");
						}
						buffer.append(optionLabel).append("\n");
					}
				}
				pos = savedPos;
				chars = buffer.toString().toCharArray();
				length = chars.length;
				break;
			}
			default:
				length = 0;
				chars = null;
				break;
		}
		if (chars != null) {
			final int clipX = g.getClipX();
			final int clipY = g.getClipY();
			final int clipWidth = g.getClipWidth();
			final int clipHeight = g.getClipHeight();
			g.clipRect(nx, ny, nw, nh);
			drawWrappedText(g, chars, length, color, logical.getLoadedFont(), fieldHeight);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	private void postInvalidate() {}

	/**
	 * Applies the (flags byte, 16-bit block id) pairs found after the record's rects: the pair's
	 * bit 0 replaces the block's shown bit and its other bits are OR'd in. Ids beyond the block
	 * count are ignored, and each applied id is added to logical.changedBlocks. Returns the
	 * recomputed contentHeight.
	 */
	public final int parseBlockFlags(final int ptr) {
		final int tp = data[ptr + 1] * 10 + 2 + ptr;
		final int ex = readUint16At(tp) + tp + 2;
		int p = tp + 2;
		while (p < ex) {
			final int flags = readUnsignedByteAt(p);
			++p;
			final int id = readUint16At(p);
			p += 2;
			if (id >= numContentBlocks) {
				continue;
			}
			contentBlocks[id * 6 + 4] = flags | contentBlocks[id * 6 + 4] & ~1;
			logical.changedBlocks.addElement(new Integer(id));
		}
		layoutContentBlocks();
		return contentHeight;
	}

	/**
	 * Flips the shown bit of each listed block, then recomputes painted positions.
	 */
	public final synchronized void toggleContentBlocks(final Vector vector) {
		final Enumeration e = vector.elements();
		while (e.hasMoreElements()) {
			final int index = (Integer) e.nextElement();
			contentBlocks[index * 6 + 4] = contentBlocks[index * 6 + 4] ^ 1;
		}
		layoutContentBlocks();
	}

	/**
	 * Paints painted rows from to to: starting at the block containing from, consecutive shown
	 * blocks are grouped and passed to paintRange, and each collapsed block closes the group.
	 * Stops at a block starting past to, after the last block or at the paint time limit. Each
	 * visited block's cursor is reset to the start of its range list.
	 */
	private void paintBlocks(final GraphicsAdapter g, final int px, final int py, final int from, final int to) throws Throwable {
		if (from<contentHeight) {
			int i = findContentBlock(from, 5);
			int x = i;
			while (!LogicalDocument.passedPaintTimeLimit()) {
				if (i==numContentBlocks) {
					paintRange(g, px, py, x, i - 1);
					return;
				}
				contentBlocks[i * 6 + 3] = contentBlocks[i * 6 + 2];
				if ((contentBlocks[i * 6 + 4]& 1)==0) {
					paintRange(g, px, py, x, i-1);
					do {
						++x;
						if (x==numContentBlocks) {
							return;
						}
					} while ((contentBlocks[x * 6 + 4]& 1)==0);
					i = x - 1;
				} else if (contentBlocks[i * 6 + 5]>to) {
					paintRange(g, px, py, x, i - 1);
					return;
				}
				++i;
			}
		}
	}

	/**
	 * Maps content units to screen pixels at paintWidth. Example: width 480 and paintWidth 240 map
	 * 10 to (11*240-1)/480 = 5.
	 */
	public final int toScreenX(final int a) {
		return ((a + 1)*paintWidth - 1)/width;
	}

	/**
	 * Reads a streamed page. First comes a block of records (type byte, 16-bit length, body)
	 * totalling len bytes; records 35, 76, 99, 102 and 114 are handled on any connection, the rest
	 * only on the main one and skipped elsewhere. Then the 24-bit document size is read, the
	 * buffer allocated, ranges reused from the parent copied in, and the remaining bytes read in
	 * chunks of up to 1024. Primary documents parse and repaint as bytes arrive; others parse once
	 * at the end.
	 */
	public final void load(final Connection code, final DataInputStream dis,
							final int headerLength, final int payloadSize) throws DocumentLoadException, IOException {
		// Expected total: payloadSize supplies the top 16 bits over the next 16-bit value, plus
		// the bytes already read minus the header.
		documentHeight = (payloadSize<<16|dis.readUnsignedShort())+code.bytesRead - headerLength;
		logical.setExpectedSize(documentHeight);
		logical.setState(3);
		final int startedAt = code.bytesRead;
		final long startTime = System.currentTimeMillis();
		final int len = readUint24(dis);
		int reusedCount = 0; // number of reused ranges
		int[] reusedRanges = null;
		int length;
		// idx moves past each record's 3-byte header and body, also after every continue.
		for (int idx = 0; idx<len; idx += length + 3) {
			final byte type = dis.readByte();
			length = dis.readUnsignedShort();
			switch (type) {
				case 35: {
					final byte count = dis.readByte();
					int i = 0;
					while (i<count) {
						final byte kind = dis.readByte();
						final int dataLength = dis.readUnsignedShort();
						byte[] bytes = null;
						if (dataLength>0) {
							bytes = new byte[dataLength];
							dis.readFully(bytes);
						}
						final String first = dis.readUTF();
						final String second = dis.readUTF();
						final int id = dis.readInt();
						// Items of kinds 1 to 9 are posted as event 18 when all three payloads are
						// empty, or when the second string is non-empty and the data is valid
						// UTF-8; anything else is discarded by id.
						if (kind>=1 && kind<=9 && (second.length()<=0 && first.length()<=0
								&& dataLength<=0
								|| second.length()!=0 && bytes!=null && AndroidNativeImage.isValidUtf8(bytes, 0, dataLength))) {
							logical.prepareCall();
							LogicalDocument.vm.ipush(id);
							LogicalDocument.vm.ipush(kind - 1);
							LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(first));
							LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(second));
							LogicalDocument.vm.apush(dataLength>0
									? LogicalDocument.vm.wrapNativeByteArrayData(bytes, 0, dataLength) : 0);
							LogicalDocument.vm.postGlobalEvent(18);
							i++;
							continue;
						}
						LogicalDocument.vm.discardItem(id);
						i++;
					}
					break;
				}
				case 76:
					colorMode = dis.readByte();
					activeIndex = dis.readShort();
					break;
				case 99: {
					final byte count = dis.readByte();
					int i = 0;
					while (i!=count) {
						// A 16-bit value of 1 is followed by the kind byte; otherwise kind is -1.
						final byte kind = dis.readShort()==1 ? dis.readByte() : -1;
						final int id = dis.readInt();
						final int imgLen = dis.readUnsignedShort();
						// Kind 4 reads a UTF string instead of imgLen bytes.
						if (kind == 4) {
							AndroidNativeImage.pendingId = id;
							AndroidNativeImage.pendingUrl = dis.readUTF();
							AndroidNativeImage.notifyFeature("md");
							LogicalDocument.saveSettings();
							logical.prepareCall();
							LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(AndroidNativeImage.pendingUrl));
							LogicalDocument.vm.postGlobalEvent(16);
							i++;
							continue;
						}
						final byte[] buf = new byte[imgLen];
						dis.readFully(buf);
						switch (kind) {
							case 3:
								AndroidNativeImage.storeResource(id, buf);
								LogicalDocument.saveSettings();
								break;
							case 17:
								// A skin is stored and applied only when its id differs from the
								// current one.
								if (id != AndroidNativeImage.skinId) {
									AndroidNativeImage.storeSkin(id, buf);
									LogicalDocument.saveSettings();
									AndroidNativeImage.applySkin(AndroidNativeImage.skinId);
								}
								break;
							default:
								LogicalDocument.vm.releaseMemory();
								LogicalDocument.vm.ipush(kind);
								LogicalDocument.vm.ipush(id);
								// Other kinds reach the VM as event 17, with 0 in place of data
								// that fails isValidEntry.
								LogicalDocument.vm.apush(!isValidEntry(kind, buf, buf.length)
										? 0 :
										LogicalDocument.vm.wrapNativeByteArrayData(buf, 0, buf.length));
								LogicalDocument.vm.postGlobalEvent(17);
								break;
						}
						i++;
					}
					break;
				}
				case 102: {
					AndroidNativeImage.skip(dis, length);
					final int priority = Thread.currentThread().getPriority();
					// Resource reload runs at the lowest thread priority, which is restored
					// afterwards.
					Thread.currentThread().setPriority(1);
					logical.reloadResources();
					AndroidNativeImage.setReady(true);
					Thread.currentThread().setPriority(priority);
					break;
				}
				case 114: {
					final String saveUrl = dis.readUTF();
					// A save record on the main connection, or for this page's url, aborts the
					// load with a DocumentLoadException carrying that url.
					if (code.isMain() || saveUrl.equals(logical.getUrl())) {
						throw new DocumentLoadException(saveUrl);
					}
					break;
				}
				default:
					if (code.isMain()) {
						switch (type) {
							case 43: {
								final int value = readUint24(dis);
								logical.prepareCall();
								LogicalDocument.vm.ipush(value);
								LogicalDocument.vm.postGlobalEvent(72);
								continue;
							}
							case 67:
								hintMode = dis.readUnsignedByte();
								continue;
							case 68: {
								final String ssource = dis.readUTF();
								final String odevid = dis.readUTF();
								final String osource = dis.readUTF();
								logical.prepareCall();
								LogicalDocument.vm.ipush(0);
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(ssource));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(odevid));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(osource));
								LogicalDocument.vm.apush(0);
								LogicalDocument.vm.apush(0);
								LogicalDocument.vm.apush(0);
								LogicalDocument.vm.postEvent(getLogicalId(), 65);
								continue;
							}
							case 70: {
								final String turl = dis.readUTF();
								final long tid = dis.readLong();
								final String tlabel = dis.readUTF();
								final String g = dis.readUTF();
								final byte bn = dis.readByte();
								String sym = null, real = null;
								for (int i = 0; i<bn; ++i) {
									final char k = (char) dis.readByte();
									final String v = dis.readUTF();
									switch (k) {
										case 'o': real = v; break;
										case 's': sym = v; break;
										default: break;
									}
								}
								logical.prepareCall();
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(turl));
								LogicalDocument.vm.ipush(AndroidNativeImage.getTimestamp());
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(tlabel));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(g));
								LogicalDocument.vm.apush(null!=real ? LogicalDocument.vm.wrapString(real) : 0);
								LogicalDocument.vm.apush(null!=sym ? LogicalDocument.vm.wrapString(sym) : 0);
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapLong(tid));
								LogicalDocument.vm.postEvent(getLogicalId(), 63);
								continue;
							}
							case 72: {
								final String weird1 = dis.readUTF();
								final String weird2 = dis.readUTF();
								final String shopurl = dis.readUTF();
								String authServer = dis.readUTF();
								// Example: with an empty auth server and a shop url containing
								// auth_server=abc followed by char 38, the server becomes abc;
								// with no char 38 after it, it stays empty.
								if (authServer.equals("") && null!=shopurl) {
									// extract the auth_server parameter from shopurl
									final int i = shopurl.indexOf("auth_server=");
									if (i>-1) {
										final int start = "auth_server=".length() + i;
										final int i2 = shopurl.indexOf(38, start);
										if (i2>start) {
											authServer = shopurl.substring(start, i2);
										}
									}
								}
								logical.prepareCall();
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(authServer));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(weird1));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(weird2));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(shopurl));
								LogicalDocument.vm.postEvent(getLogicalId(), 62);
								continue;
							}
							case 75: {
								final int mode = dis.readUnsignedByte();
								final String resume = dis.readUTF();
								// Mode 0 stores the resume string in the download entry keyed by
								// this connection's document.
								if (mode == 0) {
									((Object[]) AndroidNativeImage.downloads.get(code.getDocument().getKey()))[1] = resume;
									continue;
								}
								AndroidNativeImage.updateDownload(mode, resume, true);
								continue;
							}
							case 78: {
								final String s1 = dis.readUTF();
								final String s2 = dis.readUTF();
								final String s3 = dis.readUTF();
								final String s4 = dis.readUTF();
								final String s5 = dis.readUTF();
								logical.prepareCall();
								LogicalDocument.vm.ipush(1);
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(s1));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(s2));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(s5));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(s3));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(s4));
								LogicalDocument.vm.apush(0);
								LogicalDocument.vm.postEvent(getLogicalId(), 65);
								continue;
							}
							case 79: {
								// ranges reused from the parent document
								reusedCount = (length - 2) / 9;
								reusedRanges = new int[reusedCount * 3];
								dis.readUnsignedShort();
								final byte[] rangeBytes = new byte[reusedCount * 9];
								dis.readFully(rangeBytes);
								for (int i=0; i<reusedCount; ++i) {
									reusedRanges[i * 3 + 0] = readUint24At(rangeBytes, i * 9 + 0);
									reusedRanges[i * 3 + 1] = readUint24At(rangeBytes, i * 9 + 3);
									reusedRanges[i * 3 + 2] = readUint24At(rangeBytes, i * 9 + 6);
								}
								continue;
							}
							case 80: {
								final String s1 = dis.readUTF();
								final String s2 = dis.readUTF();
								final String s3 = dis.readUTF();
								final String s4 = dis.readUTF();
								final String s5 = dis.readUTF();
								final String s6 = dis.readUTF();
								logical.prepareCall();
								LogicalDocument.vm.ipush(2);
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(s1));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(s2));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(s6));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(s3));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(s4));
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(s5));
								LogicalDocument.vm.postEvent(getLogicalId(), 65);
								continue;
							}
							case 87: {
								dis.readUTF();
								dis.readUTF();
								userFieldName = dis.readUTF();
								passwordFieldName = dis.readUTF();
								final byte count = dis.readByte();
								for (int i = 0; i<count; ++i) {
									excludedFields.addElement(dis.readUTF());
								}
								continue;
							}
							case 101: {
								final int messSize = dis.readInt();
								final byte messType = dis.readByte();
								final String mbody = dis.readUTF();
								logical.prepareCall();
								LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(mbody));
								LogicalDocument.vm.ipush(messSize);
								LogicalDocument.vm.ipush(messType);
								LogicalDocument.vm.postEvent(getLogicalId(), 56);
								continue;
							}
							case 103:
								if (!LogicalDocument.dialogShown) {
									LogicalDocument.vm.prepareDialog();
									logical.prepareCall();
									LogicalDocument.vm.postGlobalEvent(19);
								}
								continue;
							case 108:
								ValueCache.store(dis.readInt());
								continue;
							case 111: {
								final short climit = dis.readShort();
								// Only primary documents apply the cache limit.
								if (primary) {
									logical.setLimit(climit);
								}
								continue;
							}
							case 112:
								LogicalDocument.platform.handleCommand(dis.readUTF());
								continue;
							default:
								AndroidNativeImage.skip(dis, length);
								continue;
						}
					}
					AndroidNativeImage.skip(dis, length);
					break;
			}
		}
		// The document size follows the records as a 24-bit value.
		final int documentSize = (dis.readUnsignedByte()<<16)+dis.readUnsignedShort();
		logical.dataSize = documentSize;
		int r = 0;
		// Up to five allocation attempts; the first failure trims the parent's cache, and later
		// ones drop the parent's data entirely when its memoryHint is 0 and post event 53 with the
		// retry number.
		while (r<=4) {
			try {
				data = new byte[documentSize];
			} catch (final Throwable t) {
				LogicalDocument.vm.releaseMemory();
				logical.memory.freeMemory(r>1);
				if (0==r) {
					if (null!=parent) {
						parent.setUpdating(false);
					}
					LogicalDocument.vm.recoverMemory();
					r++;
					continue;
				}
				if (null!=parent && 0==parent.memoryHint) {
					parent.data = null;
					parent.rectSearchPos = -1;
					parent.linkListStart = 0;
					parent.setUpdating(true);
				}
				LogicalDocument.vm.ipush(r-1);
				LogicalDocument.vm.postGlobalEvent(53);
				r++;
				continue;
			}
			break;
		}
		// Reused ranges need the parent's bytes, so their loss ends the load as out of memory.
		if (null!=parent && reusedCount>0 && null==parent.data) {
			data = null;
			throw new OutOfMemoryError();
		}
		// After five failures one last allocation runs without a handler, so its error propagates.
		if (data==null) {
			data = new byte[documentSize];
		}
		// An invalid range list, checked by isValidRangeList, aborts the load.
		if (reusedCount>0 && (null==parent || !isValidRangeList(reusedRanges, reusedCount, parent.data.length, documentSize))) {
			data = null;
			throw new IOException("Invalid reused range");
		}
		for (int i=0; i<reusedCount; ++i) {
			System.arraycopy(parent.data, reusedRanges[i * 3 + 0],
							 data, reusedRanges[i * 3 + 1],
							 reusedRanges[i * 3 + 2]);
		}
		// The parent is no longer needed once its ranges are copied.
		parent = null;
		// Sets the image cache limit from the configured size in KiB minus this document's own
		// memory.
		getSizeWithMemory(AndroidNativeImage.imageCacheSize << 10);
		dataRead = 0;
		int reusedIdx = 0;
		int loadReserve = 0;
		while (dataRead<documentSize) {
			final int rl = dataRead;
			// Each outer round reads about 1024 bytes; a chunk stops at the next reused range,
			// whose bytes are already present and are stepped over. Example: the next range at
			// 3000 with dataRead 2500 gives nt = 500.
			while (dataRead-rl<1024&& dataRead<documentSize) {
				final int nt = Math.min(1024,
										Math.min(
												reusedIdx<reusedCount ?
												reusedRanges[reusedIdx * 3 + 1] - dataRead :
												1024, documentSize - dataRead));
				if (reusedIdx<reusedCount&&dataRead==reusedRanges[reusedIdx * 3 + 1]) {
					dataRead += reusedRanges[reusedIdx * 3 + 2];
					++reusedIdx;
					continue;
				}
				dataRead += code.read(data, dataRead, nt);
			}
			if (primary) {
				// The header is parsed once 2000 bytes, or the whole document, have arrived;
				// element parsing then resumes where it last stopped.
				if (headerSize==0&&(dataRead>=2000 || dataRead==documentSize)) {
					parseHeader();
					loadReserve = headerSize;
					pushState();
					cacheDoc.scale = getScale256();
				}
				if (headerSize>0) {
					updateLogical();
					loadReserve = parseElements(loadReserve);
				}
				if (hasDirtyBlocks) {
					hasDirtyBlocks = false;
					// Event 58 posts heightHint and pageIndex when block metadata arrives for a
					// read-only page that is not being restored.
					if (readOnly&&!logical.isRestored()) {
						logical.prepareCall();
						LogicalDocument.vm.ipush(heightHint);
						LogicalDocument.vm.ipush(pageIndex);
						LogicalDocument.vm.postEvent(getLogicalId(), 58);
					}
				}
				flushPendingEvent();
			}
		}
		final long dtime = System.currentTimeMillis() - startTime;
		if (dtime!=0L) {
			// Throughput in bytes per second. Example: 50000 bytes in 500 ms report 100000.
			LogicalDocument.reportThroughput((int)
										((long)(code.bytesRead - startedAt)*1000/dtime));
		}
		if (primary) {
			if (footerOffset!=0) {
				logical.prepareCall();
				LogicalDocument.vm.postEvent(getLogicalId(), 59);
			}
		} else {
			parseHeader();
			cacheDoc.scale = getScale256();
			parseElements(headerSize);
		}
	}

	/**
	 * Ranges need non-negative source and length, must fit both arrays, and need ascending
	 * non-overlapping targets. Example: (0, 10, 5) then (0, 14, 2) fails because 14 < 15.
	 */
	private static boolean isValidRangeList(final int[] ranges, final int count, final int srcLength, final int dstLength) {
		int end = 0;
		for (int i = 0; i < count; ++i) {
			final int src = ranges[i * 3], dst = ranges[i * 3 + 1], len = ranges[i * 3 + 2];
			if (src < 0 || dst < end || len < 0 || src + len > srcLength || dst + len > dstLength) {
				return false;
			}
			end = dst + len;
		}
		return true;
	}

	public final boolean isLoaded() {
		return data!=null&&dataRead==data.length;
	}

	/**
	 * Indexes elements from offset tp and returns where parsing must resume. While streaming it
	 * stays 16 bytes short of dataRead so no element is read half-received; metadata whose body is
	 * incomplete also returns early. Record 76 gives the link list bounds; 77 holds content blocks
	 * (67), hit areas (84), viewport (86) and footer (116). Each positioned element joins the
	 * range list of every block it overlaps and is invalidated.
	 */
	private synchronized int parseElements(int tp) {
		pos = tp;
		while ( (pos<data.length && dataRead==data.length) || pos<dataRead-16)  {
			final int first = pos;
			final int tag = readByte();
			switch (tag) {
				case 76:
					readUint24Pos();
					linkListStart = readUint24Pos();
					linkListEnd = readUint24Pos();
					break;
				case 77: {
					final int type = readByte();
					final int l = readUint24Pos();
					if (pos+l>dataRead) return tp;
					switch (type) {
						case 67: {
							// Block table: a 16-bit total range count, mergeGaps, heightHint and
							// pageIndex, then six bytes per block: 24-bit height, flags byte and
							// 16-bit range count. After the six-int headers, each block's list
							// gets four ints per range plus a zero terminator.
							numContentBlocks = (l-8)/6;
							contentBlocks = new int[(readUint16()<<2)+numContentBlocks*7];
							mergeGaps = readByte();
							heightHint = readUint16();
							pageIndex = readUint24Pos();
							hasDirtyBlocks = true;
							int t = numContentBlocks*6;
							int y = 0;
							for (int n=0; (n/6)<numContentBlocks; n+=6) {
								final int blockSize = readUint24Pos();
								contentBlocks[n + 0] = y;
								contentBlocks[n + 1] = blockSize;
								contentBlocks[n + 2] = t;
								contentBlocks[n + 4] = readByte();
								t += readUint16()*4+1;
								y += blockSize;
							}
							layoutContentBlocks();
							break;
						}
						case 84:
							// Corners arrive as four 24-bit values and are turned into width and
							// height. Example: x 10 to 50 gives width 40.
							hitAreas = new int[l/12<<2];
							for (int n=0; n<hitAreas.length; n+=4) {
								hitAreas[n + 0] = readUint24Pos();
								hitAreas[n + 1] = readUint24Pos();
								hitAreas[n + 2] = readUint24Pos()-hitAreas[n + 0];
								hitAreas[n + 3] = readUint24Pos()-hitAreas[n + 1];
							}
							break;
						case 86:
							viewport = new int[4];
							for (int n=0; n<3; ++n) {
								viewport[n] = readUint16();
							}
							viewport[3] = readByte();
							pendingEvent = true;
							break;
						case 116:
							// footerOffset points at the low two bytes of the 24-bit length, which
							// getFooterSize reads as a 16-bit size.
							footerOffset = pos - 2;
							pos += l;
							break;
						default:
							pos += l;
							break;
					}
					break;
				}
				case 83:
					pos = readUint24Pos() + pos;
					break;
				default:
					readBounds();
					skipElement(tag);
					// skipElement can run past dataRead on an incomplete element, which is then
					// left for the next call.
					if (pos<=dataRead) {
						// lastX and lastY carry the running absolute position across calls, as
						// bounds are relative to the previous element.
						nx += lastX;
						ny += lastY;
						final int posi = pos;
						int b = findContentBlock(ny, 0);
						do {
							int idx;
							// Finds the last used range of block b (a zero start in the next entry
							// ends the list): an empty list takes the range directly, a range
							// within mergeGaps of the last one extends it, and anything else is
							// appended.
							for (idx = contentBlocks[b * 6 + 2]; contentBlocks[idx + 4] != 0; idx += 4) {}
							if (contentBlocks[idx + 0] == 0) {
								setContentBlock(idx, first, posi);
							} else if (contentBlocks[idx + 1] + mergeGaps >= first) {
								contentBlocks[idx + 1] = posi;
							} else {
								idx += 4;
								setContentBlock(idx, first, posi);
							}
							++b;
						} while (b<numContentBlocks&&ny + nh>contentBlocks[b * 6 + 0]);
						lastX = nx;
						lastY = ny;
						invalidate(nx, ny, nw, nh);
						break;
					}
					return tp;
			}
			tp = pos;
		}
		return tp;
	}

	/**
	 * Resumes the link-record scan begun by beginRectSearch and stops at the first record with a
	 * rect meeting the search rectangle. That record's rects, with painted y, go into field 2 of
	 * the VM object target as an int array, its position into field 3, 15 into field 4 and 0 into
	 * field 5, and 1 is returned; 0 means the list is exhausted. A rect in a collapsed block skips
	 * the rest of its record.
	 */
	public final synchronized int fillNativeRects(final int target) {
		if (rectSearchPos==-1) {
			return 0;
		}
		LogicalDocument.vm.tmp1 = target;
		pos = rectSearchPos;
		while (pos<=linkListEnd) {
			rectSearchPos = pos;
			readByte();
			for (int n = readByte(); n>0; n--) {
				readRect();
				ny = toContentY(ny);
				if (ny<0) {
					pos += (n-1)*10;
					break;
				}
				if (AndroidNativeImage.intersects(rectX, rectY, rectW, rectH, nx, ny, nw, nh)) {
					pos = rectSearchPos;
					readByte();
					int count = readByte();
					LogicalDocument.vm.beginIntArray(count<<2);
					int o = 0;
					while (count-- > 0) {
						readRect();
						BreamVM.intBuffer[o++] = nx;
						BreamVM.intBuffer[o++] = toContentY(ny);
						BreamVM.intBuffer[o++] = nw;
						BreamVM.intBuffer[o++] = nh;
					}
					pos = readUint16() + pos;
					skipChildren();
					final int obj = LogicalDocument.vm.tmp1;
					LogicalDocument.vm.iputField(obj, 3, rectSearchPos);
					LogicalDocument.vm.iputField(obj, 4, 15);
					LogicalDocument.vm.iputField(obj, 5, 0);
					LogicalDocument.vm.aputField(obj, 2, LogicalDocument.vm.endIntArray());
					LogicalDocument.vm.tmp1 = 0;
					rectSearchPos = pos;
					return 1;
				}
			}
			pos = readUint16() + pos;
			skipChildren();
		}
		LogicalDocument.vm.tmp1 = 0;
		return 0;
	}

	/**
	 * 0 gives the user field name only when the password field already holds a value; 1 gives the
	 * password field name.
	 */
	public final String getSpecialName(final int a) {
		switch (a) {
			case 0: return (passwordFieldName!=null && logical.formValues.containsKey(passwordFieldName))
					? this.userFieldName : null;
			case 1: return this.passwordFieldName;
		}
		return null;
	}

	/**
	 * Reads the input the record at ptr points to; skipping tag, bounds and color (15 bytes)
	 * reaches type, flags and name. Text-like types return the stored value or the default,
	 * checkboxes "1" or "0" by the same rule as painting, other types "".
	 */
	public final synchronized String getFormValue(final int ptr) {
		seekToElement(ptr);
		pos += 15;
		final int type = readByte();
		final int flags = readByte();
		final String name = nstr();
		String value = (String) logical.formValues.get(name);
		switch (type) {
			case 83:
			case 85:
			case 97:
			case 112:
			case 115:
			case 120:
				if (value == null) {
					value = nstr();
				}
				break;
			case 99:
				if (((value != null ? 1 : 0) ^ ((flags & 2) != 0 ? 1 : 0)) != 0) {
					value = "1";
					break;
				}
				value = "0";
				break;
			default:
				value = "";
				break;
		}
		return value;
	}

	/**
	 * Returns the borrowed parent share to this cache's limit, when both are set, and stops
	 * borrowing from the parent.
	 */
	private void releaseImages() {
		if (cacheDoc.cacheLimit>0 && cacheDoc.parentCacheSize>0) {
			cacheDoc.setCacheLimit(cacheDoc.cacheLimit+cacheDoc.parentCacheSize, 0);
		}
		formDocument = null;
	}

	private int readUint24(final DataInput in) throws IOException {
		return in.readUnsignedByte() << 16 | in.readUnsignedShort();
	}

	/**
	 * In the record at ptr, skips tag, rects and the first length-prefixed value, then returns the
	 * VM string of the first attribute of type 116, or 0.
	 */
	public final synchronized int findSubmitTarget(final int ptr) {
		pos = ptr + 1;
		pos = readByte() * 10 + pos;
		pos = readUint16() + pos;
		for (int r = readByte(); r>0; r--) {
			if (readByte()==116) {
				return readStringAt(pos);
			}
			pos = readUint16() + pos;
		}
		return 0;
	}

	/**
	 * Stores value for the input the record at ptr points to, using its type and name.
	 */
	public final synchronized void setFormValue(final int ptr, final String value) {
		seekToElement(ptr);
		pos += 15;
		final int type = readByte();
		++pos;
		final String name = nstr();
		logical.setFieldValue(value, type, name);
	}

	private void skipValue() {
		pos = readUint16() + pos;
	}

	/**
	 * Returns that input's type byte, signed.
	 */
	public final synchronized int readFlags(final int ptr) {
		seekToElement(ptr);
		pos += 15;
		return data[pos];
	}

	/**
	 * Reads a 24-bit value four bytes into the payload after the record's rects; readInt16At reads
	 * 16 bits two bytes in.
	 */
	public final int readIntAt(final int offset) {
		return readUint24At(data[offset + 1] * 10 + 2 + offset + 4);
	}

	public final int readInt16At(final int offset) {
		return readUint16At(data[offset + 1] * 10 + 2 + offset + 2);
	}

	/**
	 * Wraps the current option's label, the second string of the entry, as a VM string.
	 */
	public final synchronized int readLength() {
		return readStringAt(LogicalDocument.readUint16(data, entryPos) + entryPos + 2);
	}

	/**
	 * Moves to the next option by skipping value and label; with entryCount n it advances n-1
	 * times before returning -1.
	 */
	public final synchronized int nextEntry() {
		if (--entryCount<=0) {
			return -1;
		}
		pos = entryPos;
		skipValue();
		skipValue();
		entryPos = pos;
		return 0;
	}

	/**
	 * 3 when the option's value is among selectedValues, otherwise 2.
	 */
	public final synchronized int getEntryState() {
		final String s = LogicalDocument.readString(data, entryPos);
		int state = selectedValues.indexOf("\0" + s + "\0") >= 0 ? 1 : 0;
		state += 2;
		return state;
	}

	/**
	 * Describes the input the record at ptr points to as a VM int array and sets selectedValues
	 * for option iteration. Text types give the disabled bit, default flag and -1; checkbox and
	 * radio only the disabled bit. Selects give eight ints: disabled, default flag, option count,
	 * 2 for single or 1 for multiple choice, and the absolute box with painted y, found by summing
	 * offsets from headerSize up to the element. The default flag is dropped once a value is
	 * stored.
	 */
	public final synchronized int readInputFlags(final int ptr) {
		final int tp = seekToElement(ptr);
		++pos;
		readBounds();
		pos += 4;
		final int type = readByte();
		final int flags = readByte();
		int defaultFlag = flags & 8;
		final String name = nstr();
		final String value = nstr();
		selectedValues = (String) logical.formValues.get(name);
		if (selectedValues == null) {
			selectedValues = value;
		} else {
			defaultFlag = 0;
		}
		selectedValues = "\0" + selectedValues + "\0";
		final int disabled = flags & 1;
		switch (type) {
			case 83:
			case 85:
			case 97:
			case 112:
			case 120:
				LogicalDocument.vm.beginIntArray(3);
				BreamVM.intBuffer[0] = disabled;
				BreamVM.intBuffer[1] = defaultFlag;
				BreamVM.intBuffer[2] = -1;
				return LogicalDocument.vm.endIntArray();
			case 99:
			case 114:
				LogicalDocument.vm.beginIntArray(1);
				BreamVM.intBuffer[0] = disabled;
				return LogicalDocument.vm.endIntArray();
			case 115: {
				pos = readUint24Pos();
				entryCount = readUint24Pos();
				LogicalDocument.vm.beginIntArray(8);
				final int px = nx;
				final int py = ny;
				final int poa = pos;
				final int pw = nw;
				final int ph = nh;
				pos = headerSize;
				int i = 0;
				int j = 0;
				while (pos<tp) {
					final int tag = readByte();
					switch (tag) {
						case 66:
						case 70:
						case 73:
						case 84:
							readBounds();
							i += nx;
							j += ny;
							break;
						default:
							break;
					}
					skipElement(tag);
				}
				nx = px + i;
				ny = py + j;
				nw = pw;
				nh = ph;
				pos = poa;
				BreamVM.intBuffer[0] = disabled;
				BreamVM.intBuffer[1] = defaultFlag;
				BreamVM.intBuffer[2] = entryCount;
				BreamVM.intBuffer[3] = ((flags&4)==0 ? 2 : 0)+((flags&4)!=0 ? 1 : 0);
				BreamVM.intBuffer[4] = nx;
				BreamVM.intBuffer[5] = toContentY(ny);
				BreamVM.intBuffer[6] = nw;
				BreamVM.intBuffer[7] = nh;
				return LogicalDocument.vm.endIntArray();
			}
			default:
				return 0;
		}
	}

	/**
	 * Sets entryPos to the first option of the select at ptr and entryCount to its option count.
	 */
	public final synchronized void skipInput(final int ptr) {
		seekToElement(ptr);
		pos += 15;
		readByte();
		readByte();
		skipValue();
		skipValue();
		pos = readUint24Pos();
		entryCount = readUint24Pos();
		entryPos = pos;
	}

	/**
	 * Past tag, bounds, color, type and flags (17 bytes) comes the name; this skips it and returns
	 * the default value.
	 */
	public final synchronized String readValue(final int ptr) {
		seekToElement(ptr);
		pos += 17;
		skipValue();
		return nstr();
	}

	/**
	 * Returns the name string 17 bytes into the input.
	 */
	public final synchronized String readLink(final int ptr) {
		seekToElement(ptr);
		pos += 17;
		return nstr();
	}

	/**
	 * Each child is a type byte and a body with a 16-bit length.
	 */
	private void skipChildren() {
		for (int n = readByte(); n>0; n--) {
			pos++;
			pos = readUint16() + pos;
		}
	}

	/**
	 * Skips the rest of an element whose tag, and for positioned tags the 10 bounds bytes, were
	 * already read. Per tag: 66 a color; 70 six bytes, two strings and five bytes; 73 seven bytes
	 * and attributes; 76 nine bytes; 77 a type and a 24-bit sized body; 83 a 24-bit sized body; 84
	 * six bytes, attributes and a string.
	 */
	private void skipElement(final int code) {
		switch (code) {
			case 66:
				pos += 4;
				break;
			case 70:
				pos += 6;
				pos = readUint16() + pos;
				pos = readUint16() + pos + 5;
				break;
			case 73:
				pos += 7;
				skipChildren();
				break;
			case 76:
				pos += 9;
				break;
			case 77:
				pos++;
				pos = readUint24Pos() + pos;
				break;
			case 83:
				pos = readUint24Pos() + pos;
				break;
			case 84:
				pos += 6;
				skipChildren();
				pos = readUint16() + pos;
				break;
			default:
				break;
		}
	}

	private int readUint24Pos() {
		pos += 3;
		return readUint24At(pos-3);
	}

	// Returns the entry length including its 2-byte prefix, or -1 if it is not valid UTF-8
	private static int readUtf8Length(final byte[] a, final int pos, final int len) {
		if (len<2) {
			return -1;
		}
		final int i = LogicalDocument.readUint16(a, pos);
		if (i+2>len) {
			return -1;
		}
		int j = pos + 2;
		final int e = j + i;
		while (j<e) {
			if (a[j]>0) {
				j++;
				continue;
			}
			if (a[j] == 0) return -1;
			if (a[j] <= -63 || a[j] >= -11)  return -1;
			if (a[j] <= -33)  {
				if (j+2 >e) return -1;
				j++;
				if ((a[j] & 0xc0) != 128) return -1;
				j++;
			} else {
				if (a[j] > -17) {
					if (j+4 >e) return -1;
					if ((a[j+1] & 0xc0) == 128 && (a[j+2] & 0xc0) == 128 && (a[j+3] & 0xc0) == 128) {
						// F0 needs a second byte of 0x90 or more; F1 to F3 take any
						if ((a[j] & 4)==0) {
							if ((a[j] & 3)==0 && (a[j+1] & 0x30)==0) return -1;
							j += 4;
							continue;
						}
						// A lead of 0xF4 passes only with a second byte below 0x90, which caps
						// code points at U+10FFFF.
						if ((a[j] & 3)==0 && (a[j+1] & 0x30)==0) {
							j += 4;
							continue;
						}
						return -1;
					}
					return -1;
				}
				if (j+3 >e) return -1;
				if ((a[j+1] & 0xc0) != 128 || (a[j+2] & 0xc0) != 128) return -1;
				// A lead of 0xE0 needs a second byte of at least 0xA0.
				if ((a[j] & 0xf) == 0 && (a[j+1] & 0x3f) < 32) return -1;
				j += 3;
			}
		}
		return i+2;
	}

	/**
	 * True when the slot's rect, moved to painted y, meets the viewport; slots in collapsed blocks
	 * never count.
	 */
	private boolean isSlotVisible(final int r) {
		final int rx = cacheDoc.slots[r + 2] & 0x3fffffff;
		final int ry = toContentY(cacheDoc.slots[r + 3]);
		final int rw = cacheDoc.slots[r + 4] >>> 16;
		final int rh = cacheDoc.slots[r + 4] & 0xffff;
		return (ry>=0 && AndroidNativeImage.intersects(rx, ry, rw, rh, dirtyScreenX, dirtyScreenY, dirtyScreenW, dirtyScreenH));
	}

	public final int readUint16At(final int a) {
		return ((data[a]&0xff) <<8) + (data[a+1]&0xff);
	}

	private static void clearNativeState() {
		LogicalDocument.vm.releaseMemory();
	}

	/**
	 * With memoryHint 0, a child's load may drop this document's data when memory runs out.
	 */
	public final synchronized void clearParserMap() {
		memoryHint = 0;
	}

	// Copy all form values to our hashtable
	public final void trimCache(final int a) {
		// The VM array alternates names and values; earlier pending values are dropped first.
		final int n = LogicalDocument.vm.getNativeArraySize(a);
		LogicalDocument.vm.loadNativeArray(a, n);
		pendingValues.clear();
		for (int i=0; i<n; i+=2) {
			pendingValues.put(
					AndroidNativeImage.decodeFormString(LogicalDocument.vm.loadString(BreamVM.intBuffer[i])),
					AndroidNativeImage.decodeFormString(LogicalDocument.vm.loadString(BreamVM.intBuffer[i + 1])));
		}
	}

	/**
	 * Saves data under a numeric name from the base url hash and the time, non-zero and below
	 * 100000000, with up to five tries. Error 0 returns the id, 2 gives up with 0, and any other
	 * error frees storage before the next try.
	 */
	public final int generateId() {
		for (int i=0; i<5; ++i) {
			int index = (baseUrl.hashCode() ^ new Long(System.currentTimeMillis()).hashCode()) % 100000000;
			if (index<0) {
				index = -index;
			}
			if (index==0) continue;
			final String name = LogicalDocument.storage.fileName(index);
			final int error = LogicalDocument.storage.saveFile(data, name);
			if (error==0) return index;
			if (error==2) return 0;
			LogicalDocument.storage.freeSpace();
		}
		return 0;
	}

	/**
	 * Page bytes and block table count only when countDocumentMemory is set; the cache size is
	 * added, plus the borrowed parent share while borrowing.
	 */
	public final int getMemoryUsage() {
		int size = 0;
		if (AndroidNativeImage.countDocumentMemory && data != null) {
			size = data.length;
			if (contentBlocks != null) {
				size += contentBlocks.length << 2;
			}
		}
		return formDocument != null
				? size + LogicalDocument.getCacheSize(cacheDoc) + cacheDoc.parentCacheSize
				: size + LogicalDocument.getCacheSize(cacheDoc);
	}

	/**
	 * Sets the cache limit to limit minus this document's own memory, at least 1, and returns the
	 * new total. Example: limit 100000 with 60000 own bytes leaves 40000 for images.
	 */
	public final int getSizeWithMemory(int limit) {
		int own;
		if (AndroidNativeImage.countDocumentMemory && limit > 0 && data != null) {
			own = data.length;
			if (contentBlocks != null) {
				own += contentBlocks.length << 2;
			}
			limit = Math.max(1, limit - own);
		} else {
			own = 0;
		}
		if (formDocument != null) {
			cacheDoc.setCacheLimit(limit, LogicalDocument.getCacheSize(formDocument));
			return own + LogicalDocument.getCacheSize(cacheDoc) + cacheDoc.parentCacheSize;
		}
		cacheDoc.setCacheLimit(limit, 0);
		return own + LogicalDocument.getCacheSize(cacheDoc);
	}

	/**
	 * Posts event 2 once after a viewport record was parsed.
	 */
	private void flushPendingEvent()  {
		if (pendingEvent) {
			pendingEvent = false;
			logical.prepareCall();
			LogicalDocument.vm.postEvent(getLogicalId(), 2);
		}
	}

	private int getLogicalId() {
		return logical.getId();
	}

	/**
	 * Follows a link record at ptr to its element: skips tag, rect count, rects and two bytes,
	 * then reads the 24-bit element offset, which becomes pos and the result.
	 */
	private int seekToElement(final int ptr) {
		pos = ptr + 1 + 1 + data[ptr + 1] * 10;
		pos += 2;
		return pos = readUint24Pos();
	}

	/**
	 * Unsigned read at the cursor; readByte(ptr) returns a signed byte.
	 */
	private int readByte() {
		return readUnsignedByteAt(pos++);
	}

	/**
	 * Absolute rect as stored in link records: 16-bit x, 24-bit y, 16-bit w, 24-bit h, all
	 * unsigned.
	 */
	private void readRect() {
		nx = readUint16();
		ny = readUint24Pos();
		nw = readUint16();
		nh = readUint24Pos();
	}

	/**
	 * Element bounds: x as a signed 16-bit and y as a signed 24-bit offset from the previous
	 * element, then unsigned size.
	 */
	private void readBounds() {
		nx = (short) readUint16();
		ny = readInt24();
		nw = readUint16();
		nh = readUint24Pos();
	}

	/**
	 * A text element is hidden when one of its attributes, counted 17 bytes after its tag, has
	 * type 116 and value "s".
	 */
	private boolean isHiddenNode(final int ptr) {
		final int countPos = ptr + 17;
		int entry = countPos + 1;
		for (int n = readUnsignedByteAt(countPos); n > 0; n--) {
			final int valuePos = entry + 1;
			if (readUnsignedByteAt(entry) == 116 && readStringAtOffset(valuePos).equals("s")) {
				return true;
			}
			entry = readUint16At(valuePos) + 2 + valuePos;
		}
		return false;
	}

	/**
	 * Moves a source-space rect to painted y and, when it meets the viewport, merges it into the
	 * dirty rect. Example: dirty (0, 0, 10, 10) plus (20, 5, 5, 10) gives (0, 0, 25, 15).
	 */
	private void invalidate(final int ax, final int ay, final int aw, final int ah) {
		final int ny = toContentY(ay);
		if (ny>=0 && AndroidNativeImage.intersects(ax, ny, aw, ah, dirtyScreenX, dirtyScreenY, dirtyScreenW, dirtyScreenH)) {
			if (dirtyW>0) {
				final int origW = dirtyX + dirtyW;
				dirtyX = Math.min(dirtyX, ax);
				dirtyW = Math.max(ax + aw, origW) - dirtyX;
				final int origH = dirtyY + dirtyH;
				dirtyY = Math.min(dirtyY, ny);
				dirtyH = Math.max(ny + ah, origH) - dirtyY;
			} else {
				dirtyX = ax;
				dirtyY = ny;
				dirtyW = aw;
				dirtyH = ah;
			}
		}
	}

	/**
	 * Example: screen width 240 and width 480 give 128, half size.
	 */
	public final int getScale256() {
		return (logical.screenWidth *256)/width;
	}

	/**
	 * A string starting with NUL is relative, and its rest is appended to urlPrefix.
	 */
	private String nurl() {
		final String url = nstr();
		return url!=null && url.length()>0 && url.charAt(0) == '\0' ?
			urlPrefix + url.substring(1, url.length()) :
			url;
	}

	private int readStringAt(final int i) {
		return LogicalDocument.vm.wrapUTF8String(data, i+2, LogicalDocument.readUint16(data, i));
	}

	/**
	 * For records other than 78 the payload string is the url, and a leading NUL joins it to the
	 * url prefix string at headerEnd; records of type 78 read a string seven bytes into the
	 * payload.
	 */
	public final int wrapLinkUrl(final int ptr) {
		final int tag = readUnsignedByteAt(ptr);
		int p = ptr + (data[ptr + 1] * 10 + 2);
		if (tag != 78) {
			final int len = LogicalDocument.readUint16(data, p);
			if (len > 0 && data[p + 2] == 0) {
				// relative to the document's url prefix
				p += 3;
				return LogicalDocument.vm.wrapUTF8String2(data, headerEnd + 2, LogicalDocument.readUint16(data, headerEnd),
						data, p, len - 1);
			}
			return LogicalDocument.vm.wrapUTF8String(data, p + 2, len);
		}
		return readStringAt(p + 2 + 2 + 3);
	}

	private int readUint16() {
		pos += 2;
		return readUint16At(pos-2);
	}

	// Sign-extends a 24-bit value
	private int readInt24() {
		// Example: 0xFFFFFE becomes -2.
		return readUint24Pos()<<8>>8;
	}

	/**
	 * Reads four big-endian bytes as one color int; the top byte is taken signed, so all 32 bits
	 * are kept.
	 */
	private int readColor() {
		pos += 4;
		final int p = pos - 4;
		final int high = (data[p] << 24) + ((data[p+1]&0xff) << 16) + ((data[p+2]&0xff) << 8);
		return (data[p+3]&0xff) + high;
	}

	/**
	 * Posts event 64 with a timestamp and the three strings.
	 */
	public final void sendAction(final String data1, final String data2, final String jsstring) {
		logical.prepareCall();
		LogicalDocument.vm.ipush(AndroidNativeImage.getTimestamp());
		LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(data1));
		LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(data2));
		LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(jsstring));
		LogicalDocument.vm.postEvent(getLogicalId(), 64);
	}

	public final int readUnsignedByteAt(final int a) {
		return data[a] & 0xff;
	}

	public final int readByte(final int ptr) {
		return data[ptr];
	}

	/**
	 * Reads the string at pos and moves past its 16-bit length and bytes.
	 */
	private String nstr() {
		final String value = readStringAtOffset(pos);
		skipValue();
		return value;
	}

	public final String readStringAtOffset(final int offset) {
		return LogicalDocument.readString(data, offset);
	}

}
