package com.service.excelxlsx;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExcelXLSX {

    public static class Workbook {

        int activeTab = 0;

        private final List<Worksheet> worksheets = new ArrayList<>();

        /**
         * Each style list holds objects whose id was the list size when they were added, so list
         * position and id stay equal. Cells and formats refer to entries by that position. Nothing
         * here removes from these lists, and removing would shift every later reference.
         */
        private final List<Font> fonts = new ArrayList<>();
        private final List<CellFormat> formattingRecords = new ArrayList<>();
        private final List<CellFormat> cellFormats = new ArrayList<>();
        private final List<CellStyle> cellStyles = new ArrayList<>();
        private final List<Format> formats = new ArrayList<>();
        private final List<Fill> fills = new ArrayList<>();
        private final List<Border> borders = new ArrayList<>();
        private final List<NumberFormat> numberFormats = new ArrayList<>();

        private Font fontBase;
        private Font fontBold;
        private Fill fillBase;
        private Border borderBase;

        private CellFormat cellFormatHeader;
        private CellFormat cellFormatGroup;
        private CellFormat cellFormatSubTitle;
        private CellFormat cellFormatFooter;

        private String application;
        private String creator;
        private SharedStrings sharedStrings;

        private Colors colors;
        private TableStyles tableStyles;
        private List<Media> medias;
        private List<Drawing> drawings;


        private static class Relation {
            private String relId;
            private String type;
            private String target;
            private String targetMode;

            /**
             * Builds the id from a number, for example 3 gives "rId3".
             */
            public Relation(int relId) {
                this.relId = "rId" + relId;
            }

            public Relation(String relId, String type, String target, String targetMode) {
                this.relId = relId;
                this.type = type;
                this.target = target;
                this.targetMode = targetMode;
            }

            /**
             * Target and TargetMode are written only when non-empty.
             */
            public void writeXml(Xml xml) {
                xml.addPropertyTag("Relationship")
                        .addProperty("Id", relId)
                        .addProperty("Type", type);
                if (!isEmpty(target))
                    xml.addProperty("Target", target);
                if (!isEmpty(targetMode))
                    xml.addProperty("TargetMode", targetMode);
                xml.closePropertyTag();
            }

            public Relation copy() {
                return new Relation(relId, type, target, targetMode);
            }
        }

        /**
         * A differential format, written as a dxf entry; only the parts that are set are written,
         * so unset parts stay unchanged.
         */
        public static class Format {
            private int id;

            public Format(int id) {
                this.id = id;
            }

            public Alignment alignment;
            public NumberFormat numberFormat;
            public Font font;
            public Fill fill;
            public Border border;
            public Protection protection;

            public void writeXml(Xml xml) {
                xml.openTag("dxf");
                {
                    if (font != null) {
                        font.writeXml(xml);
                    }

                    if (fill != null) {
                        fill.writeXml(xml);
                    }

                    if (border != null) {
                        border.writeXml(xml);
                    }

                    if (numberFormat != null) {
                        numberFormat.writeXml(xml);
                    }

                    if (alignment != null) {
                        alignment.writeXml(xml);
                    }

                    if (protection != null) {
                        protection.writeXml(xml);
                    }
                }
                xml.closeTag();
            }
        }

        public static class NumberFormat {
            private String formatCode;
            private int id;

            public NumberFormat() {
            }

            public NumberFormat(int id) {
                this.id = id;
            }

            public NumberFormat(int id, String formatCode) {
                this.formatCode = formatCode;
                // Custom number format ids start at 164 because SpreadsheetML reserves 0 to 163
                // for built-in formats. The first format added (list size 0) gets 164, the second
                // 165; a cell format that refers to a custom format must use this shifted id, not
                // the list position.
                this.id = 164 + id;
            }

            /**
             * Writes nothing without a format code, so the constructors without one only carry an
             * id.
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
         * Must be called on a START_TAG, otherwise IllegalStateException. Consumes that element
         * with all nested children by counting depth, and returns with the parser on its matching
         * END_TAG.
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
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
         * Reads the number between the tag prefix and the first occurrence of end, for example
         * ("sheet3.xml", "sheet", ".xml") gives 3. Only tag's length is used; the text is not
         * checked to start with it. Null or empty text, a missing end, or end at position 0 give
         * -1. Non-numeric text in between throws NumberFormatException.
         */
        private static int getIndex(String text, String tag, String end) {
            if (!isEmpty(text)) {
                int x = text.indexOf(end);
                if (x > 0) {
                    return Integer.parseInt(text.substring(tag.length(), x));
                }
            }
            return -1;
        }


        public boolean saveTo(Context context, Uri uri) throws Exception {
            // Mode "wt" truncates an existing document, so a shorter package does not leave old
            // bytes at the end. openOutputStream may return null, which saveTo reports as false.
            return saveTo(context, context.getContentResolver().openOutputStream(uri, "wt"));
        }

        public boolean saveTo(Context context, File file) throws Exception {
            return saveTo(context, new FileOutputStream(file));
        }

        /**
         * Returns false only for a null stream; any failure while building is thrown. On success
         * the stream is closed, so callers must not reuse it.
         */
        public boolean saveTo(Context context, OutputStream outputStream) throws Exception {
            if (outputStream == null) {
                return false;
            }
            // The whole package is built in memory and reaches outputStream only after
            // out.finish(). A failure while building leaves the target untouched, but the file
            // must fit in memory twice, as zip bytes and as the copy being written.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream out = new ZipOutputStream(baos);
            Xml xml = new Xml(false);
            {
                xml.openTag("Types", "http://schemas.openxmlformats.org/package/2006/content-types");
                xml.addPropertyTag("Default")
                        .addProperty("ContentType", "application/vnd.openxmlformats-package.relationships+xml")
                        .addProperty("Extension", "rels")
                        .closePropertyTag();
                xml.addPropertyTag("Default")
                        .addProperty("ContentType", "application/xml")
                        .addProperty("Extension", "xml")
                        .closePropertyTag();
                // Only the png and jpg extensions get a default content type, so media names
                // written under xl/media must end in one of these.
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
                // Part names here must match the zip entry names and relationship targets built
                // from the same sheetId and drawing id. A worksheet or drawing whose name differs
                // gets no content type.
                for (Worksheet s : worksheets) {
                    xml.addPropertyTag("Override")
                            .addProperty("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml")
                            .addProperty("PartName", "/xl/worksheets/sheet" + s.sheetId + ".xml")
                            .closePropertyTag();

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
                if (application != null) {
                    xml.addValue("Application", application);
                }
            }
            xml.closeTag();
            xml.addZipEntry(out, "docProps/app.xml");

            xml = new Xml(false);
            {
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
                // The pattern prints 'Z' as a literal, so the formatter must run in UTC. Without
                // this line local time would be labelled as UTC.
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
                // rId1 and rId2 are taken by sharedStrings and styles, so worksheet relIds must
                // use other values or the workbook relationships collide.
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
                // sharedStrings must be set before saving, since it is used without a null check.
                sharedStrings.writeXml(xml);
            }
            xml.addZipEntry(out, "xl/sharedStrings.xml");


            // SpreadsheetML requires the children of styleSheet in this order: numFmts, fonts,
            // fills, borders, cellStyleXfs, cellXfs, cellStyles, dxfs, colors, tableStyles.
            // Reordering these blocks makes the styles part invalid. Each count attribute is the
            // size of the list written below it.
            xml = new Xml();
            {
                xml.openTag("styleSheet", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
                {
                    // Числовой формат
                    {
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

                    if (colors != null) {
                        colors.writeXml(xml);
                    }

                    if (tableStyles != null) {
                        tableStyles.writeXml(xml);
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

                xml.addTagEmpty("workbookPr");

                // activeTab is a zero-based position in the order sheets are written below, not a
                // sheetId.
                xml.openTag("bookViews")
                        .addProperty("workbookView", "activeTab", activeTab)
                        .closeTag();


                xml.openTag("sheets");
                {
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

            for (Worksheet s : worksheets) {
                xml = new Xml();
                s.writeXml(xml);
                xml.addZipEntry(out, "xl/worksheets/sheet" + s.sheetId + ".xml");
                // A worksheet relationships part is written only when the sheet has relations; an
                // empty one is skipped.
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

            if (drawings != null) {
                for (Drawing d : drawings) {
                    xml = new Xml();
                    d.writeXml(xml);
                    xml.addZipEntry(out, "xl/drawings/drawing" + d.id + ".xml");

                    // Every drawing gets a relationships part, even when its relations list is
                    // empty.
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

            if (medias != null) {
                for (Media m : medias) {
                    Xml.addZipEntry(out, "xl/media/" + m.name, m.toBytes());
                }
            }
            // finish() writes the zip central directory; baos holds a complete archive only after
            // this call.
            out.finish();

            baos.writeTo(outputStream);

            closeQuietly(baos);
            closeQuietly(out);
            closeQuietly(outputStream);

            return true;
        }

        public Worksheet addWorksheet() {
            Worksheet s = new Worksheet(this);
            worksheets.add(s);
            return s;
        }

        public Worksheet addWorksheet(String name) {
            Worksheet s = addWorksheet();
            // Null or empty names keep the name the Worksheet constructor assigned.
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

        public Worksheet getWorksheet(int index) {
            // Only the upper bound is checked: an index at or past the end gives null, a negative
            // one throws IndexOutOfBoundsException.
            return index < worksheets.size() ? worksheets.get(index) : null;
        }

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

        public void removeSheetAt(int index) {
            // Later sheets move down one position, so saved indices of sheets after this one
            // change.
            if (index < worksheets.size()) {
                worksheets.remove(index);
            }
        }

        /**
         * The copy is appended at the end of the list. An index that getWorksheet maps to null
         * ends in a NullPointerException here.
         */
        public Worksheet CopySheet(int index, String name) {
            Worksheet sheet = getWorksheet(index).copy();
            worksheets.add(sheet);
            sheet.name = name;
            return sheet;
        }

        // Добавление формата

        public CellFormat addStyle() {
            return addStyle(fontBase, fillBase, borderBase);
        }

        /**
         * Only references are copied, so the new style shares its Font, Fill, Border, NumberFormat
         * and Alignment objects with the source. Changing a property on one of them changes both
         * styles; assign a new object to change only one.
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
         * Appends a cell format whose id is the current size of cellFormats; the styles part
         * writes this list as cellXfs.
         */
        public CellFormat addStyle(Font font, Fill fill, Border border) {
            CellFormat format = new CellFormat(cellFormats.size(), font, fill, border);
            cellFormats.add(format);
            return format;
        }

        // Стандартные форматы

        public CellFormat getStyleHeader() {
            if (cellFormatHeader == null) {
                // The header, footer and subtitle styles all share the one cached bold font, so
                // editing cellFormatHeader.font also changes the others.
                cellFormatHeader = addStyle(getFontBold());
                cellFormatHeader.alignment = new Alignment(Alignment.VerticalAlignment.Center);
                cellFormatHeader.border = addBorder();
                cellFormatHeader.border.bottom.style = BorderSide.LineStyle.medium;
                cellFormatHeader.fill = addFill(new Color("#F8F8F8"));
            }
            return cellFormatHeader;
        }

        public CellFormat getStyleFooter() {
            if (cellFormatFooter == null) {
                cellFormatFooter = addStyle(getFontBold());
                cellFormatFooter.border = addBorder();
                cellFormatFooter.border.top.style = BorderSide.LineStyle.medium;
            }
            return cellFormatFooter;
        }

        public CellFormat getStyleGroup() {
            if (cellFormatGroup == null) {
                cellFormatGroup = addStyle();
                // This style gets its own font from addFont() instead of the shared bold one, so
                // setting italic here does not affect the header, footer or subtitle.
                cellFormatGroup.font = addFont();
                cellFormatGroup.font.bold = true;
                cellFormatGroup.font.italic = true;
                cellFormatGroup.fill = addFill("#d9e5fa");
            }
            return cellFormatGroup;
        }

        public CellFormat getStyleSubTitle() {
            if (cellFormatSubTitle == null) {
                cellFormatSubTitle = addStyle(getFontBold());
            }
            return cellFormatSubTitle;
        }

        // Добавление шрифта

        public Font addFont() {
            return addFont(fontBase);
        }

        /**
         * Field-by-field copy into a new entry whose id is its position in fonts. The source must
         * be non-null, since its fields are read.
         */
        public Font addFont(Font source) {
            Font font = new Font(fonts.size());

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
            if (fontBold == null) {
                fontBold = addFont();
                fontBold.bold = true;
            }
            return fontBold;
        }

        // Добавление заливки

        public Fill addFill() {
            return addFill(Fill.PatternType.solid);
        }

        public Fill addFill(Color color) {
            return addFill(new Fill.PatternFill(Fill.PatternType.solid, color));
        }

        public Fill addFill(String color) {
            return addFill(new Color(color));
        }

        public Fill addFill(Fill.PatternType type) {
            return addFill(new Fill.PatternFill(type));
        }

        public Fill addFill(Fill.PatternFill fill) {
            Fill format = new Fill(fills.size(), fill);
            fills.add(format);
            return format;
        }

        // Добавление границ

        public Border addBorder() {
            Border border = new Border(borders.size());
            borders.add(border);
            return border;
        }

        public NumberFormat addNumberFormat(String  format) {
            NumberFormat numberFormat = new NumberFormat(numberFormats.size(), format);
            numberFormats.add(numberFormat);
            return  numberFormat;
        }

        /**
         * Swallows every Throwable, including Errors, so closing never masks the result of saveTo.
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


    }

}
