package com.service.excelxlsx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ExcelXLSX {

    public static class Workbook{
        public static class Colors{
            public static class ColorIndexes{
                List<String> rgbColors = new ArrayList<>();
                /**
                 * Colors are written in the order added, and duplicates are kept.
                 */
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
                /**
                 * Colors are written in the order added, and each one serializes itself.
                 */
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
            /**
             * The index list is created on the first add. Until then it stays null, and writeXml
             * writes nothing for it.
             */
            public void add(String htmlColor){
                if(indexedColors == null)
                    indexedColors = new ColorIndexes();
                indexedColors.add(htmlColor);
            }

            /**
             * The MRU list is created on the first add, like the index list.
             */
            public void add(Color color){
                if(mruColors == null)
                    mruColors = new MRUColors();
                mruColors.add(color);
            }
            public void writeXml(Xml xml) {
                // The colors element is written even when both lists are null, and is then empty.
                xml.openTag("colors");
                // Indexed colors take precedence; MRU colors are written only when there are none.
                if(indexedColors != null)
                    indexedColors.writeXml(xml);
                else if(mruColors != null)
                    mruColors.writeXml(xml);
                xml.closeTag();
            }
        }

        public static class Format{
            /**
             * Other elements reference this format by this id, as TableStyle.Element does for
             * dxfId. It is private, but nested classes of the same outer class can still read it.
             */
            private int id;

            public Font font;
            public Fill fill;
            public Border border;
            public NumberFormat numberFormat;
            public Alignment alignment;
            public Protection protection;

            public Format(int id){
                this.id = id;
            }

            public void writeXml(Xml xml){
                // Children are written in this fixed order, and any part left null is skipped.
                // With every part null, an empty dxf element is still written.
                xml.openTag("dxf");
                if(font != null) font.writeXml(xml);
                if(fill != null) fill.writeXml(xml);
                if(border != null) border.writeXml(xml);
                if(numberFormat != null) numberFormat.writeXml(xml);
                if(alignment != null) alignment.writeXml(xml);
                if(protection != null) protection.writeXml(xml);
                xml.closeTag();
            }

        }

        /**
         * Serializes the pageSetup element, with each optional attribute controlled by its own
         * sentinel.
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
            private Orientation orientation = Orientation.portrait;
            private int copies = -1;
            private int draft = -1;
            private String errors = null;
            private int firstPageNumber = -1;
            private int useFirstPageNumber = -1;
            private int fitToHeight = 1;
            private int fitToWidth = 1;
            private String pageOrder = null;
            private int paperSize = -1;
            private int scale = -1;
            private int usePrinterDefaults = -1;

            /**
             * An int field at -1 or a String field at null means the attribute is omitted. The
             * pageSetup tag itself is always written, even when every attribute is omitted.
             */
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
                // fitToHeight and fitToWidth start at 1, not -1, so both are written unless set to
                // -1.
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
                // Orientation has no sentinel and is always written. The enum name is lowercased,
                // so Default becomes "default" and portrait stays "portrait".
                xml.addProperty("orientation", orientation.toString().toLowerCase());
                if(usePrinterDefaults != -1)
                    xml.addProperty("usePrinterDefaults", usePrinterDefaults);
                xml.closePropertyTag();
            }
        }

        private static class PageMargins{
            private float header = 0.3f;
            private float footer = 0.3f;
            private float top = 0.75f;
            private float bottom = 0.75f;
            private float left = 0.7f;
            private float right = 0.7f;

            public void writeXml(Xml xml) {
                // Unlike the other settings, margins have no sentinel. All six are always written,
                // starting from these defaults.
                xml.addPropertyTag("pageMargins")
                        .addProperty("header", header)
                        .addProperty("footer", footer)
                        .addProperty("top", top)
                        .addProperty("bottom", bottom)
                        .addProperty("left", left)
                        .addProperty("right", right)
                        .closePropertyTag();
            }
        }
        private static class PrintOptions{
            private int gridLines = -1;
            private int gridLinesSet = -1;
            private int headings = -1;
            private int horizontalCentered = -1;
            private int verticalCentered = -1;

            public void writeXml(Xml xml) {
                // The tag is written even when every field is -1, giving a printOptions element
                // with no attributes.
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
         * Public int fields use -1 to mean the attribute is omitted.
         */
        public static class SheetFormatPr{
            public int baseColWidth = -1;
            public int customHeight = -1;
            float defaultColWidth = -1;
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
                // The float is compared against the int -1, which is promoted to -1.0f. Only an
                // exact -1 suppresses the attribute.
                if(defaultColWidth != -1)
                    xml.addProperty("defaultColWidth", defaultColWidth);
                // defaultRowHeight has no sentinel and no initializer, so it is always written and
                // is 0.0 unless set.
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

        private static class SheetViews{
            private static class SheetView{
                /**
                 * Every int field uses -1, and every String field uses null, to mean the attribute
                 * is omitted.
                 */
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
                 * Written as a child of sheetView, and only when the view has a pane.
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
                        // Zero means the attribute is omitted, using an exact float comparison. A
                        // split of exactly 0 therefore can never be written.
                        if (xSplit != 0)
                            xml.addProperty("xSplit", xSplit);
                        if (ySplit != 0)
                            xml.addProperty("ySplit", ySplit);
                        xml.closePropertyTag();
                    }
                }
                /**
                 * Extra children are written after the pane, in list order, and the list may be
                 * null.
                 */
                private List<Xml.Element> elements;

                public void writeXml(Xml xml){
                    // Attributes can only be added between beginTag and endTag. The pane and any
                    // extra elements are written after endTag as children, and closeTag then
                    // closes sheetView. Moving an addProperty call past endTag would put it
                    // outside the start tag.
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

            private List<SheetView> sheetViews = new ArrayList<>();

            public void writeXml(Xml xml) {
                // Views are written in list order. An empty list still gives an empty sheetViews
                // element.
                xml.openTag("sheetViews");
                for(SheetView view: sheetViews)
                    view.writeXml(xml);
                xml.closeTag();
            }
        }

        public static class TableStyles {
            public static class TableStyle {
                public static class Element {
                    Format format;
                    String type;
                    int size = 1;

                    public void writeXml(Xml xml) {
                        xml.addPropertyTag("tableStyleElement");
                        if (format != null)
                            xml.addProperty("dxfId", format.id);
                        // A size of 1 is the default here and is left out of the output. Any other
                        // value, including 0 or a negative one, is written.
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
                    // name, pivot and table are optional, but count is always written.
                    xml.beginTag("tableStyle");
                    if (name != null)
                        xml.addProperty("name", name);
                    if (pivot != -1)
                        xml.addProperty("pivot", pivot);
                    if (table != -1)
                        xml.addProperty("table", table);
                    // The count is taken from the list at write time, so it always matches the
                    // number of tableStyleElement children written below.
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
                // The default style names are optional, but count is always written.
                xml.beginTag("tableStyles");
                if(defaultPivotStyle != null)
                    xml.addProperty("defaultPivotStyle", defaultPivotStyle);
                if(defaultTableStyle != null)
                    xml.addProperty("defaultTableStyle", defaultTableStyle);
                // The count is derived the same way and always equals the number of tableStyle
                // children written.
                xml.addProperty("count", tableStyles.size());
                xml.endTag();
                for(TableStyle tableStyle: tableStyles)
                    tableStyle.writeXml(xml);
                xml.closeTag();
            }
        }

        private static class Relation{
            private String type;
            private String relId;
            private String target;
            private String targetMode;

            public Relation(int id){
                // The id becomes the relationship id; for example, 3 gives "rId3". This
                // constructor sets no type, target or target mode.
                relId = "rId" + id;
            }
            public Relation(String relId, String type, String target, String targetMode){
                this.relId = relId;
                this.type = type;
                this.target = target;
                this.targetMode = targetMode;
            }

            public void writeXml(Xml xml) {
                xml.addPropertyTag("Relationship")
                        .addProperty("Id", relId)
                        .addProperty("Type", type);
                // Target and TargetMode are written only when isEmpty rejects them. Id and Type
                // are always written.
                if(!isEmpty(target)){
                    xml.addProperty("Target", target);
                }
                if(!isEmpty(targetMode)){
                    xml.addProperty("TargetMode", targetMode);
                }
                xml.closePropertyTag();
            }

            /**
             * The copy carries the same id, type, target and target mode. Because Strings are
             * immutable, sharing them with the original is harmless.
             */
            public Relation copy() {
                return new Relation(relId, type, target, targetMode);
            }
        }

        /**
         * Orders rows by ascending index.
         */
        public static class ComparatorRow implements Comparator<Worksheet.Row> {
            @Override
            public int compare(Worksheet.Row o1, Worksheet.Row o2) {
                // Integer.compare avoids the overflow that subtracting indexes could cause; for
                // example, Integer.MIN_VALUE minus 1 wraps to a positive number and would sort the
                // rows the wrong way. Rows with equal indexes compare as equal, so the comparator
                // never separates them.
                return Integer.compare(o1.index, o2.index);
            }
        }

        private Colors colors;
        private TableStyles tableStyles;
    }
}
