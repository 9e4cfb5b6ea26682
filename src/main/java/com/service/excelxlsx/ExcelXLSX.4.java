package com.service.excelxlsx;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExcelXLSX {

    public static class Workbook {

        /**
         * A null namespace makes require match any namespace, so only the event type and tag name
         * are checked.
         */
        private static final String ns = null;

        public static class Text {
            public boolean preserve = false;
            private String value;

            public Text() {}

            public Text(String value) {
                this.value = value;
            }

            public boolean equal(String s) {
                // The comparison is null-safe, so two nulls count as equal.
                return value == null ? s == null : value.equals(s);
            }

            public void writeXml(Xml xml) {
                // A null or empty value writes nothing at all, not even an empty t element.
                if (value != null && value.length() > 0) {
                    // xml:space="preserve" keeps leading and trailing spaces in the text.
                    if (preserve) xml.addTag("t", "xml:space", "preserve", value);
                    else xml.addValue("t", value);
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
                xml.addProperty("eb", eb);
                xml.addProperty("sb", sb);
                xml.closeTag();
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

        private static class Relation {
            private String relId;
            private String type;
            private String target;
            private String targetMode;

            public Relation(int id) {
                // Id 3 becomes "rId3".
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
                if (!isEmpty(target)) xml.addProperty("Target", target);
                if (!isEmpty(targetMode)) xml.addProperty("TargetMode", targetMode);
                xml.closePropertyTag();
            }

            public Relation copy() {
                // The fields are immutable strings, so the copy can share them.
                return new Relation(relId, type, target, targetMode);
            }
        }

        private void readDrawing(ZipInputStream zis, int fileNo) throws XmlPullParserException, IOException {
            readDrawing(Xml.readXml(zis), fileNo);
        }

        private void readDrawing(XmlPullParser parser, int fileNo) throws XmlPullParserException, IOException {
            Drawing drawing = addDrawing();
            // fileNo becomes the drawing id.
            drawing.id = fileNo;
            String name = "xdr:wsDr";
            parser.require(XmlPullParser.START_TAG, ns, name);
            drawing.elements = new ArrayList<>();
            // The whole wsDr tree is kept as one generic element and is not parsed further.
            drawing.elements.add(Xml.readElement(parser, parser.getName()));
        }

        private void readRelationships(ZipInputStream zis, List<Relation> relations) throws XmlPullParserException, IOException {
            readRelationships(Xml.readXml(zis), relations);
        }

        private void readRelationships(XmlPullParser parser, List<Relation> relations) throws XmlPullParserException, IOException {
            String name = "Relationships";
            parser.require(XmlPullParser.START_TAG, ns, name);
            // The loop stops at the first end tag it meets. That is the parent's own end tag only
            // while each child handler consumes everything up to its child's end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                int event = parser.getEventType();
                // Text, whitespace and other non-start events between children are passed over.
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
            // Missing attributes become empty strings, and writeXml leaves out Target and
            // TargetMode when they are empty.
            String id = getAttributeValue(parser, "Id", "");
            String type = getAttributeValue(parser, "Type", "");
            String target = getAttributeValue(parser, "Target", "");
            String targetMode = getAttributeValue(parser, "TargetMode", "");
            // Relationship has no content, so this moves onto its end tag before the loop calls
            // next again.
            parser.nextTag();
            return new Relation(id, type, target, targetMode);
        }

        private Text readText(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, ns, name);
            Text text = new Text();
            String value = getAttributeValue(parser, "xml:space", "");
            // Only the exact value "preserve" sets the flag.
            if (value.equals("preserve")) text.preserve = true;
            text.value = readString(parser);
            parser.require(XmlPullParser.END_TAG, ns, name);
            return text;
        }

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
                        run.bold = getAttributeValue(parser, "val", true);
                        // These property elements are empty, so nextTag moves to their end tag and
                        // the loop carries on with the next sibling.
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
                        // A missing val keeps the run's current value.
                        run.size = getAttributeValue(parser, "val", run.size);
                        parser.nextTag();
                        break;
                    case "color":
                        // readColor already advances past the color start tag, so no nextTag call
                        // follows here.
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

        private Color readColor(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, ns, name);
            try {
                // The first attribute present wins, in the order indexed, rgb, theme, tint, auto.
                // The rest are ignored.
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
                // -0f compares equal to 0f, so any tint other than zero is returned here.
                if (tint != -0f) return new Color(tint);
                boolean auto = getAttributeValue(parser, "auto", false);
                return new Color(auto);
            } finally {
                // This runs on every return path, so the parser always moves on from the color
                // start tag. That lands on its end tag only when the element has no children.
                parser.nextTag();
            }
        }

        private int getAttributeValue(XmlPullParser parser, String name, int found) {
            String value = parser.getAttributeValue(null, name);
            if (value == null || value.length() <= 0) return found;
            try {
                int i;
                // Decimal values are truncated toward zero, so "12.7" gives 12 and "-1.5" gives
                // -1.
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

        private float getAttributeValue(XmlPullParser parser, String name, float found) {
            String value = parser.getAttributeValue(null, name);
            if (value == null || value.length() <= 0) return found;
            try {
                return Float.parseFloat(value);
            } catch (Throwable ignore) {
            }
            return found;
        }

        private boolean getAttributeValue(XmlPullParser parser, String name, boolean found) {
            String value = parser.getAttributeValue(null, name);
            // A present attribute is true only for "1" or "true". "0", "false" or any other text
            // gives false. The default applies only when the attribute is absent, which is why
            // <b/> with no val counts as bold.
            if (value != null) return isBoolean(value);
            return found;
        }

        private String getAttributeValue(XmlPullParser parser, String name, String found) {
            String value = parser.getAttributeValue(null, name);
            // An empty attribute comes back as an empty string, whereas the numeric readers treat
            // it as missing.
            if (value != null) return value;
            return found;
        }

        private static boolean isBoolean(String s) {
            return s.equals("1") || s.equals("true");
        }

        private static boolean isEmpty(String value) {
            return value == null || value.length() == 0;
        }

        private static String getDateString(Date value) {
            // A new formatter is made on each call because SimpleDateFormat is not safe to share
            // between threads.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm'Z'");
            return df.format(value);
        }

        // Parses ISO 8601 style dates (calendar, ordinal and week forms) with an optional time part
        private static Date getDate(String value) {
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
                        String[] parts = value.split("T");
                        if (parts.length > 1) {
                            // The "Z" is dropped and no offset is applied, so the time is taken
                            // exactly as written.
                            String time = parts[1].replace("Z", "");
                            times = time.split(":");
                            // Times with colons ("10:30" or "10:30:15") are split on them.
                            // Otherwise the time is read in fixed pairs, as in "1030" or "103015".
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
                        if (value.startsWith("--")) {
                            value = value.substring(2);
                            // A leading "--" means the year is missing, so year 0000 is put in
                            // front. "--03-05" becomes "0000-03-05" and "--0305" becomes
                            // "00000305".
                            if (value.contains("-")) value = "0000-" + value;
                            else value = "0000" + value;
                        }
                        if (value.contains("W")) {
                            int week = 0;
                            int dayOfWeek = 0;
                            parts = value.split("-");
                            if (parts.length > 1) {
                                year = Integer.parseInt(parts[0]);
                                // "2024-W10-5" gives year 2024, week 10 (the W is dropped) and day
                                // 5.
                                week = Integer.parseInt(parts[1].substring(1));
                                if (parts.length > 2) dayOfWeek = Integer.parseInt(parts[2]);
                            }
                            else {
                                // The compact form "2024W105" takes the year from positions 0-3,
                                // the week from 5-6 and the day from position 7.
                                year = Integer.parseInt(value.substring(0, 4));
                                if (value.length() >= 6) {
                                    week = Integer.parseInt(value.substring(5, 7));
                                    if (value.length() >= 8) dayOfWeek = Integer.parseInt(value.substring(7, 8));
                                }
                            }
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, 0, 1, 0, 0, 0);
                            // When no day is given, Thursday of the requested week is used. The
                            // year, month and date are then read back from that calendar day.
                            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek == 0 ? Calendar.THURSDAY : dayOfWeek);
                            calendar.set(Calendar.WEEK_OF_YEAR, week);
                            year = calendar.get(Calendar.YEAR);
                            month = calendar.get(Calendar.MONTH) + 1;
                            date = calendar.get(Calendar.DATE);
                        }
                        else {
                            parts = value.split("-");
                            if (parts.length == 2) {
                                year = Integer.parseInt(parts[0]);
                                // A three-digit second part is a day of the year. "2024-060" is
                                // day 60, which is 29 February in that leap year. Any other length
                                // is a month, and the date stays 1.
                                if (parts[1].length() != 3) {
                                    month = Integer.parseInt(parts[1]);
                                }
                                else {
                                    int dayOfYear = Integer.parseInt(parts[1]);
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(year, 0, 1, 0, 0, 0);
                                    // The count starts from 1 January, so dayOfYear - 1 is added
                                    // and day 1 stays 1 January.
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
                                if (value.length() != 6) {
                                    // Seven digits are a year plus a day of the year, as in
                                    // "2024060". Other lengths are read as yyyyMMdd, with the
                                    // month and date optional.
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
                                    // Two-digit years pivot at 70, so "850312" gives 1985-03-12
                                    // and "240312" gives 2024-03-12.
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
                // After a parse failure the date is still built from whatever fields were set
                // before it. The remaining fields keep their starting values.
                handleException(ex);
            }
            // Date takes the year minus 1900 and a zero-based month, so 2024-03-05 10:30 becomes
            // new Date(124, 2, 5, 10, 30, 0) in the local time zone.
            return new Date(year - 1900, month - 1, date, hours, mins, secs);
        }

        private String readString(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, ns, name);
            String value = readString(parser);
            parser.require(XmlPullParser.END_TAG, ns, name);
            return value;
        }

        private String readString(XmlPullParser parser) throws IOException, XmlPullParserException {
            String value = "";
            // An empty element goes straight to its end tag and gives "". Otherwise nextTag steps
            // from the text to the end tag, which must follow the text directly.
            if (parser.next() == XmlPullParser.TEXT) {
                value = parser.getText();
                parser.nextTag();
            }
            return value;
        }
    }
}
