/*
 * Tracks a caret as a logical document plus a character offset, and converts between that position
 * and pixel coordinates using the document's font, left and top. getX and getY measure the caret
 * from the text of its own document. move steps one character sideways or one line up or down.
 * seekTo, seekWordStart and seekWordEnd place the caret at the character nearest a point, using
 * advance to walk through the documents one candidate at a time. A null document marks the caret
 * as detached, and most methods then return 0, false or do nothing. cachedX keeps the pixel column
 * between repeated up and down moves, and sideways moves and seekTo reset it.
 */
package com.opera.mini.generic;

import com.opera.mini.android.AndroidNativeImage;

public class TextPosition {
    /**
     * Used by seekTo to find the document under a point when the current document does not contain
     * it.
     */
    private Document source;

    public LogicalDocument document;
    /**
     * Index into the document's text; it may equal the text length, which places the caret after
     * the last character.
     */
    public int offset;

    /**
     * Pixel column remembered for vertical moves; Integer.MIN_VALUE means it has not been computed
     * yet.
     */
    private int cachedX;

    public TextPosition(Document source) {
        this.source = source;
        invalidateCache();
    }

    /**
     * Leaves cachedX at 0; seekTo only builds this kind of position as an end marker for
     * compareTo, which never reads the cache.
     */
    private TextPosition(Document source, LogicalDocument document, int offset) {
        this.source = source;
        this.document = document;
        this.offset = offset;
    }

    /**
     * Copies all four fields, so the new position starts with the same remembered column.
     */
    public TextPosition(TextPosition copy) {
        assign(copy);
    }

    /**
     * A detached argument is returned before any comparison, checking a first; otherwise the lower
     * document id wins, and then the lower offset.
     */
    public static TextPosition min(TextPosition a, TextPosition b) {
        if (a.isDetached()) {
            return a;
        }
        if (b.isDetached()) {
            return b;
        }
        if (a.document.id < b.document.id) {
            return a;
        } else if (a.document.id > b.document.id) {
            return b;
        } else {
            // Equal offsets return a, so when both positions are the same the first argument is
            // returned.
            return a.offset <= b.offset ? a : b;
        }
    }

    private void invalidateCache() {
        cachedX = Integer.MIN_VALUE;
    }

    /**
     * The first call computes getX and stores it; later calls reuse it until invalidateCache runs,
     * so vertical moves keep the column of the line they started from.
     */
    private int getCachedX() {
        if (cachedX == Integer.MIN_VALUE) {
            cachedX = getX();
        }
        return cachedX;
    }

    /**
     * Left-to-right text measures from the line start to the offset and right-to-left text from
     * the offset to the next newline, so both give the width left of the caret added to
     * document.left.
     */
    public final int getX() {
        if (isDetached()) {
            return 0;
        } else {
            int font = document.getFont();
            char[] text = document.getTextChars();

            if (!document.isRightToLeft()) {
                // find start of the line in 'text'
                int start = offset - 1;
                while (start >= 0) {
                    if (text[start] == '\n') {
                        break;
                    }
                    start--;
                }
                // For text "ab\ncd" at offset 4 the scan stops at the newline at index 2, start
                // becomes 3, and only "c" is measured.
                start++;
                return document.left + AndroidNativeImage.charsWidth(font, text, start, offset - start);
            } else {
                // find end of the line in 'text'
                int end = offset;
                while (end < text.length) {
                    if (text[end] == '\n') {
                        break;
                    }
                    end++;
                }

                // For text "ab\ncd" at offset 3 the scan stops at the end of the text, so "cd" is
                // measured.
                return document.left
                        + AndroidNativeImage.charsWidth(font, text,
                                offset, end - offset);
            }
        }
    }

    public final int getY() {
        if (isDetached()) {
            return 0;
        } else {
            String text = document.getText();
            int font = document.getFont();
            int lineHeight = AndroidNativeImage.fontHeight(font);

            int y = document.top;

            // Each newline before the caret adds one line height, so offset 4 in "ab\ncd" gives
            // top plus one line height.
            for (int i = 0; i < offset; i++) {
                if (text.charAt(i) == '\n') {
                    y += lineHeight;
                }
            }

            return y;
        }
    }

