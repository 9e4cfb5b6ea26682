package com.service.excelxlsx;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExcelXLSX {
    public static class Workbook {

        public static class Text {
            public boolean preserve = false;
            private String value;

            public Text() {

            }

            public Text(String value) {
                this.value = value;
            }

            /**
             * Two null values count as equal.
             */
            public boolean equal(String value) {
                return this.value == null ? value == null : this.value.equals(value);
            }


            /**
             * Writes nothing for a null or empty value. With preserve set, xml:space="preserve"
             * tells readers to keep leading and trailing spaces.
             */
            public void writeXml(Xml xml) {

                if (value != null && value.length() > 0) {
                    if (preserve)
                        xml.addTag("t", "xml:space", "preserve", value);
                    else
                        xml.addValue("t", value);
                }

            }

            public String getText() {
                return value;
            }
        }
        public static class PhoneticRun {
            private int eb;
            private int sb;
            private Text text;

            public void writeXml(Xml xml) {
                xml.openTag("rPh");
                xml.addProperty("eb", this.eb);
                xml.addProperty("sb", this.sb);
                xml.closeTag();
                if (text != null)
                    text.writeXml(xml);
                xml.closeTag();
            }

            public String getText() {
                if (text == null)
                    return null;
                return text.getText();
            }
        }
        public static class PhoneticProperties {
            public String alignment;
            public Font font;
            public String type;

            /**
             * fontId is written only when a font is set, and each attribute is omitted when null.
             */
            public void writeXml(Xml xml) {
                //<phoneticPr fontId="1" type="noConversion"/>
                xml.addPropertyTag("phoneticPr");
                if (font != null)
                    xml.addProperty("fontId", font.id);
                if (alignment != null)
                    xml.addProperty("alignment", alignment);
                if (type != null)
                    xml.addProperty("type", type);
                xml.closePropertyTag();
            }
        }
        /**
         * SpreadsheetML page margins are given in inches.
         */
        private static class PageMargins {
            private float header = 0.3f;
            private float footer = 0.3f;
            private float top = 0.75f;
            private float bottom = 0.75f;
            private float left = .7f;
            private float right = .7f;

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

        private List<Media> medias;
        private final List<Worksheet> worksheets = new ArrayList<>();

        private static class Relation {

            private String relId;
            private String type;
            private String target;
            private String targetMode;

            /**
             * Builds the id as "rId" plus the number. Example: 1 gives "rId1".
             */
            public Relation(int id) {
                this.relId = "rId" + id;
            }

            public Relation(String id, String type, String target, String targetMode) {
                this.relId = id;
                this.type = type;
                this.target = target;
                this.targetMode = targetMode;
            }

            /**
             * Target and TargetMode are left out when empty.
             */
            public void writeXml(Xml xml) {
                xml.addPropertyTag("Relationship")
                        .addProperty("Id", this.relId)
                        .addProperty("Type", this.type);
                if (!isEmpty(target))
                    xml.addProperty("Target", this.target);
                if (!isEmpty(targetMode))
                    xml.addProperty("TargetMode", this.targetMode);
                xml.closePropertyTag();
            }

            public Relation copy() {
                return new Relation(this.relId, this.type, this.target, this.targetMode);
            }
        }
        public static class ComparatorRow implements Comparator<Worksheet.Row> {
            @Override
            public int compare(Worksheet.Row p1, Worksheet.Row p2) {
                // Integer.compare avoids the overflow that subtracting two indices could produce.
                return Integer.compare(p1.index, p2.index);
            }
        }
        private Media addImage(File file) {
            Media media = addMedia();
            media.name = "image" + media.id + ".png";
            media.file = file;
            return media;
        }
        private Media addImage(Bitmap bitmap) {
            Media media = addMedia();
            media.name = "image" + media.id + ".png";
            media.bitmap = bitmap;
            return media;
        }
        /**
         * Media ids start at 1 and follow list size. Callers build the file name from the id, for
         * example "image1.png".
         */
        private Media addMedia() {
            if (this.medias == null)
                this.medias = new ArrayList<>();
            Media media = new Media(this.medias.size() + 1);
            medias.add(media);
            return media;
        }

        private static void handleException(final Exception e) {

        }

        static class Drawing {

            private List<Xml.Element> elements;

            private List<Relation> relations;

            private List<CellAnchor> cellAnchors = new ArrayList<>();

            private int id;
            public Drawing(int id) {
                this.relations = new ArrayList<>();
                this.id=id;
            }
            /**
             * Each image gets its own relation, numbered from the current relation count. Example:
             * the third image gets "rId3". The anchor stores that id so its blip can reference the
             * media file under ../media/.
             */
            private CellAnchor addCellAnchor(int fromCol, int fromRow, int toCol, int toRow, String mediaName) {
                Relation relation = new ExcelXLSX.Workbook.Relation(this.relations.size() + 1);
                relation.type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
                relation.target = "../media/" + mediaName;
                this.relations.add(relation);

                CellAnchor anchor = new CellAnchor(fromCol, fromRow, toCol, toRow, mediaName, relation.relId);
                this.cellAnchors.add(anchor);
                return anchor;
            }

            /**
             * Only the first stored element is used. Its attributes replace the default namespace
             * declarations on the root tag, and its children are written before the anchors added
             * in code.
             */
            public void writeXml(Xml xml) {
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
             * Deep copy that gives the new drawing its own relations, anchors and elements, so
             * changing one drawing does not affect the other.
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

            static class CellAnchor {

                private int fromCol;
                private int fromRow;

                private int toCol;
                private int toRow;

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

                /**
                 * Reversed ranges are clamped to the start cell before writing. The clamp changes
                 * the fields, so it persists into copies made afterwards.
                 */
                public void writeXml(Xml xml) {
                    xml.beginTag("xdr:twoCellAnchor")
                            .addProperty("editAs", "twoCell")
                            .endTag();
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
                    // The anchor end is written one past toCol and toRow with zero offsets, so the
                    // picture covers the last cell fully. Example: from (1,2) to (1,2) is written
                    // as from (1,2) to (2,3), exactly one cell.
                    xml.openTag("xdr:to")
                            .addValue("xdr:col", toCol + 1)
                            .addValue("xdr:colOff", 0)
                            .addValue("xdr:row", toRow + 1)
                            .addValue("xdr:rowOff", 0)
                            .closeTag();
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
                    xml.addPropertyTag("xdr:clientData")
                            .addProperty("LocksWithSheet", locksWithSheet)
                            .addProperty("fPrintsWithSheet", 1)
                            .closePropertyTag();

                    xml.closeTag();
                }

                /**
                 * locksWithSheet is copied separately because the constructor does not take it.
                 */
                private CellAnchor copy() {
                    CellAnchor cellAnchor = new CellAnchor(this.fromCol, this.fromRow, this.toCol, this.toRow, this.mediaName, this.relId);
                    cellAnchor.locksWithSheet = this.locksWithSheet;
                    return cellAnchor;
                }

            }
        }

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
             * Picks the first source that is set: bitmap, then file, then content, which may be
             * null. The bitmap is recycled after compressing, so it must not be drawn or encoded
             * again afterwards. Names from addImage always end in ".png", so those bitmaps are
             * written as PNG.
             */
            public byte[] toBytes() throws IOException {
                BufferedInputStream bos = null;
                DataInputStream dis = null;
                ByteArrayOutputStream os = null;
                if (bitmap != null) {
                    try {
                        os = new ByteArrayOutputStream();
                        if (name.endsWith(".jpg"))
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        else
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        bitmap.recycle();
                        return os.toByteArray();
                    } finally {
                        closeQuietly(os);
                    }

                } else if (file != null) {
                    byte[] bytes;
                    try {

                        // The buffer is sized from the file length read before opening. If the
                        // file is shorter when read, readFully throws EOFException. Lengths beyond
                        // the int range do not fit this cast.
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

        public static class SharedStrings {

            private final String xmlns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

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
             * The value is escaped before comparing, so stored items hold the escaped form, and a
             * later lookup must pass the raw value to match. countStrings grows on every call,
             * repeats included, which is what separates "count" from "uniqueCount". The lookup is
             * a linear scan. A new item gets the current size as its id, so ids follow list
             * position starting at 0.
             */
            private int getSharedStringId(String value) {
                value = getEscapedString(value);
                this.countStrings++;
                for (Item item : this.items) {
                    if (item.text != null && item.text.equal(value)) {
                        return item.id;
                    }
                }
                Item item = new Item(getSize(), value);
                this.add(item);
                return item.id;
            }

            /**
             * Fast path for the usual case where an item's id equals its list position. Items
             * added through add() with other ids fall back to a full scan. Returns null when no
             * item has the id.
             */
            private String getSharedStringValue(int id) {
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
             * count is the number of lookups made, and uniqueCount is the number of distinct items
             * stored.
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

            private  static class Item {

                private PhoneticProperties phoneticProperties;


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
                 * Child order is runs, phonetic runs, plain text, then phonetic properties.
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
                    if (text != null) {
                        text.writeXml(xml);
                    }

                    if (phoneticProperties != null)
                        phoneticProperties.writeXml(xml);
                    xml.closeTag();
                }
                /**
                 * Rich-text runs take precedence over plain text when both are present.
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

        public static class Worksheet {

            public Workbook workbook;
            public String name;
            private boolean visible = true;

            private int sheetId;
            private String relId;

            private PrintOptions printOptions;
            private PageMargins pageMargins;
            private PageSetup pageSetup;

            private SheetFormatPr sheetFormatPr;
            private SheetViews.SheetView sheetView;
            private SheetViews sheetViews;

            private List<Row> rows;
            public int lastRowAddedIndex;
            private List<Column> columns;
            private List<MergeCell> mergeCells;
            private List<Hyperlink> hyperlinks;

            private List<Relation> relations;

            private List<Xml.Element> elements;

            private String drawingRelId;
            public Worksheet(final Workbook workbook, final int sheetId) {
                this.sheetViews = new SheetViews();
                this.sheetFormatPr = new SheetFormatPr();

                this.pageMargins = new PageMargins();

                this.rows = new ArrayList<>();
                this.columns = new ArrayList<>();

                this.workbook = workbook;
                this.sheetId = sheetId;
                this.name = "Sheet" + sheetId;
                // The relation id is offset by two from the sheet id. Example: sheet 1 gets "rId3"
                // and sheet 2 gets "rId4".
                this.relId = "rId" + (sheetId + 2);
                this.sheetFormatPr.defaultRowHeight = 15f;
                this.sheetView = new SheetViews.SheetView();
                this.sheetView.workbookViewId = 0;
                this.sheetView.showRowColHeaders = 1;
                this.sheetView.showGridLines = 1;
                this.sheetViews.sheetViews.add(this.sheetView);
            }
            /**
             * The sheet id is one more than the current sheet count, so the first sheet is 1. This
             * constructor does not add the sheet to worksheets, so ids repeat unless each sheet is
             * added before the next is built.
             */
            public Worksheet(Workbook workbook) {
                this(workbook, workbook.worksheets.size() + 1);
            }

            private String getState() {
                return this.visible ? "visible" : "hidden";
            }

            public void setOrientation(PageSetup.Orientation orientation) {
                if (this.pageSetup == null)
                    this.pageSetup = new PageSetup();
                this.pageSetup.orientation = orientation;
            }
            public int getSheetId() {
                return sheetId;
            }


            /**
             * Freezes the columns left of col. The top-left cell of the scrollable pane is column
             * col on row 1, and xSplit holds the frozen column count.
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
             * The new column's min is the current column count.
             */
            public Column addColumn(float width) {
                return addColumn(this.columns.size(), width);
            }

            public Column addColumn(int min) {
                return addColumn(min, -1f);
            }

            public Column addColumn(int min, float width) {

                Column column = new Column(min);
                column.width = width;
                column.customWidth = 1;
                this.columns.add(column);
                return column;
            }
            public Column addColumnIfNotExist(int min, float width) {
                Column column = Column(min);
                if (column != null) {
                    column.width = width;
                    column.customWidth = 1;
                } else {
                    addColumn(min, width);
                }
                return column;

            }
            public Column Column(int min) {
                for (Column column : this.columns) {
                    if (column.index == min)
                        return column;
                }
                return null;
            }
            public Row addRow() {
                return addRow(this.rows.size() + 1);
            }

            /**
             * Keeps rows sorted by index without a full sort. When the new index is not above the
             * last row's index, the loop walks back to the last row whose index is smaller and
             * inserts just after it. So a duplicate index lands before the existing rows with that
             * index. Example: indices [1,3,5] plus 3 gives i=0, insertion at position 1, and
             * [1,3(new),3,5]. Every call, including those made by getRow, records rowIndex in
             * lastRowAddedIndex.
             */
            public Row addRow(int rowIndex) {
                this.lastRowAddedIndex=rowIndex;
                Row row = new Row(this, rowIndex);
                if(this.rows.size()!=0 &&this.rows.get(this.rows.size() - 1).index >= rowIndex){
                    int i;
                    for (i = this.rows.size() - 2; i >= 0 && this.rows.get(i).index >= rowIndex; i--);
                    this.rows.add(i + 1,row);
                }else {
                    this.rows.add(row);
                }

                return row;
            }

            /**
             * List.sort exists only from API 24 (N), hence the fallback. Both sorts are stable, so
             * rows with equal index keep their relative order.
             */
            public void orderRowIndex() {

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
             * Linear search by one-based row index. A missing row is created in sorted position.
             * The finally block then puts lastRowAddedIndex back, so rows created implicitly by
             * setText or setNumber do not move it. It is restored even when addRow throws.
             */
            public Row getRow(int rowIndex) {
                for (Row row : this.rows) {
                    if (row.index == rowIndex)
                        return row;
                }
                int lastSavedIndex = this.lastRowAddedIndex;
                try {
                    return this.addRow(rowIndex);
                } finally {
                    this.lastRowAddedIndex = lastSavedIndex;
                }
            }
            /**
             * Takes a zero-based row and converts it to the one-based index used by rows. Example:
             * row 0 writes to row index 1. The *Fixed variants take the index as is.
             */
            public void setText(int column, int row, String value) {
                this.setTextFixed(column, row + 1, value);
            }
            public void setTextFixed(int column, int row, String value) {
                Row rowObj = this.getRow(row);
                rowObj.setCell(column, value);
            }

            /**
             * Zero-based row, as in setText.
             */
            public void setNumber(int column, int row, int value) {
                this.setNumberFixed(column, row + 1, value);
            }

            public void setNumberFixed(int column, int row, int value) {
                Row rowObj = this.getRow(row);
                rowObj.setCell(column, value);
            }

            /**
             * Zero-based row, as in setText.
             */
            public void setNumber(int column, int row, float value) {
                this.setNumberFixed(column, row + 1, value);
            }

            public void setNumberFixed(int column, int row, float value) {
                Row rowObj = this.getRow(row);
                rowObj.setCell(column, value);
            }

            /**
             * Adds to the current default row height rather than replacing it.
             */
            public void addHeight(float height) {
                this.sheetFormatPr.defaultRowHeight += height;
            }

            public float getDefaultHeight() {
                return this.sheetFormatPr.defaultRowHeight;
            }

            public String getCellRef(int col, int row) {
                return new Ref(col, row) + "";
            }

            public String getCellRef(String col, int row) {
                return new Ref(col, row) + "";
            }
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
            public void addImage(int fromCol, int fromRow, int toCol, int toRow, File image) {
                Drawing drawing = this.getDrawing();
                if (drawing != null) {
                    Media media=workbook.addImage(image);
                    drawing.addCellAnchor(fromCol, fromRow, toCol, toRow, media.name);
                }
            }

            /**
             * A null bitmap returns before getDrawing, so no empty drawing or relation is created
             * for it.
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
             * Reuses the sheet's drawing by reading its number back out of the relation target, so
             * this depends on the path pattern written in addRelationDrawing. Returns null when
             * the relation is missing or the number cannot be read, and both addImage overloads
             * then add nothing. Otherwise the first call creates the workbook drawing and one
             * relation for it, and later calls reuse them.
             */
            private Drawing getDrawing() {
                Drawing drawing = null;
                if (this.hasDrawing()) {
                    Relation relation = getRelation(this.drawingRelId);

                    if (relation != null) {
                        int index = getIndex(relation.target,"../drawings/drawing",".xml");
                        if (index >= 0)
                            return this.workbook.getDrawing(index);
                    }
                } else {
                    drawing =this.workbook.addDrawing();
                    this.drawingRelId = this.addRelationDrawing(drawing).relId;
                }
                return drawing;
            }
            private boolean hasDrawing() {
                return this.drawingRelId != null;
            }
            private Relation addRelationDrawing(Drawing drawing) {
                Relation relation = this.addRelation();
                relation.type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
                // This path is parsed back by getDrawing with the same prefix and suffix, so both
                // must change together. Example: drawing id 2 gives "../drawings/drawing2.xml".
                relation.target = "../drawings/drawing" + drawing.id + ".xml";
                return relation;
            }
        }
    }
}
