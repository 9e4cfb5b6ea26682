package com.service.excelxlsx;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExcelXLSX {

    /**
     * Holds the styles read from the workbook. Each list keeps entries in document order, so list
     * position and id agree for entries added by the add...Id methods.
     */
    public static class Workbook {
        /**
         * A null namespace makes parser.require check only the event type and the element name, so
         * prefixed and unprefixed style elements are both accepted.
         */
        private static final String ns = null;
        private final List<Fill> fills = new ArrayList<>();
        private final List<Border> borders = new ArrayList<>();
        /**
         * Kept apart from cellFormats although both hold CellFormat, because xfId references look
         * only here.
         */
        private final List<CellFormat> formattingRecords = new ArrayList<>();
        /**
         * Looked up by the "s" attribute of cells through readStyleId.
         */
        private final java.util.List<CellFormat> cellFormats = new ArrayList<>();
        private final List<CellStyle> cellStyles = new ArrayList<>();
        private final List<Format> formats = new ArrayList<>();
        private Colors colors;
        private TableStyles tableStyles;

        public static class NumberFormat {
            private int id;
            private String formatCode;

            /**
             * Leaves formatCode null, so writeXml emits nothing for this format.
             */
            public NumberFormat() {
            }

            /**
             * Also leaves formatCode null, so this id alone is never written out.
             */
            public NumberFormat(int id) {
                this.id = id;
            }

            /**
             * The given id is relative to the first custom slot. Passing 0 yields numFmtId 164,
             * and passing 3 yields 167.
             */
            public NumberFormat(final int id, final String formatCode) {
                this.formatCode = formatCode;
                // custom number format ids follow the built-in ones
                this.id = id + 164;
            }

            public void writeXml(Xml xml) {
                if (formatCode != null) {
                    xml.addPropertyTag("numFmt")
                            .addProperty("numFmtId", id)
                            .addProperty("formatCode", formatCode)
                            .closePropertyTag();
                }
            }
        }

        public static class Protection {
            /**
             * -1 marks an attribute that was not set. Only values other than -1 are written.
             */
            public int hidden = -1;
            public int locked = -1;

            public void writeXml(Xml xml) {
                // The protection element is written even when both values are -1, in which case it
                // has no attributes.
                xml.addPropertyTag("protection");
                if (hidden != -1) xml.addProperty("hidden", hidden);
                if (locked != -1) xml.addProperty("locked", locked);
                xml.closePropertyTag();
            }
        }

        /**
         * A differential format. Each part is optional, and a null part is left out of the output.
         */
        public static class Format {
            private int id;

            public Font font;
            public Fill fill;
            public Border border;
            public NumberFormat numberFormat;
            public Alignment alignment;
            public Protection protection;

            public Format(final int id) {
                this.id = id;
            }

            /**
             * Only the parts that were set are emitted, each by its own writer, inside one dxf
             * element.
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

        private void readFills(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);
            // Ids are positional. The first fill is 0, the second 1, and so on. Skipped non-fill
            // children do not advance the counter, so the third fill element gets id 2 whatever
            // sits between them.
            int id = 0;

            // Each child reader or skip() consumes its whole element. That makes the next END_TAG
            // seen here the one closing this element. Any new reader must keep that rule or the
            // loop ends early.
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

        /**
         * Builds and registers the next Fill, then fills it in from the element. The id is the
         * running count of fill elements seen so far.
         */
        private Fill readFill(final XmlPullParser parser, final String key, final int id) throws XmlPullParserException, IOException {
            return readFill(parser, key, addFillId(id));
        }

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

            // Falls back to the field's initial value when the attribute is absent.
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

        private Fill.GradientFill readGradientFill(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            final Fill.GradientFill gradientFill = new Fill.GradientFill();
            // Each attribute falls back to the field's own initial value, so an absent attribute
            // leaves that value untouched.
            gradientFill.top = getAttributeValue(parser, "top", gradientFill.top);
            gradientFill.bottom = getAttributeValue(parser, "bottom", gradientFill.bottom);
            gradientFill.left = getAttributeValue(parser, "left", gradientFill.left);
            gradientFill.right = getAttributeValue(parser, "right", gradientFill.right);
            gradientFill.degree = getAttributeValue(parser, "degree", gradientFill.degree);
            // Unlike the other attributes, type falls back to the empty string rather than the
            // field's initial value.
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

        /**
         * The position attribute is read before descending into the color child.
         */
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
         * The Fill is added to fills before its children are parsed, so its position in the list
         * equals its id, and it stays listed even if parsing it throws.
         */
        private Fill addFillId(final int id) {
            Fill fill = new Fill(id);
            fills.add(fill);
            return fill;
        }

        /**
         * A missing attribute yields null. An id that no parsed fill carries yields a fresh Fill
         * that is not added to fills, so later changes to it never reach the list. Fills therefore
         * have to be read before any xf that points at them.
         */
        private Fill readFillId(final XmlPullParser parser, final String key) {
            final int id = getAttributeValue(parser, key, -1);
            if (id == -1) return null;
            for (Fill fill : fills) {
                if (fill.id == id) return fill;
            }
            return new Fill(id);
        }

        /**
         * Same positional id scheme as readFills, applied to border elements.
         */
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
         * The border's own attributes come first, while the parser is on the START_TAG. Sides not
         * present in the file stay as they were.
         */
        private Border readBorder(final XmlPullParser parser, final String key, final Border border) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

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

        private BorderSide readBorderSide(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            // The side takes the element name, such as "left" or "diagonal", so one class serves
            // every side. A missing style becomes the empty string.
            final BorderSide borderSide = new BorderSide(key);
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

        /**
         * Same lookup rules as readFillId. A missing attribute gives null, and an unknown id gives
         * an unlisted Border.
         */
        private Border readBorderId(final XmlPullParser parser, final String key) {
            final int id = getAttributeValue(parser, key, -1);
            if (id == -1) return null;
            for (Border border : borders) {
                if (border.id == id) return border;
            }
            return new Border(id);
        }

        private Alignment readAlignment(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            final Alignment alignment = new Alignment();
            alignment.horizontal = readAlignmentHorizontal(parser, "horizontal");
            alignment.vertical = readAlignmentVertical(parser, "vertical");
            alignment.readingOrder = readReadingOrder(parser, "readingOrder");
            alignment.indent = getAttributeValue(parser, "indent", alignment.indent);
            alignment.relativeIndent = getAttributeValue(parser, "relativeIndent", alignment.relativeIndent);
            alignment.shrinkToFit = getAttributeValue(parser, "shrinkToFit", alignment.shrinkToFit);
            alignment.wrapText = getAttributeValue(parser, "wrapText", alignment.wrapText);
            alignment.textRotation = getAttributeValue(parser, "textRotation", alignment.textRotation);
            alignment.justifyLastLine = getAttributeValue(parser, "justifyLastLine", alignment.justifyLastLine);

            // Alignment carries only attributes. nextTag() moves to its END_TAG so the caller's
            // loop resumes at the next sibling.
            parser.nextTag();

            return alignment;
        }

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
                    // Covers both an absent attribute and any value not listed above.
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
                    // Covers both an absent attribute and any value not listed above.
                    return Alignment.VerticalAlignment.Automatic;
            }
        }

        /**
         * The integer attribute is matched against enum ordinals. Reordering the ReadingOrder
         * constants changes how files are read. A missing or unmatched value gives null.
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
         * Each xf is registered through addCellFormatId before its attributes are read, so its id
         * equals its position among xf elements.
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
         * Shared by both xf lists. The caller decides which list the CellFormat belongs to, and
         * this method only populates it.
         */
        private void readCellFormat(final XmlPullParser parser, final String key, final CellFormat format) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            // Attributes are read while the parser still sits on the START_TAG, because once
            // next() moves on they are no longer available.
            format.font = readFontId(parser, "fontId");
            format.fill = readFillId(parser, "fillId");
            format.border = readBorderId(parser, "borderId");
            format.numberFormat = readNumberFormatId(parser, "numFmtId");
            // xfId is resolved against formattingRecords, not cellFormats. The formatting records
            // must already be read for the link to hit a listed record. Otherwise an unlisted
            // placeholder is returned.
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
         * The "s" attribute is an index into cellFormats. No attribute gives null, and an unknown
         * index gives a CellFormat that is not in the list.
         */
        private CellFormat readStyleId(XmlPullParser parser) {
            final int id = getAttributeValue(parser, "s", -1);
            if (id == -1) return null;
            for (CellFormat style : cellFormats) {
                if (style.id == id) return style;
            }
            return new CellFormat(id);
        }

        /**
         * Protection has only attributes. nextTag() moves to its END_TAG so the caller continues
         * with the next sibling.
         */
        private Protection readProtection(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            final Protection protection = new Protection();
            protection.hidden = getAttributeValue(parser, "hidden", protection.hidden);
            protection.locked = getAttributeValue(parser, "locked", protection.locked);

            parser.nextTag();

            return protection;
        }

        /**
         * Same positional id scheme as readFills. Each dxf gets the count of dxf elements before
         * it.
         */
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

        private void readFormat(final XmlPullParser parser, final String key, final Format format) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                switch (name) {
                    case "font":
                        // Differential formats hold their own font, fill and border with id -1.
                        // They are never added to the workbook lists, so they cannot collide with
                        // indexed entries.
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

        /**
         * Same lookup rules as readFillId, applied to formats.
         */
        private Format readFormatId(XmlPullParser parser, String key) throws IOException, XmlPullParserException {
            final int id = getAttributeValue(parser, key, -1);
            if (id == -1) return null;
            for (Format format : formats) {
                if (format.id == id) return format;
            }
            return new Format(id);
        }

        /**
         * Fills formattingRecords using the same reader as cell formats. Ids start again at 0 for
         * this list.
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

        /**
         * Same lookup rules as readFillId, applied to formattingRecords.
         */
        private CellFormat readFormattingRecordId(final XmlPullParser parser, final String key) {
            final int id = getAttributeValue(parser, key, -1);
            if (id == -1) return null;
            for (CellFormat format : formattingRecords) {
                if (format.id == id) return format;
            }
            return new CellFormat(id);
        }

        /**
         * Cell styles get no id and are not looked up here. They are only appended in document
         * order.
         */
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

        private void readCellStyle(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            final CellStyle style = new CellStyle();
            // The style is added before its attributes are read, so a failure while reading still
            // leaves it in the list.
            cellStyles.add(style);
            style.builtinId = getAttributeValue(parser, "builtinId", style.builtinId);
            style.customBuiltin = getAttributeValue(parser, "customBuiltin", style.customBuiltin);
            style.hidden = getAttributeValue(parser, "hidden", style.hidden);
            style.iLevel = getAttributeValue(parser, "iLevel", style.iLevel);
            style.name = getAttributeValue(parser, "name", style.name);
            // xfId is kept as a raw value and not resolved to a CellFormat.
            style.xfId = getAttributeValue(parser, "xfId", style.xfId);

            // Moves past the end of the element, which is expected to have no children.
            parser.nextTag();
        }

        private void readColors(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            // Each call replaces any earlier Colors object, so only the last colors element read
            // is kept.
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

            // An rgbColor without an rgb attribute reads as the empty string and is dropped, so it
            // takes no slot in colors.
            final String rgb = getAttributeValue(parser, "rgb", "");

            if (!rgb.equals("")) {
                colors.add(rgb);
            }

            // Moves to the END_TAG of the empty rgbColor element.
            parser.nextTag();
        }

        private void readColorsMruColors(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, key);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = parser.getName();

                if (name.equals("mruColors")) {
                    readColorsMruColor(parser, name);
                } else {
                    skip(parser);
                }
            }
        }

        private void readColorsMruColor(final XmlPullParser parser, final String key) throws XmlPullParserException, IOException {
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

            // Replaced on every call, as with colors. The two default names fall back to the
            // fields' initial values.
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
    }

}