    /**
     * Directions 1 and 2 step one character toward the next or previous document; 3 and 4 move one
     * line up or down and then pick the offset nearest the remembered column. Any other value does
     * nothing.
     */
    public final void move(int direction) {
        if (!isDetached()) {
            switch (direction) {
                // Moves toward nextDown: forward through left-to-right text and backward through
                // right-to-left text.
                case 1:
                    invalidateCache();
                    
                    int x = getX();
                    boolean res = true;
                    // Steps repeat until the x coordinate changes, so a step that does not move
                    // the caret on screen is passed over; the loop also stops when no further
                    // document exists.
                    do {
                        if (document.isRightToLeft()) {
                            if (offset > 0) {
                                offset--;
                            } else {
                                // ** first character of a document row or
                                // first character of a document
                                LogicalDocument next = document.isInRow()
                                        ? document.nextDownInRow() : document.nextDown();

                                if (next != null) {
                                    offset = next.entryOffsetDown(
                                            !next.isSameRow(document));
                                    document = next;
                                } else {
                                    // no next row on the page
                                    res = false;
                                }
                            }
                        } else {
                            int layoutLen = document.getText().length();

                            if (offset < layoutLen - 1) {
                                offset++;
                            } else {
                                // ** last character of a document row or
                                // last character of a document
                                LogicalDocument next = document.isInRow()
                                        ? document.nextDownInRow() : document.nextDown();

                                // last character of a document
                                if (offset == layoutLen - 1
                                        && (next == null || document.isSameRow(next))) {
                                    // Lets the caret rest just after the last character when there
                                    // is no next document or the next one shares the row; for "ab"
                                    // the offsets go 0, 1, 2 and then stop.
                                    offset++;
                                } else {
                                    if (next != null) {
                                        // The flag is true only when the caret is already past the
                                        // last character and the next document starts a new row.
                                        offset = next.entryOffsetDown(
                                                offset == layoutLen
                                                && !document.isSameRow(next));
                                        document = next;
                                    } else {
                                        // no next row on the page
                                        res = false;
                                    }
                                }
                            }
                        }
                    } while (res && getX() == x);

                    break;

                // Mirror of direction 1, moving toward nextUp: backward through left-to-right text
                // and forward through right-to-left text.
                case 2:
                    invalidateCache();

                    final int ix = getX();
                    boolean ires = true;
                    do {
                        if (document.isRightToLeft()) {
                            int layoutLen = document.getText().length();

                            if (offset < layoutLen - 1) {
                                offset++;
                            } else {
                                // ** last character of a document row or
                                // last character of a document
                                LogicalDocument next = document.isInRow()
                                        ? document.nextUpInRow() : document.nextUp();

                                // Same rule as direction 1: the caret may stop after the last
                                // character when nothing follows or the next document is in the
                                // same row.
                                if (offset == layoutLen - 1
                                        && (next == null || document.isSameRow(next))) {
                                    offset++;
                                } else {
                                    if (next != null) {
                                        offset = next.entryOffsetUp(
                                                offset == layoutLen
                                                && !next.isSameRow(document));
                                        document = next;
                                    } else {
                                        // no next row on the page
                                        ires = false;
                                    }
                                }
                            }
                        } else {
                            if (offset > 0) {
                                offset--;
                            } else {
                                // ** first character of a document row or
                                // first character of a document
                                LogicalDocument next = document.isInRow()
                                        ? document.nextUpInRow() : document.nextUp();

                                if (next != null) {
                                    offset = next.entryOffsetUp(
                                            !document.isSameRow(next));
                                    document = next;
                                } else {
                                    // no previous row on the page
                                    ires = false;
                                }
                            }
                        }
                    } while (ires && getX() == ix);
                    
                    break;

                case 3:
                    // Read before moving, so that moveToColumn targets the column of the starting
                    // line.
                    final int upColumn = getCachedX(); // cache X of the original position

                    String text = document.getText();

                    // look for the end of the previous physical line in this document
                    int beginning;
                    // Finds the newline that ends the previous physical line; beginning stays -1
                    // when the caret is on the first line of its document.
                    for (beginning = offset - 1; beginning >= 0; beginning--) {
                        if (text.charAt(beginning) == '\n') {
                            break;
                        }
                    }

                    if (beginning != -1) {
                        // if found, move to the beginning of that physical line
                        offset = beginning;
                        // For "ab\ncd" at offset 4 the newline is at 2, and the walk back from
                        // there lands on 0, the start of "ab".
                        while (offset > 0) {
                            if (text.charAt(offset - 1) == '\n') {
                                break;
                            }
                            offset--;
                        }
                    } else {
                        // otherwise, move to the end of the previous line
                        LogicalDocument prev = document.previousLine();
                        LogicalDocument lastPrev = null;

                        // previousLine gives the first document of the line above; following
                        // nextInLine reaches its last document.
                        while (prev != null) {
                            lastPrev = prev;
                            prev = prev.nextInLine();
                        }

                        prev = lastPrev;
                        if (prev != null) {
                            document = prev;

                            offset = 0;
                            text = document.getText();
                            // Leaves offset just after the last newline, which is the start of
                            // that document's last physical line, or 0 if it has none.
                            for (int i = 0; i < text.length(); i++) {
                                if (text.charAt(i) == '\n') {
                                    offset = i + 1;
                                }
                            }
                        } else {
                            // begining of text, never mind moving
                            break;
                        }
                    }

                    // The caret is now at the start of the target line, and moveToColumn scans
                    // forward along it.
                    moveToColumn(upColumn);

                    break;

                case 4:
                    final int downColumn = getCachedX();

                    text = document.getText();

                    int lineEnd = offset;
                    // Places the caret at the start of the next physical line, or at offset 0 of
                    // the next document when the current text runs out.
                    while (true) {
                        if (lineEnd >= text.length()) {
                            LogicalDocument nextDocument = document.nextLine();
                            // Returns without moving when there is no next line.
                            if (nextDocument == null) {
                                // * end of text
                                return;
                            }
                            // * end of document row or end of page
                            document = nextDocument;
                            offset = 0;
                            break;
                        }
                        if (text.charAt(lineEnd) == '\n') {
                            // * end of physical line
                            offset = lineEnd + 1;
                            break;
                        }
                        lineEnd++;
                    }

                    moveToColumn(downColumn);

                    break;
            }
        }
    }

