package com.service.excelxlsx;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExcelXLSX
{
    /**
     * Reads worksheet XML with a pull parser. Each read method starts on its element's START_TAG,
     * checked by require, and returns with the parser on that element's own END_TAG, so the
     * caller's loop can continue.
     */
    public static class Workbook {
        private static class PageMargins {
            private float header;
            private float footer;
            private float top;
            private float bottom;
            private float left;
            private float right;

            /**
             * These defaults stay in effect for any attribute the sheet omits, because
             * readPageMargins only overwrites attributes that are present.
             */
            public PageMargins() {
                this.header = 0.3f;
                this.footer = 0.3f;
                this.top = 0.75f;
                this.bottom = 0.75f;
                this.left = 0.7f;
                this.right = 0.7f;
            }

            /**
             * All six margins are written as attributes of one pageMargins tag, whether or not
             * they differ from the defaults.
             */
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

        /**
         * Pairs a sheetId with its name. readWorksheet copies the name onto the worksheet whose id
         * matches.
         */
        private class WorkbookSheet {
            String name;
            int sheetId;
        }

        /**
         * A null namespace makes parser.require check only the event type and name, whatever
         * namespace the tag carries.
         */
        private static final String ns = null;
        private List<WorkbookSheet> workbookSheets;
        private TableStyles tableStyles;
        private List<Drawing> drawings;

        private void readTableStyle(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            TableStyles.TableStyle tableStyle = new TableStyles.TableStyle();
            // The style is added to tableStyles before its attributes and elements are read. The
            // attribute reads must stay before the loop, while the parser is on the start tag.
            tableStyles.add(tableStyle);

            tableStyle.name = this.getAttributeValue(parser, "name", tableStyle.name);
            tableStyle.pivot = this.getAttributeValue(parser, "pivot", tableStyle.pivot);
            tableStyle.table = this.getAttributeValue(parser, "table", tableStyle.table);

            while (parser.next() != XmlPullParser.END_TAG) {
                // Text and whitespace between children are ignored. Only start tags are
                // dispatched.
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();

                if (name.equals("tableStyleElement")) {
                    readTableStyleElement(parser, name, tableStyle);
                } else {
                    // Unknown children are skipped whole, keeping the parser aligned on this
                    // element's END_TAG.
                    skip(parser);
                }
            }
        }

        private void readTableStyleElement(XmlPullParser parser, String tagName, TableStyles.TableStyle tableStyle) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            TableStyles.TableStyle.Element element = new TableStyles.TableStyle.Element();
            // Appended before its attributes are read, so the element order matches the XML order.
            tableStyle.elements.add(element);

            element.format = this.readFormatId(parser, "dxfId");
            element.size = this.getAttributeValue(parser, "size", element.size);
            element.type = this.getAttributeValue(parser, "type", element.type);

            // Moves onto the tableStyleElement END_TAG so readTableStyle's loop resumes after it.
            parser.nextTag();
        }

        private void readWorksheet(ZipInputStream zipInputStream, int sheetId) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.readXml(zipInputStream);
            readWorksheet(parser, sheetId);
        }

        private void readWorksheet(XmlPullParser parser, int sheetId) throws XmlPullParserException, IOException {
            // The worksheet is registered before the root tag is checked, so it stays added even
            // when require throws.
            Worksheet worksheet = addWorksheet(sheetId);

            // There is no break, so when several entries share this sheetId the last one's name
            // wins. With no match, the name keeps whatever addWorksheet gave it.
            if (this.workbookSheets != null)
                for (WorkbookSheet workbookSheet: this.workbookSheets)
                    if (workbookSheet.sheetId == sheetId)
                        worksheet.name = workbookSheet.name;

            parser.require(XmlPullParser.START_TAG, ns, "worksheet");
            // The first END_TAG seen here is the worksheet's own, because every handler below
            // leaves the parser on its child's END_TAG and next() steps past it.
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
                        // Filled in place, so worksheet.sheetFormatPr must already exist. Only
                        // attributes present in the XML overwrite its values.
                        readSheetFormatPr(parser, name, worksheet.sheetFormatPr);
                        break;
                    }
                    case "mergeCells": {
                        readMergeCells(parser, name, worksheet);
                        break;
                    }
                    case "pageMargins": {
                        // Filled in place like sheetFormatPr. Margins the sheet omits keep their
                        // PageMargins defaults.
                        readPageMargins(parser, name, worksheet.pageMargins);
                        break;
                    }
                    case "cols": {
                        readCols(parser, name, worksheet);
                        break;
                    }
                    case "pageSetup": {
                        // Created only when the element is present. A repeated pageSetup replaces
                        // the earlier one.
                        worksheet.pageSetup = new PageSetup();
                        readPageSetup(parser, name, worksheet.pageSetup);
                        break;
                    }
                    case "printOptions": {
                        // Created only when the element is present. A repeated printOptions
                        // replaces the earlier one.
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
                    // Elements without a dedicated reader are kept whole. The list is created
                    // lazily, so it stays null for a sheet that has none.
                    default:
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

        private void readRow(XmlPullParser parser, String tagName, Worksheet worksheet) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            // A row without an r attribute is added as row 1. All attributes are read here because
            // they are only available while the parser sits on the start tag, before the loop
            // advances it.
            Worksheet.Row row = worksheet.addRow(this.getAttributeValue(parser, "r", 1));
            row.hidden = this.getAttributeValue(parser, "hidden", row.hidden);
            row.styleRow = this.readStyleId(parser);
            row.customFormat = this.getAttributeValue(parser, "customFormat", row.customFormat);
            row.showPhonetic = this.getAttributeValue(parser, "ph", row.showPhonetic);
            row.height = this.getAttributeValue(parser, "ht", row.height);
            row.customHeight = this.getAttributeValue(parser, "customHeight", row.customHeight);
            row.thickBottom = this.getAttributeValue(parser, "thickBot", row.thickBottom);
            row.thickTop = this.getAttributeValue(parser, "thickTop", row.thickTop);
            row.outlineLevel = this.getAttributeValue(parser, "outlineLevel", row.outlineLevel);
            row.collapsed = this.getAttributeValue(parser, "collapsed", row.collapsed);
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

        private void readCell(XmlPullParser parser, String tagName, Worksheet.Row row) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            Worksheet.Cell cell = row.addCell(Worksheet.Column.GetColumnIndex(this.getAttributeValue(parser, "r", "")));
            // Attributes must be read before the child loop, which moves the parser off the start
            // tag.
            cell.cellFormat = this.readStyleId(parser);
            cell.cellMetadataIndex = this.getAttributeValue(parser, "cm", cell.cellMetadataIndex);
            cell.valueMetadataIndex = this.getAttributeValue(parser, "vm", cell.valueMetadataIndex);
            cell.showPhonetic = this.getAttributeValue(parser, "ph", cell.showPhonetic);

            String type = this.getAttributeValue(parser, "t", "");
            // An absent or unrecognised t falls through to Number, so the v conversion for Number
            // applies to it.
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
                        String value = readString(parser, name);
                        // Only a non-empty v changes cell.value. An empty or missing one leaves
                        // the cell's value as it was.
                        if (value != null && value.length() > 0) {
                            // the conversion is chosen by the position of the value type in ValueType
                            switch (cell.valueType.ordinal()) {
                                // These cases match ValueType ordinals, not names, so reordering
                                // the ValueType constants silently changes which conversion each
                                // type gets.
                                case 1:
                                    // Text that is not a whole decimal integer makes
                                    // Integer.valueOf throw NumberFormatException, which
                                    // propagates out of readWorksheet.
                                    cell.value = Integer.valueOf(value);
                                    break;
                                case 3:
                                    // Double.parseDouble also accepts exponent forms, so "1E3"
                                    // becomes 1000.0.
                                    cell.value = Double.parseDouble(value);
                                    break;
                                case 4:
                                    cell.value = isBoolean(value);
                                    break;
                                case 5:
                                    cell.value = getDate(value);
                                    break;
                                // Every other ordinal, including 0, keeps the raw text.
                                default:
                                    cell.value = value;
                                    break;
                            }
                        }
                        break;
                    }
                    case "is": {
                        Worksheet.RichText txt = new Worksheet.RichText();
                        // The whole is element is handed to readRun and becomes a single run. It
                        // replaces any value set by an earlier v.
                        txt.addRun(readRun(parser, name));
                        cell.value = txt;
                        break;
                    }
                    default:
                        skip(parser);
                        break;
                }
            }

            // Confirms the loop stopped on this cell's own end tag before control returns to
            // readRow.
            parser.require(XmlPullParser.END_TAG, ns, tagName);
        }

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
            // The attributes above must be read first: reading the text moves the parser off the
            // start tag, after which they are no longer available.
            formula.formula = readString(parser);

            return formula;
        }

        private void readCols(XmlPullParser parser, String tagName, Worksheet worksheet) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);
            // index counts only col elements, so skipped children do not shift it. Columns are
            // stored in XML order, not by their min or max.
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
            // Defaults to -1 rather than the column's current value, so a col without bestFit
            // always ends up with -1.
            column.bestFit = this.getAttributeValue(parser, "bestFit", -1);
            column.hidden = this.getAttributeValue(parser, "hidden", column.hidden);
            column.style = this.readStyleId(parser);
            column.collapsed = this.getAttributeValue(parser, "collapsed", column.collapsed);
            column.outlineLevel = this.getAttributeValue(parser, "outlineLevel", column.outlineLevel);
            column.showPhonetic = this.getAttributeValue(parser, "phonetic", column.showPhonetic);

            // Moves onto the col END_TAG so readCols resumes after it. The element is read as
            // empty.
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

        private void readMergeCell(XmlPullParser parser, String tagName, Worksheet worksheet, int index) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            String ref = this.getAttributeValue(parser, "ref", "");

            // A mergeCell without ref is dropped, but its tag is still consumed below.
            if (!ref.equals("")) {
                worksheet.addMergeCell(new Worksheet.MergeCell(ref));
            }

            parser.nextTag();
        }

        private void readPageMargins(XmlPullParser parser, String tagName, PageMargins pageMargins) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            pageMargins.top = this.getAttributeValue(parser, "top", pageMargins.top);
            pageMargins.bottom = this.getAttributeValue(parser, "bottom", pageMargins.bottom);
            pageMargins.left = this.getAttributeValue(parser, "left", pageMargins.left);
            pageMargins.right = this.getAttributeValue(parser, "right", pageMargins.right);
            pageMargins.header = this.getAttributeValue(parser, "header", pageMargins.header);
            pageMargins.footer = this.getAttributeValue(parser, "footer", pageMargins.footer);

            // Moves onto the pageMargins END_TAG so the worksheet loop resumes after it.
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

            String orientation = this.getAttributeValue(parser, "orientation", "");
            // An absent or unknown orientation leaves pageSetup.orientation unchanged.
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

            // Moves onto the pageSetup END_TAG. The element is read as empty.
            parser.nextTag();
        }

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

            // The view is appended before its attributes are read, so it is in the list even if
            // reading fails partway.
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
                    case "pane":
                        // A second pane replaces the first.
                        sheetView.pane = new SheetViews.SheetView.Pane();
                        readPane(parser, name, sheetView.pane);
                        break;
                    default:
                        // Created lazily, so it stays null for a view with no extra children.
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

            // Moves onto the pane END_TAG so readSheetView's loop resumes after it.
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

        private void readDrawing(XmlPullParser parser, String tagName, Worksheet worksheet) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, tagName);

            // Looked up under the literal attribute name r:id. When it is absent, drawingRelId
            // becomes an empty string.
            worksheet.drawingRelId = this.getAttributeValue(parser, "r:id", "");

            parser.nextTag();
        }

        private Drawing addDrawing() {
            if (this.drawings == null)
                this.drawings = new ArrayList<>();
            // Ids are 1-based and follow insertion order: the third drawing added gets id 3.
            Drawing drawing = new Drawing(this.drawings.size() + 1);
            this.drawings.add(drawing);
            return drawing;
        }

        /**
         * Linear search by id that returns null when nothing matches. The list is only created in
         * addDrawing, so addDrawing must have run first.
         */
        private Drawing getDrawing(int id) {
            for (Drawing drawing : this.drawings)
                if (drawing.id == id)
                    return drawing;
            return null;
        }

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

            String relId = this.getAttributeValue(parser, "r:id", "");
            String ref = this.getAttributeValue(parser, "ref", "");

            // A hyperlink without ref is dropped. A missing r:id is kept as an empty string.
            if (!ref.equals("")) {
                worksheet.addHyperlink(new Worksheet.Hyperlink(relId, ref));
            }

            parser.nextTag();
        }
    }
}
