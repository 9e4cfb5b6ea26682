/*
 * Reads and writes XLSX workbooks on Android. open walks the zip entries of a file, content Uri or
 * stream and passes each known part (workbook, shared strings, styles, worksheets, drawings, media
 * and relationship parts) to pull-parser readers that fill the Workbook's lists. saveTo rebuilds
 * every part as XML through the Xml writer, zips it all in memory and then copies it to the
 * output. Fonts, fills, borders, number formats and cell formats are shared objects whose id is
 * their position in the workbook's lists; cells, rows and columns hold references to them and
 * write only the id. Cell text goes into one SharedStrings table owned by the workbook, and
 * worksheets keep rows and cells sorted by index as they are added. Worksheet children the reader
 * does not model are kept as raw elements and written back at their place in the schema order.
 */
package com.service.excelxlsx;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Outer holder for the cursor column helpers and the workbook model. It has no state of its own;
 * all data lives in instances of the nested static classes.
 */
public class ExcelXLSX {

    /**
     * Callbacks for filling a worksheet from a Cursor. Each method receives the worksheet, the
     * cursor and the row being built, together with the column index, row index or header cell
     * that the call concerns.
     */
    public interface OnExcelBinder {
        boolean setExcelValue(Workbook.Worksheet worksheet, Cursor cursor, int columnIndex, int rowIndex, Workbook.Worksheet.Row row);
        void setExcelHeader(Workbook.Worksheet worksheet, Cursor cursor, int rowIndex, Workbook.Worksheet.Cell cell, Workbook.Worksheet.Row row);
        void setExcelFooter(Workbook.Worksheet worksheet, Cursor cursor, int columnIndex, int rowIndex, Workbook.Worksheet.Row row);
    }

    /**
     * Ordered list of cursor columns to export, each with a width and an optional caption. A
     * column name is turned into a cursor index once, at append time, so later lookups use that
     * stored index and not the name.
     */
    public static class ColumnsExcel {
        // Private
        private Context context;
        private Cursor cursor;

        /**
         * Set to true by the first captioned append and never set back to false, so it tells
         * whether any column has a caption.
         */
        boolean hasCaptions = false;

        // Public
        public List<ColumnsExcelItem> items;
        public String subTitle2;

        public boolean hideTitle1 = false;
        public boolean hasNoTitle = false;

        /**
         * Non-static inner class, so items can only be created through a ColumnsExcel instance,
         * which is how the append methods create them.
         */
        public class ColumnsExcelItem {
            /**
             * Result of Cursor.getColumnIndex for the appended name; the platform returns -1 when
             * the cursor has no column of that name.
             */
            public int columnIndex;
            public float columnSize;
            /**
             * Stays null for columns appended without a caption.
             */
            public String columnCaption;

            public ColumnsExcelItem(int columnIndex, float columnSize) {
                this.columnIndex = columnIndex;
                this.columnSize = columnSize;
            }

            public ColumnsExcelItem(int columnIndex, String columnCaption, float columnSize) {
                this(columnIndex, columnSize);
                this.columnCaption = columnCaption;
            }
        }

        public ColumnsExcel(Context context, Cursor cursor) {
            this.cursor = cursor;
            this.context = context;
            this.items = new ArrayList<ColumnsExcelItem>();
        }

        /**
         * Appends a column without a caption, so hasCaptions keeps whatever value it had.
         */
        public void append(String columnName, float columnSize) {
            items.add(new ColumnsExcelItem(cursor.getColumnIndex(columnName), columnSize));
        }

        /**
         * Resolves the caption from the context's string resources and then takes the captioned
         * path, which also sets hasCaptions.
         */
        public void append(String columnName, int captionResId, float columnSize) {
            append(columnName, context.getString(captionResId), columnSize);
        }

        public void append(String columnName, String columnCaption, float columnSize) {
            items.add(new ColumnsExcelItem(cursor.getColumnIndex(columnName), columnCaption, columnSize));
            hasCaptions = true;
        }

        public int size() {
            return items.size();
        }

        /**
         * True only when the second subtitle is non-null and has at least one character.
         */
        public boolean hasSubTitle2() {
            return (subTitle2 != null && subTitle2.length() > 0);
        }

        /**
         * Index of the last item; it is -1 when no column has been appended.
         */
        public int lastColumn() {
            return size() - 1;
        }
    }

    /**
     * Holds the styles read from the workbook. Each list keeps entries in document order, so list
     * position and id agree for entries added by the add...Id methods.
     * <p>
     * Reads worksheet XML with a pull parser. Each read method starts on its element's START_TAG,
     * checked by require, and returns with the parser on that element's own END_TAG, so the
     * caller's loop can continue.
     */
    public static class Workbook {
        /**
         * One sheet entry from workbook.xml, holding its display name and sheetId. These entries
         * name worksheets whose parts are read after workbook.xml.
         */
        private class WorkbookSheet {
            String name;
            int sheetId;
        }

        /**
         * Passed to every require call; a null namespace makes require skip the namespace check,
         * so tags match by name alone.
         */
        private static final String ns = null;

        // General workbook properties
        private String creator;
        private String application;

        private TableStyles tableStyles;
        private Colors colors;

        // Workbook sheets
        private List<WorkbookSheet> workbookSheets;

        /**
         * Written as the activeTab attribute of the single workbook view on save. It is a position
         * in the worksheets list, so 0 refers to the first sheet.
         */
        int activeTab = 0;

        private final List<Worksheet> worksheets = new ArrayList<>();
        private final List<Font> fonts = new ArrayList<>();
        /**
         * cellStyleXfs records. Cell formats point to them through formattingRecord, and cell
         * styles point to them through xfId.
         */
        private final List<CellFormat> formattingRecords = new ArrayList<>();
        /**
         * cellXfs records. The s attribute of a cell, row or column is the id of one of these, and
         * each id equals the record's position in this list.
         */
        private final List<CellFormat> cellFormats = new ArrayList<>();
        private final List<CellStyle> cellStyles = new ArrayList<>();
        /**
         * Differential formats (dxfs). Table style elements refer to these by dxfId.
         */
        private final List<Format> formats = new ArrayList<>();
        private final List<Fill> fills = new ArrayList<>();
        private final List<Border> borders = new ArrayList<>();
        /**
         * Custom number formats. Built-in format ids are not stored here; readNumberFormatId gives
         * detached objects for those.
         */
        private final List<NumberFormat> numberFormats = new ArrayList<>();
        /**
         * Created on first use, so null means that no media was read or added.
         */
        private List<Media> medias;
        /**
         * Also created on first use. getDrawing returns null while this list is null.
         */
        private List<Drawing> drawings;
        /**
         * Created lazily by Row.getValue(int, String) and then shared by every row in the
         * workbook.
         */
        private DecimalFormat decimalFormatDouble = null;

        private SharedStrings sharedStrings;

        /**
         * Entry 0 of fonts. addFont copies it and addStyle uses it. open replaces it with the
         * first font read from a file that has fonts.
         */
        private Font fontBase;
        private Font fontBold;
        private Fill fillBase;
        private Border borderBase;
        private CellFormat cellFormatBase;
        /**
         * These four formats are built on first request by their getStyle methods and then reused,
         * so each is added to cellFormats at most once.
         */
        private CellFormat cellFormatFooter;
        private CellFormat cellFormatGroup;
        private CellFormat cellFormatHeader;
        private CellFormat cellFormatSubTitle;

        /**
         * Builds the minimum style set a package needs: font 0, fills 0 and 1, border 0, cell
         * format 0, the formatting record that format points to, and the Normal cell style.
         */
        public Workbook() {
            // The base font is created while fonts is still empty, so its id is 0, which matches
            // its position in the list.
            fontBase = new Font(fonts.size());
            fonts.add(fontBase);

            fontBase.size = 10;
            fontBase.color = new Color(Color.ColorIndex.Black);
            fontBase.name = "Arial";
            fontBase.family = 2;
            fontBase.scheme = "minor";

            // Two fills are reserved at positions 0 and 1, so any fill added later through addFill
            // gets id 2 or higher.
            fillBase = addFill(Fill.PatternType.none);
            addFill(Fill.PatternType.lightGray);

            // Border 0 has four black sides, each with an undefined style. No side is written
            // until a style is set on it.
            borderBase = addBorder();

            // addStyle uses the base font, fill and border assigned above, so those must exist
            // before this call. The result is cellXfs entry 0.
            cellFormatBase = addStyle();
            // The matching cellStyleXfs record, with id 0. The Normal cell style below points to
            // it through xfId.
            CellFormat cellFormat = new CellFormat(0, fontBase, fillBase, borderBase);
            formattingRecords.add(cellFormat);

            CellStyle cellStyle = new CellStyle();
            cellStyle.xfId = cellFormat.id;
            cellStyle.name = "Normal";
            cellStyle.builtinId = 0;
            cellStyles.add(cellStyle);

            // Starts empty. Every non-empty string set on a cell is added to this table, and open
            // replaces it when the file has a shared strings part.
            sharedStrings = new SharedStrings();
        }

        // Open methods
        public boolean open(String path) throws Exception {
            return open(new File(path));
        }

        /**
         * The stream is closed on every path, including when parsing throws. The exception still
         * reaches the caller.
         */
        public boolean open(File file) throws Exception {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                return open(stream);
            } finally {
                closeQuietly(stream);
            }
        }

        /**
         * Opens the Uri in read mode through the content resolver and reads it as a file stream.
         * Both the stream and the descriptor are closed whether or not reading succeeds.
         */
        public boolean open(Context context, Uri uri) throws Exception {
            FileInputStream stream = null;
            ParcelFileDescriptor fDescriptor = null;
            try {
                fDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                stream = new FileInputStream(fDescriptor.getFileDescriptor());
                return open(stream);
            } finally {
                closeQuietly(stream);
                closeQuietly(fDescriptor);
            }
        }

        /**
         * Entries are handled in the order they appear in the archive, so any cross-part lookup
         * (sheet names, relations, style ids) only finds objects from entries that came earlier.
         * The second half restores base objects and reports whether any sheet was read.
         */
        private boolean open(FileInputStream stream) throws Exception {
            ZipInputStream zip = null;

            try {
                // The style lists are emptied so that ids read from styles.xml start at 0 and
                // match list positions. The base objects stay in their fields and are put back
                // below if the file has none of that kind.
                fonts.clear();
                fills.clear();
                cellFormats.clear();
                formattingRecords.clear();
                numberFormats.clear();
                cellStyles.clear();
                formats.clear();
                borders.clear();
                if (drawings != null) drawings.clear();
                if (medias != null) medias.clear();

                // Each reader consumes only the data of the current entry; getNextEntry then moves
                // past whatever is left of it.
                zip = new ZipInputStream(stream);

                ZipEntry entry = zip.getNextEntry();
                while (entry != null) {
                    String entryName = entry.getName();

                    // Relationship parts for sheets start with xl/worksheets/_rels/ and so do not
                    // match this prefix. They reach their own branch further down.
                    if (entryName.startsWith("xl/worksheets/sheet")) {
                        // Computes the number of the current sheet
                        int sheetIndex = getIndex(entryName, "xl/worksheets/sheet", ".xml");

                        // getIndex returns -1 when the name lacks .xml, and such entries are
                        // skipped. A part name whose middle is not a number makes Integer.parseInt
                        // throw, and that exception ends open.
                        if (sheetIndex >= 0) {
                            // The number in the part name becomes the sheetId. For example,
                            // xl/worksheets/sheet3.xml gives sheetId 3.
                            readWorksheet(zip, sheetIndex);
                        }
                    } else if (entryName.equals("xl/sharedStrings.xml")) {
                        // Replaces the whole shared string table. Cells read from sheets hold only
                        // string positions, which are looked up in this table later.
                        readSharedStrings(zip);
                    } else if (entryName.equals("xl/styles.xml")) {
                        // Fills the style lists emptied above. Sheets read before this entry get
                        // detached style objects from readStyleId, which still carry the right
                        // ids.
                        readStyles(zip);
                    } else if (entryName.equals("xl/workbook.xml")) {
                        // Sheet names are applied here to worksheets that were read earlier, and
                        // in readWorksheet to worksheets read later, so the entry order does not
                        // affect names.
                        readWorkbook(zip);
                    } else if (entryName.startsWith("xl/media/")) {
                        // Media bytes are kept as they are and written back under the same name.
                        // Ids count from 1 by list size.
                        if (medias == null) medias = new ArrayList<Media>();
                        Media media = new Media(medias.size() + 1);
                        media.name = entryName.substring("xl/media/".length());
                        media.content = getByteArray(zip);
                        medias.add(media);
                    } else if (entryName.startsWith("xl/drawings/drawing")) {
                        // Computes the number of the current drawing
                        int drawingIndex = getIndex(entryName, "xl/drawings/drawing", ".xml");

                        if (drawingIndex >= 0) {
                            // The drawing keeps the number from its part name as its id, so
                            // relationship parts and sheet relations can find it with getDrawing.
                            readDrawing(zip, drawingIndex);
                        }
                    } else if (entryName.startsWith("xl/drawings/_rels/drawing")) {
                        // Computes the number of the current drawing
                        int drawingIndex = getIndex(entryName, "xl/drawings/_rels/drawing", ".xml.rels");

                        if (drawingIndex >= 0) {
                            // Ok there is a relation for the drawing identified by drawingIndex
                            Drawing drawing = getDrawing(drawingIndex);

                            // A relationship part that comes before its drawing part finds no
                            // drawing, and its relations are not kept.
                            if (drawing != null) {
                                if (drawing.relations == null)
                                    drawing.relations = new ArrayList<>();
                                readRelationships(zip, drawing.relations);
                            }
                        }
                    } else if (entryName.startsWith("xl/worksheets/_rels/sheet")) {
                        // Computes the number of the current sheet
                        int sheetIndex = getIndex(entryName, "xl/worksheets/_rels/sheet", ".xml.rels");

                        if (sheetIndex >= 0) {
                            // The same rule applies to sheets: the sheet part must already have
                            // been read for its relationship part to be kept.
                            Worksheet worksheet = getWorksheetId(sheetIndex);

                            if (worksheet != null) {
                                if (worksheet.relations == null)
                                    worksheet.relations = new ArrayList<>();
                                readRelationships(zip, worksheet.relations);
                            }
                        }
                    }

                    entry = zip.getNextEntry();
                }
            } finally {
                closeQuietly(zip);
            }

            // If the file had no fonts, the constructor's base font is put back as entry 0.
            // Otherwise the file's first font becomes the base that addFont and addStyle copy
            // from.
            if (fonts.size() == 0) {
                fonts.add(fontBase);
            } else {
                fontBase = fonts.get(0);
            }

            if (fills.size() == 0) {
                fills.add(fillBase);
            } else {
                fillBase = fills.get(0);
            }

            if (borders.size() == 0) {
                borders.add(borderBase);
            } else {
                borderBase = borders.get(0);
            }

            // The same restore-or-adopt rule for cell formats, so cellFormatBase always names
            // entry 0 of the list.
            if (cellFormats.size() == 0) {
                cellFormats.add(cellFormatBase);
            } else {
                cellFormatBase = cellFormats.get(0);
            }

            // A package with no readable worksheet part counts as a failed open, even if its other
            // parts were read.
            return getWorksheetsCount() > 0;
        }

        /**
         * Copies the current zip entry into memory in chunks of 8 KB. ZipInputStream.read returns
         * -1 at the end of the entry, which ends the loop. On an exception the error is dropped
         * and null is returned as the content.
         */
        private static byte[] getByteArray(ZipInputStream stream) {
            ByteArrayOutputStream output = null;
            try {
                byte[] buffer = new byte[8192];
                output = new ByteArrayOutputStream();
                int count;
                while ((count = stream.read(buffer)) > 0)
                    output.write(buffer, 0, count);
                return output.toByteArray();
            } catch (Exception e) {
                handleException(e);
                return null;
            } finally {
                closeQuietly(output);
            }
        }

        private void readSharedStrings(ZipInputStream stream) throws XmlPullParserException, IOException {
            readSharedStrings(Xml.readXml(stream));
        }

        /**
         * Reads the sst root. Each si child becomes one Item, and any other child is skipped.
         */
        private void readSharedStrings(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, "sst");

            // The new table replaces any strings added before open. The count attribute is kept as
            // the total number of uses and later calls to getSharedStringId keep adding to it.
            sharedStrings = new SharedStrings();
            sharedStrings.countStrings = getAttributeValue(parser, "count", sharedStrings.countStrings);

            String tag;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                tag = parser.getName();