    /**
     * Walks forward from the start of the target line while each candidate's line overlaps it
     * vertically, keeping the candidate whose x is closest to col. Because the candidate is copied
     * from this position, assign also carries the same cachedX, which keeps the remembered column.
     */
    private void moveToColumn(int col) {
        int lineY = getY();
        int lineHeight = getLineHeight();


        int bestDist = Integer.MAX_VALUE;

        TextPosition candidate = new TextPosition(this);
        boolean endReached = false;
        while (LogicalDocument.linesOverlap(candidate.getY(), candidate.getLineHeight(),
                lineY, lineHeight) && !endReached) {
            int dist = Math.abs(candidate.getX() - col);
            // A strict comparison keeps the earliest of equally close candidates.
            if (dist < bestDist) {
                bestDist = dist;
                assign(candidate);
            }
            endReached = candidate.advance();
        }
    }

    /**
     * Chooses the offset whose caret point is nearest (x, y) across the start document and the
     * documents that follow it in the same block. If no document is found at the point, the
     * position is left unchanged.
     */
    public final void seekTo(int x, int y) {
        LogicalDocument startDocument = null;
        if (document != null && document.contains(x, y)) {
            startDocument = document;
        } else {
            startDocument = source.findDocumentAt(x, y);
        }
        if (startDocument == null) {
            return;
        }

        // Clears the remembered column, because the caret is placed from a point rather than from
        // a line move.
        invalidateCache();
        document = startDocument;
        offset = 0;

        int bestDist = Integer.MAX_VALUE;
        TextPosition candidate = new TextPosition(this);
        do {
            int lineH = AndroidNativeImage.fontHeight(candidate.document.getFont());
            LogicalDocument nextDocument = candidate.document.nextDocument();
            // Scanning in a document runs up to offset 0 of the next document, or to the text
            // length when it is the last one.
            TextPosition finish = nextDocument != null ? new TextPosition(source, nextDocument, 0)
                    : new TextPosition(source, candidate.document, candidate.document.getText().length());

            boolean endReached = false;
            
            while (candidate.compareTo(finish) <= 0
                    && !endReached) {
                int dx = candidate.getX() - x;
                // Distance is measured to the vertical middle of the line and squared; for example
                // dx 3 and dy 4 give 25.
                int dy = (candidate.getY() + (lineH >> 1)) - y;
                int dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    assign(candidate);
                }
                endReached = candidate.advance();
            }
            // The following block test compares against this.document, which assign may already
            // have moved to the best match so far.
            candidate.document = nextDocument;
            candidate.offset = 0;
        } while (candidate.document != null && candidate.document.isSameBlock(document));
    }

    /**
     * Copies the remembered column as well, so callers that assign a candidate keep its cached x.
     */
    public final void assign(TextPosition from) {
        source = from.source;
        document = from.document;
        offset = from.offset;
        cachedX = from.cachedX;
    }

    public final boolean isDetached() {
        return document == null;
    }

    /**
     * Only detaches; offset and cachedX keep their old values.
     */
    public final void clear() {
        document = null;
    }

    public final void seekWordStart(int x, int y) {
        // seekTo can return early and leave document null; the position then stays detached.
        seekTo(x, y);
        if (isDetached()) {
            return;
        }

        String text = document.getText();

        // Clamps the offset so the backward scan starts inside the text.
        if (offset > text.length()) {
            offset = text.length();
        }

        // Stops just after the nearest space or newline to the left; for "foo bar" at offset 6 the
        // caret ends at 4.
        while (offset > 0) {
            char ch = text.charAt(offset - 1);
            if (ch == ' ' || ch == '\n') {
                break;
            }
            offset--;
        }
    }

    /**
     * True only when attached and the document's id equals ptr.
     */
    public final boolean isOfType(int ptr) {
        return isDetached() ? false : document.id == ptr;
    }

    /**
     * Two detached positions count as equal; one detached and one attached do not.
     */
    public final boolean isSamePosition(TextPosition anotherPosition) {
        if (isDetached() || anotherPosition.isDetached()) {
            return isDetached() == anotherPosition.isDetached();
        } else {
            return (compareTo(anotherPosition) == 0);
        }
    }

    /**
     * Steps one position forward and returns true only at the end of the last document. For "ab"
     * with no next document the offsets go 0, 1, 2, and the next call returns true.
     */
    public final boolean advance() {
        boolean endReached = false; // result value
        int textLen = document.getText().length();

        if (offset < textLen - 1) {
            offset++;
        } else {
            // * last character of a document row (as rendered in the presentation layer)
            // * last character of a document
            LogicalDocument next = document.nextDocument();
            if (next != null) {
                // Offset textLen is allowed only when the next document shares the row; otherwise
                // the step goes straight to offset 0 of the next document.
                if (offset == textLen - 1 && document.isSameRow(next)) {
                    offset++;
                } else {
                    document = next;
                    offset = 0;
                }
            } else if (offset < textLen) {
                offset++;
            } else {
                // end of last document
                endReached = true;
            }
        }

        return endReached;
    }

    /**
     * Past the end of the text this returns the separator before the next document: a space if the
     * two are space separated, otherwise a newline, and 0 when no document follows.
     */
    public final char charAt() {
        char ret = 0;

        String text = document.getText();

        if (offset < text.length()) {
            ret = text.charAt(offset);
        } else {
            LogicalDocument next = document.nextDocument();
            if (next == null) {
                ret = 0;
            } else {
                ret = document.isSpaceSeparated(next) ? ' ' : '\n';
            }
        }

        return ret;
    }

    /**
     * Compares <code>this</code> with specified position object.
     *
     * @param val object to compare
     * @return <ul> <li>a negative value - this position lies before <code>val</code>
     * <li><code>0</code> - <code>val</code> is in the same place. <li>a positive value - this position lies after
     * <code>val</code>. </ul>
     * @throws NullPointerException if <code>val</code> is <code>null</code>.
     */
    public final int compareTo(TextPosition val) {
        // Within one document the offset difference decides, so offsets 3 and 7 give -4; otherwise
        // the documents' own order is used.
        return document.compareTo(val.document) == 0
                ? offset - val.offset : document.compareTo(val.document);
    }

    /**
     * Moves forward to the next space or newline, or to the end of the text, after seeking to the
     * point.
     */
    public final void seekWordEnd(int x, int y) {
        seekTo(x, y);

        String text = document.getText();

        while (offset < text.length()) {
            char ch = text.charAt(offset);
            if (ch == ' ' || ch == '\n') {
                break;
            }
            offset++;
        }
    }

    public final int visibleLines() {
        return isDetached() ? 0 : 1;
    }

    /**
     * Detached positions report 0, which moveToColumn passes on to linesOverlap.
     */
    public final int getLineHeight() {
        return isDetached() ? 0
                : AndroidNativeImage.fontHeight(document.getFont());
    }
}
