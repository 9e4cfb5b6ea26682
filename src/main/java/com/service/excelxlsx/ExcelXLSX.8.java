package com.service.excelxlsx;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExcelXLSX {

    public static class Workbook {
        private SharedStrings sharedStrings;
        /**
         * Created on the first numeric read in Row.getValue and then shared by all rows.
         */
        private DecimalFormat decimalFormatDouble = null;

        public static class Worksheet {
            public Workbook workbook;
            private SheetFormatPr sheetFormatPr = new SheetFormatPr();
            public static class Row {
                private final Worksheet worksheet;
                public int index;
                private final List<Cell> cells = new ArrayList<>();
                /**
                 * For these int fields -1 means unset, and writeXml omits them.
                 */
                int customFormat = -1;
                public int hidden = -1;
                int outlineLevel = -1;
                int collapsed = -1;
                private float height = -1;
                private int customHeight = -1;
                int showPhonetic = -1;
                String spans;
                int thickBottom = -1;
                int thickTop = -1;

                private CellFormat styleRow;
                private CellFormat styleCell;

                public Row(Worksheet worksheet, int index){
                    this.worksheet = worksheet;
                    this.index = index;
                }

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

                public Cell addCell(int columnIndex, String value){
                    Cell cell = addCell(columnIndex);
                    cell.setValue(value);
                    return cell;
                }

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
                 * Sums one column from rowIndex1 to rowIndex2 into a cell of that same column; the
                 * rows are used in the order given.
                 */
                public Cell addCellFormulaSum(int columnIndex, int rowIndex1, int rowIndex2){
                    return addCellFormula(columnIndex, new Ref(columnIndex,rowIndex1,columnIndex,rowIndex2).toFormulaSum());
                }

                public Cell addCellFormulaSum(int columnIndex, int colIndex1, int rowIndex1, int colIndex2, int rowIndex2){
                    return addCellFormula(columnIndex, new Ref(colIndex1,rowIndex1,colIndex2,rowIndex2).toFormulaSum());
                }

                /**
                 * Always creates a new cell, even when the column already has one; setCell reuses
                 * an existing cell instead. The row's default cell style is applied when one is
                 * set.
                 */
                public Cell addCell(int colIndex){
                    Cell cell = new Cell(worksheet, colIndex, index);
                    if(styleCell != null) cell.setStyle(styleCell);

                    // keep cells ordered by column index
                    int cellCount = cells.size();
                    // Only a column at or below the last one needs a search; larger columns are
                    // appended, so filling a row left to right never scans.
                    if(cellCount != 0 && cells.get(cellCount - 1).colIndex >= colIndex) {
                        // The search starts one before the last cell, since the last is already
                        // known to be at or past the new column, and walks left to the first
                        // smaller column. A duplicate column lands before the existing cells of
                        // that column: with columns 1,3,5, adding 3 gives 1,3(new),3,5.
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
                 * Linear scan returning the first match; after addCell adds a duplicate column,
                 * that first match is the newest cell.
                 */
                private Cell getCell(int columnIndex){
                    for (Cell cell : cells){
                        if(cell.colIndex == columnIndex) return cell;
                    }
                    return null;
                }

                /**
                 * A column without a cell reports Number, the same type a fresh cell starts with.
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

                /**
                 * The column must already hold a cell, since getCell returns null for an empty
                 * column.
                 */
                public CellFormat getStyleCell(int colIndex){
                    return getCell(colIndex).getStyle();
                }

                public void setStyleRow(CellFormat styleRow){
                    this.styleRow = styleRow;
                }

                public CellFormat getStyleRow(){
                    return styleRow;
                }

                public void setHeight(float height){
                    this.height = height;
                    customHeight = 1;
                }

                /**
                 * The amount is added to the sheet default, not to the current height: with a
                 * default of 15, addHeight(5) sets 20 however often it is called.
                 */
                public void addHeight(float height){
                    setHeight(worksheet.sheetFormatPr.defaultRowHeight + height);
                }

                /**
                 * -1 marks no explicit height; the sheet default applies then.
                 */
                public float getHeight() {
                    if (height != -1) return height;
                    return worksheet.sheetFormatPr.defaultRowHeight;
                }

                /**
                 * Missing cells and null values return defaultValue; text set as an empty string
                 * counts as missing.
                 */
                public String getValue(int colIndex, String defaultValue) {
                    Cell cell = getCell(colIndex);

                    if (cell == null || cell.value==null) return defaultValue;

                    switch (cell.valueType) {
                        case SharedString:
                            return worksheet.workbook.sharedStrings.getSharedStringValue((int) cell.value);

                        case Number:
                            if (cell.value instanceof Integer) return String.valueOf(cell.value);
                            // One formatter is built lazily and reused by every row of the
                            // workbook. Pattern "#" with at most four fraction digits and no
                            // grouping turns 1234.56789 into "1234.5679" and 2.0 into "2".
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
                    // Reached for types without a case above, such as Error, whose value is
                    // expected to be a String.
                    return (String) cell.value;
                }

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
                            // Doubles are truncated toward zero by the cast: 2.9 gives 2 and -2.9
                            // gives -2.
                            return (int)(double)cell.value;
                        case StringX:
                            value = (String) cell.value;
                            break;
                        case Date:
                            // Dates return epoch milliseconds narrowed to int, keeping only the
                            // low 32 bits of the count.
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
                            // Only whole-number text parses; "12.5", blank text and any other
                            // parse failure fall back to defaultValue.
                            return Integer.parseInt(value);
                        }
                        catch (Throwable ignored){}
                    }
                    return defaultValue;
                }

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
                            // Dates return epoch milliseconds.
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
                        // Text is parsed as a float and then widened, so "0.1" comes back as
                        // 0.10000000149011612, not 0.1.
                        return Float.parseFloat(value);
                    }
                    catch (Throwable ignored){}
                    return defaultValue;
                }

                public Date getValueDate(int colIndex) {
                    Cell cell = getCell(colIndex);

                    // Missing cells, null values and non-Date types all return the epoch, never
                    // null.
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

                public void writeXml(Xml xml) {
                    xml.beginTag("row")
                            .addProperty("r", index);
                    // Attributes still at -1 or null are unset and left out of the element.
                    if (hidden != -1) xml.addProperty("hidden", hidden);
                    if (outlineLevel != -1) xml.addProperty("outlineLevel", outlineLevel);
                    if (collapsed != -1) xml.addProperty("collapsed", collapsed);
                    // The style id and customFormat are written only when a row style is set.
                    if (styleRow != null) {
                        xml.addProperty("s", styleRow.id);
                        xml.addProperty("customFormat", customFormat);
                    }
                    if (showPhonetic != -1) xml.addProperty("ph", showPhonetic);
                    // A height is stored only through setHeight, which also sets customHeight to
                    // 1.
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
                 * Cells are appended in their existing order, which addCell already keeps sorted
                 * by column. Styles are shared with the source row, and shared-string ids are kept
                 * as they are, so they resolve only against the same shared string table.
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

            public static class Cell {
                public int colIndex;
                private int rowIndex;
                private Worksheet worksheet;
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
                    // A new cell counts as Number until a setter changes it, so a cell with no
                    // value is written with t="n".
                    this.valueType = ValueType.Number;
                }

                public void setValue(String value){
                    if(value == null || value.length() == 0){
                        this.value = null;
                    }
                    else {
                        // Non-empty text is stored as its shared-string id, an int that the
                        // readers and writeXml cast back. Null or empty text clears the value but
                        // still marks the cell SharedString, so it is written as an empty cell and
                        // hasValue reports false.
                        this.value = worksheet.workbook.sharedStrings.getSharedStringId(value);
                    }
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
                 * The type is set first because setFormula leaves valueType untouched;
                 * addCellFormula therefore keeps the Number type the constructor gave.
                 */
                public void setFormulaNumber(String formulaStr){
                    valueType = ValueType.Number;
                    setFormula(formulaStr);
                }

                public void setFormulaString(String formulaStr) {
                    valueType = ValueType.StringX;
                    setFormula(formulaStr);
                }

                private void setFormula(String formulaStr) {
                    if(formulaStr != null){
                        // Only one leading '=' is removed: "=SUM(A1)" is stored as "SUM(A1)".
                        if(formulaStr.startsWith("="))
                            formulaStr = formulaStr.substring(1);

                        // The replacements for >, ' and " run after getEscapedString, so the
                        // stored formula text is already entity-escaped when Formula.writeXml
                        // emits it.
                        formulaStr = Workbook.getEscapedString(formulaStr)
                                .replace(">", "&gt;")
                                .replace("'", "&apos;")
                                .replace("\"", "&quot;");
                    }
                    // A null string still creates a Formula, so the cell counts as having a
                    // formula in writeXml.
                    this.formula = new Formula(formulaStr);
                }

                public void setStyle(CellFormat cellFormat) {
                    this.cellFormat = cellFormat;
                }

                public CellFormat getStyle(){
                    return cellFormat;
                }

                public void writeXml(Xml xml) {
                    // A cell with neither value nor formula is written as one self-closing element
                    // carrying only its attributes.
                    boolean oneTag = (value == null && formula == null);

                    if(oneTag)
                        xml.addPropertyTag("c");
                    else
                        xml.beginTag("c");

                    // The reference uses the row index captured when the cell was created;
                    // changing Row.index later does not update it.
                    xml.addProperty("r", Column.GetColumnName(colIndex) + rowIndex);
                    if(cellFormat != null) xml.addProperty("s", cellFormat.id);
                    if(cellMetadataIndex != -1) xml.addProperty("cm", cellMetadataIndex);
                    if(valueMetadataIndex != -1) xml.addProperty("vm", valueMetadataIndex);
                    if(showPhonetic != -1) xml.addProperty("ph", showPhonetic);

                    // The type attribute is emitted in both forms, so every attribute must be
                    // added before the tag is closed or ended.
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
                    // The formula element comes before the value, as SpreadsheetML orders f before
                    // v inside c.
                    if(formula != null)
                        formula.writeXml(xml);

                    if(value != null){
                        switch (valueType) {
                            case SharedString:
                                xml.addValue("v", (int) value);
                                break;
                            // Inline rich text writes its own is element instead of a v value.
                            case RichText:
                                ((RichText) value).writeXml(xml);
                                break;
                            case Number:
                                // setValue(int) stores an Integer and setValue(double) a Double
                                // under the same Number type; the boxed type picks the written
                                // form.
                                if(value instanceof Integer)
                                    xml.addValue("v", (int) value);
                                else
                                    xml.addValue("v", (double) value);
                                break;
                            case Boolean:
                                boolean b = (boolean)value;
                                xml.addValue("v", b ? 1 : 0);
                                break;
                            case Date:
                                xml.addValue("v", Workbook.getDateString((Date) value));
                                break;
                            // StringX and Error values are written as raw strings.
                            default:
                                xml.addValue("v", (String)value);
                                break;
                        }
                    }

                    xml.closeTag();
                }

                /**
                 * Value and formula objects are shared with the source cell, so adding runs to a
                 * shared RichText shows up in both copies.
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

                public enum ValueType{
                    StringX,
                    SharedString,
                    RichText,
                    Number,
                    Boolean,
                    Date,
                    Error
                }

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

                    /**
                     * Only attributes moved off -1 or null are written; the formula text follows
                     * inside the element.
                     */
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

                public Ref(int colIndex, int rowIndex){
                    this(Column.GetColumnName(colIndex), rowIndex);
                }

                /**
                 * new Ref("B", 3) gives the single cell "B3".
                 */
                public Ref(String colName, int rowIndex){
                    this(colName + rowIndex, null);
                }

                public Ref(int colIndex1, int rowIndex1, int colIndex2, int rowIndex2){
                    this(Column.GetColumnName(colIndex1) + rowIndex1, Column.GetColumnName(colIndex2) + rowIndex2);
                }

                @Override
                public String toString() {
                    // A ref with no end cell prints as the single cell.
                    if(toCell == null) return fromCell;
                    return fromCell.concat(":").concat(toCell);
                }

                public Ref copy(){
                    return new Ref(fromCell, toCell);
                }

                /**
                 * With fromCell "A1" and toCell "C4" this gives "SUM(A1:C4)"; a single-cell ref
                 * gives "SUM(A1)".
                 */
                public String toFormulaSum(){
                    return "SUM(" + toString() + ")";
                }

                public String toFormulaCountA(){
                    return "CountA(" + toString() + ")";
                }
            }

            public static class RichText{
                private List<Run> runs = new ArrayList<>();

                public Run addRun(String value){
                    return addRun(new Run(value));
                }

                public Run addRun(Run run){
                    runs.add(run);
                    return run;
                }

                /**
                 * The runs are wrapped in one is element, which Cell.writeXml emits in place of a
                 * v value.
                 */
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
                 * Null run texts are skipped; an empty run list gives an empty string.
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
             * Each set property becomes a child element with a val attribute; boolean flags become
             * empty elements only when true, and -1 or null fields are omitted.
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

    }

}
