package com.service.excelxlsx;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExcelXLSX {

    public static class Workbook {
        private List<Drawing> drawings;

        /**
         * Example number formats:
         * 0.00                 General Number
         * $0.00                Currency
         * yyyy/mm/dd;@         Date
         * 0.00%                Percentage
         * # ?/?                Fraction
         * 0.00E+00             Scientific
         * @                    Text
         */
        public static class NumberFormat {
            private int id;
            private String formatCode;

            public NumberFormat() {
            }

            public NumberFormat(int id) {
                this.id = id;
            }

            public NumberFormat(int index, String formatCode) {
                this.formatCode = formatCode;
                // Custom number format ids start at 164 because lower ids are reserved for
                // SpreadsheetML built-in formats; index 0 gives 164 and index 2 gives 166.
                id = 164 + index;
            }

            public void writeXml(Xml sw) {
                // Only formats with a format code are written; an id-only format refers to a
                // built-in one and emits nothing.
                if (formatCode != null)
                    sw.addPropertyTag("numFmt")
                            .addProperty("numFmtId", id)
                            .addProperty("formatCode", formatCode)
                            .closePropertyTag();
            }
        }

        private static class Relation {
            private String relId;
            private String type;
            private String target;
            private String targetMode;

            public Relation(int index) {
                // Index 3 gives "rId3".
                relId = "rId" + index;
            }

            public Relation(String relId, String type, String target, String targetMode) {
                this.relId = relId;
                this.type = type;
                this.target = target;
                this.targetMode = targetMode;
            }

            public void writeXml(Xml sw) {
                sw.addPropertyTag("Relationship").addProperty("Id", relId).addProperty("Type", type);
                // Target and TargetMode are omitted when null or empty.
                if (!isEmpty(target))
                    sw.addProperty("Target", target);
                if (!isEmpty(targetMode))
                    sw.addProperty("TargetMode", targetMode);
                sw.closePropertyTag();
            }

            /**
             * The copy keeps the same relId, so copied hyperlinks and drawingRelId still match it.
             */
            public Relation copy() {
                return new Relation(relId, type, target, targetMode);
            }
        }

        public static class Worksheet {
            private String drawingRelId;
            private List<Xml.Element> elements;
            private List<Hyperlink> hyperlinks;
            private List<MergeCell> mergeCells;
            private PageSetup pageSetup;
            private PrintOptions printOptions;
            private List<Relation> relations;
            private boolean visible = true;
            private List<Column> columns = new ArrayList<>();
            private List<Row> rows = new ArrayList<>();
            private SheetViews sheetViews = new SheetViews();
            private SheetFormatPr sheetFormatPr = new SheetFormatPr();
            private PageMargins pageMargins = new PageMargins();

            private int sheetId;
            public Workbook workbook;
            public String name;

            private String relId;

            private Relation addRelationHyperlink(Hyperlink hyper, String location) {
                Relation r = addRelation();
                r.type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";
                r.target = location;
                r.targetMode = "External";
                // The hyperlink refers to its external target only through this relation id.
                hyper.relId = r.relId;
                return r;
            }

            private Relation addRelation() {
                if (relations == null)
                    relations = new ArrayList<>();

                // Ids are 1-based and follow list size, so they stay unique only while relations
                // are only ever appended.
                Relation relation = new Relation(relations.size() + 1);
                relations.add(relation);
                return relation;
            }

            /**
             * Returns null when there are no relations or none has this id.
             */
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

            public Row writeTitle(String title) {
                Row row = addRow();
                // Scales the current height by 1.2, so 15 becomes 18.
                row.setHeight(row.getHeight() * 1.2f);
                Font font = workbook.addFont();
                font.bold = true;
                font.size = 14;
                // Each call adds a new bold 14pt font and a new style to the workbook.
                CellFormat styleTitle = workbook.addStyle(font);
                row.addCell(0, title).setStyle(styleTitle);
                return row;
            }

            public Row writeSubTitle(String subTitle) {
                Row row;
                // An empty or null subtitle gets a row with no cell and no style.
                if (subTitle == null || subTitle.isEmpty()) {
                    row = addRow(2);
                } else {
                    row = addRow(3);
                    row.setStyleCell(getStyleSubTitle());
                    row.addCell(0, subTitle);
                }
                return row;
            }

            public Row writeSubTitle(String subTitle, String info, int count) {
                Row row = writeSubTitle(subTitle);
                if (info != null && info.length() > 0) {

                    CellFormat style;
                    // A styled row gets a copy of its style for the info cell; an unstyled row has
                    // its index advanced and gets a fresh style.
                    if (row.getStyleCell() != null) {
                        style = addStyle(row.getStyleCell());
                    } else {
                        row.index++;
                        style = workbook.addStyle();
                    }

                    // The style gets a new italic font rather than changing the font it had.
                    style.font = workbook.addFont();
                    style.font.italic = true;
                    style.alignment = new Alignment(Alignment.HorizontalAlignment.Right);
                    // The info cell goes in column count, right aligned.
                    row.addCell(count, info).setStyle(style);
                }
                return row;
            }

            /**
             * Children are written in the order the SpreadsheetML worksheet schema requires:
             * sheetViews, sheetFormatPr, cols, sheetData, mergeCells, hyperlinks, printOptions,
             * pageMargins, pageSetup, drawing. Reordering them makes the file invalid.
             */
            public void writeXml(Xml sw) {
                sw.beginTag("worksheet").increaseSpaces()
                        .addPropertyLine("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main")
                        .addPropertyLine("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships")
                        .endTag()
                        .decreaseSpaces();

                if (elements != null) {
                    for (Xml.Element e : elements)
                        e.writeXml(sw);
                }

                sheetViews.writeXml(sw);
                sheetFormatPr.writeXml(sw);

                // cols is skipped when empty, so no empty cols element is written.
                if (columns.size() > 0) {
                    sw.openTag("cols");
                    for (Column column : columns) {
                        column.writeXml(sw);
                    }
                    sw.closeTag();
                }

                // sheetData is required by the schema, so it is written even with no rows.
                sw.openTag("sheetData");
                for (Row row : rows) {
                    row.writeXml(sw);
                }
                sw.closeTag();

                if (mergeCells != null && mergeCells.size() > 0) {
                    // count must equal the number of mergeCell children written below.
                    sw.beginTag("mergeCells").addProperty("count", mergeCells.size()).endTag();
                    for (MergeCell cell : mergeCells) {
                        cell.writeXml(sw);
                    }
                    sw.closeTag();
                }

                if (hyperlinks != null && hyperlinks.size() > 0) {
                    sw.openTag("hyperlinks");
                    for (Hyperlink hyperlink : hyperlinks) {
                        hyperlink.writeXml(sw);
                    }
                    sw.closeTag();
                }

                if (printOptions != null) {
                    printOptions.writeXml(sw);
                }

                pageMargins.writeXml(sw);

                if (pageSetup != null) {
                    pageSetup.writeXml(sw);
                }

                if (drawingRelId != null) {
                    // Points to the worksheet relation that targets the drawing part.
                    sw.addProperty("drawing", "r:id", drawingRelId);
                }

                sw.closeTag();
            }

            public Worksheet copy() {
                Worksheet worksheet = new Worksheet(workbook);
                worksheet.name = name;
                worksheet.visible = visible;


                // Rows are copied with the new worksheet as their owner.
                for (Row row : rows) {
                    worksheet.rows.add(row.copy(worksheet));
                }

                for (Column column : columns) {
                    worksheet.columns.add(column.copy());
                }

                if (mergeCells != null) {
                    worksheet.mergeCells = new ArrayList<>();
                    for (MergeCell mergeCell : mergeCells) {
                        worksheet.mergeCells.add(mergeCell.copy());
                    }
                }

                // A drawing copy is appended to the workbook with the next id, so 2 existing
                // drawings give id 3.
                if (hasDrawing()) {
                    worksheet.drawingRelId = drawingRelId;
                    Drawing drawing = getDrawing();
                    if (drawing != null) {
                        Drawing drawingCopy = drawing.copy();
                        drawingCopy.id = workbook.drawings.size() + 1;
                        workbook.drawings.add(drawingCopy);
                    }
                }

                if (relations != null) {
                    worksheet.relations = new ArrayList<>();
                    for (Relation relation : relations) {
                        Relation r = relation.copy();
                        // Only the drawing relation is retargeted, to a drawing file named after
                        // the copy's sheetId. Hyperlink relations keep their targets.
                        if (r.relId.equals(worksheet.drawingRelId)) {
                            r.target = "../drawings/drawing" + worksheet.sheetId + ".xml";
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

                // These are shared, not copied, so changing them on either sheet affects both.
                worksheet.elements = elements;
                worksheet.sheetFormatPr = sheetFormatPr;
                worksheet.sheetViews = sheetViews;
                worksheet.pageMargins = pageMargins;
                worksheet.pageSetup = pageSetup;
                worksheet.printOptions = printOptions;

                return worksheet;
            }
            private static class Hyperlink {
                private Ref ref;
                private String relId;

                public Hyperlink(int row, int column) {
                    ref = new Ref(row, column);
                }

                public Hyperlink(String relId, String ref) {
                    this(relId, new Ref(ref));
                }

                public Hyperlink(String relId, Ref ref) {
                    this.relId = relId;
                    this.ref = ref;
                }

                public void writeXml(Xml sw) {
                    sw.addPropertyTag("hyperlink")
                            .addProperty("r:id", relId)
                            .addProperty("ref", ref.toString())
                            .closePropertyTag();
                }

                public Hyperlink copy() {
                    // Keeps relId and copies the ref, so the link matches the copied relation with
                    // the same id.
                    return new Hyperlink(relId, ref.copy());
                }
            }

            public static class MergeCell {
                private Ref ref;

                public MergeCell(int row, int column, int rowCount, int columnCount) {
                    ref = new Ref(row, column, rowCount, columnCount);
                }

                public MergeCell(String start, String end) {
                    ref = new Ref(start, end);
                }

                public MergeCell(String ref) {
                    this.ref = new Ref(ref);
                }

                public MergeCell(Ref ref) {
                    this.ref = ref;
                }

                public void writeXml(Xml sw) {
                    sw.addProperty("mergeCell", "ref", ref.toString());
                }

                public MergeCell copy() {
                    return new MergeCell(ref.copy());
                }
            }

            public static class Column {
                private CellFormat style;

                /**
                 * -1 means unset, and writeXml omits that attribute. bestFit starts at 1 and is
                 * written unless reset to -1.
                 */
                private float width = -1f;
                private int customWidth = -1;
                private int bestFit = 1;
                public int hidden = -1;
                int outlineLevel = -1;
                int collapsed = -1;
                int showPhonetic = -1;
                private int index;
                int max;
                int min;

                public Column(int index) {
                    this.index = index;
                    // min and max are 1-based, while index is 0-based, so index 0 gives min = max
                    // = 1.
                    min = index + 1;
                    max = min;
                }

                public void setStyle(CellFormat style) {
                    this.style = style;
                }

                /**
                 * Adds to the current width. From the unset value -1, addWidth(10) gives 9.
                 */
                public void addWidth(float value) {
                    this.width += value;
                    this.customWidth = 1;
                }

                public float getWidth() {
                    return width;
                }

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
                    // The style is written by its id, so it must already have one.
                    if (style != null)
                        sw.addProperty("style", style.id);
                    if (outlineLevel != -1)
                        sw.addProperty("outlineLevel", outlineLevel);
                    if (collapsed != -1)
                        sw.addProperty("collapsed", collapsed);
                    // The showPhonetic field is written as the "phonetic" attribute.
                    if (showPhonetic != -1)
                        sw.addProperty("phonetic", showPhonetic);

                    sw.closePropertyTag();
                }

                /**
                 * Converts a 0-based column number to letters in bijective base 26: 0 gives "A",
                 * 25 gives "Z", 26 gives "AA", 701 gives "ZZ" and 702 gives "AAA". Expects a
                 * non-negative number.
                 */
                public static String GetColumnName(int colNumber) {
                    StringBuilder ret = new StringBuilder();
                    do {
                        ret.insert(0, (char) ((colNumber % 26) + 65));
                        // The -1 is needed because there is no zero digit; it makes 26 give "AA"
                        // instead of "BA".
                        colNumber = (colNumber / 26) - 1;
                    } while (colNumber >= 0);
                    return ret.toString();
                }

                /**
                 * Returns the 0-based column of a reference such as "B3", which gives 1. "AA10"
                 * gives 26. Digits are ignored wherever they appear, and any other character is
                 * counted as a letter.
                 */
                public static int GetColumnIndex(String reference) {
                    int i = 0;
                    int col = 0;
                    // Uppercasing with Locale.ROOT accepts lowercase letters regardless of the
                    // default locale.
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
                                // A '$' is accepted only as the first character. "$C5" works, but
                                // "$C$5" throws.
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
                    // Converts the 1-based result to 0-based. An empty reference returns -1.
                    return --col;
                }

                private Column copy() {
                    // The style is shared with the original column, not copied.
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
        }
    }
}