                // Items are added in document order, so the n-th si has id n-1. A cell's v value
                // holds that same number.
                if (tag.equals("si")) {
                    readSharedString(parser, tag);
                } else {
                    skip(parser);
                }
            }
        }

        private void readSharedString(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            // The id is taken from the table size before the item is added, so the first si gets
            // id 0 and every id matches its list position.
            SharedStrings.Item item = new SharedStrings.Item(sharedStrings.getSize());
            sharedStrings.add(item);

            String tag;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                tag = parser.getName();
                switch (tag) {
                    // A plain si has a single t child, and rich text has r runs. Item.getText uses
                    // the runs first when both are present.
                    case "t" :
                        item.text = readText(parser, tag);
                        break;
                    case "r" :
                        item.addRun(readRun(parser, tag));
                        break;
                    case "rPh" :
                        item.addPhoneticRun(readPhoneticRun(parser, tag));
                        break;
                    case "phoneticPr" :
                        item.phoneticProperties = readPhoneticProperties(parser, tag);
                        break;
                    default :
                        skip(parser);
                }
            }
        }

        private void readWorkbook(ZipInputStream stream) throws XmlPullParserException, IOException {
            readWorkbook(Xml.readXml(stream));
        }

        /**
         * Only the sheets block is used. Every other child of workbook.xml is skipped and not
         * kept, since saveTo writes its own workbook part.
         */
        private void readWorkbook(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, "workbook");

            String tag;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                tag = parser.getName();

                switch (tag) {
                    case "sheets" :
                        readWorkbookSheets(parser, tag);
                        break;
                    default :
                        skip(parser);
                }
            }
        }

        private void readWorkbookSheets(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            workbookSheets = new ArrayList<WorkbookSheet>();

            String tag;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                tag = parser.getName();
                if (tag.equals("sheet")) {
                    readWorkbookSheet(parser, tag);
                } else {
                    skip(parser);
                }
            }
        }

        /**
         * Records the name and sheetId of one sheet entry, then renames any worksheet already read
         * with the same id.
         */
        private void readWorkbookSheet(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            WorkbookSheet workbookSheet = new WorkbookSheet();

            // A sheet element without sheetId keeps the field's default of 0.
            workbookSheet.sheetId = getAttributeValue(parser, "sheetId", workbookSheet.sheetId);
            workbookSheet.name = getAttributeValue(parser, "name", workbookSheet.name);
            workbookSheets.add(workbookSheet);

            for (Worksheet w : worksheets) {
                if (w.sheetId == workbookSheet.sheetId) w.name = workbookSheet.name;
            }

            // The sheet element is empty, so nextTag moves to its own END_TAG and the caller's
            // loop continues after it.
            parser.nextTag();
        }

        private void readStyles(ZipInputStream stream) throws XmlPullParserException, IOException {
            readStyles(Xml.readXml(stream));
        }

        private void readStyles(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, "styleSheet");

            String tag;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                tag = parser.getName();

                // Each known block goes to its reader. Later blocks resolve ids against lists
                // filled by earlier ones: cellXfs looks up fonts, fills, borders, number formats
                // and cellStyleXfs, and tableStyles looks up dxfs.
                switch (tag) {
                    case "colors" :
                        readColors(parser, tag);
                        break;
                    case "cellStyles" :
                        readCellStyles(parser, tag);
                        break;
                    case "tableStyles" :
                        readTableStyles(parser, tag);
                        break;
                    case "fills" :
                        readFills(parser, tag);
                        break;
                    case "numFmts" :
                        readNumberFormats(parser, tag);
                        break;
                    case "fonts" :
                        readFonts(parser, tag);
                        break;
                    case "borders" :
                        readBorders(parser, tag);
                        break;
                    case "cellXfs" :
                        readCellFormats(parser, tag);
                        break;
                    case "cellStyleXfs" :
                        readFormattingRecords(parser, tag);
                        break;
                    case "dxfs" :
                        readFormats(parser, tag);
                        break;
                    default:
                        skip(parser);
                }
            }
        }

        private void readNumberFormats(XmlPullParser parser,  String tagName) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            String tag;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                tag = parser.getName();

                if (tag.equals("numFmt")) {
                    readNumberFormat(parser, tag);
                } else {
                    skip(parser);
                }
            }
        }

        /**
         * If a numFmt has the same id as one already listed, only that entry's format code is
         * updated. Ids therefore stay unique in numberFormats.
         */
        private void readNumberFormat(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
            NumberFormat numberFormat = new NumberFormat();
            readNumberFormat(parser, tagName, numberFormat);
            for (NumberFormat n : numberFormats) {
                if (n.id == numberFormat.id) {
                    n.formatCode = numberFormat.formatCode;
                    return;
                }
            }
            numberFormats.add(numberFormat);
        }

        private NumberFormat readNumberFormat(XmlPullParser parser, String tagName, NumberFormat numberFormat) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            // A numFmt without numFmtId keeps the field's default of 0.
            numberFormat.id = getAttributeValue(parser, "numFmtId", numberFormat.id);
            numberFormat.formatCode = getAttributeValue(parser, "formatCode", numberFormat.formatCode);

            // numFmt is an empty element, so this moves to its own END_TAG.
            parser.nextTag();

            return numberFormat;
        }

        /**
         * An absent numFmtId gives null. A listed id gives the shared object. An id with no entry,
         * such as a built-in format, gives a detached NumberFormat holding only the id; it is not
         * added to the list but still writes numFmtId back.
         */
        private NumberFormat readNumberFormatId(XmlPullParser parser, String attr) {
            int id = getAttributeValue(parser, attr, -1);
            if (id == -1) return null;
            for (NumberFormat n : numberFormats) {
                if (n.id == id) return n;
            }
            return new NumberFormat(id);
        }

        /**
         * fontIndex counts font elements only, so the n-th font gets id n-1 and its id matches its
         * position in fonts.
         */
        private void readFonts(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            int fontIndex = 0;

            String tag;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                tag = parser.getName();

                if (tag.equals("font")) {
                    readFont(parser, tag, fontIndex++);
                } else {
                    skip(parser);
                }
            }
        }

        private Font readFont(XmlPullParser parser, String tagName, int fontIndex) throws XmlPullParserException, IOException {
            Font font = addFontId(fontIndex);

            return readFont(parser, tagName, font);
        }

        private Font readFont(XmlPullParser parser, String tagName, Font font) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            String tag;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                tag = parser.getName();
                switch (tag) {
                    // For flag elements a missing val means on, so an empty i element sets italic,
                    // while val of 0 or false turns it off. nextTag then steps to the END_TAG of
                    // the empty element.
                    case "i":
                        font.italic = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "sz":
                        // sz goes through the int overload, so a fractional size is truncated; for
                        // example, 10.5 becomes 10.
                        font.size = getAttributeValue(parser, "val", font.size);
                        parser.nextTag();
                        break;
                    case "u":
                        font.underline = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "b":
                        font.bold = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "charset":
                        font.charset = getAttributeValue(parser, "val", font.charset);
                        parser.nextTag();
                        break;
                    case "name":
                        // A name element without val sets the name to an empty string instead of
                        // leaving it null.
                        font.name = getAttributeValue(parser, "val", "");
                        parser.nextTag();
                        break;
                    case "condense":
                        font.condense = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "extend":
                        font.extend = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "color":
                        // readColor moves past the color element itself, so this case has no
                        // nextTag.
                        font.color = readColor(parser, tag);
                        break;
                    case "family":
                        font.family = getAttributeValue(parser, "val", font.family);
                        parser.nextTag();
                        break;
                    case "scheme":
                        font.scheme = getAttributeValue(parser, "val", font.scheme);
                        parser.nextTag();
                        break;
                    case "shadow":
                        font.shadow = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "outline":
                        font.outline = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "strike":
                        font.strike = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "vertAlign":
                        font.vertAlign = getAttributeValue(parser, "val", "");
                        parser.nextTag();
                        break;
                    default:
                        skip(parser);
                }
            }

            return font;
        }

        /**
         * Appends the font, so the caller's running index and the position in the list stay equal.
         */
        private Font addFontId(int fontIndex) {
            Font font = new Font(fontIndex);
            fonts.add(font);
            return font;
        }

        /**
         * An absent fontId gives null, so no fontId is written for that format. A fontId with no
         * matching font gives a detached Font that holds only the id.
         */
        private Font readFontId(XmlPullParser parser, String attr) {
            int fontId = getAttributeValue(parser, attr, -1);

            if (fontId == -1) return null;

            for (Font font : fonts) {
                if (font.id == fontId) return font;
            }

            return new Font(fontId);
        }

        /**
         * A numFmt entry. id is the numFmtId that cell formats write, and formatCode is the
         * pattern text.
         */
        public static class NumberFormat {
            private int id;
            private String formatCode;

            public NumberFormat() {
            }

            public NumberFormat(int id) {
                this.id = id;
            }

            // Custom number formats are numbered from 164 on
            public NumberFormat(int numberFormatIndex, String formatCode) {
                this.formatCode = formatCode;
                // For example, the first custom format added (index 0) gets id 164 and the second
                // gets 165.
                this.id = 164 + numberFormatIndex;
            }

            /**
             * A format without a code, such as a detached built-in id, writes nothing.
             */
            public void writeXml(Xml xml) {
                if (formatCode != null) {
                    xml.addPropertyTag("numFmt")
                            .addProperty("numFmtId", id)
                            .addProperty("formatCode", formatCode)
                            .closePropertyTag();
                }
            }
        }

        /**
         * One differential format (dxf). Each part is optional and written only when set. The id
         * is its position in dxfs, which table style elements use as dxfId.
         */
        public static class Format {
            private int id;

            public Font font;
            public Fill fill;
            public Border border;
            public NumberFormat numberFormat;
            public Alignment alignment;
            public Protection protection;

            public Format(int id) {
                this.id = id;
            }

            public void writeXml(Xml xml) {

                xml.openTag("dxf");

                if (font != null) font.writeXml(xml);
                if (fill != null) fill.writeXml(xml);
                if (border != null) border.writeXml(xml);
                if (numberFormat != null) numberFormat.writeXml(xml);
                if (alignment != null) alignment.writeXml(xml);
                if (protection != null) protection.writeXml(xml);

                xml.closeTag();
            }
        }

        /**
         * -1 means not set, and that attribute is left out of the protection element.
         */
        public static class Protection {
            public int hidden = -1;
            public int locked = -1;

            public void writeXml(Xml xml) {
                xml.addPropertyTag("protection");
                if (hidden != -1) xml.addProperty("hidden", hidden);
                if (locked != -1) xml.addProperty("locked", locked);
                xml.closePropertyTag();
            }
        }

        /**
         * id counts fill elements in order, so each fill's id matches its position in fills.
         */
        private void readFills(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);
            int id = 0;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                if (name.equals("fill")) {
                    readFill(parser, name, id);
                    id++;
                } else {
                    skip(parser);
                }
            }
        }

        private Fill readFill(final XmlPullParser parser, final String key, final int id) throws XmlPullParserException, IOException {
            return readFill(parser, key, addFillId(id));
        }

        /**
         * Fills the given Fill from the fill element's children. When both a pattern and a
         * gradient are present, writeXml writes only the pattern.
         */
        private Fill readFill(final XmlPullParser parser, final String key, final Fill fill) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                switch (name) {
                    case "patternFill":
                        fill.patternFill = readPatternFill(parser, name);
                        break;
                    case "gradientFill":
                        fill.gradientFill = readGradientFill(parser, name);
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }

            return fill;
        }

        private Fill.PatternFill readPatternFill(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            final Fill.PatternFill patternFill = new Fill.PatternFill();

            // patternFill without a patternType attribute keeps the field's null.
            patternFill.patternType = getAttributeValue(parser, "patternType", patternFill.patternType);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                switch (name) {
                    case "fgColor":
                        patternFill.fgColor = readColor(parser, name);
                        break;
                    case "bgColor":
                        patternFill.bgColor = readColor(parser, name);
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }

            return patternFill;
        }

        /**
         * Reads the gradient attributes and its stop children.
         */
        private Fill.GradientFill readGradientFill(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            final Fill.GradientFill gradientFill = new Fill.GradientFill();
            // Position and degree attributes missing from the element keep 0, which
            // GradientFill.writeXml treats as not set.
            gradientFill.top = getAttributeValue(parser, "top", gradientFill.top);
            gradientFill.bottom = getAttributeValue(parser, "bottom", gradientFill.bottom);
            gradientFill.left = getAttributeValue(parser, "left", gradientFill.left);
            gradientFill.right = getAttributeValue(parser, "right", gradientFill.right);
            gradientFill.degree = getAttributeValue(parser, "degree", gradientFill.degree);
            gradientFill.type = getAttributeValue(parser, "type", "");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                switch (name) {
                    case "stop":
                        gradientFill.addStop(readStop(parser, name));
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }

            return gradientFill;
        }

        private Fill.GradientFill.Stop readStop(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            final Fill.GradientFill.Stop stop = new Fill.GradientFill.Stop();
            stop.position = getAttributeValue(parser, "position", stop.position);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String tagName = parser.getName();

                switch (tagName) {
                    case "color":
                        stop.color = readColor(parser, tagName);
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }

            return stop;
        }

        /**
         * Appends the fill, so the running id from readFills matches the fill's list position.
         */
        private Fill addFillId(final int id) {
            Fill fill = new Fill(id);
            fills.add(fill);
            return fill;
        }

        /**
         * Follows the same rule as readFontId: absent gives null, an unknown id gives a detached
         * Fill that holds only the id.
         */
        private Fill readFillId(final XmlPullParser parser, final String key) {
            final int id = getAttributeValue(parser, key, -1);
            if (id == -1) return null;
            for (Fill fill : fills) {
                if (fill.id == id) return fill;
            }
            return new Fill(id);
        }

        private void readBorders(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);
            int id = 0;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                if (name.equals("border")) {
                    readBorder(parser, name, id);
                    id++;
                } else {
                    skip(parser);
                }
            }
        }

        private Border readBorder(final XmlPullParser parser, final String key, final int id) throws XmlPullParserException, IOException {
            return readBorder(parser, key, addBorderId(id));
        }

        /**
         * Starts from the Border constructor's four black sides with undefined style. Any side
         * element in the file replaces that default side object.
         */
        private Border readBorder(final XmlPullParser parser, final String key, final Border border) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            // Diagonal and outline flags keep -1 when absent, so they are not written back.
            border.diagonalDown = getAttributeValue(parser, "diagonalDown", border.diagonalDown);
            border.diagonalUp = getAttributeValue(parser, "diagonalUp", border.diagonalUp);
            border.outline = getAttributeValue(parser, "outline", border.outline);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                switch (name) {
                    case "left":
                        border.left = readBorderSide(parser, name);
                        break;
                    case "right":
                        border.right = readBorderSide(parser, name);
                        break;
                    case "top":
                        border.top = readBorderSide(parser, name);
                        break;
                    case "bottom":
                        border.bottom = readBorderSide(parser, name);
                        break;
                    case "diagonal":
                        border.diagonal = readBorderSide(parser, name);
                        break;
                    case "vertical":
                        border.vertical = readBorderSide(parser, name);
                        break;
                    case "horizontal":
                        border.horizontal = readBorderSide(parser, name);
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }

            return border;
        }

        /**
         * The side object takes the element name, such as left or top, and writes it back as its
         * tag.
         */
        private BorderSide readBorderSide(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            final BorderSide borderSide = new BorderSide(key);
            // An absent style gives an empty string, which setStyle maps to undefined, so such a
            // side is not written back.
            borderSide.setStyle(getAttributeValue(parser, "style", ""));

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String tagName = parser.getName();

                switch (tagName) {
                    case "color":
                        borderSide.color = readColor(parser, tagName);
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }

            return borderSide;
        }

        private Border addBorderId(final int id) {
            final Border border = new Border(id);
            borders.add(border);
            return border;
        }

        private Border readBorderId(final XmlPullParser parser, final String key) {
            final int id = getAttributeValue(parser, key, -1);
            if (id == -1) return null;
            for (Border border : borders) {
                if (border.id == id) return border;
            }
            return new Border(id);
        }

        /**
         * alignment is a single empty element. All of its settings are attributes, read here
         * before nextTag moves to its END_TAG.
         */
        private Alignment readAlignment(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            final Alignment alignment = new Alignment();
            alignment.horizontal = readAlignmentHorizontal(parser, "horizontal");
            alignment.vertical = readAlignmentVertical(parser, "vertical");
            // An absent readingOrder gives null, so Alignment.writeXml leaves it out instead of
            // writing the default 0.
            alignment.readingOrder = readReadingOrder(parser, "readingOrder");
            alignment.indent = getAttributeValue(parser, "indent", alignment.indent);
            alignment.relativeIndent = getAttributeValue(parser, "relativeIndent", alignment.relativeIndent);
            alignment.shrinkToFit = getAttributeValue(parser, "shrinkToFit", alignment.shrinkToFit);
            alignment.wrapText = getAttributeValue(parser, "wrapText", alignment.wrapText);
            alignment.textRotation = getAttributeValue(parser, "textRotation", alignment.textRotation);
            alignment.justifyLastLine = getAttributeValue(parser, "justifyLastLine", alignment.justifyLastLine);

            parser.nextTag();

            return alignment;
        }

        /**
         * Missing or unknown values map to Automatic, which writeXml leaves out.
         */
        private Alignment.HorizontalAlignment readAlignmentHorizontal(final XmlPullParser parser, final String key) {
            switch (getAttributeValue(parser, key, "")) {
                case "center":
                    return Alignment.HorizontalAlignment.Center;
                case "justify":
                    return Alignment.HorizontalAlignment.Justify;
                case "distributed":
                    return Alignment.HorizontalAlignment.Distributed;
                case "centerContinuous":
                    return Alignment.HorizontalAlignment.CenterContinuous;
                case "fill":
                    return Alignment.HorizontalAlignment.Fill;
                case "right":
                    return Alignment.HorizontalAlignment.Right;
                case "left":
                    return Alignment.HorizontalAlignment.Left;
                case "general":
                    return Alignment.HorizontalAlignment.General;
                default:
                    return Alignment.HorizontalAlignment.Automatic;
            }
        }

        private Alignment.VerticalAlignment readAlignmentVertical(final XmlPullParser parser, final String key) {
            switch (getAttributeValue(parser, key, "")) {
                case "top":
                    return Alignment.VerticalAlignment.Top;
                case "center":
                    return Alignment.VerticalAlignment.Center;
                case "bottom":
                    return Alignment.VerticalAlignment.Bottom;
                case "justify":
                    return Alignment.VerticalAlignment.Justify;
                case "distributed":
                    return Alignment.VerticalAlignment.Distributed;
                default:
                    return Alignment.VerticalAlignment.Automatic;
            }
        }

        /**
         * The file stores readingOrder as a number equal to the enum position: 0 ContextDependent,
         * 1 LeftToRight, 2 RightToLeft. Any other or missing value gives null.
         */
        private Alignment.ReadingOrder readReadingOrder(final XmlPullParser parser, final String key) {
            final int value = getAttributeValue(parser, key, -1);
            if (value == Alignment.ReadingOrder.LeftToRight.ordinal()) {
                return Alignment.ReadingOrder.LeftToRight;
            } else if (value == Alignment.ReadingOrder.RightToLeft.ordinal()) {
                return Alignment.ReadingOrder.RightToLeft;
            } else if (value == Alignment.ReadingOrder.ContextDependent.ordinal()) {
                return Alignment.ReadingOrder.ContextDependent;
            }
            return null;
        }

        /**
         * id counts xf elements, so each format's id matches its position in cellFormats.
         */
        private void readCellFormats(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);
            int id = 0;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();
                if (name.equals("xf")) {
                    readCellFormat(parser, name, addCellFormatId(id));
                    id++;
                } else {
                    skip(parser);
                }
            }
        }

        /**
         * Turns fontId, fillId, borderId, numFmtId and xfId into object references, so those lists
         * must already be filled. The schema order of styles.xml puts fonts, fills, borders and
         * cellStyleXfs before cellXfs.
         */
        private void readCellFormat(final XmlPullParser parser, final String key, final CellFormat format) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            // Each lookup returns null for an absent attribute, so the format writes back only the
            // references the file had.
            format.font = readFontId(parser, "fontId");
            format.fill = readFillId(parser, "fillId");
            format.border = readBorderId(parser, "borderId");
            format.numberFormat = readNumberFormatId(parser, "numFmtId");
            format.formattingRecord = readFormattingRecordId(parser, "xfId");
            format.applyNumberFormat = getAttributeValue(parser, "applyNumberFormat", format.applyNumberFormat);
            format.applyAlignment = getAttributeValue(parser, "applyAlignment", format.applyAlignment);
            format.applyProtection = getAttributeValue(parser, "applyProtection", format.applyProtection);
            format.applyFont = getAttributeValue(parser, "applyFont", format.applyFont);
            format.applyFill = getAttributeValue(parser, "applyFill", format.applyFill);
            format.applyBorder = getAttributeValue(parser, "applyBorder", format.applyBorder);
            format.pivotButton = getAttributeValue(parser, "pivotButton", format.pivotButton);
            format.quotePrefix = getAttributeValue(parser, "quotePrefix", format.quotePrefix);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String tagName = parser.getName();

                switch (tagName) {
                    case "protection":
                        format.protection = readProtection(parser, tagName);
                        break;
                    case "alignment":
                        format.alignment = readAlignment(parser, tagName);
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }
        }

        private CellFormat addCellFormatId(int id) {
            CellFormat format = new CellFormat(id);
            cellFormats.add(format);
            return format;
        }

        /**
         * Reads the s attribute of a row, cell or col. If styles.xml has not been read yet,
         * nothing matches and a detached CellFormat with that id is returned, which still writes
         * the same s value.
         */
        private CellFormat readStyleId(XmlPullParser parser) {
            final int id = getAttributeValue(parser, "s", -1);
            if (id == -1) return null;
            for (CellFormat style : cellFormats) {
                if (style.id == id) return style;
            }
            return new CellFormat(id);
        }

        private Protection readProtection(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            final Protection protection = new Protection();
            protection.hidden = getAttributeValue(parser, "hidden", protection.hidden);
            protection.locked = getAttributeValue(parser, "locked", protection.locked);

            parser.nextTag();

            return protection;
        }

        private void readFormats(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);
            int id = 0;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();
                if (name.equals("dxf")) {
                    readFormat(parser, name, addFormatId(id));
                    id++;
                } else {
                    skip(parser);
                }
            }
        }

        /**
         * Each child is read into a new object with id -1. These objects are kept only inside this
         * dxf and are never added to the workbook lists.
         */
        private void readFormat(final XmlPullParser parser, final String key, final Format format) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                switch (name) {
                    case "font":
                        // readFont is given its own Font here, so the dxf font does not take a
                        // position in fonts.
                        format.font = readFont(parser, name, new Font(-1));
                        break;
                    case "fill":
                        format.fill = readFill(parser, name, new Fill(-1));
                        break;
                    case "border":
                        format.border = readBorder(parser, name, new Border(-1));
                        break;
                    case "numFmt":
                        format.numberFormat = readNumberFormat(parser, name, new NumberFormat());
                        break;
                    case "alignment":
                        format.alignment = readAlignment(parser, name);
                        break;
                    case "protection":
                        format.protection = readProtection(parser, name);
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }
        }

        private Format addFormatId(int id) {
            Format format = new Format(id);
            formats.add(format);
            return format;
        }

        private Format readFormatId(XmlPullParser parser, String key) throws IOException, XmlPullParserException {
            final int id = getAttributeValue(parser, key, -1);
            if (id == -1) return null;
            for (Format format : formats) {
                if (format.id == id) return format;
            }
            return new Format(id);
        }

        /**
         * Uses the same xf layout as cellXfs and reads it into formattingRecords, so that cellXfs
         * entries can resolve their xfId.
         */
        private void readFormattingRecords(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);
            int id = 0;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();
                if (name.equals("xf")) {
                    readCellFormat(parser, name, addFormattingRecordId(id));
                    id++;
                } else {
                    skip(parser);
                }
            }
        }

        private CellFormat addFormattingRecordId(int id) {
            CellFormat format = new CellFormat(id);
            formattingRecords.add(format);
            return format;
        }

        private CellFormat readFormattingRecordId(final XmlPullParser parser, final String key) {
            final int id = getAttributeValue(parser, key, -1);
            if (id == -1) return null;
            for (CellFormat format : formattingRecords) {
                if (format.id == id) return format;
            }
            return new CellFormat(id);
        }

        private void readCellStyles(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                if (name.equals("cellStyle")) {
                    readCellStyle(parser, name);
                } else {
                    skip(parser);
                }
            }
        }

        /**
         * Each cellStyle is appended in document order. Attributes absent from the element keep -1
         * or null, and CellStyle.writeXml leaves those out.
         */
        private void readCellStyle(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            final CellStyle style = new CellStyle();
            cellStyles.add(style);
            style.builtinId = getAttributeValue(parser, "builtinId", style.builtinId);
            style.customBuiltin = getAttributeValue(parser, "customBuiltin", style.customBuiltin);
            style.hidden = getAttributeValue(parser, "hidden", style.hidden);
            style.iLevel = getAttributeValue(parser, "iLevel", style.iLevel);
            style.name = getAttributeValue(parser, "name", style.name);
            style.xfId = getAttributeValue(parser, "xfId", style.xfId);

            parser.nextTag();
        }

        /**
         * Creates a new Colors object, so a second colors block would replace the first.
         */
        private void readColors(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            colors = new Colors();

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();
                switch (name) {
                    case "indexedColors":
                        readColorsIndexedColors(parser, name);
                        break;
                    case "mruColors":
                        readColorsMruColors(parser, name);
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }
        }

        private void readColorsIndexedColors(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                if (name.equals("rgbColor")) {
                    readColorsIndexedColor(parser, name);
                } else {
                    skip(parser);
                }
            }
        }

        private void readColorsIndexedColor(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            // rgbColor values are stored as the strings given, without going through the Color
            // constructor's alpha handling.
            final String rgb = getAttributeValue(parser, "rgb", "");

            if (!rgb.equals("")) {
                colors.add(rgb);
            }

            parser.nextTag();
        }

        /**
         * Each color child becomes a Color through readColor and is kept in the MRU list.
         */
        private void readColorsMruColors(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                if (name.equals("color")) {
                    colors.add(readColor(parser, name));
                } else {
                    skip(parser);
                }
            }
        }

        private void readTableStyles(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            tableStyles = new TableStyles();

            tableStyles.defaultPivotStyle = getAttributeValue(parser, "defaultPivotStyle", tableStyles.defaultPivotStyle);
            tableStyles.defaultTableStyle = getAttributeValue(parser, "defaultTableStyle", tableStyles.defaultTableStyle);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                if (name.equals("tableStyle")) {
                    readTableStyle(parser, name);
                } else {
                    skip(parser);
                }
            }
        }

        /**
         * Margins written in the sheet's pageMargins element. The values set here are what a sheet
         * writes when neither the file nor the caller changed them.
         */
        private static class PageMargins {
            private float header;
            private float footer;
            private float top;
            private float bottom;
            private float left;
            private float right;

            public PageMargins() {
                this.header = 0.3f;
                this.footer = 0.3f;
                this.top = 0.75f;
                this.bottom = 0.75f;
                this.left = 0.7f;
                this.right = 0.7f;
            }

            public void writeXml(Xml xml) {
                xml.addPropertyTag("pageMargins")
                        .addProperty("header", this.header)
                        .addProperty("footer", this.footer)
                        .addProperty("top", this.top)
                        .addProperty("bottom", this.bottom)
                        .addProperty("left", this.left)
                        .addProperty("right", this.right)
                        .closePropertyTag();
            }
        }

        private void readTableStyle(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            TableStyles.TableStyle tableStyle = new TableStyles.TableStyle();
            tableStyles.add(tableStyle);

            tableStyle.name = this.getAttributeValue(parser, "name", tableStyle.name);
            tableStyle.pivot = this.getAttributeValue(parser, "pivot", tableStyle.pivot);
            tableStyle.table = this.getAttributeValue(parser, "table", tableStyle.table);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();

                if (name.equals("tableStyleElement")) {
                    readTableStyleElement(parser, name, tableStyle);
                } else {
                    skip(parser);
                }
            }
        }

        /**
         * dxfId resolves against formats, which must already be read; dxfs comes before
         * tableStyles in the schema order of styles.xml.
         */
        private void readTableStyleElement(XmlPullParser parser, String tagName, TableStyles.TableStyle tableStyle) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            TableStyles.TableStyle.Element element = new TableStyles.TableStyle.Element();
            tableStyle.elements.add(element);

            // An absent dxfId gives null, so the element writes no dxfId.
            element.format = this.readFormatId(parser, "dxfId");
            element.size = this.getAttributeValue(parser, "size", element.size);
            element.type = this.getAttributeValue(parser, "type", element.type);

            parser.nextTag();
        }

        private void readWorksheet(ZipInputStream zipInputStream, int sheetId) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.readXml(zipInputStream);
            readWorksheet(parser, sheetId);
        }

        /**
         * Reads one sheet part into a new Worksheet. Children it models fill that sheet's fields,
         * and any other child is stored whole.
         */
        private void readWorksheet(XmlPullParser parser, int sheetId) throws XmlPullParserException, IOException {
            // The sheet keeps the sheetId taken from its part name, not its position in the
            // archive or in workbook.xml.
            Worksheet worksheet = addWorksheet(sheetId);

            // Handles the case where workbook.xml was read before this sheet; readWorkbookSheet
            // handles the opposite order.
            if (this.workbookSheets != null)
                for (WorkbookSheet workbookSheet: this.workbookSheets)
                    if (workbookSheet.sheetId == sheetId)
                        worksheet.name = workbookSheet.name;

            parser.require(XmlPullParser.START_TAG, ns, "worksheet");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                switch (name) {
                    case "sheetViews": {
                        readSheetViews(parser, name, worksheet);
                        break;
                    }
                    case "sheetFormatPr": {
                        // sheetFormatPr and pageMargins fill the objects the constructor created,
                        // so values absent from the file keep those defaults.
                        readSheetFormatPr(parser, name, worksheet.sheetFormatPr);
                        break;
                    }
                    case "mergeCells": {
                        readMergeCells(parser, name, worksheet);
                        break;
                    }
                    case "pageMargins": {
                        readPageMargins(parser, name, worksheet.pageMargins);
                        break;
                    }
                    case "cols": {
                        readCols(parser, name, worksheet);
                        break;
                    }
                    case "pageSetup": {
                        // pageSetup and printOptions are only created when the file has them, so
                        // sheets without them write neither element.
                        worksheet.pageSetup = new PageSetup();
                        readPageSetup(parser, name, worksheet.pageSetup);
                        break;
                    }
                    case "printOptions": {
                        worksheet.printOptions = new PrintOptions();
                        readPrintOptions(parser, name, worksheet.printOptions);
                        break;
                    }
                    case "sheetData": {
                        readSheetData(parser, name, worksheet);
                        break;
                    }
                    case "drawing": {
                        readDrawing(parser, name, worksheet);
                        break;
                    }
                    case "hyperlinks": {
                        readHyperlinks(parser, name, worksheet);
                        break;
                    }
                    default:
                        // Any other child, such as sheetPr or dimension, is stored whole and
                        // written back by writeElements at its place in the schema order.
                        if (worksheet.elements == null)
                            worksheet.elements = new ArrayList<>();
                        worksheet.elements.add(Xml.readElement(parser, name));
                }
            }
        }

        private void readSheetData(XmlPullParser parser, String tagName, Worksheet worksheet) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                switch (name) {
                    case "row":
                        readRow(parser, name, worksheet);
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }
        }

        /**
         * Reads a row's attributes, then its c children. Any other child is skipped.
         */
        private void readRow(XmlPullParser parser, String tagName, Worksheet worksheet) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            // addRow keeps rows sorted by index. A row without an r attribute gets index 1.
            Worksheet.Row row = worksheet.addRow(this.getAttributeValue(parser, "r", 1));
            row.hidden = this.getAttributeValue(parser, "hidden", row.hidden);
            // The row's s attribute is resolved to a CellFormat here, or to a detached one when
            // styles have not been read yet.
            row.styleRow = this.readStyleId(parser);
            row.customFormat = this.getAttributeValue(parser, "customFormat", row.customFormat);
            row.showPhonetic = this.getAttributeValue(parser, "ph", row.showPhonetic);
            row.height = this.getAttributeValue(parser, "ht", row.height);
            row.customHeight = this.getAttributeValue(parser, "customHeight", row.customHeight);
            row.thickBottom = this.getAttributeValue(parser, "thickBot", row.thickBottom);
            row.thickTop = this.getAttributeValue(parser, "thickTop", row.thickTop);
            row.outlineLevel = this.getAttributeValue(parser, "outlineLevel", row.outlineLevel);
            row.collapsed = this.getAttributeValue(parser, "collapsed", row.collapsed);
            // spans is kept as raw text and written back unchanged.
            row.spans = this.getAttributeValue(parser, "spans", row.spans);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                if (name.equals("c")) {
                    readCell(parser, name, row);
                } else {
                    skip(parser);
                }
            }
        }

        /**
         * Reads one cell. The type comes from t, the value from v with a conversion chosen by that
         * type, the formula from f, and inline text from is.
         */
        private void readCell(XmlPullParser parser, String tagName, Worksheet.Row row) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            // The column comes from the letters of r and the row from the enclosing row. For
            // example, r of C7 gives column index 2. A cell without r gives an empty reference,
            // which GetColumnIndex turns into -1.
            Worksheet.Cell cell = row.addCell(Worksheet.Column.GetColumnIndex(this.getAttributeValue(parser, "r", "")));
            cell.cellFormat = this.readStyleId(parser);
            cell.cellMetadataIndex = this.getAttributeValue(parser, "cm", cell.cellMetadataIndex);
            cell.valueMetadataIndex = this.getAttributeValue(parser, "vm", cell.valueMetadataIndex);
            cell.showPhonetic = this.getAttributeValue(parser, "ph", cell.showPhonetic);

            // A missing t, or t of n, falls through to Number.
            String type = this.getAttributeValue(parser, "t", "");
            if (type.equals("str"))
                cell.valueType = Worksheet.Cell.ValueType.StringX;
            else if (type.equals("s"))
                cell.valueType = Worksheet.Cell.ValueType.SharedString;
            else if (type.equals("inlineStr"))
                cell.valueType = Worksheet.Cell.ValueType.RichText;
            else if (type.equals("e"))
                cell.valueType = Worksheet.Cell.ValueType.Error;
            else if (type.equals("d"))
                cell.valueType = Worksheet.Cell.ValueType.Date;
            else if (type.equals("b"))
                cell.valueType = Worksheet.Cell.ValueType.Boolean;
            else
                cell.valueType = Worksheet.Cell.ValueType.Number;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                switch (name) {
                    case "f": {
                        cell.formula = readFormula(parser, name);
                        break;
                    }
                    case "v": {
                        // An empty v leaves the value null. If the cell also has no formula, it is
                        // written back as an empty c element.
                        String value = readString(parser, name);
                        if (value != null && value.length() > 0) {
                            // the conversion is chosen by the position of the value type in ValueType
                            switch (cell.valueType.ordinal()) {
                                // Case 1 is SharedString: v holds the string's position in the
                                // shared table, stored as an Integer. Reordering ValueType would
                                // change which branch each type takes.
                                case 1:
                                    cell.value = Integer.valueOf(value);
                                    break;
                                // Case 3 is Number: the value is always stored as a Double, even
                                // for whole numbers, so 5 becomes 5.0.
                                case 3:
                                    cell.value = Double.parseDouble(value);
                                    break;
                                // Case 4 is Boolean: 1 or true gives true, and anything else gives
                                // false.
                                case 4:
                                    cell.value = isBoolean(value);
                                    break;
                                // Case 5 is Date: the ISO text is parsed by getDate.
                                case 5:
                                    cell.value = getDate(value);
                                    break;
                                // StringX, RichText and Error keep the raw v text as a String.
                                default:
                                    cell.value = value;
                                    break;
                            }
                        }
                        break;
                    }
                    // The is element itself is read as one run, which takes its direct rPr and t
                    // children.
                    case "is": {
                        Worksheet.RichText txt = new Worksheet.RichText();
                        txt.addRun(readRun(parser, name));
                        cell.value = txt;
                        break;
                    }
                    default:
                        skip(parser);
                        break;
                }
            }

            // Checks that the loop stopped on this cell's own END_TAG and not on some other
            // element's.
            parser.require(XmlPullParser.END_TAG, ns, tagName);
        }

        /**
         * Reads the formula attributes, then the formula text.
         */
        private Worksheet.Cell.Formula readFormula(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            Worksheet.Cell.Formula formula = new Worksheet.Cell.Formula("");
            formula.aca = this.getAttributeValue(parser, "aca", formula.aca);
            formula.bx = this.getAttributeValue(parser, "bx", formula.bx);
            formula.ca = this.getAttributeValue(parser, "ca", formula.ca);
            formula.del1 = this.getAttributeValue(parser, "del1", formula.del1);
            formula.del2 = this.getAttributeValue(parser, "del2", formula.del2);
            formula.dt2D = this.getAttributeValue(parser, "dt2D", formula.dt2D);
            formula.r1 = this.getAttributeValue(parser, "r1", formula.r1);
            formula.r2 = this.getAttributeValue(parser, "r2", formula.r2);
            formula.ref = this.getAttributeValue(parser, "ref", formula.ref);
            formula.si = this.getAttributeValue(parser, "si", formula.si);
            formula.type = this.getAttributeValue(parser, "t", formula.type);
            // All attributes are read before this call, because readString moves the parser off
            // the start tag. For an empty f the text is empty and the parser is already on the
            // END_TAG.
            formula.formula = readString(parser);

            return formula;
        }

        /**
         * index counts col elements and becomes each Column's lookup index. min and max are then
         * overwritten with the file's values.
         */
        private void readCols(XmlPullParser parser, String tagName, Worksheet worksheet) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);
            int index = 0;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                if (name.equals("col")) {
                    readCol(parser, name, worksheet, index);
                    index += 1;
                } else {
                    skip(parser);
                }
            }
        }

        private void readCol(XmlPullParser parser, String tagName, Worksheet worksheet, int index) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            Worksheet.Column column = worksheet.addColumn(index);

            column.min = this.getAttributeValue(parser, "min", column.min);
            column.max = this.getAttributeValue(parser, "max", column.max);
            column.width = this.getAttributeValue(parser, "width", column.width);
            column.customWidth = this.getAttributeValue(parser, "customWidth", column.customWidth);
            // bestFit defaults to -1 when absent instead of the Column default of 1, so a read
            // column writes bestFit only if the file had it.
            column.bestFit = this.getAttributeValue(parser, "bestFit", -1);
            column.hidden = this.getAttributeValue(parser, "hidden", column.hidden);
            column.style = this.readStyleId(parser);
            column.collapsed = this.getAttributeValue(parser, "collapsed", column.collapsed);
            column.outlineLevel = this.getAttributeValue(parser, "outlineLevel", column.outlineLevel);
            column.showPhonetic = this.getAttributeValue(parser, "phonetic", column.showPhonetic);

            parser.nextTag();
        }

        private void readMergeCells(XmlPullParser parser, String tagName, Worksheet worksheet) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);
            int index = 0;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                if (name.equals("mergeCell")) {
                    readMergeCell(parser, name, worksheet, index);
                    index++;
                } else {
                    skip(parser);
                }
            }
        }

        /**
         * Adds one merged range from its ref attribute.
         */
        private void readMergeCell(XmlPullParser parser, String tagName, Worksheet worksheet, int index) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            // The range is kept as one string, such as A1:C1, in the Ref's first part, and
            // toString returns it unchanged on save. An empty ref is dropped.
            String ref = this.getAttributeValue(parser, "ref", "");

            if (!ref.equals("")) {
                worksheet.addMergeCell(new Worksheet.MergeCell(ref));
            }

            parser.nextTag();
        }

        /**
         * Each margin keeps its current value when its attribute is missing.
         */
        private void readPageMargins(XmlPullParser parser, String tagName, PageMargins pageMargins) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            pageMargins.top = this.getAttributeValue(parser, "top", pageMargins.top);
            pageMargins.bottom = this.getAttributeValue(parser, "bottom", pageMargins.bottom);
            pageMargins.left = this.getAttributeValue(parser, "left", pageMargins.left);
            pageMargins.right = this.getAttributeValue(parser, "right", pageMargins.right);
            pageMargins.header = this.getAttributeValue(parser, "header", pageMargins.header);
            pageMargins.footer = this.getAttributeValue(parser, "footer", pageMargins.footer);

            parser.nextTag();
        }

        private void readPageSetup(XmlPullParser parser, String tagName, PageSetup pageSetup) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            pageSetup.blackAndWhite = this.getAttributeValue(parser, "blackAndWhite", pageSetup.blackAndWhite);
            pageSetup.cellComments = this.getAttributeValue(parser, "cellComments", pageSetup.cellComments);
            pageSetup.copies = this.getAttributeValue(parser, "copies", pageSetup.copies);
            pageSetup.draft = this.getAttributeValue(parser, "draft", pageSetup.draft);
            pageSetup.errors = this.getAttributeValue(parser, "errors", pageSetup.errors);
            pageSetup.firstPageNumber = this.getAttributeValue(parser, "firstPageNumber", pageSetup.firstPageNumber);
            pageSetup.useFirstPageNumber = this.getAttributeValue(parser, "useFirstPageNumber", pageSetup.useFirstPageNumber);
            pageSetup.fitToHeight = this.getAttributeValue(parser, "fitToHeight", pageSetup.fitToHeight);
            pageSetup.fitToWidth = this.getAttributeValue(parser, "fitToWidth", pageSetup.fitToWidth);
            pageSetup.horizontalDpi = this.getAttributeValue(parser, "horizontalDpi", pageSetup.horizontalDpi);
            pageSetup.verticalDpi = this.getAttributeValue(parser, "verticalDpi", pageSetup.verticalDpi);

            // A missing or unknown orientation keeps the PageSetup default, portrait.
            String orientation = this.getAttributeValue(parser, "orientation", "");
            switch (orientation) {
                case "default":
                    pageSetup.orientation = PageSetup.Orientation.Default;
                    break;
                case "portrait":
                    pageSetup.orientation = PageSetup.Orientation.portrait;
                    break;
                case "landscape":
                    pageSetup.orientation = PageSetup.Orientation.landscape;
                    break;
                default:
                    break;
            }

            pageSetup.pageOrder = this.getAttributeValue(parser, "pageOrder", pageSetup.pageOrder);
            pageSetup.paperSize = this.getAttributeValue(parser, "paperSize", pageSetup.paperSize);
            pageSetup.scale = this.getAttributeValue(parser, "scale", pageSetup.scale);
            pageSetup.usePrinterDefaults = this.getAttributeValue(parser, "usePrinterDefaults", pageSetup.usePrinterDefaults);

            parser.nextTag();
        }

        /**
         * Attributes absent from the element keep -1 and are not written back.
         */
        private void readPrintOptions(XmlPullParser parser, String tagName, PrintOptions printOptions) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            printOptions.gridLines = this.getAttributeValue(parser, "gridLines", printOptions.gridLines);
            printOptions.gridLinesSet = this.getAttributeValue(parser, "gridLinesSet", printOptions.gridLinesSet);
            printOptions.headings = this.getAttributeValue(parser, "headings", printOptions.headings);
            printOptions.horizontalCentered = this.getAttributeValue(parser, "horizontalCentered", printOptions.horizontalCentered);
            printOptions.verticalCentered = this.getAttributeValue(parser, "verticalCentered", printOptions.verticalCentered);

            parser.nextTag();
        }

        private void readSheetViews(XmlPullParser parser, String tagName, Worksheet worksheet) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                if (name.equals("sheetView")) {
                    readSheetView(parser, name, worksheet, new SheetViews.SheetView());
                } else {
                    skip(parser);
                }
            }
        }

        private void readSheetView(XmlPullParser parser, String tagName, Worksheet worksheet, SheetViews.SheetView sheetView) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            worksheet.sheetViews.sheetViews.add(sheetView);

            sheetView.colorId = this.getAttributeValue(parser, "colorId", sheetView.colorId);
            sheetView.defaultGridColor = this.getAttributeValue(parser, "defaultGridColor", sheetView.defaultGridColor);
            sheetView.rightToLeft = this.getAttributeValue(parser, "rightToLeft", sheetView.rightToLeft);
            sheetView.topLeftCell = this.getAttributeValue(parser, "topLeftCell", sheetView.topLeftCell);
            sheetView.showGridLines = this.getAttributeValue(parser, "showGridLines", sheetView.showGridLines);
            sheetView.showRowColHeaders = this.getAttributeValue(parser, "showRowColHeaders", sheetView.showRowColHeaders);
            sheetView.showRuler = this.getAttributeValue(parser, "showRuler", sheetView.showRuler);
            sheetView.showFormulas = this.getAttributeValue(parser, "showFormulas", sheetView.showFormulas);
            sheetView.showOutlineSymbols = this.getAttributeValue(parser, "showOutlineSymbols", sheetView.showOutlineSymbols);
            sheetView.showWhiteSpace = this.getAttributeValue(parser, "showWhiteSpace", sheetView.showWhiteSpace);
            sheetView.showZeros = this.getAttributeValue(parser, "showZeros", sheetView.showZeros);
            sheetView.tabSelected = this.getAttributeValue(parser, "tabSelected", sheetView.tabSelected);
            sheetView.workbookViewId = this.getAttributeValue(parser, "workbookViewId", sheetView.workbookViewId);
            sheetView.windowProtection = this.getAttributeValue(parser, "windowProtection", sheetView.windowProtection);
            sheetView.view = this.getAttributeValue(parser, "view", sheetView.view);
            sheetView.zoomScale = this.getAttributeValue(parser, "zoomScale", sheetView.zoomScale);
            sheetView.zoomScaleNormal = this.getAttributeValue(parser, "zoomScaleNormal", sheetView.zoomScaleNormal);
            sheetView.zoomScalePageLayoutView = this.getAttributeValue(parser, "zoomScalePageLayoutView", sheetView.zoomScalePageLayoutView);
            sheetView.zoomScaleSheetLayoutView = this.getAttributeValue(parser, "zoomScaleSheetLayoutView", sheetView.zoomScaleSheetLayoutView);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                switch (name) {
                    // The pane's attributes are read into a new Pane, which writeXml writes before
                    // the other kept children.
                    case "pane":
                        sheetView.pane = new SheetViews.SheetView.Pane();
                        readPane(parser, name, sheetView.pane);
                        break;
                    default:
                        // Every other sheetView child is kept whole and written after the pane.
                        if (sheetView.elements == null)
                            sheetView.elements = new ArrayList<>();
                        sheetView.elements.add(Xml.readElement(parser, name));
                }
            }
        }

        private void readPane(XmlPullParser parser, String tagName, SheetViews.SheetView.Pane pane) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            pane.activePane = this.getAttributeValue(parser, "activePane", pane.activePane);
            pane.state = this.getAttributeValue(parser, "state", pane.state);
            pane.topLeftCell = this.getAttributeValue(parser, "topLeftCell", pane.topLeftCell);
            pane.xSplit = this.getAttributeValue(parser, "xSplit", pane.xSplit);
            pane.ySplit = this.getAttributeValue(parser, "ySplit", pane.ySplit);

            parser.nextTag();
        }

        private void readSheetFormatPr(XmlPullParser parser, String tagName, SheetFormatPr sheetFormatPr) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            sheetFormatPr.baseColWidth = this.getAttributeValue(parser, "baseColWidth", sheetFormatPr.baseColWidth);
            sheetFormatPr.customHeight = this.getAttributeValue(parser, "customHeight", sheetFormatPr.customHeight);
            sheetFormatPr.defaultColWidth = this.getAttributeValue(parser, "defaultColWidth", sheetFormatPr.defaultColWidth);
            sheetFormatPr.defaultRowHeight = this.getAttributeValue(parser, "defaultRowHeight", sheetFormatPr.defaultRowHeight);
            sheetFormatPr.outlineLevelCol = this.getAttributeValue(parser, "outlineLevelCol", sheetFormatPr.outlineLevelCol);
            sheetFormatPr.outlineLevelRow = this.getAttributeValue(parser, "outlineLevelRow", sheetFormatPr.outlineLevelRow);
            sheetFormatPr.thickBottom = this.getAttributeValue(parser, "thickBottom", sheetFormatPr.thickBottom);
            sheetFormatPr.thickTop = this.getAttributeValue(parser, "thickTop", sheetFormatPr.thickTop);
            sheetFormatPr.zeroHeight = this.getAttributeValue(parser, "zeroHeight", sheetFormatPr.zeroHeight);

            parser.nextTag();
        }

        /**
         * Only the relationship id is kept. getDrawing later follows that id through the sheet's
         * relations to find the drawing.
         */
        private void readDrawing(XmlPullParser parser, String tagName, Worksheet worksheet) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            // A drawing element without r:id gets an empty id, which still counts as having a
            // drawing because hasDrawing only tests for null.
            worksheet.drawingRelId = this.getAttributeValue(parser, "r:id", "");

            parser.nextTag();
        }

        /**
         * Gives the new drawing id list size + 1, so the first one gets 1. readDrawing then
         * replaces it with the number from the part name.
         */
        private Drawing addDrawing() {
            if (this.drawings == null)
                this.drawings = new ArrayList<>();
            Drawing drawing = new Drawing(this.drawings.size() + 1);
            this.drawings.add(drawing);
            return drawing;
        }

        /**
         * Linear search by id that returns null when nothing matches. The list is only created in
         * addDrawing; before that, null is returned.
         */
        private Drawing getDrawing(int id) {
            if (this.drawings == null) return null;
            for (Drawing drawing : this.drawings)
                if (drawing.id == id)
                    return drawing;
            return null;
        }

        /**
         * Reads each hyperlink child, and skips any other child.
         */
        private void readHyperlinks(XmlPullParser parser, String tagName, Worksheet worksheet) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);
            int index = 0;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                if (name.equals("hyperlink")) {
                    readHyperlink(parser, name, worksheet, index);
                    index += 1;
                } else {
                    skip(parser);
                }
            }
        }

        private void readHyperlink(XmlPullParser parser, String tagName, Worksheet worksheet, int index) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            // The relationship id is kept as read, so it still matches the entry in the sheet's
            // copied relations part.
            String relId = this.getAttributeValue(parser, "r:id", "");
            String ref = this.getAttributeValue(parser, "ref", "");

            if (!ref.equals("")) {
                worksheet.addHyperlink(new Worksheet.Hyperlink(relId, ref));
            }

            parser.nextTag();
        }

        /**
         * Text of a t element, kept in escaped form. When preserve is set, the text is written
         * with xml:space set to preserve, which keeps leading and trailing spaces.
         */
        public static class Text {
            public boolean preserve = false;
            private String value;

            public Text() {}

            public Text(String value) {
                this.value = value;
            }

            /**
             * Compares the escaped forms; two null values are equal.
             */
            public boolean equal(String s) {
                return value == null ? s == null : value.equals(s);
            }

            /**
             * Null or empty text writes no t element at all.
             */
            public void writeXml(Xml xml) {
                if (value != null && value.length() > 0) {
                    if (preserve) xml.addTag("t", "xml:space", "preserve", value);
                    else xml.addValue("t", value);
                }
            }

            /**
             * The value is kept escaped, as it is written; the text comes back unescaped.
             */
            public String getText() {
                return value == null ? null : value.replace("&lt;", "<").replace("&amp;", "&");
            }
        }

        /**
         * A phonetic run. sb and eb are written as attributes of rPh, followed by its text.
         */
        public static class PhoneticRun {
            private int eb;
            private int sb;
            private Text text;

            public void writeXml(Xml xml) {
                xml.beginTag("rPh");
                xml.addProperty("eb", eb);
                xml.addProperty("sb", sb);
                xml.endTag();
                if (text != null) text.writeXml(xml);
                xml.closeTag();
            }

            public String getText() {
                if (text == null) return null;
                return text.getText();
            }
        }

        public static class PhoneticProperties {
            public String alignment;
            public Font font;
            public String type;

            public void writeXml(Xml xml) {
                xml.addPropertyTag("phoneticPr");
                if (font != null) xml.addProperty("fontId", font.id);
                if (alignment != null) xml.addProperty("alignment", alignment);
                if (type != null) xml.addProperty("type", type);
                xml.closePropertyTag();
            }
        }

        /**
         * One entry of a relationships part. Ids are rId followed by a number, and new relations
         * are numbered from 1 by list size.
         */
        private static class Relation {
            private String relId;
            private String type;
            private String target;
            private String targetMode;

            /**
             * For example, new Relation(3) has the id rId3.
             */
            public Relation(int id) {
                relId = "rId" + id;
            }

            public Relation(String relId, String type, String target, String targetMode) {
                this.relId = relId;
                this.type = type;
                this.target = target;
                this.targetMode = targetMode;
            }

            public void writeXml(Xml xml) {
                xml.addPropertyTag("Relationship")
                        .addProperty("Id", relId)
                        .addProperty("Type", type);
                // readRelationship stores absent attributes as empty strings, so empty Target and
                // TargetMode are left out on write.
                if (!isEmpty(target)) xml.addProperty("Target", target);
                if (!isEmpty(targetMode)) xml.addProperty("TargetMode", targetMode);
                xml.closePropertyTag();
            }

            public Relation copy() {
                return new Relation(relId, type, target, targetMode);
            }
        }

        private void readDrawing(ZipInputStream zis, int fileNo) throws XmlPullParserException, IOException {
            readDrawing(Xml.readXml(zis), fileNo);
        }

        /**
         * Keeps the whole wsDr element, with its attributes and children, as a single element.
         * Drawing.writeXml rebuilds the root from those attributes and writes the children back.
         */
        private void readDrawing(XmlPullParser parser, int fileNo) throws XmlPullParserException, IOException {
            Drawing drawing = addDrawing();
            drawing.id = fileNo;
            String name = "xdr:wsDr";
            parser.require(XmlPullParser.START_TAG, ns, name);
            drawing.elements = new ArrayList<>();
            // The id set above replaces the one from addDrawing, so getDrawing finds this drawing
            // by the number in its part name.
            drawing.elements.add(Xml.readElement(parser, parser.getName()));
        }

        private void readRelationships(ZipInputStream zis, List<Relation> relations) throws XmlPullParserException, IOException {
            readRelationships(Xml.readXml(zis), relations);
        }

        /**
         * Appends to the given list, which belongs to a drawing or a worksheet. Any child other
         * than Relationship is skipped.
         */
        private void readRelationships(XmlPullParser parser, List<Relation> relations) throws XmlPullParserException, IOException {
            String name = "Relationships";
            parser.require(XmlPullParser.START_TAG, ns, name);
            while (parser.next() != XmlPullParser.END_TAG) {
                int event = parser.getEventType();
                if (event != XmlPullParser.START_TAG) continue;
                name = parser.getName();
                switch (name) {
                    case "Relationship":
                        relations.add(readRelationship(parser, name));
                        break;
                    default:
                        skip(parser);
                }
            }
        }

        private Relation readRelationship(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, name);
            String id = getAttributeValue(parser, "Id", "");
            String type = getAttributeValue(parser, "Type", "");
            String target = getAttributeValue(parser, "Target", "");
            String targetMode = getAttributeValue(parser, "TargetMode", "");
            parser.nextTag();
            return new Relation(id, type, target, targetMode);
        }

        /**
         * Reads a t element and records whether it asked for preserved spaces.
         */
        private Text readText(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, ns, name);
            Text text = new Text();
            String value = getAttributeValue(parser, "xml:space", "");
            if (value.equals("preserve")) text.preserve = true;
            // The text is escaped as it is read, so it is stored in the same form
            // getSharedStringId uses. Strings from the file and strings set later then match in
            // the duplicate search.
            text.value = getEscapedString(readString(parser));
            parser.require(XmlPullParser.END_TAG, ns, name);
            return text;
        }

        /**
         * Reads a run's rPr and t children. Any other child is skipped.
         */
        private Run readRun(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
            Run run = new Run();
            parser.require(XmlPullParser.START_TAG, ns, name);
            while (parser.next() != XmlPullParser.END_TAG) {
                int event = parser.getEventType();
                if (event != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                switch (tag) {
                    case "rPr":
                        readRunProperty(parser, tag, run);
                        break;
                    case "t":
                        run.text = readText(parser, tag);
                        break;
                    default:
                        skip(parser);
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, name);
            return run;
        }

        private void readRunProperty(XmlPullParser parser, String name, Run run) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, name);
            while (parser.next() != XmlPullParser.END_TAG) {
                int event = parser.getEventType();
                if (event != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                switch (tag) {
                    case "b":
                        // Flag elements without val count as on, as in readFont, and nextTag steps
                        // past each empty element.
                        run.bold = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "i":
                        run.italic = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "outline":
                        run.outline = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "shadow":
                        run.shadow = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "condense":
                        run.condense = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "extend":
                        run.extend = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "sz":
                        run.size = getAttributeValue(parser, "val", run.size);
                        parser.nextTag();
                        break;
                    case "color":
                        run.color = readColor(parser, tag);
                        break;
                    case "rFont":
                        run.rFont = getAttributeValue(parser, "val", run.rFont);
                        parser.nextTag();
                        break;
                    case "family":
                        run.family = getAttributeValue(parser, "val", run.family);
                        parser.nextTag();
                        break;
                    case "charset":
                        run.charset = getAttributeValue(parser, "val", run.charset);
                        parser.nextTag();
                        break;
                    case "scheme":
                        run.scheme = getAttributeValue(parser, "val", run.scheme);
                        parser.nextTag();
                        break;
                    case "t":
                        run.text = readText(parser, tag);
                        break;
                    case "strike":
                        run.strike = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "u":
                        run.underline = getAttributeValue(parser, "val", true);
                        parser.nextTag();
                        break;
                    case "vertAlign":
                        run.vertAlign = getAttributeValue(parser, "val", "");
                        parser.nextTag();
                        break;
                    default:
                        skip(parser);
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, name);
        }

        private PhoneticRun readPhoneticRun(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
            PhoneticRun run = new PhoneticRun();
            parser.require(XmlPullParser.START_TAG, ns, name);
            while (parser.next() != XmlPullParser.END_TAG) {
                int event = parser.getEventType();
                if (event != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                switch (tag) {
                    case "sb":
                        run.sb = getAttributeValue(parser, tag, 0);
                        break;
                    case "eb":
                        run.eb = getAttributeValue(parser, tag, 0);
                        break;
                    case "t":
                        run.text = readText(parser, tag);
                        break;
                    default:
                        skip(parser);
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, name);
            return run;
        }

        private PhoneticProperties readPhoneticProperties(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
            PhoneticProperties properties = new PhoneticProperties();
            parser.require(XmlPullParser.START_TAG, ns, name);
            while (parser.next() != XmlPullParser.END_TAG) {
                int event = parser.getEventType();
                if (event != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                switch (tag) {
                    case "fontId":
                        properties.font = readFontId(parser, tag);
                        break;
                    case "type":
                        properties.type = getAttributeValue(parser, tag, "");
                        break;
                    case "alignment":
                        properties.alignment = getAttributeValue(parser, tag, "");
                        break;
                    default:
                        skip(parser);
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, name);
            return properties;
        }

        /**
         * The first attribute found decides the kind, checked in the order indexed, rgb, theme,
         * tint, auto. Color.writeXml uses the same order, so a read color is written back as the
         * kind it was read as, and only that first kind is kept.
         */
        private Color readColor(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, ns, name);
            try {
                // An indexed value of -1 counts as absent, because -1 is the not-found default.
                int ci = getAttributeValue(parser, "indexed", -1);
                if (ci != -1) {
                    Color color = new Color();
                    color.colorIndex = ci;
                    return color;
                }
                String rgb = getAttributeValue(parser, "rgb", "");
                if (rgb.length() > 0) return new Color(rgb);
                int theme = getAttributeValue(parser, "theme", -1);
                if (theme != -1) return new Color(theme);
                float tint = getAttributeValue(parser, "tint", 0f);
                // -0f compares equal to 0f, so this test is true for any nonzero tint.
                if (tint != -0f) return new Color(tint);
                boolean auto = getAttributeValue(parser, "auto", false);
                return new Color(auto);
            } finally {
                // The finally block runs on every return, so the parser always ends on the END_TAG
                // of the empty color element.
                parser.nextTag();
            }
        }

        /**
         * Missing, empty or unparseable values return the given default. A value with a dot goes
         * through float and is truncated toward zero, so 12.7 gives 12 and -0.5 gives 0.
         */
        private int getAttributeValue(XmlPullParser parser, String name, int found) {
            String value = parser.getAttributeValue(null, name);
            if (value == null || value.length() <= 0) return found;
            try {
                int i;
                if (value.contains(".")) {
                    float f = Float.parseFloat(value);
                    i = (int) f;
                }
                else {
                    i = Integer.parseInt(value);
                }
                return i;
            } catch (Throwable ignore) {
            }
            return found;
        }

        /**
         * Missing, empty or unparseable values return the given default.
         */
        private float getAttributeValue(XmlPullParser parser, String name, float found) {
            String value = parser.getAttributeValue(null, name);
            if (value == null || value.length() <= 0) return found;
            try {
                return Float.parseFloat(value);
            } catch (Throwable ignore) {
            }
            return found;
        }

        /**
         * Any present value other than 1 or true reads as false, including 0, false and an empty
         * string. Only an absent attribute falls back to the default.
         */
        private boolean getAttributeValue(XmlPullParser parser, String name, boolean found) {
            String value = parser.getAttributeValue(null, name);
            if (value != null) return isBoolean(value);
            return found;
        }

        /**
         * An attribute that is present but empty returns the empty string, not the default.
         */
        private String getAttributeValue(XmlPullParser parser, String name, String found) {
            String value = parser.getAttributeValue(null, name);
            if (value != null) return value;
            return found;
        }

        /**
         * Only the exact strings 1 and true count as true.
         */
        private static boolean isBoolean(String s) {
            return s.equals("1") || s.equals("true");
        }

        private static boolean isEmpty(String value) {
            return value == null || value.length() == 0;
        }

        /**
         * Formats in the default time zone, without seconds. The Z in the pattern is literal text,
         * not a computed offset.
         */
        private static String getDateString(Date value) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            return df.format(value);
        }

        // Parses ISO 8601 style dates (calendar, ordinal and week forms) with an optional time part
        private static Date getDate(String value) {
            // These starting values reach the Date constructor for any part the input lacks. A
            // parse error keeps the values set up to that point instead of failing.
            int year = 0;
            int month = 0;
            int date = 1;
            int hours = 0;
            int mins = 0;
            int secs = 0;
            try {
                if (value != null) {
                    if (value.length() > 0) {
                        String[] times;
                        // The time after T comes in two forms: colon form HH:MM[:SS] or compact
                        // HHMM[SS]. A trailing Z is removed first, so 14:30:05 and 143005Z both
                        // give 14, 30 and 5.
                        String[] parts = value.split("T");
                        if (parts.length > 1) {
                            String time = parts[1].replace("Z", "");
                            times = time.split(":");
                            if (times.length > 1) {
                                hours = Integer.parseInt(times[0]);
                                mins = Integer.parseInt(times[1]);
                                if (times.length > 2) {
                                    secs = Integer.parseInt(times[2]);
                                }
                            }
                            else {
                                hours = Integer.parseInt(time.substring(0, 2));
                                if (time.length() >= 4) {
                                    mins = Integer.parseInt(time.substring(2, 4));
                                    if (time.length() >= 6) {
                                        secs = Integer.parseInt(time.substring(4, 6));
                                    }
                                }
                            }
                        }
                        value = parts[0];
                        // Forms without a year start with two dashes. Four zeros are put in front
                        // so the year parses as 0; for example, --MM-DD becomes 0000-MM-DD.
                        if (value.startsWith("--")) {
                            value = value.substring(2);
                            if (value.contains("-")) value = "0000-" + value;
                            else value = "0000" + value;
                        }
                        // Week forms are YYYY-Www[-D] or YYYYWww[D]. The week number follows the
                        // W, and a missing day leaves dayOfWeek at 0, which chooses Thursday
                        // below.
                        if (value.contains("W")) {
                            int week = 0;
                            int dayOfWeek = 0;
                            parts = value.split("-");
                            if (parts.length > 1) {
                                year = Integer.parseInt(parts[0]);
                                week = Integer.parseInt(parts[1].substring(1));
                                if (parts.length > 2) dayOfWeek = Integer.parseInt(parts[2]);
                            }
                            else {
                                year = Integer.parseInt(value.substring(0, 4));
                                if (value.length() >= 6) {
                                    week = Integer.parseInt(value.substring(5, 7));
                                    if (value.length() >= 8) dayOfWeek = Integer.parseInt(value.substring(7, 8));
                                }
                            }
                            // Calendar turns the year, week-of-year and day-of-week fields into a
                            // month and day using the default locale's week rules.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, 0, 1, 0, 0, 0);
                            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek == 0 ? Calendar.THURSDAY : dayOfWeek);
                            calendar.set(Calendar.WEEK_OF_YEAR, week);
                            year = calendar.get(Calendar.YEAR);
                            month = calendar.get(Calendar.MONTH) + 1;
                            date = calendar.get(Calendar.DATE);
                        }
                        else {
                            // Dash forms are YYYY-MM, YYYY-DDD (three digits mean a day of the
                            // year) and YYYY-MM-DD.
                            parts = value.split("-");
                            if (parts.length == 2) {
                                year = Integer.parseInt(parts[0]);
                                if (parts[1].length() != 3) {
                                    month = Integer.parseInt(parts[1]);
                                }
                                else {
                                    int dayOfYear = Integer.parseInt(parts[1]);
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(year, 0, 1, 0, 0, 0);
                                    // Day 1 is the first of January, so the offset is dayOfYear -
                                    // 1. For example, day 32 adds 31 days and gives month 2, day
                                    // 1.
                                    calendar.add(Calendar.DAY_OF_YEAR, dayOfYear - 1);
                                    month = calendar.get(Calendar.MONTH) + 1;
                                    date = calendar.get(Calendar.DATE);
                                }
                            }
                            else if (parts.length > 2) {
                                year = Integer.parseInt(parts[0]);
                                month = Integer.parseInt(parts[1]);
                                date = Integer.parseInt(parts[2]);
                            }
                            else {
                                // Compact forms: seven digits are YYYYDDD, six digits are YYMMDD
                                // with a two-digit year, and other lengths are read as YYYYMM[DD].
                                if (value.length() != 6) {
                                    if (value.length() == 7) {
                                        year = Integer.parseInt(value.substring(0, 4));
                                        date = Integer.parseInt(value.substring(4, 7));
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.set(year, 0, 1, 0, 0, 0);
                                        calendar.add(Calendar.DAY_OF_YEAR, date - 1);
                                        month = calendar.get(Calendar.MONTH) + 1;
                                        date = calendar.get(Calendar.DATE);
                                    }
                                    else {
                                        year = Integer.parseInt(value.substring(0, 4));
                                        if (value.length() >= 6) {
                                            month = Integer.parseInt(value.substring(4, 6));
                                            if (value.length() >= 8) date = Integer.parseInt(value.substring(6, 8));
                                        }
                                    }
                                }
                                else {
                                    year = Integer.parseInt(value.substring(0, 2));
                                    // Two-digit years from 70 to 99 are placed in the 1900s, and
                                    // those from 00 to 69 in the 2000s.
                                    if (year >= 70) year += 1900;
                                    else year += 2000;
                                    month = Integer.parseInt(value.substring(2, 4));
                                    date = Integer.parseInt(value.substring(4, 6));
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                handleException(ex);
            }
            // This Date constructor takes years counted from 1900 and 0-based months, hence the
            // two offsets. It builds the time in the default time zone.
            return new Date(year - 1900, month - 1, date, hours, mins, secs);
        }

        private String readString(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, ns, name);
            String value = readString(parser);
            parser.require(XmlPullParser.END_TAG, ns, name);
            return value;
        }

        /**
         * If the next event is text, it is taken and nextTag moves to the END_TAG after it.
         * Otherwise an empty string is returned and the parser stays on that next event, which for
         * an empty element is its END_TAG.
         */
        private String readString(XmlPullParser parser) throws IOException, XmlPullParserException {
            String value = "";
            if (parser.next() == XmlPullParser.TEXT) {
                value = parser.getText();
                parser.nextTag();
            }
            return value;
        }

        /**
         * Consumes the current element and everything inside it by counting nested start and end
         * tags, and returns with the parser on the element's own END_TAG. Called anywhere but on a
         * START_TAG, it throws IllegalStateException.
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // These name, attribute and text reads do not change where skipping stops; only the
            // depth count decides that.
            parser.getName();
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        depth++;
                        parser.getName();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            parser.getAttributeName(i);
                            parser.getAttributeValue(i);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        depth--;
                        parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        parser.getText();
                        break;
                }
            }
        }


        /**
         * Returns the number between the prefix and the suffix, or -1 for an empty name or one
         * without the suffix past position 0.
         */
        private static int getIndex(String text, String tag, String end) {
            if (!isEmpty(text)) {
                int x = text.indexOf(end);
                if (x > 0) {
                    // For example, xl/worksheets/sheet12.xml with prefix xl/worksheets/sheet (19
                    // characters) gives the substring from 19 up to .xml, which is 12. A
                    // non-numeric middle makes parseInt throw.
                    return Integer.parseInt(text.substring(tag.length(), x));
                }
            }
            return -1;
        }


        /**
         * Mode wt opens the target for writing and truncates it. A null stream from the resolver
         * makes the OutputStream overload return false.
         */
        public boolean saveTo(Context context, Uri uri) throws Exception {
            return saveTo(context, context.getContentResolver().openOutputStream(uri, "wt"));
        }

        /**
         * The overload closes the stream after a successful save; the finally block also closes it
         * when saving throws.
         */
        public boolean saveTo(Context context, File file) throws Exception {
            FileOutputStream stream = new FileOutputStream(file);
            try {
                return saveTo(context, stream);
            } finally {
                closeQuietly(stream);
            }
        }

        /**
         * Builds each package part in a fixed order (content types, document properties,
         * relationships, shared strings, styles, workbook, sheets, drawings, media) into an
         * in-memory zip. The target stream is only written after the zip is finished.
         */
        public boolean saveTo(Context context, OutputStream outputStream) throws Exception {
            if (outputStream == null) {
                return false;
            }
            // The whole package is held in memory, so nothing reaches outputStream if building a
            // part throws.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream out = new ZipOutputStream(baos);
            Xml xml = new Xml(false);
            {
                // The content types part maps file extensions to content types and gives an
                // Override for each part whose type differs from the default for its extension.
                xml.openTag("Types", "http://schemas.openxmlformats.org/package/2006/content-types");
                xml.addPropertyTag("Default")
                        .addProperty("ContentType", "application/vnd.openxmlformats-package.relationships+xml")
                        .addProperty("Extension", "rels")
                        .closePropertyTag();
                xml.addPropertyTag("Default")
                        .addProperty("ContentType", "application/xml")
                        .addProperty("Extension", "xml")
                        .closePropertyTag();
                xml.addPropertyTag("Default")
                        .addProperty("ContentType", "image/png")
                        .addProperty("Extension", "png")
                        .closePropertyTag();
                xml.addPropertyTag("Default")
                        .addProperty("ContentType", "image/jpeg")
                        .addProperty("Extension", "jpg")
                        .closePropertyTag();

                xml.addPropertyTag("Override")
                        .addProperty("ContentType", "application/vnd.openxmlformats-officedocument.extended-properties+xml")
                        .addProperty("PartName", "/docProps/app.xml")
                        .closePropertyTag();
                xml.addPropertyTag("Override")
                        .addProperty("ContentType", "application/vnd.openxmlformats-package.core-properties+xml")
                        .addProperty("PartName", "/docProps/core.xml")
                        .closePropertyTag();
                xml.addPropertyTag("Override")
                        .addProperty("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml")
                        .addProperty("PartName", "/xl/sharedStrings.xml")
                        .closePropertyTag();
                xml.addPropertyTag("Override")
                        .addProperty("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml")
                        .addProperty("PartName", "/xl/styles.xml")
                        .closePropertyTag();
                xml.addPropertyTag("Override")
                        .addProperty("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml")
                        .addProperty("PartName", "/xl/workbook.xml")
                        .closePropertyTag();
                // Each worksheet and each drawing reachable from a worksheet gets an Override
                // whose part name matches the entry written for it below.
                for (Worksheet s : worksheets) {
                    xml.addPropertyTag("Override")
                            .addProperty("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml")
                            .addProperty("PartName", "/xl/worksheets/sheet" + s.sheetId + ".xml")
                            .closePropertyTag();

                    // hasDrawing is checked first because getDrawing creates a new drawing and
                    // relation when the sheet has none.
                    if (s.hasDrawing()) {
                        Drawing d = s.getDrawing();
                        if (d != null) {
                            xml.addPropertyTag("Override")
                                    .addProperty("ContentType", "application/vnd.openxmlformats-officedocument.drawing+xml")
                                    .addProperty("PartName", "/xl/drawings/drawing" + d.id + ".xml")
                                    .closePropertyTag();
                        }
                    }
                }
            }
            xml.closeTag();
            xml.addZipEntry(out, "[Content_Types].xml");

            xml = new Xml();
            {
                xml.openTag("Properties", "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
                // The Application element is written only when application has been set.
                if (application != null) {
                    xml.addValue("Application", application);
                }
            }
            xml.closeTag();
            xml.addZipEntry(out, "docProps/app.xml");

            xml = new Xml(false);
            {
                // The core properties part carries the creation time and, when set, the creator.
                xml.beginTag("cp:coreProperties")
                        .increaseSpaces()
                        .addPropertyLine("xmlns:cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties")
                        .addPropertyLine("xmlns:dc", "http://purl.org/dc/elements/1.1/")
                        .addPropertyLine("xmlns:dcterms", "http://purl.org/dc/terms/")
                        .addPropertyLine("xmlns:dcmitype", "http://purl.org/dc/dcmitype/")
                        .addPropertyLine("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
                        .endTag()
                        .decreaseSpaces();

                // W3CDTF timestamp in UTC
                SimpleDateFormat createdFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                // Without the UTC zone the formatted time would be local while still ending in Z.
                createdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                xml.addTag("dcterms:created", "xsi:type", "dcterms:W3CDTF", createdFormat.format(Calendar.getInstance().getTime()));
                if (creator != null) {
                    xml.addValue("dc:creator", creator);
                }

            }
            xml.closeTag();
            xml.addZipEntry(out, "docProps/core.xml");

            xml = new Xml(false);
            {
                // Package-level relations: rId1 points to the workbook part, rId2 to the extended
                // properties and rId3 to the core properties.
                xml.openTag("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
                {
                    xml.addPropertyTag("Relationship")
                            .increaseSpaces()
                            .addPropertyLine("Id", "rId1")
                            .addProperty("Target", "xl/workbook.xml")
                            .addPropertyLine("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument")
                            .closePropertyTag()
                            .decreaseSpaces();

                    xml.addPropertyTag("Relationship")
                            .increaseSpaces()
                            .addPropertyLine("Id", "rId2")
                            .addProperty("Target", "docProps/app.xml")
                            .addPropertyLine("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties")
                            .closePropertyTag()
                            .decreaseSpaces();

                    xml.addPropertyTag("Relationship")
                            .increaseSpaces()
                            .addPropertyLine("Id", "rId3")
                            .addProperty("Target", "docProps/core.xml")
                            .addPropertyLine("Type", "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties")
                            .closePropertyTag()
                            .decreaseSpaces();
                }
                xml.closeTag();
            }
            xml.addZipEntry(out, "_rels/.rels");

            xml = new Xml(false);
            {
                // Workbook relations: shared strings and styles take rId1 and rId2, and each
                // worksheet adds its own relId.
                xml.openTag("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
                {
                    xml.addPropertyTag("Relationship")
                            .addProperty("Id", "rId1")
                            .addProperty("Target", "sharedStrings.xml")
                            .addProperty("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings")
                            .closePropertyTag();

                    xml.addPropertyTag("Relationship")
                            .addProperty("Id", "rId2")
                            .addProperty("Target", "styles.xml")
                            .addProperty("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles")
                            .closePropertyTag();

                    // Each sheet's relId comes from its constructor, so the r:id written in
                    // workbook.xml below matches this entry.
                    for (Worksheet s : worksheets) {
                        xml.addPropertyTag("Relationship")
                                .addProperty("Id", s.relId)
                                .addProperty("Target", "worksheets/sheet" + s.sheetId + ".xml")
                                .addProperty("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet")
                                .closePropertyTag();
                    }
                }
                xml.closeTag();
            }
            xml.addZipEntry(out, "xl/_rels/workbook.xml.rels");

            xml = new Xml();
            {
                // Writes the shared strings part: the count of uses, the number of distinct
                // strings, and one si element per item.
                sharedStrings.writeXml(xml);
            }
            xml.addZipEntry(out, "xl/sharedStrings.xml");


            // SpreadsheetML requires the children of styleSheet in this order: numFmts, fonts,
            // fills, borders, cellStyleXfs, cellXfs, cellStyles, dxfs, tableStyles, colors.
            // Reordering these blocks makes the styles part invalid. Each count attribute is the
            // size of the list written below it.
            xml = new Xml();
            {
                xml.openTag("styleSheet", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
                {
                    // Числовой формат
                    {
                        // The count is written even when it is 0, giving an empty numFmts element.
                        xml.beginTag("numFmts")
                                .addProperty("count", numberFormats.size())
                                .endTag();
                        for (NumberFormat format : numberFormats) {
                            format.writeXml(xml);
                        }
                    }
                    xml.closeTag();

                    // Шрифты
                    {
                        xml.beginTag("fonts")
                                .addProperty("count", fonts.size())
                                .endTag();
                        for (Font font : fonts) {
                            font.writeXml(xml);
                        }
                    }
                    xml.closeTag();

                    // Заливки
                    {
                        xml.beginTag("fills")
                                .addProperty("count", fills.size())
                                .endTag();
                        for (Fill fill : fills) {
                            fill.writeXml(xml);
                        }
                    }
                    xml.closeTag();

                    // Границы
                    {
                        xml.beginTag("borders")
                                .addProperty("count", borders.size())
                                .endTag();
                        for (Border border : borders) {
                            border.writeXml(xml);
                        }
                    }
                    xml.closeTag();

                    {
                        xml.beginTag("cellStyleXfs")
                                .addProperty("count", formattingRecords.size())
                                .endTag();
                        for (CellFormat letieredFormat : formattingRecords) {
                            letieredFormat.writeXml(xml);
                        }
                    }
                    xml.closeTag();

                    {
                        xml.beginTag("cellXfs")
                                .addProperty("count", cellFormats.size())
                                .endTag();
                        for (CellFormat cellFormat : cellFormats) {
                            cellFormat.writeXml(xml);
                        }
                    }
                    xml.closeTag();

                    {
                        xml.beginTag("cellStyles")
                                .addProperty("count", cellStyles.size())
                                .endTag();
                        for (CellStyle cellStyle : cellStyles) {
                            cellStyle.writeXml(xml);
                        }
                    }
                    xml.closeTag();

                    {
                        xml.beginTag("dxfs")
                                .addProperty("count", formats.size())
                                .endTag();
                        for (Format format : formats) {
                            format.writeXml(xml);
                        }
                    }
                    xml.closeTag();

                    // tableStyles and colors are only present after reading a file that had them,
                    // and are only written in that case.
                    if (tableStyles != null) {
                        tableStyles.writeXml(xml);
                    }

                    if (colors != null) {
                        colors.writeXml(xml);
                    }
                }
                xml.closeTag();
            }
            xml.addZipEntry(out, "xl/styles.xml");


            xml = new Xml();
            {
                xml.beginTag("workbook")
                        .increaseSpaces()
                        .addPropertyLine("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main")
                        .addPropertyLine("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships")
                        .endTag()
                        .decreaseSpaces();

                // An empty workbookPr element with no attributes.
                xml.addTagEmpty("workbookPr");

                // A single workbook view that carries activeTab.
                xml.openTag("bookViews")
                        .addProperty("workbookView", "activeTab", activeTab)
                        .closeTag();


                xml.openTag("sheets");
                {
                    // Sheets are listed in the order of the worksheets list, and each r:id matches
                    // the entry written in workbook.xml.rels.
                    for (Worksheet s : worksheets) {
                        xml.addPropertyTag("sheet")
                                .addProperty("name", s.name)
                                .addProperty("r:id", s.relId)
                                .addProperty("sheetId", s.sheetId)
                                .addProperty("state", s.getState())
                                .closePropertyTag();
                    }
                }
                xml.closeTag();
            }
            xml.closeTag();
            xml.addZipEntry(out, "xl/workbook.xml");

            // Each sheet part goes to sheetN.xml by its sheetId. A relationships part is added
            // only when the sheet has at least one relation.
            for (Worksheet s : worksheets) {
                xml = new Xml();
                s.writeXml(xml);
                xml.addZipEntry(out, "xl/worksheets/sheet" + s.sheetId + ".xml");
                // Relations hold drawing and hyperlink targets. Without them the sheet needs no
                // _rels entry.
                if (s.relations != null && s.relations.size() > 0) {
                    xml = new Xml();
                    xml.openTag("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
                    {
                        for (Relation r : s.relations) {
                            r.writeXml(xml);
                        }
                    }
                    xml.closeTag();
                    xml.addZipEntry(out, "xl/worksheets/_rels/sheet" + s.sheetId + ".xml.rels");
                }
            }

            // Every drawing in the list is written together with its relationships part, whether
            // or not a sheet still refers to it.
            if (drawings != null) {
                for (Drawing d : drawings) {
                    xml = new Xml();
                    d.writeXml(xml);
                    xml.addZipEntry(out, "xl/drawings/drawing" + d.id + ".xml");

                    xml = new Xml();
                    xml.openTag("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
                    {
                        for (Iterator iterator = d.relations.iterator(); iterator.hasNext();) {
                            Relation r = (Relation) iterator.next();
                            r.writeXml(xml);
                        }
                    }
                    xml.closeTag();
                    xml.addZipEntry(out, "xl/drawings/_rels/drawing" + d.id + ".xml.rels");
                }
            }

            // Each media entry is written under its own name, with bytes from toBytes.
            if (medias != null) {
                for (Media m : medias) {
                    Xml.addZipEntry(out, "xl/media/" + m.name, m.toBytes());
                }
            }
            // finish writes the zip directory into the byte buffer. It must come before writeTo,
            // or the copied bytes would not form a complete archive.
            out.finish();

            // The finished package is copied to the target in one call.
            baos.writeTo(outputStream);

            closeQuietly(baos);
            closeQuietly(out);
            // The target stream is closed here after a successful save.
            closeQuietly(outputStream);

            return true;
        }

        /**
         * The new sheet's id is one above the highest in use. It is added to the list before
         * returning, so the next call gets a different id.
         */
        public Worksheet addWorksheet() {
            Worksheet s = new Worksheet(this);
            worksheets.add(s);
            return s;
        }

        /**
         * A null or empty name keeps the default name, Sheet followed by the id.
         */
        public Worksheet addWorksheet(String name) {
            Worksheet s = addWorksheet();
            if (name != null && name.length() > 0) {
                s.name = name;
            }
            return s;
        }

        public Worksheet addWorksheet(int sheetId) {
            Worksheet s = new Worksheet(this, sheetId);
            worksheets.add(s);
            return s;
        }

        /**
         * Takes a position in the list, not a sheetId. An index at or past the end gives null; a
         * negative index throws.
         */
        public Worksheet getWorksheet(int index) {
            return index < worksheets.size() ? worksheets.get(index) : null;
        }

        /**
         * Linear search by sheetId; returns null when no sheet has it.
         */
        public Worksheet getWorksheetId(int sheetId) {
            for (Worksheet sheet : worksheets) {
                if (sheet.sheetId == sheetId) {
                    return sheet;
                }
            }
            return null;
        }


        public int getWorksheetsCount() {
            return worksheets.size();
        }

        /**
         * Only the sheet itself is removed. Its drawings, media and shared strings stay in the
         * workbook and are still saved.
         */
        public void removeSheetAt(int index) {
            if (index < worksheets.size()) {
                worksheets.remove(index);
            }
        }

        /**
         * copy gives the new sheet the next free sheetId, and the sheet is added here, so ids stay
         * unique. An index with no sheet makes getWorksheet return null and this call throw.
         */
        public Worksheet CopySheet(int index, String name) {
            Worksheet sheet = getWorksheet(index).copy();
            worksheets.add(sheet);
            sheet.name = name;
            return sheet;
        }

        // Добавление формата

        public CellFormat addStyle() {
            // A new cellXfs entry using the base font, fill and border. Its id is its position in
            // cellFormats.
            return addStyle(fontBase, fillBase, borderBase);
        }

        /**
         * Shares the source's font, fill, border, number format and alignment objects instead of
         * copying them. Protection, the formatting record and the apply flags are not taken over.
         */
        public CellFormat addStyle(CellFormat format) {
            CellFormat cellFormat = addStyle();
            cellFormat.font = format.font;
            cellFormat.fill = format.fill;
            cellFormat.border = format.border;
            cellFormat.numberFormat = format.numberFormat;
            cellFormat.alignment = format.alignment;
            return cellFormat;
        }

        public CellFormat addStyle(Font font) {
            return addStyle(font, fillBase, borderBase);
        }

        public CellFormat addStyle(Fill fill) {
            return addStyle(fontBase, fill, borderBase);
        }

        public CellFormat addStyle(Border border) {
            return addStyle(fontBase, fillBase, border);
        }

        public CellFormat addStyle(Fill fill, Border border) {
            return addStyle(fontBase, fill, border);
        }

        /**
         * The id is the list size before the add, so it equals the new entry's position.
         */
        public CellFormat addStyle(Font font, Fill fill, Border border) {
            CellFormat format = new CellFormat(cellFormats.size(), font, fill, border);
            cellFormats.add(format);
            return format;
        }

        // Стандартные форматы

        public CellFormat getStyleHeader() {
            // Built on first call from the shared bold font, with vertical centering, a new border
            // with a medium bottom line, and a new solid fill. Later calls return the same object.
            if (cellFormatHeader == null) {
                cellFormatHeader = addStyle(getFontBold());
                cellFormatHeader.alignment = new Alignment(Alignment.VerticalAlignment.Center);
                cellFormatHeader.border = addBorder();
                cellFormatHeader.border.bottom.style = BorderSide.LineStyle.medium;
                // The color string goes through the Color constructor, which removes the # and
                // adds an FF alpha prefix, giving FFF8F8F8.
                cellFormatHeader.fill = addFill(new Color("#F8F8F8"));
            }
            return cellFormatHeader;
        }

        public CellFormat getStyleFooter() {
            // Built once from the shared bold font, with a new border whose top line is medium.
            if (cellFormatFooter == null) {
                cellFormatFooter = addStyle(getFontBold());
                cellFormatFooter.border = addBorder();
                cellFormatFooter.border.top.style = BorderSide.LineStyle.medium;
            }
            return cellFormatFooter;
        }

        public CellFormat getStyleGroup() {
            // Uses its own copy of the base font instead of the shared bold font, so making it
            // italic does not change the header, footer or subtitle styles.
            if (cellFormatGroup == null) {
                cellFormatGroup = addStyle();
                // Replaces the base font chosen by addStyle with a new font entry.
                cellFormatGroup.font = addFont();
                cellFormatGroup.font.bold = true;
                cellFormatGroup.font.italic = true;
                cellFormatGroup.fill = addFill("#d9e5fa");
            }
            return cellFormatGroup;
        }

        public CellFormat getStyleSubTitle() {
            // Built once, with the shared bold font and the base fill and border.
            if (cellFormatSubTitle == null) {
                cellFormatSubTitle = addStyle(getFontBold());
            }
            return cellFormatSubTitle;
        }

        // Добавление шрифта

        public Font addFont() {
            // A new font entry copied from the base font.
            return addFont(fontBase);
        }

        /**
         * The new font's id is the list size, which matches its position.
         */
        public Font addFont(Font source) {
            Font font = new Font(fonts.size());

            // Every setting is copied by value except the color, whose object is shared with the
            // source.
            font.color = source.color;
            font.size = source.size;
            font.name = source.name;
            font.family = source.family;
            font.scheme = source.scheme;
            font.bold = source.bold;
            font.italic = source.italic;
            font.underline = source.underline;
            font.outline = source.outline;
            font.shadow = source.shadow;
            font.strike = source.strike;
            font.charset = source.charset;
            font.condense = source.condense;
            font.extend = source.extend;
            font.vertAlign = source.vertAlign;
            fonts.add(font);
            return font;
        }

        public Font getFontBold() {
            // Created on first call as a bold copy of the base font and then reused by the header,
            // footer and subtitle styles.
            if (fontBold == null) {
                fontBold = addFont();
                fontBold.bold = true;
            }
            return fontBold;
        }

        // Добавление заливки

        public Fill addFill() {
            // A solid pattern fill with no foreground color.
            return addFill(Fill.PatternType.solid);
        }

        /**
         * The color becomes the foreground color of a solid pattern.
         */
        public Fill addFill(Color color) {
            return addFill(new Fill.PatternFill(Fill.PatternType.solid, color));
        }

        public Fill addFill(String color) {
            return addFill(new Color(color));
        }

        public Fill addFill(Fill.PatternType type) {
            return addFill(new Fill.PatternFill(type));
        }

        /**
         * The id is the list size, so the first fill added after the two reserved ones gets id 2.
         */
        public Fill addFill(Fill.PatternFill fill) {
            Fill format = new Fill(fills.size(), fill);
            fills.add(format);
            return format;
        }

        // Добавление границ

        public Border addBorder() {
            // A new border with black sides of undefined style. Nothing is drawn until a side's
            // style is set, as getStyleHeader does for the bottom side.
            Border border = new Border(borders.size());
            borders.add(border);
            return border;
        }

        /**
         * The id is 164 plus the current list size. For example, with two formats listed the new
         * one gets 166.
         */
        public NumberFormat addNumberFormat(String  format) {
            NumberFormat numberFormat = new NumberFormat(numberFormats.size(), format);
            numberFormats.add(numberFormat);
            return  numberFormat;
        }

        /**
         * Closes and ignores any failure, so cleanup code in finally blocks cannot replace the
         * original exception.
         */
        private static void closeQuietly(Closeable closeable) {
            if (closeable == null) {
                return;
            }
            try {
                closeable.close();
            } catch (Throwable ignore) {
                // ignore exception
            }
        }

        private static void closeQuietly(ParcelFileDescriptor parcelFileDescriptor) {
            if (parcelFileDescriptor == null) {
                return;
            }
            try {
                parcelFileDescriptor.close();
            } catch (Throwable ignore) {
                // ignore exception
            }
        }


        /**
         * & is replaced first so the & inside the produced &lt; is not escaped again: "a<b&c"
         * becomes "a&lt;b&amp;c". Quotes and > pass through unchanged.
         */
        private static String getEscapedString(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;");
        }

        /**
         * Orders rows by ascending index.
         */
        public static class ComparatorRow implements Comparator<Worksheet.Row> {
            @Override
            public int compare(Worksheet.Row p1, Worksheet.Row p2) {
                // Integer.compare is used instead of subtraction, which can overflow when the two
                // values are far apart.
                return Integer.compare(p1.index, p2.index);
            }
        }
        /**
         * The name is image, then the media id, then .png, whatever the file's real type. toBytes
         * copies the file's bytes as they are.
         */
        private Media addImage(File file) {
            Media media = addMedia();
            media.name = "image" + media.id + ".png";
            media.file = file;
            return media;
        }
        /**
         * Named .png, so toBytes compresses the bitmap as PNG.
         */
        private Media addImage(Bitmap bitmap) {
            Media media = addMedia();
            media.name = "image" + media.id + ".png";
            media.bitmap = bitmap;
            return media;
        }
        /**
         * Ids count from 1 by list size and feed the generated media names.
         */
        private Media addMedia() {
            if (this.medias == null)
                this.medias = new ArrayList<>();
            Media media = new Media(this.medias.size() + 1);
            medias.add(media);
            return media;
        }

        /**
         * Receives exceptions that callers have chosen to drop. The body is empty, so callers
         * carry on with their fallback value.
         */
        private static void handleException(final Exception e) {

        }

        /**
         * A drawing part. elements holds a drawing read from a file, cellAnchors holds pictures
         * added through addImage, and relations links the anchors' rIds to media files.
         */
        static class Drawing {

            /**
             * Holds the wsDr root read from a file, as a single element. It is null for drawings
             * created in code.
             */
            private List<Xml.Element> elements;

            private List<Relation> relations;

            /**
             * Pictures added in code; writeXml writes them after any kept children.
             */
            private List<CellAnchor> cellAnchors = new ArrayList<>();

            private int id;
            public Drawing(int id) {
                this.relations = new ArrayList<>();
                this.id=id;
            }
            /**
             * Adds an image relation and an anchor that refers to it.
             */
            private CellAnchor addCellAnchor(int fromCol, int fromRow, int toCol, int toRow, String mediaName) {
                // The relation id is rId plus the next list position, so the second image added
                // gets rId2, and the anchor's blip embeds that id.
                Relation relation = new ExcelXLSX.Workbook.Relation(this.relations.size() + 1);
                relation.type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
                relation.target = "../media/" + mediaName;
                this.relations.add(relation);

                CellAnchor anchor = new CellAnchor(fromCol, fromRow, toCol, toRow, mediaName, relation.relId);
                this.cellAnchors.add(anchor);
                return anchor;
            }

            /**
             * A read drawing supplies the root attributes and its kept children; a new drawing
             * gets the three namespace declarations instead. Added anchors always come last.
             */
            public void writeXml(Xml xml) {
                // Only the first kept element is used, since readDrawing stores exactly one: the
                // wsDr root.
                Xml.Element drawing = this.elements != null && this.elements.size() > 0 ?this.elements.get(0):null;
                xml.beginTag("xdr:wsDr").increaseSpaces();

                if (drawing != null) {
                    for (Xml.Element.Attribute attribute : drawing.attributes) {
                        attribute.writeXml(xml);
                    }

                } else {
                    xml.addPropertyLine("xmlns:xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing")
                            .addPropertyLine("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main")
                            .addPropertyLine("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                }

                xml.endTag().decreaseSpaces();


                if (drawing != null && drawing.elements != null) {
                    for (Xml.Element element : drawing.elements) {
                        element.writeXml(xml);
                    }
                }

                for (CellAnchor anchor : this.cellAnchors) {
                    anchor.writeXml(xml);
                }

                xml.closeTag();
            }
            /**
             * Copies the relations, anchors and kept elements one by one and keeps the same id.
             * Worksheet.copy then gives the copy a new id.
             */
            private Drawing copy() {
                Drawing drawing = new Drawing(this.id);

                if (this.relations != null) {
                    drawing.relations = new ArrayList<Relation>();
                    for (Relation relation : this.relations) {
                        drawing.relations.add(relation.copy());
                    }

                }

                if (this.cellAnchors != null) {
                    drawing.cellAnchors = new ArrayList<CellAnchor>();
                    for (CellAnchor anchor : this.cellAnchors) {
                        drawing.cellAnchors.add(anchor.copy());
                    }

                }

                if (this.elements != null) {
                    drawing.elements = new ArrayList<Xml.Element>();
                    for (Xml.Element xmlElement : this.elements) {
                        drawing.elements.add(xmlElement.copy());
                    }

                }

                return drawing;

            }

            /**
             * A picture anchored from one cell to another, using 0-based column and row numbers.
             */
            static class CellAnchor {

                private int fromCol;
                private int fromRow;

                private int toCol;
                private int toRow;

                /**
                 * Written as fLocksWithSheet. It starts at 1 and copy keeps it.
                 */
                private int locksWithSheet = 1;
                private String relId;
                private String mediaName;

                private CellAnchor(int fromCol, int fromRow, int toCol, int toRow, String mediaName, String relId) {

                    this.fromCol = fromCol;
                    this.fromRow = fromRow;
                    this.toCol = toCol;
                    this.toRow = toRow;
                    this.mediaName = mediaName;
                    this.relId = relId;
                }

                public void writeXml(Xml xml) {
                    xml.beginTag("xdr:twoCellAnchor")
                            .addProperty("editAs", "twoCell")
                            .endTag();
                    // An end before the start is moved up to the start, so the picture covers at
                    // least one cell. This changes the stored fields, not just the written values.
                    if (this.toCol < this.fromCol)
                        this.toCol = this.fromCol;
                    if (this.toRow < this.fromRow)
                        this.toRow = this.fromRow;
                    xml.openTag("xdr:from")
                            .addValue("xdr:col", fromCol)
                            .addValue("xdr:colOff", 0)
                            .addValue("xdr:row", fromRow)
                            .addValue("xdr:rowOff", 0)
                            .closeTag();
                    // The to marker is the cell after the last covered one, with zero offset. For
                    // example, from (1, 1) to (2, 3) writes to (3, 4) and covers columns 1 to 2
                    // and rows 1 to 3 in full.
                    xml.openTag("xdr:to")
                            .addValue("xdr:col", toCol + 1)
                            .addValue("xdr:colOff", 0)
                            .addValue("xdr:row", toRow + 1)
                            .addValue("xdr:rowOff", 0)
                            .closeTag();
                    // The picture element: its name from the media file, a blip that embeds relId,
                    // and a rectangle shape that stretches the image to the anchor.
                    xml.openTag("xdr:pic")
                            .openTag("xdr:nvPicPr")
                            .addPropertyTag("xdr:cNvPr")
                            .addProperty("id", 0)
                            .addProperty("name", mediaName)
                            .addProperty("title", "Image")
                            .closePropertyTag()
                            .addProperty("xdr:cNvPicPr", "preferRelativeResize", 0)
                            .closeTag()
                            .openTag("xdr:blipFill")
                            .addPropertyTag("a:blip")
                            .addProperty("cstate", "print")
                            .addProperty("r:embed", relId)
                            .closePropertyTag()
                            .openTag("a:stretch")
                            .addTagEmpty("a:fillRect")
                            .closeTag()
                            .closeTag()
                            .openTag("xdr:spPr")
                            .beginTag("a:prstGeom")
                            .addProperty("prst", "rect")
                            .endTag()
                            .addTagEmpty("a:avLst")
                            .closeTag()
                            .addTagEmpty("a:noFill")
                            .closeTag()
                            .closeTag();
                    // The client data flags: fLocksWithSheet takes the stored value, and
                    // fPrintsWithSheet is always 1.
                    xml.addPropertyTag("xdr:clientData")
                            .addProperty("fLocksWithSheet", locksWithSheet)
                            .addProperty("fPrintsWithSheet", 1)
                            .closePropertyTag();

                    xml.closeTag();
                }

                private CellAnchor copy() {
                    CellAnchor cellAnchor = new CellAnchor(this.fromCol, this.fromRow, this.toCol, this.toRow, this.mediaName, this.relId);
                    cellAnchor.locksWithSheet = this.locksWithSheet;
                    return cellAnchor;
                }

            }
        }

        /**
         * Bytes for one xl/media entry, taken from one of three sources; toBytes checks them in
         * this order: bitmap, file, then bytes read from an opened package.
         */
        static class Media {
            private String name;
            private byte[] content;
            private Bitmap bitmap;
            private File file;

            private int id;

            public Media(int id) {
                this.id = id;
            }

            /**
             * Produces the bytes written to the media entry.
             */
            public byte[] toBytes() throws IOException {
                BufferedInputStream bos = null;
                DataInputStream dis = null;
                ByteArrayOutputStream os = null;
                // A JPEG is written only when the name ends in .jpg, and every other name gives
                // PNG.
                if (bitmap != null) {
                    try {
                        os = new ByteArrayOutputStream();
                        if (name.endsWith(".jpg"))
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        else
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        // The bitmap is recycled after compressing, so it cannot be compressed
                        // again by a second call on the same Media.
                        bitmap.recycle();
                        return os.toByteArray();
                    } finally {
                        closeQuietly(os);
                    }

                } else if (file != null) {
                    byte[] bytes;
                    try {

                        // The buffer is sized from the file's length and filled completely by
                        // readFully.
                        bytes = new byte[(int) this.file.length()];

                        bos = new BufferedInputStream(new FileInputStream(this.file));
                        dis = new DataInputStream(bos);
                        dis.readFully(bytes);
                    } finally {
                        closeQuietly(dis);
                        closeQuietly(bos);

                    }
                    return bytes;
                } else
                    return this.content;

            }
        }

        /**
         * The workbook's shared string table. countStrings counts every use, items holds each
         * distinct string once, and an item's id is its position.
         */
        public static class SharedStrings {

            private final String xmlns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

            /**
             * Written as count. Each getSharedStringId call adds one, whether or not the string
             * was new.
             */
            private int countStrings;
            private List<Item> items;

            public SharedStrings() {
                this.items = new ArrayList<>();
                this.countStrings = 0;
            }

            public int getSize() {
                return this.items.size();
            }

            public void add(Item item) {
                this.items.add(item);
            }
            /**
             * Looks the escaped value up in a linear scan and adds it when it is missing. For
             * example, setting a, b, a gives count 3, two items and ids 0, 1, 0.
             */
            private int getSharedStringId(String value) {
                value = getEscapedString(value);
                // The use count rises before the search, so repeats are counted too.
                this.countStrings++;
                for (Item item : this.items) {
                    if (item.text != null && item.text.equal(value)) {
                        return item.id;
                    }
                }
                // The id is the size before the add, keeping ids equal to positions.
                Item item = new Item(getSize(), value);
                this.add(item);
                return item.id;
            }

            /**
             * Returns the unescaped text of the item with that id, or null when there is none.
             */
            private String getSharedStringValue(int id) {
                // Fast path: the item at position id is taken when its id matches, which holds for
                // tables built by the readers and by getSharedStringId. The scan below covers any
                // other case.
                if (id < getSize()) {
                    Item si = this.items.get(id);
                    if (si.id == id)
                        return si.getText();
                }
                for (Item item : this.items) {
                    if (item.id == id)
                        return item.getText();
                }
                return null;
            }

            /**
             * count is the number of uses and uniqueCount the number of items written.
             */
            public void writeXml(Xml xml) {
                xml.beginTag("sst")
                        .addProperty("xmlns", this.xmlns)
                        .addProperty("count", this.countStrings)
                        .addProperty("uniqueCount", this.getSize())
                        .endTag();
                for (Item item : this.items) {
                    item.writeXml(xml);
                }

                xml.closeTag();
            }

            /**
             * One si entry: plain text, rich text runs, phonetic runs and phonetic properties,
             * each optional.
             */
            private  static class Item {

                private PhoneticProperties phoneticProperties;


                /**
                 * Stays null until a run is added, and getText falls back to text while it is
                 * null.
                 */
                private List<Run> runs = null;
                private List<PhoneticRun> phoneticRuns = null;

                private int id;


                public Text text;

                public Item(int id) {
                    this.id = id;
                }

                public Item(int id, String value) {
                    this.id=id;
                    this.text=new Text(value);
                }

                public Run addRun(String value) {
                    return this.addRun(new Run(value));
                }

                public Run addRun(Run run) {
                    if (this.runs == null)
                        this.runs = new ArrayList<>();
                    this.runs.add(run);
                    return run;
                }
                public PhoneticRun addPhoneticRun(PhoneticRun phoneticRun) {
                    if (this.phoneticRuns == null)
                        this.phoneticRuns = new ArrayList<>();
                    this.phoneticRuns.add(phoneticRun);
                    return phoneticRun;
                }

                /**
                 * Children are written in the order runs, phonetic runs, plain text, phonetic
                 * properties.
                 */
                private void writeXml(Xml xml) {

                    xml.beginTag("si").endTag();
                    if (runs != null) {
                        for (Run run : runs) {
                            run.writeXml(xml);
                        }
                    }

                    if (phoneticRuns != null) {
                        for (PhoneticRun phoneticRun : phoneticRuns) {
                            phoneticRun.writeXml(xml);
                        }

                    }
                    // An item read with runs usually has no plain text, so only the runs are
                    // written for it.
                    if (text != null) {
                        text.writeXml(xml);
                    }

                    if (phoneticProperties != null)
                        phoneticProperties.writeXml(xml);
                    xml.closeTag();
                }
                /**
                 * Runs take priority over plain text. The result is unescaped, or null when the
                 * item has neither.
                 */
                public String getText() {
                    if (runs != null)
                        return Worksheet.RichText.getText(runs);
                    if (text != null)
                        return text.getText();
                    return null;
                }
            }

        }

        /**
         * One sheet: rows and cells, column settings, merged ranges, hyperlinks, relations, page
         * settings and the elements kept from a read file. writeXml writes it as a worksheet part.
         */
        public static class Worksheet {

            public Workbook workbook;
            public String name;
            private boolean visible = true;

            /**
             * The number in the part name sheetN.xml and the sheetId in workbook.xml. It is fixed
             * when the sheet is built.
             */
            private int sheetId;
            /**
             * The id of this sheet's entry in workbook.xml.rels, set once in the constructor.
             */
            private String relId;

            private PrintOptions printOptions;
            private PageMargins pageMargins;
            private PageSetup pageSetup;

            private SheetFormatPr sheetFormatPr;
            /**
             * The default view made by the constructor. setFixedColumn sets its pane.
             */
            private SheetViews.SheetView sheetView;
            private SheetViews sheetViews;

            private List<Row> rows;
            /**
             * The index passed to the most recent addRow. getRow restores the earlier value after
             * adding a row, so only direct addRow calls move it.
             */
            public int lastRowAddedIndex;
            private List<Column> columns;
            private List<MergeCell> mergeCells;
            private List<Hyperlink> hyperlinks;

            /**
             * Stays null until a relation is added or read. Numbering starts at rId1.
             */
            private List<Relation> relations;

            private List<Xml.Element> elements;

            /**
             * Set when the sheet has a drawing. hasDrawing tests it for null, and getDrawing
             * resolves it through relations.
             */
            private String drawingRelId;
            /**
             * Builds a sheet with a fixed id, the default name and relId, a default row height and
             * one visible view.
             */
            public Worksheet(final Workbook workbook, final int sheetId) {
                this.sheetViews = new SheetViews();
                this.sheetFormatPr = new SheetFormatPr();

                this.pageMargins = new PageMargins();

                this.rows = new ArrayList<>();
                this.columns = new ArrayList<>();

                this.workbook = workbook;
                this.sheetId = sheetId;
                this.name = "Sheet" + sheetId;
                // rId1 and rId2 are taken by shared strings and styles in workbook.xml.rels, so
                // the offset of 2 gives sheet 1 the id rId3 and keeps sheet ids clear of both.
                this.relId = "rId" + (sheetId + 2);
                // Written as defaultRowHeight, and returned by getHeight for any row without its
                // own height.
                this.sheetFormatPr.defaultRowHeight = 15f;
                this.sheetView = new SheetViews.SheetView();
                this.sheetView.workbookViewId = 0;
                this.sheetView.showRowColHeaders = 1;
                this.sheetView.showGridLines = 1;
                this.sheetViews.sheetViews.add(this.sheetView);
            }
            /**
             * The sheet id is one more than the highest sheet id in use, so the first sheet is 1.
             * This constructor does not add the sheet to worksheets, so ids repeat unless each
             * sheet is added before the next is built.
             */
            public Worksheet(Workbook workbook) {
                // The id is computed before the sheet exists, from the sheets currently in the
                // workbook.
                this(workbook, nextSheetId(workbook));
            }

            /**
             * For example, sheets with ids 1 and 4 give 5. Gaps are not filled.
             */
            private static int nextSheetId(Workbook workbook) {
                int maxId = 0;
                for (Worksheet s : workbook.worksheets) {
                    if (s.sheetId > maxId) maxId = s.sheetId;
                }
                return maxId + 1;
            }

            /**
             * Written as the state attribute of the sheet entry in workbook.xml.
             */
            private String getState() {
                return this.visible ? "visible" : "hidden";
            }

            /**
             * Creates the page setup on first use, so a sheet that never sets an orientation
             * writes no pageSetup.
             */
            public void setOrientation(PageSetup.Orientation orientation) {
                if (this.pageSetup == null)
                    this.pageSetup = new PageSetup();
                this.pageSetup.orientation = orientation;
            }
            public int getSheetId() {
                return sheetId;
            }


            /**
             * Freezes the first col columns. xSplit is the count of frozen columns, and the pane's
             * top-left cell is the first unfrozen column in row 1; for example, col 2 gives C1.
             */
            public void setFixedColumn(int col) {
                if (this.sheetView.pane == null)
                    this.sheetView.pane = new SheetViews.SheetView.Pane();
                this.sheetView.pane.activePane = "topRight";
                this.sheetView.pane.xSplit = col;
                this.sheetView.pane.topLeftCell = getCellRef(col, 1);
                this.sheetView.pane.state = "frozen";
            }
            /**
             * Uses the list size as the index, so columns added this way get 0, 1, 2 and cover
             * sheet columns 1, 2, 3.
             */
            public Column addColumn(float width) {
                return addColumn(this.columns.size(), width);
            }

            /**
             * A width of -1 leaves width out of the XML, but customWidth is still set to 1.
             */
            public Column addColumn(int min) {
                return addColumn(min, -1f);
            }

            /**
             * Does not check for an existing column with this index; addColumnIfNotExist updates
             * an existing one instead.
             */
            public Column addColumn(int min, float width) {

                Column column = new Column(min);
                column.width = width;
                column.customWidth = 1;
                this.columns.add(column);
                return column;
            }
            /**
             * Updates width and customWidth on the column with this index when there is one, and
             * adds a new column otherwise.
             */
            public Column addColumnIfNotExist(int min, float width) {
                Column column = Column(min);
                if (column != null) {
                    column.width = width;
                    column.customWidth = 1;
                } else {
                    column = addColumn(min, width);
                }
                return column;

            }
            /**
             * Finds a column by its 0-based index, not by its min value.
             */
            public Column Column(int min) {
                for (Column column : this.columns) {
                    if (column.index == min)
                        return column;
                }
                return null;
            }
            /**
             * The index is the row count plus one. For example, after rows 1 and 2 the new row is
             * row 3.
             */
            public Row addRow() {
                return addRow(this.rows.size() + 1);
            }

            /**
             * Inserts the row so that rows stay sorted by index. Appending is the fast path when
             * the new index is past the last one.
             */
            public Row addRow(int rowIndex) {
                this.lastRowAddedIndex=rowIndex;
                Row row = new Row(this, rowIndex);
                // For example, with rows 1, 3, 5, adding 4 walks back past 5, stops at 3 and
                // inserts between them. Adding 3 stops at 1, so the new row goes before the
                // existing row 3.
                if(this.rows.size()!=0 &&this.rows.get(this.rows.size() - 1).index >= rowIndex){
                    int i;
                    // Stops at the last row whose index is below rowIndex, or at -1, so insertion
                    // at i + 1 keeps the order.
                    for (i = this.rows.size() - 2; i >= 0 && this.rows.get(i).index >= rowIndex; i--);
                    this.rows.add(i + 1,row);
                }else {
                    this.rows.add(row);
                }

                return row;
            }

            /**
             * Sorts rows by index, for rows whose index was changed after they were added.
             */
            public void orderRowIndex() {

                // List.sort exists only from API 24, so older devices use Collections.sort. Both
                // sorts are stable, so rows with equal indexes keep their order.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    rows.sort(new  Workbook.ComparatorRow());
                } else {
                    Collections.sort(rows, new  Workbook.ComparatorRow());
                }

            }

            public List<Row> getRows() {
                return this.rows;
            }

            public int getRowsCount() {
                return rows.size();
            }
            /**
             * Returns the first row with this index, or adds one in its sorted place when there is
             * none.
             */
            public Row getRow(int rowIndex) {
                for (Row row : this.rows) {
                    if (row.index == rowIndex)
                        return row;
                }
                // addRow changes lastRowAddedIndex; restoring it in finally means lookups through
                // getRow, setText and setNumber do not count as direct additions.
                int lastSavedIndex = this.lastRowAddedIndex;
                try {
                    return this.addRow(rowIndex);
                } finally {
                    this.lastRowAddedIndex = lastSavedIndex;
                }
            }
            /**
             * row is 0-based here and 1-based in setTextFixed, so row 0 writes to sheet row 1.
             */
            public void setText(int column, int row, String value) {
                this.setTextFixed(column, row + 1, value);
            }
            /**
             * Updates an existing cell in that column or adds one; rows are found or created
             * through getRow.
             */
            public void setTextFixed(int column, int row, String value) {
                Row rowObj = this.getRow(row);
                rowObj.setCell(column, value);
            }

            /**
             * Same 0-based to 1-based row shift as setText.
             */
            public void setNumber(int column, int row, int value) {
                this.setNumberFixed(column, row + 1, value);
            }

            public void setNumberFixed(int column, int row, int value) {
                Row rowObj = this.getRow(row);
                rowObj.setCell(column, value);
            }

            public void setNumber(int column, int row, float value) {
                this.setNumberFixed(column, row + 1, value);
            }

            public void setNumberFixed(int column, int row, float value) {
                Row rowObj = this.getRow(row);
                rowObj.setCell(column, value);
            }

            /**
             * Raises the default height, which every row without its own height reports through
             * getHeight.
             */
            public void addHeight(float height) {
                this.sheetFormatPr.defaultRowHeight += height;
            }

            public float getDefaultHeight() {
                return this.sheetFormatPr.defaultRowHeight;
            }

            /**
             * Columns are 0-based and rows 1-based: (0, 1) gives A1 and (27, 5) gives AB5.
             */
            public String getCellRef(int col, int row) {
                return new Ref(col, row) + "";
            }

            public String getCellRef(String col, int row) {
                return new Ref(col, row) + "";
            }
            /**
             * Builds a range from two 0-based columns and 1-based rows. For example, (0, 1, 2, 1)
             * gives A1:C1.
             */
            public MergeCell addMergeCell(int col, int row, int toCol, int toRow) {
                MergeCell mergeCell = new MergeCell(col, row, toCol, toRow);
                return addMergeCell(mergeCell);
            }

            public MergeCell addMergeCell(String from, String to) {
                MergeCell mergeCell = new MergeCell(from, to);
                return addMergeCell(mergeCell);
            }

            private MergeCell addMergeCell(MergeCell mergeCell) {
                if (mergeCells == null)
                    mergeCells = new ArrayList<>();
                mergeCells.add(mergeCell);
                return mergeCell;
            }

            /**
             * A merged range, written as a mergeCell with a ref attribute such as A1:C1.
             */
            public static class MergeCell {
                private Ref ref;

                public MergeCell(int col, int row, int toCol, int toRow) {
                    this.ref = new Ref(col, row, toCol, toRow);
                }

                public MergeCell(String from, String to) {
                    this.ref = new Ref(from, to);
                }

                public MergeCell(String reference) {
                    this.ref = new Ref(reference);
                }

                public MergeCell(Ref ref) {
                    this.ref = ref;
                }

                public void writeXml(Xml xml) {
                    xml.addProperty("mergeCell", "ref", this.ref + "");
                }

                public MergeCell copy() {
                    return new MergeCell(this.ref.copy());
                }
            }
            /**
             * Adds the hyperlink and an external relation to link together; the relation's id goes
             * into the hyperlink as its r:id.
             */
            private void addHyperlink(int col, int row, String link) {
                Hyperlink hyperlink = new Hyperlink(col, row);
                this.addHyperlink(hyperlink);
                addRelationHyperlink(hyperlink, link);
            }

            private void addHyperlink(Hyperlink hyperlink) {
                if (hyperlinks == null)
                    hyperlinks = new ArrayList<>();
                hyperlinks.add(hyperlink);
            }

            /**
             * A hyperlink on a cell or range. relId points to a relation that holds the target.
             */
            private static class Hyperlink {
                private String relId;

                private Ref ref;

                public Hyperlink(int col, int row) {
                    this.ref = new Ref(col, row);
                }
                public Hyperlink(String relId, String reference) {
                    this(relId, new Ref(reference));
                }

                public Hyperlink(String relId, Ref ref) {
                    this.relId = relId;
                    this.ref = ref;
                }

                public void writeXml(Xml xml) {
                    xml.addPropertyTag("hyperlink")
                            .addProperty("r:id", this.relId)
                            .addProperty("ref", this.ref + "")
                            .closePropertyTag();
                }

                public Hyperlink copy() {
                    return new Hyperlink(this.relId, this.ref.copy());
                }
            }
            /**
             * Looks up or creates the sheet's drawing first, then adds the image as a media entry
             * and an anchor in that drawing.
             */
            public void addImage(int fromCol, int fromRow, int toCol, int toRow, File image) {
                Drawing drawing = this.getDrawing();
                // getDrawing gives null when the sheet's drawing relation cannot be resolved, and
                // in that case no image is added.
                if (drawing != null) {
                    Media media=workbook.addImage(image);
                    drawing.addCellAnchor(fromCol, fromRow, toCol, toRow, media.name);
                }
            }

            /**
             * A null bitmap adds nothing, and neither drawing nor media is created.
             */
            public void addImage(int fromCol, int fromRow, int toCol, int toRow, Bitmap bitmap) {
                if (bitmap == null)
                    return;
                Drawing drawing = this.getDrawing();
                if (drawing != null){
                    Media media=workbook.addImage(bitmap);
                    drawing.addCellAnchor(fromCol, fromRow, toCol, toRow, media.name);
                }

            }

            /**
             * Returns the drawing this sheet refers to. For a sheet without one, it creates a
             * drawing and a relation first, so calling it has side effects.
             */
            private Drawing getDrawing() {
                Drawing drawing = null;
                if (this.hasDrawing()) {
                    Relation relation = getRelation(this.drawingRelId);

                    if (relation != null) {
                        // The drawing number comes from the relation target; for example,
                        // ../drawings/drawing2.xml gives 2.
                        int index = getIndex(relation.target,"../drawings/drawing",".xml");
                        if (index >= 0)
                            return this.workbook.getDrawing(index);
                    }
                } else {
                    // The new drawing gets the next drawing id, and the relation that points to it
                    // becomes this sheet's drawing relation.
                    drawing =this.workbook.addDrawing();
                    this.drawingRelId = this.addRelationDrawing(drawing).relId;
                }
                return drawing;
            }
            private boolean hasDrawing() {
                return this.drawingRelId != null;
            }
            /**
             * The target is relative to the sheet part, for example ../drawings/drawing1.xml for
             * drawing 1.
             */
            private Relation addRelationDrawing(Drawing drawing) {
                Relation relation = this.addRelation();
                relation.type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
                relation.target = "../drawings/drawing" + drawing.id + ".xml";
                return relation;
            }

            /**
             * Marks the target as external, so it is written with TargetMode External.
             */
            private Relation addRelationHyperlink(Hyperlink hyper, String location) {
                Relation r = addRelation();
                r.type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";
                r.target = location;
                r.targetMode = "External";
                hyper.relId = r.relId;
                return r;
            }

            /**
             * Creates the list on first use and numbers the new relation by list size, so the
             * first one is rId1.
             */
            private Relation addRelation() {
                if (relations == null)
                    relations = new ArrayList<>();

                // Numbers come from the list size, so ids stay unique as long as relations are
                // only appended.
                Relation relation = new Relation(relations.size() + 1);
                relations.add(relation);
                return relation;
            }

            private Relation getRelation(String relId) {
                if (relations != null) {
                    for (Relation relation : relations) {
                        if (relation.relId.equals(relId)) {
                            return relation;
                        }
                    }
                }

                return null;
            }

            /**
             * These style helpers delegate to the workbook, so a style made through any sheet is
             * shared by all sheets.
             */
            public CellFormat addStyle() {
                return workbook.addStyle();
            }

            public CellFormat addStyle(CellFormat format) {
                return workbook.addStyle(format);
            }

            public NumberFormat addNumberFormat(String formatCode) {
                return workbook.addNumberFormat(formatCode);
            }

            public Border addBorder() {
                return workbook.addBorder();
            }

            public Fill addFill(String color) {
                return workbook.addFill(color);
            }

            public CellFormat getStyleHeader() {
                return workbook.getStyleHeader();
            }

            public CellFormat getStyleFooter() {
                return workbook.getStyleFooter();
            }

            public CellFormat getStyleGroup() {
                return workbook.getStyleGroup();
            }

            public CellFormat getStyleSubTitle() {
                return workbook.getStyleSubTitle();
            }

            /**
             * Appends a title row after the current rows, with a new bold 14-point font and style,
             * and puts the text in column 0.
             */
            public Row writeTitle(String title) {
                Row row = addRow();
                // A new row has no height of its own, so this is 1.2 times the default; with the
                // default 15 it gives 18.
                row.setHeight(row.getHeight() * 1.2f);
                Font font = workbook.addFont();
                font.bold = true;
                font.size = 14;
                CellFormat styleTitle = workbook.addStyle(font);
                row.addCell(0, title).setStyle(styleTitle);
                return row;
            }

            /**
             * Without a subtitle, an empty row 2 is added. With one, row 3 gets the subtitle style
             * for all cells added to it and the text in column 0.
             */
            public Row writeSubTitle(String subTitle) {
                Row row;
                if (subTitle == null || subTitle.isEmpty()) {
                    row = addRow(2);
                } else {
                    row = addRow(3);
                    row.setStyleCell(getStyleSubTitle());
                    row.addCell(0, subTitle);
                }
                return row;
            }

            /**
             * When info is given, it goes to column count, right-aligned in an italic font.
             */
            public Row writeSubTitle(String subTitle, String info, int count) {
                Row row = writeSubTitle(subTitle);
                if (info != null && info.length() > 0) {

                    CellFormat style;
                    if (row.getStyleCell() != null) {
                        style = addStyle(row.getStyleCell());
                    } else {
                        // The empty subtitle row moves from 2 to 3, so the info cell lands on row
                        // 3 in both cases.
                        row.index++;
                        style = workbook.addStyle();
                    }

                    // The copied style's font is replaced by an italic copy of the base font, so
                    // the info cell is not bold even after a bold subtitle.
                    style.font = workbook.addFont();
                    style.font.italic = true;
                    style.alignment = new Alignment(Alignment.HorizontalAlignment.Right);
                    row.addCell(count, info).setStyle(style);
                }
                return row;
            }

            /**
             * Children are written in the order the SpreadsheetML worksheet schema requires:
             * sheetViews, sheetFormatPr, cols, sheetData, mergeCells, hyperlinks, printOptions,
             * pageMargins, pageSetup, drawing, with each kept element in its place among them.
             * Reordering them makes the file invalid.
             */
            public void writeXml(Xml sw) {
                // The root element with the main and relationships namespaces, the latter used by
                // r:id attributes.
                sw.beginTag("worksheet").increaseSpaces()
                        .addPropertyLine("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main")
                        .addPropertyLine("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships")
                        .endTag()
                        .decreaseSpaces();

                // Kept elements that belong before sheetViews, such as sheetPr and dimension, come
                // first.
                writeElements(sw, "sheetPr", "sheetViews");
                sheetViews.writeXml(sw);
                sheetFormatPr.writeXml(sw);

                // cols is left out when no column was added or read.
                if (columns.size() > 0) {
                    sw.openTag("cols");
                    for (Column column : columns) {
                        column.writeXml(sw);
                    }
                    sw.closeTag();
                }

                // Rows are written in list order, which addRow keeps ascending by index.
                sw.openTag("sheetData");
                for (Row row : rows) {
                    row.writeXml(sw);
                }
                sw.closeTag();

                // Kept elements that belong between sheetData and mergeCells, such as
                // sheetProtection or autoFilter.
                writeElements(sw, "sheetCalcPr", "mergeCells");
                if (mergeCells != null && mergeCells.size() > 0) {
                    sw.beginTag("mergeCells").addProperty("count", mergeCells.size()).endTag();
                    for (MergeCell cell : mergeCells) {
                        cell.writeXml(sw);
                    }
                    sw.closeTag();
                }

                // Kept elements that belong between mergeCells and hyperlinks, such as phoneticPr
                // or dataValidations.
                writeElements(sw, "phoneticPr", "hyperlinks");
                if (hyperlinks != null && hyperlinks.size() > 0) {
                    sw.openTag("hyperlinks");
                    for (Hyperlink hyperlink : hyperlinks) {
                        hyperlink.writeXml(sw);
                    }
                    sw.closeTag();
                }

                // printOptions is only present after reading a file that had it.
                if (printOptions != null) {
                    printOptions.writeXml(sw);
                }

                // pageMargins is always written, using the constructor's values unless changed.
                pageMargins.writeXml(sw);

                if (pageSetup != null) {
                    pageSetup.writeXml(sw);
                }

                // Kept elements that belong between pageSetup and drawing, such as headerFooter or
                // rowBreaks.
                writeElements(sw, "headerFooter", "drawing");
                if (drawingRelId != null) {
                    sw.addProperty("drawing", "r:id", drawingRelId);
                }
                // A null end writes everything from legacyDrawing to the end of the order, plus
                // any names not in the list.
                writeElements(sw, "legacyDrawing", null);

                sw.closeTag();
            }

            /**
             * Writes the kept elements whose place in SCHEMA_ORDER is from the first name up to,
             * not including, the second (null: to the end), in the order they were read. A name
             * the list lacks is written last.
             */
            private void writeElements(Xml sw, String from, String to) {
                if (elements == null)
                    return;
                for (Xml.Element e : elements) {
                    int place = SCHEMA_ORDER.indexOf(e.name);
                    if (place < 0)
                        place = SCHEMA_ORDER.size();
                    // For example, with from sheetCalcPr (place 6) and to mergeCells (place 14), a
                    // kept autoFilter at place 10 is written, and a kept sheetPr at place 0 is
                    // not.
                    if (place >= SCHEMA_ORDER.indexOf(from) && (to == null || place < SCHEMA_ORDER.indexOf(to)))
                        e.writeXml(sw);
                }
            }

            /**
             * Worksheet child names in schema order. writeElements uses only their relative
             * positions.
             */
            private static final List<String> SCHEMA_ORDER = Arrays.asList("sheetPr", "dimension", "sheetViews",
                    "sheetFormatPr", "cols", "sheetData", "sheetCalcPr", "sheetProtection", "protectedRanges",
                    "scenarios", "autoFilter", "sortState", "dataConsolidate", "customSheetViews", "mergeCells",
                    "phoneticPr", "conditionalFormatting", "dataValidations", "hyperlinks", "printOptions",
                    "pageMargins", "pageSetup", "headerFooter", "rowBreaks", "colBreaks", "customProperties",
                    "cellWatches", "ignoredErrors", "smartTags", "drawing", "legacyDrawing", "legacyDrawingHF",
                    "drawingHF", "picture", "oleObjects", "controls", "webPublishItems", "tableParts", "extLst");

            /**
             * Copies rows, columns, merged ranges, the drawing, relations and hyperlinks into a
             * new sheet. Other parts are shared.
             */
            public Worksheet copy() {
                // The copy gets the next free sheetId but is not added to the list here; CopySheet
                // adds it.
                Worksheet worksheet = new Worksheet(workbook);
                worksheet.name = name;
                worksheet.visible = visible;


                for (Row row : rows) {
                    // Cells keep their shared string ids, which stay valid because both sheets use
                    // the workbook's single table.
                    worksheet.rows.add(row.copy(worksheet));
                }

                // Column copies keep their style references, which are shared with the source
                // columns.
                for (Column column : columns) {
                    worksheet.columns.add(column.copy());
                }

                if (mergeCells != null) {
                    worksheet.mergeCells = new ArrayList<>();
                    for (MergeCell mergeCell : mergeCells) {
                        worksheet.mergeCells.add(mergeCell.copy());
                    }
                }

                String drawingTarget = null;
                if (hasDrawing()) {
                    // The copy keeps the same drawing rId; its relation is pointed at the copied
                    // drawing below.
                    worksheet.drawingRelId = drawingRelId;
                    Drawing drawing = getDrawing();
                    if (drawing != null) {
                        Drawing drawingCopy = drawing.copy();
                        // The copy's id is the list size plus one. For example, with drawings 1
                        // and 2 the copy gets 3.
                        drawingCopy.id = workbook.drawings.size() + 1;
                        workbook.drawings.add(drawingCopy);
                        drawingTarget = "../drawings/drawing" + drawingCopy.id + ".xml";
                    }
                }

                if (relations != null) {
                    worksheet.relations = new ArrayList<>();
                    for (Relation relation : relations) {
                        Relation r = relation.copy();
                        // Only the drawing relation is retargeted, to the file of the copied
                        // drawing. Hyperlink relations keep their targets.
                        if (drawingTarget != null && r.relId.equals(worksheet.drawingRelId)) {
                            // Only the relation whose id is the drawing rId gets the copied
                            // drawing's part name.
                            r.target = drawingTarget;
                        }
                        worksheet.relations.add(r);
                    }
                }

                if (hyperlinks != null) {
                    worksheet.hyperlinks = new ArrayList<>();
                    for (Hyperlink hyperlink : hyperlinks) {
                        worksheet.hyperlinks.add(hyperlink.copy());
                    }
                }

                // These parts are shared, not copied, so a change to one sheet's kept elements,
                // format settings, views, margins, page setup or print options also shows in the
                // other.
                worksheet.elements = elements;
                worksheet.sheetFormatPr = sheetFormatPr;
                worksheet.sheetViews = sheetViews;
                worksheet.pageMargins = pageMargins;
                worksheet.pageSetup = pageSetup;
                worksheet.printOptions = printOptions;

                return worksheet;
            }

            /**
             * A col range in the sheet. min and max are 1-based sheet columns, and index is the
             * 0-based number used to find the column. -1 in a field means not set.
             */
            public static class Column {
                private CellFormat style;

                private float width = -1f;
                private int customWidth = -1;
                /**
                 * Defaults to 1, so a column made in code writes bestFit 1.
                 */
                private int bestFit = 1;
                public int hidden = -1;
                int outlineLevel = -1;
                int collapsed = -1;
                int showPhonetic = -1;
                private int index;
                int max;
                int min;

                /**
                 * For example, index 0 covers only sheet column 1.
                 */
                public Column(int index) {
                    this.index = index;
                    min = index + 1;
                    max = min;
                }

                public void setStyle(CellFormat style) {
                    this.style = style;
                }

                /**
                 * Adds to the current width and marks the width as custom.
                 */
                public void addWidth(float value) {
                    this.width += value;
                    this.customWidth = 1;
                }

                public float getWidth() {
                    return width;
                }

                /**
                 * min and max are always written; every other attribute only when set.
                 */
                public void writeXml(Xml sw) {
                    sw.addPropertyTag("col").addProperty("min", min).addProperty("max", max);

                    if (width != -1f)
                        sw.addProperty("width", width);
                    if (customWidth != -1)
                        sw.addProperty("customWidth", customWidth);
                    if (bestFit != -1)
                        sw.addProperty("bestFit", bestFit);
                    if (hidden != -1)
                        sw.addProperty("hidden", hidden);
                    if (style != null)
                        sw.addProperty("style", style.id);
                    if (outlineLevel != -1)
                        sw.addProperty("outlineLevel", outlineLevel);
                    if (collapsed != -1)
                        sw.addProperty("collapsed", collapsed);
                    if (showPhonetic != -1)
                        sw.addProperty("phonetic", showPhonetic);

                    sw.closePropertyTag();
                }

                /**
                 * Builds the name from the right using base 26 with A standing for 0 in each step;
                 * subtracting 1 after each division makes the letters run A to Z, then AA.
                 */
                public static String GetColumnName(int colNumber) {
                    StringBuilder ret = new StringBuilder();
                    do {
                        // For example, 0 gives A, 25 gives Z and 26 gives AA (26 % 26 is 0, giving
                        // A, then 26 / 26 - 1 is 0, giving another A).
                        ret.insert(0, (char) ((colNumber % 26) + 65));
                        colNumber = (colNumber / 26) - 1;
                    } while (colNumber >= 0);
                    return ret.toString();
                }

                /**
                 * Digits are skipped, so B12 gives 1 and AA3 gives 26. Lowercase letters are
                 * uppercased first.
                 */
                public static int GetColumnIndex(String reference) {
                    int i = 0;
                    int col = 0;
                    for (char[] chars = reference.toUpperCase(Locale.ROOT).toCharArray(); i < (chars).length; i++) {
                        switch (chars[i]) {
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                            case '0':
                                continue;
                            case '$':
                                // A dollar sign is allowed only as the first character; one
                                // anywhere else throws IllegalArgumentException.
                                if (i != 0)
                                    throw new IllegalArgumentException("Bad col ref format '" + reference + "'");
                                continue;
                            default:
                                // letters count from 1 ('A' = 1)
                                col *= 26;
                                col -= 'A' - 1;
                                col += (chars[i]);
                        }
                    }
                    // Turns the 1-based letter value into the 0-based index. An empty reference
                    // gives -1.
                    return --col;
                }

                /**
                 * A field-by-field copy; the style reference is shared with the source.
                 */
                private Column copy() {
                    Column col = new Column(index);
                    col.min = min;
                    col.max = max;
                    col.width = width;
                    col.customWidth = customWidth;
                    col.bestFit = bestFit;
                    col.style = style;
                    col.hidden = hidden;
                    col.outlineLevel = outlineLevel;
                    col.collapsed = collapsed;
                    col.showPhonetic = showPhonetic;
                    return col;
                }
            }

            /**
             * One sheet row with its cells kept sorted by column index. styleRow is written as the
             * row's own s attribute, and styleCell is only applied to cells added after it is set.
             */
            public static class Row {
                private final Worksheet worksheet;
                public int index;
                private final List<Cell> cells = new ArrayList<>();
                int customFormat = -1;
                public int hidden = -1;
                int outlineLevel = -1;
                int collapsed = -1;
                /**
                 * -1 means the row uses the sheet's default height.
                 */
                private float height = -1;
                private int customHeight = -1;
                int showPhonetic = -1;
                String spans;
                int thickBottom = -1;
                int thickTop = -1;

                /**
                 * Written as s, together with customFormat.
                 */
                private CellFormat styleRow;
                /**
                 * Cells added to the row take this style on creation; cells that already exist
                 * keep theirs.
                 */
                private CellFormat styleCell;

                public Row(Worksheet worksheet, int index){
                    this.worksheet = worksheet;
                    this.index = index;
                }

                /**
                 * Updates the cell in that column when there is one and adds it otherwise, whereas
                 * addCell always adds, even when the column is already taken.
                 */
                public Cell setCell(int columnIndex, String value){
                    Cell cell = getCell(columnIndex);
                    if(cell == null) return addCell(columnIndex, value);
                    cell.setValue(value);
                    return cell;
                }

                public Cell setCell(int columnIndex, int value){
                    Cell cell = getCell(columnIndex);
                    if(cell == null) return addCell(columnIndex, value);
                    cell.setValue(value);
                    return cell;
                }

                public Cell setCell(int columnIndex, float value){
                    Cell cell = getCell(columnIndex);
                    if(cell == null) return addCell(columnIndex, value);
                    cell.setValue(value);
                    return cell;
                }

                /**
                 * The text goes into the shared string table through setValue.
                 */
                public Cell addCell(int columnIndex, String value){
                    Cell cell = addCell(columnIndex);
                    cell.setValue(value);
                    return cell;
                }

                /**
                 * Also adds a hyperlink on this cell, with an external relation to url on the
                 * sheet.
                 */
                public Cell addCell(int columnIndex, String value, String url){
                    Cell cell = addCell(columnIndex);
                    cell.setValue(value);
                    worksheet.addHyperlink(cell.colIndex, cell.rowIndex, url);
                    return cell;
                }

                public Cell addCell(int columnIndex, RichText value){
                    Cell cell = addCell(columnIndex);
                    cell.setValue(value);
                    return cell;
                }

                public Cell addCell(int columnIndex, int value){
                    Cell cell = addCell(columnIndex);
                    cell.setValue(value);
                    return cell;
                }

                public Cell addCell(int columnIndex, double value) {
                    Cell cell = addCell(columnIndex);
                    cell.setValue(value);
                    return cell;
                }

                public Cell addCell(int columnIndex, boolean value){
                    Cell cell = addCell(columnIndex);
                    cell.setValue(value);
                    return cell;
                }

                public Cell addCellFormula(int columnIndex, String value){
                    Cell cell = addCell(columnIndex);
                    cell.setFormula(value);
                    return cell;
                }

                public Cell setCellFormula(int columnIndex, String value){
                    Cell cell = getCell(columnIndex);
                    if(cell == null) return addCellFormula(columnIndex, value);
                    cell.setFormula(value);
                    return cell;
                }

                /**
                 * For example, column 1 with rows 2 to 5 gives SUM(B2:B5).
                 */
                public Cell addCellFormulaSum(int columnIndex, int rowIndex1, int rowIndex2){
                    return addCellFormula(columnIndex, new Ref(columnIndex,rowIndex1,columnIndex,rowIndex2).toFormulaSum());
                }

                public Cell addCellFormulaSum(int columnIndex, int colIndex1, int rowIndex1, int colIndex2, int rowIndex2){
                    return addCellFormula(columnIndex, new Ref(colIndex1,rowIndex1,colIndex2,rowIndex2).toFormulaSum());
                }

                /**
                 * Creates the cell, applies styleCell if set, and inserts it in column order.
                 */
                public Cell addCell(int colIndex){
                    Cell cell = new Cell(worksheet, colIndex, index);
                    if(styleCell != null) cell.setStyle(styleCell);

                    // keep cells ordered by column index
                    int cellCount = cells.size();
                    // For example, with cells in columns 0, 2 and 4, a new cell at 3 goes between
                    // 2 and 4. A new cell at 2 goes before the existing one in column 2.
                    if(cellCount != 0 && cells.get(cellCount - 1).colIndex >= colIndex) {
                        int i = cells.size() - 2;
                        while (true){
                            if(i<0 || cells.get(i).colIndex < colIndex){
                                break;
                            }
                            else{
                                i--;
                            }
                        }
                        cells.add(i+1, cell);
                    }
                    else{
                        cells.add(cell);
                    }
                    return cell;
                }

                /**
                 * Returns the first match in list order. When a column holds two cells, this is
                 * the one added last, because addCell puts equal columns first.
                 */
                private Cell getCell(int columnIndex){
                    for (Cell cell : cells){
                        if(cell.colIndex == columnIndex) return cell;
                    }
                    return null;
                }

                /**
                 * A column with no cell reports Number.
                 */
                public Cell.ValueType getValueType(int colIndex){
                    Cell cell = getCell(colIndex);
                    if(cell != null) return cell.valueType;
                    return Cell.ValueType.Number;
                }

                public void setStyleCell(CellFormat styleCell) {
                    this.styleCell = styleCell;
                }

                public CellFormat getStyleCell() {
                    return styleCell;
                }

                public CellFormat getStyleCell(int colIndex){
                    return getCell(colIndex).getStyle();
                }

                public void setStyleRow(CellFormat styleRow){
                    this.styleRow = styleRow;
                }

                public CellFormat getStyleRow(){
                    return styleRow;
                }

                /**
                 * Any explicit height is marked as custom.
                 */
                public void setHeight(float height){
                    this.height = height;
                    customHeight = 1;
                }

                /**
                 * Sets the height to the sheet default plus the given amount, not to the current
                 * height plus it.
                 */
                public void addHeight(float height){
                    setHeight(worksheet.sheetFormatPr.defaultRowHeight + height);
                }

                /**
                 * Falls back to the sheet default while no height is set.
                 */
                public float getHeight() {
                    if (height != -1) return height;
                    return worksheet.sheetFormatPr.defaultRowHeight;
                }

                /**
                 * Converts the stored value to text according to its type, and returns
                 * defaultValue when there is no cell or no value.
                 */
                public String getValue(int colIndex, String defaultValue) {
                    Cell cell = getCell(colIndex);

                    if (cell == null || cell.value==null) return defaultValue;

                    switch (cell.valueType) {
                        case SharedString:
                            // Shared strings are stored as their id, which is looked up and
                            // unescaped here.
                            return worksheet.workbook.sharedStrings.getSharedStringValue((int) cell.value);

                        case Number:
                            // Integers print as they are. Doubles go through a shared
                            // DecimalFormat with at most four decimals and no grouping, using the
                            // default locale's decimal separator, so 5.0 gives 5 and 3.14159 gives
                            // 3.1416.
                            if (cell.value instanceof Integer) return String.valueOf(cell.value);
                            if(worksheet.workbook.decimalFormatDouble == null){
                                worksheet.workbook.decimalFormatDouble = new DecimalFormat("#");
                                worksheet.workbook.decimalFormatDouble.setMaximumFractionDigits(4);
                                worksheet.workbook.decimalFormatDouble.setGroupingUsed(false);
                            }
                            return worksheet.workbook.decimalFormatDouble.format(cell.value);

                        case StringX:
                            return (String) cell.value;

                        case RichText:
                            return ((RichText)cell.value).getText();

                        case Date:
                            return Workbook.getDateString((Date) cell.value);

                        case Boolean:
                            boolean b = (boolean)cell.value;
                            return b ? "1" : "0";
                    }
                    // Error values fall through to here; readCell stores them as raw text.
                    return (String) cell.value;
                }

                /**
                 * Text types are parsed as integers and fall back to defaultValue when parsing
                 * fails. Booleans give 1 or 0.
                 */
                public int getValue(int colIndex, int defaultValue){
                    Cell cell = getCell(colIndex);

                    if (cell == null || cell.value == null) return defaultValue;

                    String value = null;
                    switch (cell.valueType){
                        case SharedString:
                            value = worksheet.workbook.sharedStrings.getSharedStringValue((int) cell.value);
                            break;
                        case Number:
                            if (cell.value instanceof Integer) return (int)cell.value;
                            // Doubles are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2.
                            return (int)(double)cell.value;
                        case StringX:
                            value = (String) cell.value;
                            break;
                        case Date:
                            // The millisecond time, narrowed to int.
                            return (int)((Date)cell.value).getTime();
                        case RichText:
                            value = ((RichText)cell.value).getText();
                            break;
                        case Boolean:
                            boolean b = (boolean)cell.value;
                            return b ? 1 : 0;
                    }

                    if (value != null){
                        try {
                            return Integer.parseInt(value);
                        }
                        catch (Throwable ignored){}
                    }
                    return defaultValue;
                }

                /**
                 * Like the int version, but doubles are returned whole and dates give milliseconds
                 * since the epoch.
                 */
                public double getValue(int colIndex, double defaultValue){
                    Cell cell = getCell(colIndex);

                    if (cell == null || cell.value == null) return defaultValue;

                    String value = null;
                    switch (cell.valueType){
                        case SharedString:
                            value = worksheet.workbook.sharedStrings.getSharedStringValue((int) cell.value);
                            break;
                        case Number:
                            if (cell.value instanceof Integer) return (int)cell.value;
                            return (double)cell.value;
                        case StringX:
                            value = (String)cell.value;
                            break;
                        case Date:
                            return ((Date)cell.value).getTime();
                        case RichText:
                            value = ((RichText)cell.value).getText();
                            break;
                        case Boolean:
                            boolean b = (boolean)cell.value;
                            return b ? 1 : 0;
                    }

                    if (value == null) return defaultValue;
                    try {
                        // Text is parsed with Float.parseFloat, so parsed values have float
                        // precision.
                        return Float.parseFloat(value);
                    }
                    catch (Throwable ignored){}
                    return defaultValue;
                }

                /**
                 * Returns new Date(0), the epoch, when the cell is missing, empty or not a Date.
                 */
                public Date getValueDate(int colIndex) {
                    Cell cell = getCell(colIndex);

                    if (cell == null || cell.value == null || cell.valueType != Cell.ValueType.Date) return new Date(0L);

                    return (Date)cell.value;
                }

                public boolean hasValue(int colIndex){
                    Cell cell = getCell(colIndex);
                    return cell != null && cell.value != null;
                }

                public String getCellRef(int colIndex){
                    return new Ref(colIndex, index).toString();
                }

                /**
                 * r is always written. Other attributes are written only when set, that is, not -1
                 * or null.
                 */
                public void writeXml(Xml xml) {
                    xml.beginTag("row")
                            .addProperty("r", index);
                    if (hidden != -1) xml.addProperty("hidden", hidden);
                    if (outlineLevel != -1) xml.addProperty("outlineLevel", outlineLevel);
                    if (collapsed != -1) xml.addProperty("collapsed", collapsed);
                    if (styleRow != null) {
                        xml.addProperty("s", styleRow.id);
                        // customFormat is written only together with a row style.
                        xml.addProperty("customFormat", customFormat);
                    }
                    if (showPhonetic != -1) xml.addProperty("ph", showPhonetic);
                    if (height != -1) xml.addProperty("ht", height);
                    if (customHeight != -1) xml.addProperty("customHeight", customHeight);
                    if (thickBottom != -1) xml.addProperty("thickBot", thickBottom);
                    if (thickTop != -1) xml.addProperty("thickTop", thickTop);

                    if (spans != null) xml.addProperty("spans", spans);

                    xml.endTag();

                    for (Cell cell : cells){
                        cell.writeXml(xml);
                    }
                    xml.closeTag();
                }

                /**
                 * Cells are copied and bound to the target sheet. Style references are shared with
                 * the source row.
                 */
                public Row copy(Worksheet worksheet){
                    Row row = new Row(worksheet, index);

                    for (Cell cell : cells) {
                        Cell cell2 = cell.copy(worksheet);
                        row.cells.add(cell2);
                    }

                    row.styleRow = styleRow;
                    row.styleCell = styleCell;
                    row.customFormat = customFormat;
                    row.hidden = hidden;
                    row.outlineLevel = outlineLevel;
                    row.collapsed = collapsed;
                    row.height = height;
                    row.customHeight = customHeight;
                    row.showPhonetic = showPhonetic;
                    row.spans = spans;
                    row.thickBottom = thickBottom;
                    row.thickTop = thickTop;
                    return row;
                }
            }

            /**
             * The Java type of value follows valueType: an Integer id for SharedString, an Integer
             * or Double for Number, a Boolean, a Date, RichText, or a String for the rest.
             */
            public static class Cell {
                public int colIndex;
                /**
                 * Copied from the row when the cell is created and used in the r reference on
                 * write.
                 */
                private int rowIndex;
                private Worksheet worksheet;
                /**
                 * Null means the cell has no value. With no formula either, writeXml writes a
                 * single empty c element.
                 */
                private Object value;
                private ValueType valueType;
                private Formula formula;

                private CellFormat cellFormat;
                private int cellMetadataIndex = -1;
                private int valueMetadataIndex = -1;
                private int showPhonetic = -1;

                public Cell(Worksheet worksheet, int colIndex, int rowIndex){
                    this.worksheet = worksheet;
                    this.colIndex = colIndex;
                    this.rowIndex = rowIndex;
                    this.valueType = ValueType.Number;
                }

                /**
                 * Null or empty text leaves no value but still marks the cell as a shared string,
                 * so it is written as an empty c with t set to s.
                 */
                public void setValue(String value){
                    if(value == null || value.length() == 0){
                        this.value = null;
                    }
                    else {
                        this.value = worksheet.workbook.sharedStrings.getSharedStringId(value);
                    }
                    // The type is set in both branches.
                    valueType = ValueType.SharedString;
                }

                public void setValue(RichText value){
                    this.value = value;
                    valueType = ValueType.RichText;
                }

                public void setValue(int i){
                    value = i;
                    valueType = ValueType.Number;
                }

                public void setValue(double i){
                    value = i;
                    valueType = ValueType.Number;
                }

                public void setValue(boolean i){
                    value = i;
                    valueType = ValueType.Boolean;
                }

                /**
                 * The type only chooses the t attribute written next to the formula.
                 */
                public void setFormulaNumber(String formulaStr){
                    valueType = ValueType.Number;
                    setFormula(formulaStr);
                }

                public void setFormulaString(String formulaStr) {
                    valueType = ValueType.StringX;
                    setFormula(formulaStr);
                }

                /**
                 * A leading equals sign is removed and the markup characters are escaped. For
                 * example, =A1>0 is stored as A1&gt;0.
                 */
                private void setFormula(String formulaStr) {
                    if(formulaStr != null){
                        if(formulaStr.startsWith("="))
                            formulaStr = formulaStr.substring(1);

                        // getEscapedString replaces & first, so the & in the entities added after
                        // it is not escaped again.
                        formulaStr = Workbook.getEscapedString(formulaStr)
                                .replace(">", "&gt;")
                                .replace("'", "&apos;")
                                .replace("\"", "&quot;");
                    }
                    this.formula = new Formula(formulaStr);
                }

                public void setStyle(CellFormat cellFormat) {
                    this.cellFormat = cellFormat;
                }

                public CellFormat getStyle(){
                    return cellFormat;
                }

                /**
                 * Writes the c element with its reference, style, metadata and type attributes,
                 * then the formula and value children when present.
                 */
                public void writeXml(Xml xml) {
                    // A cell with neither value nor formula is written as a single element holding
                    // only its attributes.
                    boolean oneTag = (value == null && formula == null);

                    if(oneTag)
                        xml.addPropertyTag("c");
                    else
                        xml.beginTag("c");

                    // Column letters plus the row number; for example, column 2 in row 7 gives C7.
                    xml.addProperty("r", Column.GetColumnName(colIndex) + rowIndex);
                    if(cellFormat != null) xml.addProperty("s", cellFormat.id);
                    if(cellMetadataIndex != -1) xml.addProperty("cm", cellMetadataIndex);
                    if(valueMetadataIndex != -1) xml.addProperty("vm", valueMetadataIndex);
                    if(showPhonetic != -1) xml.addProperty("ph", showPhonetic);

                    // Number writes t as n explicitly, even though readCell also maps a missing t
                    // to Number.
                    switch (valueType){
                        case StringX:
                            xml.addProperty("t","str");
                            break;
                        case SharedString:
                            xml.addProperty("t","s");
                            break;
                        case RichText:
                            xml.addProperty("t", "inlineStr");
                            break;
                        case Number:
                            xml.addProperty("t", "n");
                            break;
                        case Boolean:
                            xml.addProperty("t", "b");
                            break;
                        case Error:
                            xml.addProperty("t", "e");
                            break;
                        case Date:
                            xml.addProperty("t", "d");
                            break;
                    }

                    if(oneTag){
                        xml.closePropertyTag();
                        return;
                    }

                    xml.endTag();
                    if(formula != null)
                        formula.writeXml(xml);

                    if(value != null){
                        switch (valueType) {
                            case SharedString:
                                // A shared string writes its id, not its text.
                                xml.addValue("v", (int) value);
                                break;
                            case RichText:
                                ((RichText) value).writeXml(xml);
                                break;
                            case Number:
                                // An Integer is written as an int and any other number as a
                                // double.
                                if(value instanceof Integer)
                                    xml.addValue("v", (int) value);
                                else
                                    xml.addValue("v", (double) value);
                                break;
                            case Boolean:
                                boolean b = (boolean)value;
                                // Booleans are written as 1 or 0.
                                xml.addValue("v", b ? 1 : 0);
                                break;
                            case Date:
                                // Dates are written through getDateString, without seconds.
                                xml.addValue("v", Workbook.getDateString((Date) value));
                                break;
                            default:
                                xml.addValue("v", (String)value);
                                break;
                        }
                    }

                    xml.closeTag();
                }

                /**
                 * The value and formula objects are shared with the source cell, not copied.
                 */
                private Cell copy(Worksheet worksheet){
                    Cell cell = new Cell(worksheet, colIndex, rowIndex);
                    cell.value = value;
                    cell.formula = formula;
                    cell.valueType = valueType;
                    cell.cellFormat = cellFormat;
                    cell.cellMetadataIndex = cellMetadataIndex;
                    cell.valueMetadataIndex = valueMetadataIndex;
                    cell.showPhonetic = showPhonetic;
                    return cell;
                }

                /**
                 * readCell picks the conversion of a read v value by ordinal (1 SharedString, 3
                 * Number, 4 Boolean, 5 Date), so these entries must keep their order.
                 */
                public enum ValueType{
                    StringX,
                    SharedString,
                    RichText,
                    Number,
                    Boolean,
                    Date,
                    Error
                }

                /**
                 * Formula text and the attributes of an f element. -1 and null mean the attribute
                 * is not written.
                 */
                public static class Formula{
                    private String formula;
                    private String type;
                    private int aca = -1;
                    private int bx = -1;
                    private int ca = -1;
                    private int del1 = -1;
                    private int del2 = -1;
                    private int dt2D = -1;
                    private String r1;
                    private String r2;
                    private String ref;
                    private int si = -1;

                    public Formula(String formulaStr) {
                        this.formula = formulaStr;
                    }

                    public void writeXml(Xml xml){
                        xml.beginTag("f");
                        if(aca != -1) xml.addProperty("aca", aca);
                        if(bx != -1) xml.addProperty("bx", bx);
                        if(ca != -1) xml.addProperty("ca", ca);
                        if(del1 != -1) xml.addProperty("del1", del1);
                        if(del2 != -1) xml.addProperty("del2", del2);
                        if(dt2D != -1) xml.addProperty("dt2D", dt2D);
                        if(r1 != null) xml.addProperty("r1", r1);
                        if(r2 != null) xml.addProperty("r2", r2);
                        if(ref != null) xml.addProperty("ref", ref);
                        if(si != -1) xml.addProperty("si", si);
                        if(type != null) xml.addProperty("t", type);
                        xml.endTag(false);

                        xml.addText(formula);
                        xml.closeTag(false);
                    }
                }
            }

            /**
             * A cell reference or range as text, such as A1 or A1:C3. toCell is null for a single
             * cell.
             */
            public static class Ref{
                private String fromCell;
                private String toCell;

                public Ref(String fromCell, String toCell){
                    this.fromCell = fromCell;
                    this.toCell = toCell;
                }

                public Ref(String cellName){
                    fromCell = cellName;
                    toCell = null;
                }

                /**
                 * Columns are 0-based and rows 1-based, so (2, 5) gives C5.
                 */
                public Ref(int colIndex, int rowIndex){
                    this(Column.GetColumnName(colIndex), rowIndex);
                }

                public Ref(String colName, int rowIndex){
                    this(colName + rowIndex, null);
                }

                /**
                 * For example, (0, 1, 1, 4) gives A1:B4.
                 */
                public Ref(int colIndex1, int rowIndex1, int colIndex2, int rowIndex2){
                    this(Column.GetColumnName(colIndex1) + rowIndex1, Column.GetColumnName(colIndex2) + rowIndex2);
                }

                @Override
                public String toString() {
                    if(toCell == null) return fromCell;
                    return fromCell.concat(":").concat(toCell);
                }

                public Ref copy(){
                    return new Ref(fromCell, toCell);
                }

                public String toFormulaSum(){
                    return "SUM(" + toString() + ")";
                }

                /**
                 * For example, a range A1:A9 gives CountA(A1:A9).
                 */
                public String toFormulaCountA(){
                    return "CountA(" + toString() + ")";
                }
            }

            /**
             * Inline rich text, written inside the cell as an is element with one r element per
             * run.
             */
            public static class RichText{
                private List<Run> runs = new ArrayList<>();

                public Run addRun(String value){
                    return addRun(new Run(value));
                }

                public Run addRun(Run run){
                    runs.add(run);
                    return run;
                }

                public void writeXml(Xml xml){
                    xml.beginTag("is").endTag();
                    for (Run run : runs){
                        run.writeXml(xml);
                    }
                    xml.closeTag();
                }

                public String getText(){
                    return getText(runs);
                }

                /**
                 * Joins the unescaped text of all runs. Runs without text are skipped, and an
                 * empty list gives an empty string.
                 */
                public static String getText(List<Run> runs){
                    StringBuilder sb = new StringBuilder();

                    for (Run run : runs){
                        String text = run.getText();
                        if(text != null) sb.append(text);
                    }

                    return sb.toString();
                }
            }
        }

        /**
         * A font entry. -1, null and false mean not set and are left out of the XML; id is the
         * font's position in the workbook's fonts.
         */
        public static class Font{
            private int id;
            public boolean bold;
            public int size = -1;
            public Color color;
            private String name;

            private int family = -1;
            public int charset = -1;
            public boolean condense = false;
            public boolean extend = false;
            public boolean italic;
            public boolean outline = false;
            public String scheme;
            public boolean shadow = false;
            public boolean strike = false;
            public String vertAlign;
            public boolean underline;

            public Font(int id){
                this.id = id;
            }

            /**
             * Value settings are written first, then the flag elements, then charset, condense and
             * extend.
             */
            public void writeXml(Xml xml){
                xml.openTag("font");

                if(size != -1) xml.addProperty("sz", "val", size);
                if(color != null) color.writeXml(xml);
                if(name != null) xml.addProperty("name", "val", name);
                if(family != -1) xml.addProperty("family", "val", family);
                if(scheme != null) xml.addProperty("scheme", "val", scheme);
                if(vertAlign != null) xml.addProperty("vertAlign", "val", vertAlign);
                if(bold) xml.addTagEmpty("b");
                if(italic) xml.addTagEmpty("i");
                if(underline) xml.addTagEmpty("u");
                if(outline) xml.addTagEmpty("outline");
                if(shadow) xml.addTagEmpty("shadow");
                if(strike) xml.addTagEmpty("strike");
                if(charset != -1) xml.addProperty("charset", "val", charset);
                if(condense) xml.addTagEmpty("condense");
                if(extend) xml.addTagEmpty("extend");
                xml.closeTag();
            }
        }

        /**
         * Custom palette settings read from a styles part: indexed rgb strings and most recently
         * used colors.
         */
        public static class Colors{
            public static class ColorIndexes{
                List<String> rgbColors = new ArrayList<>();
                public void add(String htmlColor){
                    rgbColors.add(htmlColor);
                }

                public void writeXml(Xml xml) {
                    xml.openTag("indexedColors");
                    for (String color : rgbColors) {
                        xml.addPropertyTag("rgbColor")
                                .addProperty("rgb", color)
                                .closePropertyTag();
                    }
                    xml.closeTag();
                }
            }

            public static class MRUColors{
                List<Color> colors = new ArrayList<>();
                public void add(Color c){
                    colors.add(c);
                }
                public void writeXml(Xml xml) {
                    xml.openTag("mruColors");
                    for(Color color : colors)
                        color.writeXml(xml);
                    xml.closeTag();
                }
            }

            ColorIndexes indexedColors;
            MRUColors mruColors;
            public void add(String htmlColor){
                if(indexedColors == null)
                    indexedColors = new ColorIndexes();
                indexedColors.add(htmlColor);
            }

            public void add(Color color){
                if(mruColors == null)
                    mruColors = new MRUColors();
                mruColors.add(color);
            }
            /**
             * Writes the colors element with at most one of its two lists inside.
             */
            public void writeXml(Xml xml) {
                xml.openTag("colors");
                // Indexed colors take precedence; MRU colors are written only when there are none.
                if(indexedColors != null)
                    indexedColors.writeXml(xml);
                else if(mruColors != null)
                    mruColors.writeXml(xml);
                xml.closeTag();
            }
        }

        /**
         * Page settings for a sheet. -1 and null mean not set.
         */
        public static class PageSetup{
            public enum Orientation{
                Default,
                portrait,
                landscape,
            };

            private int horizontalDpi = -1;
            private int verticalDpi = -1;
            private int blackAndWhite = -1;
            private String cellComments = null;
            /**
             * Orientation is always written, so a new PageSetup writes portrait.
             */
            private Orientation orientation = Orientation.portrait;
            private int copies = -1;
            private int draft = -1;
            private String errors = null;
            private int firstPageNumber = -1;
            private int useFirstPageNumber = -1;
            /**
             * fitToHeight and fitToWidth default to 1, so a new PageSetup writes both.
             */
            private int fitToHeight = 1;
            private int fitToWidth = 1;
            private String pageOrder = null;
            private int paperSize = -1;
            private int scale = -1;
            private int usePrinterDefaults = -1;

            public void writeXml(Xml xml){
                xml.addPropertyTag("pageSetup");
                if(horizontalDpi != -1)
                    xml.addProperty("horizontalDpi", horizontalDpi);
                if(verticalDpi != -1)
                    xml.addProperty("verticalDpi", verticalDpi);
                if(blackAndWhite != -1)
                    xml.addProperty("blackAndWhite", blackAndWhite);
                if(cellComments != null)
                    xml.addProperty("cellComments", cellComments);
                if(copies != -1)
                    xml.addProperty("copies", copies);
                if(draft != -1)
                    xml.addProperty("draft", draft);
                if(errors != null)
                    xml.addProperty("errors", errors);
                if(firstPageNumber != -1)
                    xml.addProperty("firstPageNumber", firstPageNumber);
                if(useFirstPageNumber != -1)
                    xml.addProperty("useFirstPageNumber", useFirstPageNumber);
                if(fitToHeight != -1)
                    xml.addProperty("fitToHeight", fitToHeight);
                if(fitToWidth != -1)
                    xml.addProperty("fitToWidth", fitToWidth);
                if(pageOrder != null)
                    xml.addProperty("pageOrder", pageOrder);
                if(paperSize != -1)
                    xml.addProperty("paperSize", paperSize);
                if(scale != -1)
                    xml.addProperty("scale", scale);
                // The enum name is lowercased, so Default is written as default.
                xml.addProperty("orientation", orientation.toString().toLowerCase());
                if(usePrinterDefaults != -1)
                    xml.addProperty("usePrinterDefaults", usePrinterDefaults);
                xml.closePropertyTag();
            }
        }
        /**
         * -1 means not set, and that attribute is left out.
         */
        private static class PrintOptions{
            private int gridLines = -1;
            private int gridLinesSet = -1;
            private int headings = -1;
            private int horizontalCentered = -1;
            private int verticalCentered = -1;

            public void writeXml(Xml xml) {
                xml.addPropertyTag("printOptions");
                if(gridLines != -1)
                    xml.addProperty("gridLines", gridLines);
                if(gridLinesSet != -1)
                    xml.addProperty("gridLinesSet", gridLinesSet);
                if(headings != -1)
                    xml.addProperty("headings", headings);
                if(horizontalCentered != -1)
                    xml.addProperty("horizontalCentered", horizontalCentered);
                if(verticalCentered != -1)
                    xml.addProperty("verticalCentered", verticalCentered);
                xml.closePropertyTag();
            }
        }

        /**
         * Sheet-wide format settings. -1 means not set, except defaultRowHeight, which is always
         * written.
         */
        public static class SheetFormatPr{
            public int baseColWidth = -1;
            public int customHeight = -1;
            float defaultColWidth = -1;
            /**
             * Starts at 0; the Worksheet constructor sets it to 15.
             */
            float defaultRowHeight;
            public int outlineLevelCol = -1;
            public int outlineLevelRow = -1;
            public int thickBottom = -1;
            public int thickTop = -1;
            public int zeroHeight = -1;

            public void writeXml(Xml xml){
                xml.addPropertyTag("sheetFormatPr");
                if(baseColWidth != -1)
                    xml.addProperty("baseColWidth", baseColWidth);
                if(customHeight != -1)
                    xml.addProperty("customHeight", customHeight);
                if(defaultColWidth != -1)
                    xml.addProperty("defaultColWidth", defaultColWidth);
                // Written unconditionally, so every sheet has a default row height in its output.
                xml.addProperty("defaultRowHeight", defaultRowHeight);
                if(outlineLevelCol != -1)
                    xml.addProperty("outlineLevelCol", outlineLevelCol);
                if(outlineLevelRow != -1)
                    xml.addProperty("outlineLevelRow", outlineLevelRow);
                if(thickBottom != -1)
                    xml.addProperty("thickBottom", thickBottom);
                if(thickTop != -1)
                    xml.addProperty("thickTop", thickTop);
                if(zeroHeight != -1)
                    xml.addProperty("zeroHeight", zeroHeight);
                xml.closePropertyTag();
            }
        }

        /**
         * The views of a sheet, written in list order inside sheetViews.
         */
        private static class SheetViews{
            /**
             * One sheet view. -1 and null mean not set, and such attributes are left out.
             */
            private static class SheetView{
                private int colorId = -1;
                private int defaultGridColor = -1;
                private int rightToLeft = -1;
                private String topLeftCell;
                private int showGridLines = -1;
                private int showRowColHeaders = -1;
                private int showRuler = -1;
                private int showFormulas = -1;
                private int showOutlineSymbols = -1;
                private int showWhiteSpace = -1;
                private int showZeros = -1;
                private int tabSelected = -1;
                private int workbookViewId = -1;
                private int windowProtection = -1;
                private String view;
                private int zoomScale = -1;
                private int zoomScaleNormal = -1;
                private int zoomScalePageLayoutView = -1;
                private int zoomScaleSheetLayoutView = -1;

                private Pane pane;

                /**
                 * Split or frozen pane. Zero splits and null names are left out.
                 */
                private static class Pane{
                    private String activePane;
                    private String state;
                    private String topLeftCell;
                    private float xSplit = 0;
                    private float ySplit = 0;

                    public void writeXml(Xml xml) {
                        xml.addPropertyTag("pane");
                        if (activePane != null)
                            xml.addProperty("activePane", activePane);
                        if (state != null)
                            xml.addProperty("state", state);
                        if (topLeftCell != null)
                            xml.addProperty("topLeftCell", topLeftCell);
                        // The splits are floats, so a value set from an int, as setFixedColumn
                        // does, is written in float form.
                        if (xSplit != 0)
                            xml.addProperty("xSplit", xSplit);
                        if (ySplit != 0)
                            xml.addProperty("ySplit", ySplit);
                        xml.closePropertyTag();
                    }
                }
                private List<Xml.Element> elements;

                /**
                 * Attributes first, then the pane, then the kept children.
                 */
                public void writeXml(Xml xml){
                    xml.beginTag("sheetView");
                    if (colorId != -1)
                        xml.addProperty("colorId", colorId);
                    if (defaultGridColor != -1)
                        xml.addProperty("defaultGridColor", defaultGridColor);
                    if (rightToLeft != -1)
                        xml.addProperty("rightToLeft", rightToLeft);
                    if (topLeftCell != null)
                        xml.addProperty("topLeftCell", topLeftCell);
                    if (showGridLines != -1)
                        xml.addProperty("showGridLines", showGridLines);
                    if (showRowColHeaders != -1)
                        xml.addProperty("showRowColHeaders", showRowColHeaders);
                    if (showRuler != -1)
                        xml.addProperty("showRuler", showRuler);
                    if (showFormulas != -1)
                        xml.addProperty("showFormulas", showFormulas);
                    if (showOutlineSymbols != -1)
                        xml.addProperty("showOutlineSymbols", showOutlineSymbols);
                    if (showWhiteSpace != -1)
                        xml.addProperty("showWhiteSpace", showWhiteSpace);
                    if (showZeros != -1)
                        xml.addProperty("showZeros", showZeros);
                    if (tabSelected != -1)
                        xml.addProperty("tabSelected", tabSelected);
                    if (workbookViewId != -1)
                        xml.addProperty("workbookViewId", workbookViewId);
                    if (windowProtection != -1)
                        xml.addProperty("windowProtection", windowProtection);
                    if(view != null)
                        xml.addProperty("view", view);
                    if (zoomScale != -1)
                        xml.addProperty("zoomScale", zoomScale);
                    if (zoomScaleNormal != -1)
                        xml.addProperty("zoomScaleNormal", zoomScaleNormal);
                    if (zoomScalePageLayoutView != -1)
                        xml.addProperty("zoomScalePageLayoutView", zoomScalePageLayoutView);
                    if (zoomScaleSheetLayoutView != -1)
                        xml.addProperty("zoomScaleSheetLayoutView", zoomScaleSheetLayoutView);
                    xml.endTag();
                    if(pane != null){
                        pane.writeXml(xml);
                    }
                    if(elements != null){
                        for(Xml.Element element : elements){
                            element.writeXml(xml);
                        }
                    }
                    xml.closeTag();
                }
            }

            /**
             * Views in document order for a read sheet; a new sheet starts with the constructor's
             * default view.
             */
            private List<SheetView> sheetViews = new ArrayList<>();

            public void writeXml(Xml xml) {
                xml.openTag("sheetViews");
                for(SheetView view: sheetViews)
                    view.writeXml(xml);
                xml.closeTag();
            }
        }

        /**
         * Custom table styles read from a styles part, written back with their counts.
         */
        public static class TableStyles {
            public static class TableStyle {
                public static class Element {
                    Format format;
                    String type;
                    /**
                     * A size of 1 is the default here and is left out on write.
                     */
                    int size = 1;

                    public void writeXml(Xml xml) {
                        xml.addPropertyTag("tableStyleElement");
                        if (format != null)
                            xml.addProperty("dxfId", format.id);
                        if (size != 1)
                            xml.addProperty("size", size);
                        if (type != null)
                            xml.addProperty("type", type);
                        xml.closePropertyTag();
                    }
                }

                String name;
                int pivot = -1;
                int table = -1;
                List<Element> elements = new ArrayList<>();

                public void add(Element element){
                    elements.add(element);
                }
                public void writeXml(Xml xml) {
                    xml.beginTag("tableStyle");
                    if (name != null)
                        xml.addProperty("name", name);
                    if (pivot != -1)
                        xml.addProperty("pivot", pivot);
                    if (table != -1)
                        xml.addProperty("table", table);
                    // count is always written and equals the number of elements.
                    xml.addProperty("count", elements.size());
                    xml.endTag();
                    for (Element element : elements)
                        element.writeXml(xml);
                    xml.closeTag();
                }
            }

            String defaultPivotStyle;
            String defaultTableStyle;
            List<TableStyle> tableStyles = new ArrayList<>();

            public void add(TableStyle tableStyle){
                tableStyles.add(tableStyle);
            }
            public void writeXml(Xml xml) {
                xml.beginTag("tableStyles");
                if(defaultPivotStyle != null)
                    xml.addProperty("defaultPivotStyle", defaultPivotStyle);
                if(defaultTableStyle != null)
                    xml.addProperty("defaultTableStyle", defaultTableStyle);
                // count is always written and equals the number of table styles.
                xml.addProperty("count", tableStyles.size());
                xml.endTag();
                for(TableStyle tableStyle: tableStyles)
                    tableStyle.writeXml(xml);
                xml.closeTag();
            }
        }

        // fill -> patternFill -> fg/bg Color
        public static class Fill {
            /**
             * The fill's position in the workbook's fills, written as fillId by cell formats.
             */
            private int id;
            private PatternFill patternFill;
            private GradientFill gradientFill;

            public Fill(int id) {
                this.id = id;
            }

            public Fill(int id, PatternFill pattern) {
                this.id = id;
                patternFill = pattern;
            }

            /**
             * Writes the pattern when set, otherwise the gradient, otherwise an empty fill
             * element.
             */
            public void writeXml(Xml xml) {
                xml.openTag("fill");
                if (patternFill != null)
                    patternFill.writeXml(xml);
                else if (gradientFill != null)
                    gradientFill.writeXml(xml);
                xml.closeTag();
            }

            public static class PatternFill {
                public String patternType;
                public Color fgColor;
                public Color bgColor;

                public PatternFill() {
                }

                /**
                 * The enum name is written as the patternType value, for example solid.
                 */
                public PatternFill(PatternType patternType) {
                    super();
                    this.patternType = patternType.toString();
                }

                public PatternFill(PatternType patternType, Color fgColor) {
                    this(patternType);
                    this.fgColor = fgColor;
                }

                /**
                 * patternType is written as an attribute, followed by the optional fgColor and
                 * bgColor children.
                 */
                public void writeXml(Xml xml) {
                    xml.beginTag("patternFill").addProperty("patternType", patternType).endTag();
                    if (fgColor != null) {
                        fgColor.writeXml(xml, "fgColor");
                    }
                    if (bgColor != null)
                        bgColor.writeXml(xml, "bgColor");
                    xml.closeTag();
                }
            }

            /**
             * A gradient fill. Zero positions and degree mean not set.
             */
            public static class GradientFill {
                private List<Stop> stops = new ArrayList<Stop>();
                String type;
                float top, bottom, left, right;
                int degree;

                public static class Stop {
                    private int position;
                    private Color color;

                    public void writeXml(Xml xml) {
                        xml.beginTag("stop").addProperty("position", position).endTag();
                        if (color != null)
                            color.writeXml(xml);
                        xml.closeTag();
                    }
                }

                public void addStop(Stop stop) {
                    stops.add(stop);
                }

                /**
                 * Attributes are written only when non-null or nonzero, followed by the stops in
                 * order.
                 */
                public void writeXml(Xml xml) {
                    xml.beginTag("gradientFill");
                    if (type != null)
                        xml.addProperty("type", type);
                    if (top != 0)
                        xml.addProperty("top", top);
                    if (bottom != 0)
                        xml.addProperty("bottom", bottom);
                    if (left != 0)
                        xml.addProperty("left", left);
                    if (right != 0)
                        xml.addProperty("right", right);
                    if (degree != 0)
                        xml.addProperty("degree", degree);
                    xml.endTag();
                    for (Stop stop : stops)
                        stop.writeXml(xml);
                    xml.closeTag();
                }
            }

            /**
             * The names are written directly as patternType values, so they must match the XML
             * spelling.
             */
            private enum PatternType {
                none, lightGray, solid
            }
        }

        // border -> left/right/top/bottom -> color
        public static class Border {
            private int id;
            public int diagonalDown = -1, diagonalUp = -1, outline = -1;
            public BorderSide left, right, top, bottom, diagonal, horizontal, vertical;

            /**
             * All four sides start with one shared black Color and an undefined style, so no side
             * is written until a style is set. Diagonal, horizontal and vertical stay null.
             */
            public Border(int id) {
                this.id = id;
                // One Color object is used for all four default sides.
                Color color = new Color(Color.ColorIndex.Black);
                left = new BorderSide("left", color);
                right = new BorderSide("right", color);
                top = new BorderSide("top", color);
                bottom = new BorderSide("bottom", color);
            }

            /**
             * The flags are attributes, followed by the set sides in the order left, right, top,
             * bottom, diagonal, horizontal, vertical.
             */
            public void writeXml(Xml xml) {
                xml.beginTag("border");
                if (diagonalDown != -1)
                    xml.addProperty("diagonalDown", diagonalDown);
                if (diagonalUp != -1)
                    xml.addProperty("diagonalUp", diagonalUp);
                if (outline != -1)
                    xml.addProperty("outline", outline);
                xml.endTag();
                if (left != null)
                    left.writeXml(xml);
                if (right != null)
                    right.writeXml(xml);
                if (top != null)
                    top.writeXml(xml);
                if (bottom != null)
                    bottom.writeXml(xml);
                if (diagonal != null)
                    diagonal.writeXml(xml);
                if (horizontal != null)
                    horizontal.writeXml(xml);
                if (vertical != null)
                    vertical.writeXml(xml);
                xml.closeTag();
            }
        }

        /**
         * A rich text run with its own formatting. -1, null and false mean not set.
         */
        public static class Run {
            private Text text;
            private String rFont;
            private int family = -1;
            public int charset = -1;
            public boolean condense = false;
            public boolean extend = false;
            public boolean bold = false;
            public boolean italic = false;
            public boolean underline = false;
            public boolean outline = false;
            public boolean shadow = false;
            public boolean strike = false;
            public float size = -1;
            public Color color;
            public String scheme;
            public String vertAlign;

            public Run() {
                super();
            }

            public Run(String text) {
                this.text = new Text(text);
            }

            /**
             * Writes an r element with rPr and then the text.
             */
            public void writeXml(Xml xml) {
                xml.openTag("r");

                // rPr is always written, even when no setting is set.
                xml.openTag("rPr");
                if (size != -1)
                    xml.addProperty("sz", "val", size);
                if (color != null)
                    color.writeXml(xml);
                if (rFont != null)
                    xml.addProperty("rFont", "val", rFont);
                if (family != -1)
                    xml.addProperty("family", "val", family);
                if (scheme != null)
                    xml.addProperty("scheme", "val", scheme);
                if (vertAlign != null)
                    xml.addProperty("vertAlign", "val", vertAlign);

                if (bold)
                    xml.addTagEmpty("b");
                if (italic)
                    xml.addTagEmpty("i");
                if (underline)
                    xml.addTagEmpty("u");
                if (outline)
                    xml.addTagEmpty("outline");
                if (shadow)
                    xml.addTagEmpty("shadow");
                if (strike)
                    xml.addTagEmpty("strike");
                if (charset != -1)
                    xml.addProperty("charset", "val", charset);
                if (condense)
                    xml.addTagEmpty("condense");
                if (extend)
                    xml.addTagEmpty("extend");
                xml.closeTag();

                // Add Text
                if (text != null)
                    text.writeXml(xml);

                xml.closeTag();
            }

            public String getText() {
                return text == null ? null : text.getText();
            }
        }

        /**
         * A color written as exactly one attribute, chosen in the order indexed, rgb, theme, tint,
         * auto. -1, null and 0 mean not set.
         */
        public static class Color {
            public enum ColorIndex {
                Undefined, Black, White, Red, Green, Blue, Yellow, Magenta, Cyan
            }

            /**
             * Stored without a leading #, with alpha in the first two hex digits when the
             * constructor added it.
             */
            private String colorRGB;
            private int theme = -1;
            private int colorIndex = -1;
            private float tint = 0f;
            private boolean auto = false;

            public Color() {
            }

            public Color(float tint) {
                this.tint = tint;
            }

            /**
             * The index is one less than the enum position, so Black gives 0 and White gives 1.
             */
            public Color(ColorIndex color) {
                // Undefined gives -1, which means no indexed color, so writeXml tries the other
                // kinds.
                colorIndex = color.ordinal() - 1;
            }

            public Color(int theme) {
                this.theme = theme;
            }

            /**
             * A leading # is removed and six-digit values get an opaque alpha prefix, so #F8F8F8
             * becomes FFF8F8F8. Eight-digit values are kept as they are.
             */
            public Color(String colorRGB) {
                if (colorRGB != null && colorRGB.length() > 0) {
                    colorRGB = colorRGB.replace("#", "");
                    if (colorRGB.length() == 6)
                        colorRGB = "FF" + colorRGB; // Add Alpha Value
                }
                this.colorRGB = colorRGB;
            }

            public Color(boolean auto) {
                this.auto = auto;
            }

            public void writeXml(Xml xml) {
                writeXml(xml, "color");
            }

            /**
             * tag names the element, such as fgColor or bgColor, so one color can be written under
             * different element names.
             */
            public void writeXml(Xml xml, String tag) {
                if (colorIndex != -1)
                    xml.addProperty(tag, "indexed", colorIndex);
                else if (colorRGB != null)
                    xml.addProperty(tag, "rgb", colorRGB);
                else if (theme != -1)
                    xml.addProperty(tag, "theme", theme);
                else if (tint != 0)
                    xml.addProperty(tag, "tint", tint);
                else
                    xml.addProperty(tag, "auto", auto ? 1 : 0);
            }
        }

        /**
         * One side of a border, written under the element name given as side.
         */
        public static class BorderSide {
            public enum LineStyle {
                /**
                 * DOUBLE is upper case because double is a Java keyword. writeXml writes it as
                 * "double".
                 */
                undefined, none, thin, medium, thick, dotted, hair, DOUBLE, dashDot, dashDotDot, dashed, mediumDashDot,
                mediumDashDotDot, mediumDashed, slantDashDot
            }

            /**
             * undefined means the side is not written at all.
             */
            public LineStyle style = LineStyle.undefined;
            public Color color;
            private String side;

            public BorderSide(String side) {
                super();
                this.side = side;
            }

            public BorderSide(String side, Color color) {
                this(side);
                this.color = color;
            }

            /**
             * Maps a style name to a LineStyle by comparing it with each enum name.
             */
            public void setStyle(String style) {
                // undefined
                this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.undefined;
                // Null and names that match no enum name leave the style at undefined.
                if(style==null) return;
                if (style.equals(LineStyle.none.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.none;
                else if (style.equals(LineStyle.thin.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.thin;
                else if (style.equals(LineStyle.medium.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.medium;
                else if (style.equals(LineStyle.thick.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.thick;
                else if (style.equals(LineStyle.dotted.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.dotted;
                else if (style.equals(LineStyle.hair.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.hair;
                else if (style.equals(LineStyle.DOUBLE.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.DOUBLE;
                else if (style.equals(LineStyle.dashDot.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.dashDot;
                else if (style.equals(LineStyle.dashDotDot.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.dashDotDot;
                else if (style.equals(LineStyle.dashed.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.dashed;
                else if (style.equals(LineStyle.mediumDashDot.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.mediumDashDot;
                else if (style.equals(LineStyle.mediumDashDotDot.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.mediumDashDotDot;
                else if (style.equals(LineStyle.mediumDashed.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.mediumDashed;
                else if (style.equals(LineStyle.slantDashDot.toString()))
                    this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.slantDashDot;
                
            }

            public void writeXml(Xml xml) {
                // An undefined side writes nothing, not even an empty element.
                if (style != LineStyle.undefined) {
                    xml.beginTag(side).addProperty("style", style == LineStyle.DOUBLE ? "double" : style.toString()).endTag();
                    if (color != null)
                        color.writeXml(xml);
                    xml.closeTag();
                }
            }
        }

        /**
         * Cell alignment settings. Automatic, -1 and a rotation of 0 mean not set.
         */
        public static class Alignment {
            public enum HorizontalAlignment {
                Automatic, General, Center, Left, Right, Fill, Justify, CenterContinuous, Distributed
            }

            public enum VerticalAlignment {
                Automatic, Top, Bottom, Center, Justify, Distributed
            }

            /**
             * Written as its ordinal, so the enum order must stay ContextDependent, LeftToRight,
             * RightToLeft.
             */
            enum ReadingOrder {
                ContextDependent, LeftToRight, RightToLeft
            }

            HorizontalAlignment horizontal = HorizontalAlignment.Automatic;
            VerticalAlignment vertical = VerticalAlignment.Automatic;
            /**
             * A new Alignment starts as ContextDependent and so writes readingOrder 0. A read
             * Alignment without the attribute has null and writes none.
             */
            ReadingOrder readingOrder = ReadingOrder.ContextDependent;
            int indent = -1, relativeIndent = -1;
            public int shrinkToFit = -1, wrapText = -1, justifyLastLine = -1, textRotation = 0;

            public Alignment() {
            }

            public Alignment(HorizontalAlignment horizontal) {
                this.horizontal = horizontal;
            }

            public Alignment(VerticalAlignment vertical) {
                this.vertical = vertical;
            }

            public Alignment(VerticalAlignment vertical, HorizontalAlignment horizontal) {
                this.vertical = vertical;
                this.horizontal = horizontal;
            }

            /**
             * All settings are attributes of one empty alignment element.
             */
            public void writeXml(Xml xml) {
                xml.addPropertyTag("alignment");

                // Horizontal values are lowercased enum names, except CenterContinuous, which is
                // written as centerContinuous.
                if (horizontal != HorizontalAlignment.Automatic)
                    xml.addProperty("horizontal", horizontal == HorizontalAlignment.CenterContinuous ? "centerContinuous" : horizontal.toString().toLowerCase());
                if (vertical != VerticalAlignment.Automatic)
                    xml.addProperty("vertical", vertical.toString().toLowerCase());
                // readingOrder is written as a number, as readReadingOrder expects when reading
                // it.
                if (readingOrder != null)
                    xml.addProperty("readingOrder", readingOrder.ordinal());
                if (indent != -1)
                    xml.addProperty("indent", indent);
                if (relativeIndent != -1)
                    xml.addProperty("relativeIndent", relativeIndent);
                if (shrinkToFit != -1)
                    xml.addProperty("shrinkToFit", shrinkToFit);
                if (wrapText != -1)
                    xml.addProperty("wrapText", wrapText);
                if (textRotation != 0)
                    xml.addProperty("textRotation", textRotation);
                if (justifyLastLine != -1)
                    xml.addProperty("justifyLastLine", justifyLastLine);

                xml.closePropertyTag();
            }
        }

        /**
         * A named cell style. xfId is the id of a cellStyleXfs record, and -1 or null means not
         * set.
         */
        public static class CellStyle {
            private int builtinId = -1;
            private int customBuiltin = -1;
            private int hidden = -1;
            private int iLevel = -1;
            private String name;
            private int xfId = -1;

            public void writeXml(Xml xml) {
                xml.addPropertyTag("cellStyle");
                // Zero is a valid built-in id here, so the test is for values of 0 and above.
                if (builtinId >= 0)
                    xml.addProperty("builtinId", builtinId);
                if (customBuiltin != -1)
                    xml.addProperty("customBuiltin", customBuiltin);
                if (hidden != -1)
                    xml.addProperty("hidden", hidden);
                if (iLevel >= 0)
                    xml.addProperty("iLevel", iLevel);
                if (xfId >= 0)
                    xml.addProperty("xfId", xfId);
                if (name != null)
                    xml.addProperty("name", name);

                xml.closePropertyTag();
            }
        }

        /**
         * One xf record, used for both cellXfs and cellStyleXfs. References point to shared
         * objects and only their ids are written; -1 means an apply flag or option is not set.
         */
        public static class CellFormat {
            private int id;
            public CellFormat formattingRecord;
            public NumberFormat numberFormat;
            public Font font;
            public Fill fill;
            public Border border;
            public Alignment alignment;
            public Protection protection;
            /**
             * Written as attributes only when not -1.
             */
            public int applyAlignment = -1,applyBorder = -1,applyFill = -1,applyFont = -1;
            public int applyNumberFormat = -1,applyProtection = -1,pivotButton = -1;
            public int quotePrefix = -1;

            public CellFormat(int id) {
                this.id = id;
            }

            public CellFormat(int id, Font font, Fill fill, Border border) {
                this.id = id;
                this.font = font;
                this.fill = fill;
                this.border = border;
            }

            /**
             * The references and flags become attributes; alignment and protection become child
             * elements.
             */
            public void writeXml(Xml xml) {
                xml.beginTag("xf");
                if (numberFormat != null)
                    xml.addProperty("numFmtId", numberFormat.id);
                if (applyNumberFormat != -1)
                    xml.addProperty("applyNumberFormat", applyNumberFormat);
                if (formattingRecord != null)
                    xml.addProperty("xfId", formattingRecord.id);
                if (font != null)
                    xml.addProperty("fontId", font.id);
                if (applyFont != -1)
                    xml.addProperty("applyFont", applyFont);
                if (fill != null)
                    xml.addProperty("fillId", fill.id);
                if (applyFill != -1)
                    xml.addProperty("applyFill", applyFill);
                if (border != null)
                    xml.addProperty("borderId", border.id);
                if (applyBorder != -1)
                    xml.addProperty("applyBorder", applyBorder);
                if (pivotButton != -1)
                    xml.addProperty("pivotButton", pivotButton);
                if (quotePrefix != -1)
                    xml.addProperty("quotePrefix", quotePrefix);

                if (applyAlignment != -1)
                    xml.addProperty("applyAlignment", applyAlignment);
                if (applyProtection != -1)
                    xml.addProperty("applyProtection", applyProtection);

                xml.endTag();

                // Alignment Protection
                if (alignment != null)
                    alignment.writeXml(xml);
                if (protection != null)
                    protection.writeXml(xml);
                xml.closeTag();
            }
        }
    }
}
