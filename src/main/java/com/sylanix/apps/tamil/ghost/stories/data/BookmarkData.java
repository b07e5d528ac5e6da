/*
 * Holds one reading position and its display settings, and converts it to and from a
 * tilde-separated string and into intent extras. toString writes the eight fields in the order
 * parse reads them, so parsing its output rebuilds an equal entry. setValuesToIntent hands the
 * same fields to the next activity under fixed extra names, and the receiving side must use the
 * same keys and types.
 */
package com.sylanix.apps.tamil.ghost.stories.data;

import android.content.Intent;

/**
 * A place in a book with the reader's settings, stored as
 * "bookId~sectionId~chapterId~pageId~fontFace~fontSize~backgroundId~orientation"
 * (a new shelf entry is "id~1~1~0~0~2~0~false").
 */
public class BookmarkData {
    private final int bookId;
    private final int sectionId;
    private final int chapterId;
    private final int pageId;
    private final int fontFace;
    private final int fontSize;
    private final int backgroundId;
    private final boolean screenOrientation;

    public BookmarkData(int bookId, int sectionId, int chapterId, int pageId, int fontFace,
                        int fontSize, int backgroundId, boolean screenOrientation) {
        this.bookId = bookId;
        this.sectionId = sectionId;
        this.chapterId = chapterId;
        this.pageId = pageId;
        this.fontFace = fontFace;
        this.fontSize = fontSize;
        this.backgroundId = backgroundId;
        this.screenOrientation = screenOrientation;
    }

    /** Parses one stored entry; null when it is not of the stored form. */
    public static BookmarkData parse(String entry) {
        // Exactly eight fields are required: "5~1~1~0~0~2~0~false" parses, while "5~1~1" or an
        // entry with a ninth field yields null. A trailing "~" with an empty last field also gives
        // seven fields, and so null.
        String[] f = entry.split("~");
        if (f.length != 8) return null;
        try {
            // The first seven fields must be integers or the whole entry becomes null. The last
            // field goes through Boolean.parseBoolean, so any text other than "true", in any case,
            // reads as false instead of failing.
            return new BookmarkData(Integer.parseInt(f[0]), Integer.parseInt(f[1]),
                    Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]),
                    Integer.parseInt(f[5]), Integer.parseInt(f[6]), Boolean.parseBoolean(f[7]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return bookId + "~" + sectionId + "~" + chapterId + "~" + pageId + "~" + fontFace + "~"
                + fontSize + "~" + backgroundId + "~" + screenOrientation;
    }

    public int getBookId() { return bookId; }

    public int getSectionId() { return sectionId; }

    public int getChapterId() { return chapterId; }

    public int getPageId() { return pageId; }

    /**
     * Extras are put as int and boolean values, so a reader must fetch them with getIntExtra and
     * getBooleanExtra.
     */
    public void setValuesToIntent(Intent intent) {
        intent.putExtra("BookId", bookId);
        intent.putExtra("SectionId", sectionId);
        intent.putExtra("ChapterId", chapterId);
        intent.putExtra("PageId", pageId);
        intent.putExtra("FontSize", fontSize);
        intent.putExtra("FontFace", fontFace);
        intent.putExtra("BackgroundId", backgroundId);
        intent.putExtra("ScreenOrientation", screenOrientation);
    }
}
