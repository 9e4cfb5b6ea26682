package com.service.excelxlsx;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExcelXLSX {

    public interface OnExcelBinder {
        boolean setExcelValue(Workbook.Worksheet worksheet, Cursor cursor, int columnIndex, int rowIndex, Workbook.Worksheet.Row row);
        void setExcelHeader(Workbook.Worksheet worksheet, Cursor cursor, int rowIndex, Workbook.Worksheet.Cell cell, Workbook.Worksheet.Row row);
        void setExcelFooter(Workbook.Worksheet worksheet, Cursor cursor, int columnIndex, int rowIndex, Workbook.Worksheet.Row row);
    }

    /**
     * Collects the cursor columns to export, each with a width and an optional caption, in the
     * order they were appended.
     */
    public static class ColumnsExcel {
        // Private
        private Context context;
        private Cursor cursor;

        boolean hasCaptions = false;

        // Public
        public List<ColumnsExcelItem> items;
        public String subTitle2;

        public boolean hideTitle1 = false;
        public boolean hasNoTitle = false;

        public class ColumnsExcelItem {
            public int columnIndex;
            public float columnSize;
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

        public void append(String columnName, float columnSize) {
            // Cursor.getColumnIndex returns -1 for a name the cursor lacks. That -1 is stored as
            // the column index.
            items.add(new ColumnsExcelItem(cursor.getColumnIndex(columnName), columnSize));
        }

        public void append(String columnName, int captionResId, float columnSize) {
            append(columnName, context.getString(captionResId), columnSize);
        }

        public void append(String columnName, String columnCaption, float columnSize) {
            items.add(new ColumnsExcelItem(cursor.getColumnIndex(columnName), columnCaption, columnSize));
            // One captioned column is enough to mark the whole set as having captions.
            hasCaptions = true;
        }

        public int size() {
            return items.size();
        }

        public boolean hasSubTitle2() {
            // A null or empty subTitle2 both count as no second subtitle.
            return (subTitle2 != null && subTitle2.length() > 0);
        }

        public int lastColumn() {
            // Returns -1 when no column was appended.
            return size() - 1;
        }
    }

    public static class Workbook {
        private class WorkbookSheet {
            String name;
            int sheetId;
        }

        /**
         * With a null namespace, XmlPullParser.require checks only the event type and the tag
         * name.
         */
        private static final String ns = null;

        // General workbook properties
        private String creator;
        private String application;

        private TableStyles tableStyles;
        private Colors colors;

        // Workbook sheets
        private List<WorkbookSheet> workbookSheets;

        int activeTab = 0;

        private final List<Worksheet> worksheets = new ArrayList<>();
        private final List<Font> fonts = new ArrayList<>();
        private final List<CellFormat> formattingRecords = new ArrayList<>();
        private final List<CellFormat> cellFormats = new ArrayList<>();
        private final List<CellStyle> cellStyles = new ArrayList<>();
        private final List<Format> formats = new ArrayList<>();
        private final List<Fill> fills = new ArrayList<>();
        private final List<Border> borders = new ArrayList<>();
        private final List<NumberFormat> numberFormats = new ArrayList<>();
        private List<Media> medias;
        private List<Drawing> drawings;
        private DecimalFormat decimalFormatDouble = null;

        private SharedStrings sharedStrings;

        private Font fontBase;
        private Font fontBold;
        private Fill fillBase;
        private Border borderBase;
        private CellFormat cellFormatBase;
        private CellFormat cellFormatFooter;
        private CellFormat cellFormatGroup;
        private CellFormat cellFormatHeader;
        private CellFormat cellFormatSubTitle;

        public Workbook() {
            // The base font takes the current size of the list as its id, which is 0 here, and so
            // it is entry 0.
            fontBase = new Font(fonts.size());
            fonts.add(fontBase);

            fontBase.size = 10;
            fontBase.color = new Color(Color.ColorIndex.Black);
            fontBase.name = "Arial";
            fontBase.family = 2;
            fontBase.scheme = "minor";

            // Two fills are always created. The none fill is entry 0 and becomes the base fill,
            // and lightGray follows as entry 1.
            fillBase = addFill(Fill.PatternType.none);
            addFill(Fill.PatternType.lightGray);

            borderBase = addBorder();

            // cellFormatBase comes from addStyle. The formatting record created next gets id 0 and
            // is the one the Normal style points to.
            cellFormatBase = addStyle();
            CellFormat cellFormat = new CellFormat(0, fontBase, fillBase, borderBase);
            formattingRecords.add(cellFormat);

            // The Normal cell style refers to formatting record 0 through xfId.
            CellStyle cellStyle = new CellStyle();
            cellStyle.xfId = cellFormat.id;
            cellStyle.name = "Normal";
            cellStyle.builtinId = 0;
            cellStyles.add(cellStyle);

            sharedStrings = new SharedStrings();
        }

        // Open methods
        public boolean open(String path) throws Exception {
            return open(new File(path));
        }

        public boolean open(File file) throws Exception {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                return open(stream);
            } finally {
                closeQuietly(stream);
            }
        }

        public boolean open(Context context, Uri uri) throws Exception {
            FileInputStream stream = null;
            ParcelFileDescriptor fDescriptor = null;
            try {
                fDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                stream = new FileInputStream(fDescriptor.getFileDescriptor());
                return open(stream);
            } finally {
                // The stream is closed before the descriptor it wraps.
                closeQuietly(stream);
                closeQuietly(fDescriptor);
            }
        }

        /**
         * Every style list is emptied before reading, so only what the archive defines survives.
         * The entries are handled in archive order, so anything that looks up a worksheet or
         * drawing depends on that part having been read earlier.
         */
        private boolean open(FileInputStream stream) throws Exception {
            ZipInputStream zip = null;

            try {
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

                zip = new ZipInputStream(stream);

                ZipEntry entry = zip.getNextEntry();
                while (entry != null) {
                    String entryName = entry.getName();

                    // The prefixes checked here and in the branches below don't overlap, so the
                    // order of the branches doesn't change which one handles an entry.
                    if (entryName.startsWith("xl/worksheets/sheet")) {
                        // Computes the number of the current sheet
                        int sheetIndex = getIndex(entryName, "xl/worksheets/sheet", ".xml");

                        // A negative index means the name did not fit the prefix/number/suffix
                        // pattern, and the entry is skipped.
                        if (sheetIndex >= 0) {
                            readWorksheet(zip, sheetIndex);
                        }
                    } else if (entryName.equals("xl/sharedStrings.xml")) {
                        readSharedStrings(zip);
                    } else if (entryName.equals("xl/styles.xml")) {
                        readStyles(zip);
                    } else if (entryName.equals("xl/workbook.xml")) {
                        readWorkbook(zip);
                    } else if (entryName.startsWith("xl/media/")) {
                        if (medias == null) medias = new ArrayList<Media>();
                        // Media ids start at 1: the first media entry gets 1, the third gets 3.
                        Media media = new Media(medias.size() + 1);
                        media.name = entryName.substring("xl/media/".length());
                        media.content = getByteArray(zip);
                        medias.add(media);
                    } else if (entryName.startsWith("xl/drawings/drawing")) {
                        // Computes the number of the current drawing
                        int drawingIndex = getIndex(entryName, "xl/drawings/drawing", ".xml");

                        if (drawingIndex >= 0) {
                            readDrawing(zip, drawingIndex);
                        }
                    } else if (entryName.startsWith("xl/drawings/_rels/drawing")) {
                        // Computes the number of the current drawing
                        int drawingIndex = getIndex(entryName, "xl/drawings/_rels/drawing", ".xml.rels");

                        if (drawingIndex >= 0) {
                            // Ok there is a relation for the drawing identified by drawingIndex
                            Drawing drawing = getDrawing(drawingIndex);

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
                            // Relations for a sheet that has no matching worksheet yet are never
                            // read. The entry is then passed over.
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

            // A file without a fonts list gets the default font from the constructor back as entry
            // 0. Otherwise entry 0 of the file becomes the base. The same rule follows for fills,
            // borders and cell formats.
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

            if (cellFormats.size() == 0) {
                cellFormats.add(cellFormatBase);
            } else {
                cellFormatBase = cellFormats.get(0);
            }

            // Returns true only when at least one worksheet was read. An archive with styles but
            // no sheet gives false.
            return getWorksheetsCount() > 0;
        }

        /**
         * Reads only the current zip entry, because ZipInputStream.read returns -1 at the end of
         * each entry. On an error, null is stored as the content.
         */
        private static byte[] getByteArray(ZipInputStream stream) {
            ByteArrayOutputStream output = null;
            try {
                byte[] buffer = new byte[8192];
                output = new ByteArrayOutputStream();
                int count;
                // Stops on any count of 0 or less. The buffer is never empty, so a normal read
                // only returns 0 at the end.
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

        private void readSharedStrings(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, "sst");

            // Replaces the empty table from the constructor. countStrings keeps its default when
            // count is missing.
            sharedStrings = new SharedStrings();
            sharedStrings.countStrings = getAttributeValue(parser, "count", sharedStrings.countStrings);

            String tag;
            // Text and whitespace events between children are ignored. Child elements not handled
            // here are skipped with all their content.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                tag = parser.getName();

                if (tag.equals("si")) {
                    readSharedString(parser, tag);
                } else {
                    skip(parser);
                }
            }
        }

        private void readSharedString(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            // The item is added before its children are read, so its id equals its position in the
            // sst list. Cells refer to shared strings by that position.
            SharedStrings.Item item = new SharedStrings.Item(sharedStrings.getSize());
            sharedStrings.add(item);

            String tag;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                tag = parser.getName();
                switch (tag) {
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

            // A new list for each sheets element. An earlier one is dropped.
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

        private void readWorkbookSheet(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            WorkbookSheet workbookSheet = new WorkbookSheet();

            // A sheet without sheetId keeps 0.
            workbookSheet.sheetId = getAttributeValue(parser, "sheetId", workbookSheet.sheetId);
            workbookSheet.name = getAttributeValue(parser, "name", workbookSheet.name);
            workbookSheets.add(workbookSheet);

            // Names are copied only onto worksheets already read. A sheet part that comes after
            // workbook.xml in the archive is not renamed here.
            for (Worksheet w : worksheets) {
                if (w.sheetId == workbookSheet.sheetId) w.name = workbookSheet.name;
            }

            // Moves to the end tag of the empty sheet element.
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
         * A numFmt whose id is already known replaces that entry's formatCode instead of adding a
         * second entry with the same id.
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

            numberFormat.id = getAttributeValue(parser, "numFmtId", numberFormat.id);
            numberFormat.formatCode = getAttributeValue(parser, "formatCode", numberFormat.formatCode);

            // Moves to the end tag of the empty numFmt element.
            parser.nextTag();

            return numberFormat;
        }

        /**
         * Same rule as readFontId: a missing attribute gives null. An unknown id gives a
         * NumberFormat without a formatCode that is not stored in numberFormats.
         */
        private NumberFormat readNumberFormatId(XmlPullParser parser, String attr) {
            int id = getAttributeValue(parser, attr, -1);
            if (id == -1) return null;
            for (NumberFormat n : numberFormats) {
                if (n.id == id) return n;
            }
            return new NumberFormat(id);
        }

        private void readFonts(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            // Font ids are the 0-based position of each font element, in the same order that
            // fontId attributes in cellXfs refer to.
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

        /**
         * Creates the font with its positional id and adds it to fonts before its properties are
         * read.
         */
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
                    case "i":
                        // A flag element without a val attribute counts as true, so a bare b
                        // element means bold. The same holds for the other flags.
                        font.italic = getAttributeValue(parser, "val", true);
                        // Moves to the end tag of this empty element, so the loop's next() goes on
                        // to the next sibling. This assumes the element has no children.
                        parser.nextTag();
                        break;
                    case "sz":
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
                        // A name element without val sets the name to an empty string rather than
                        // keeping the earlier name.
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
                    // No nextTag follows here, unlike the other cases, so readColor must leave the
                    // parser on the closing color tag itself.
                    case "color":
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

        private Font addFontId(int fontIndex) {
            Font font = new Font(fontIndex);
            fonts.add(font);
            return font;
        }

        /**
         * A missing attribute gives null. An id not in the list gives a new Font that is not added
         * to fonts.
         */
        private Font readFontId(XmlPullParser parser, String attr) {
            int fontId = getAttributeValue(parser, attr, -1);

            if (fontId == -1) return null;

            for (Font font : fonts) {
                if (font.id == fontId) return font;
            }

            return new Font(fontId);
        }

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
                this.id = 164 + numberFormatIndex;
            }

            public void writeXml(Xml xml) {
                // A format without a code, such as one made from an id alone, writes no numFmt
                // element at all.
                if (formatCode != null) {
                    xml.addPropertyTag("numFmt")
                            .addProperty("numFmtId", id)
                            .addProperty("formatCode", formatCode)
                            .closePropertyTag();
                }
            }
        }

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

            /**
             * Writes a dxf element that holds only the parts that are set. A Format with no parts
             * writes an empty dxf.
             */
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
    }
}
