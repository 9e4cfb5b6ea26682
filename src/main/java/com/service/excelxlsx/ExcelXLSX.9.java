package com.service.excelxlsx;
import java.util.ArrayList;
import java.util.List;

// Excel™ Workbook
public class ExcelXLSX {
	public static class Workbook {
		// fill -> patternFill -> fg/bg Color
		public static class Fill {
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

			public void writeXml(Xml xml) {
				xml.openTag("fill");
				// A pattern fill takes precedence over a gradient fill. With neither set, an empty
				// fill element is written.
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

				public PatternFill(PatternType patternType) {
					super();
					this.patternType = patternType.toString();
				}

				public PatternFill(PatternType patternType, Color fgColor) {
					this(patternType);
					this.fgColor = fgColor;
				}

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

				public void writeXml(Xml xml) {
					xml.beginTag("gradientFill");
					if (type != null)
						xml.addProperty("type", type);
					// Zero means unset for these values, so an explicit 0 cannot be written.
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
					// Stops are written in the order they were added.
					for (Stop stop : stops)
						stop.writeXml(xml);
					xml.closeTag();
				}
			}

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
			 * All four sides get a black colour, but their style stays undefined, so none is
			 * written until setStyle or style is changed. Diagonal, horizontal and vertical stay
			 * null and are skipped.
			 */
			public Border(int id) {
				this.id = id;
				Color color = new Color(Color.ColorIndex.Black);
				left = new BorderSide("left", color);
				right = new BorderSide("right", color);
				top = new BorderSide("top", color);
				bottom = new BorderSide("bottom", color);
			}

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

			public void writeXml(Xml xml) {
				xml.openTag("r");

				// Size, family and charset use -1 as "unset". The boolean flags emit an empty tag
				// only when true.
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

		public static class Text {
			public boolean preserve = false;
			private String value;

			public Text() {
			}

			public Text(String value) {
				this.value = value;
			}

			public boolean equal(String value) {
				// Null-safe: two null values count as equal.
				return this.value == null ? value == null : this.value.equals(value);
			}

			public void writeXml(Xml xml) {
				// Null or empty text writes nothing, so the run or phonetic run gets no t element.
				if (value != null && value.length() > 0) {
					String preserve = null;
					if (this.preserve) {
						preserve = "preserve";
						xml.addTag("t", "xml:space", preserve, value);
					} else
						xml.addValue("t", value);
				}
			}

			public String getText() {
				return value;
			}
		}

		public static class PhoneticRun {
			private int sb;
			private int eb;
			private Text text;

			public void writeXml(Xml xml) {
				xml.openTag("rPh");
				// eb is written before sb.
				xml.addProperty("eb", eb);
				xml.addProperty("sb", sb);
				xml.closeTag();
				if (text != null)
					text.writeXml(xml);
				xml.closeTag();
			}

			public String getText() {
				return text == null ? null : text.getText();
			}
		}

		public static class PhoneticProperties {
			public Font font;
			public String alignment, type;

			public void writeXml(Xml xml) {
				xml.addPropertyTag("phoneticPr");
				// The font is referenced by its id, not written inline.
				if (font != null)
					xml.addProperty("fontId", font.id);
				if (alignment != null)
					xml.addProperty("alignment", alignment);
				if (type != null)
					xml.addProperty("type", type);
				xml.closePropertyTag();
			}
		}

		private class WorkbookSheet {
			String name;
			int sheetId;
		}

		public static class NumberFormat {
			private String formatCode;
			private int id;

			public NumberFormat() {
			}

			public NumberFormat(int id) {
				this.id = id;
			}

			// custom number formats are numbered from 164 on
			public NumberFormat(int id, String formatCode) {
				this.formatCode = formatCode;
				// The given id is an offset from the first custom id: 0 becomes 164 and 2 becomes
				// 166.
				this.id = id + 164;
			}

			public void writeXml(Xml xml) {
				if (formatCode != null)
					xml.addPropertyTag("numFmt").addProperty("numFmtId", id).addProperty("formatCode", formatCode)
							.closePropertyTag();
			}
		}

		public static class Color {
			public enum ColorIndex {
				Undefined, Black, White, Red, Green, Blue, Yellow, Magenta, Cyan
			}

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

			public Color(ColorIndex color) {
				// Undefined has ordinal 0 and so maps to -1, the "unset" value that writeXml
				// skips. Black maps to 0 and Red (ordinal 3) to 2.
				colorIndex = color.ordinal() - 1;
			}

			public Color(int theme) {
				this.theme = theme;
			}

			public Color(String colorRGB) {
				if (colorRGB != null && colorRGB.length() > 0) {
					// "#1A2B3C" becomes "FF1A2B3C". A value that is not six digits once "#" is
					// removed, such as an eight-digit one, is kept as it is.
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

			public void writeXml(Xml xml, String tag) {
				// Only one attribute is written, in this order of precedence: indexed, rgb, theme,
				// tint, auto. A tint of 0 counts as unset, so new Color(0f) writes auto="0".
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

		public static class BorderSide {
			public enum LineStyle {
				/**
				 * DOUBLE is upper case because double is a Java keyword. writeXml lowercases the
				 * name it writes.
				 */
				undefined, none, thin, medium, thick, dotted, hair, DOUBLE, dashDot, dashDotDot, dashed, mediumDashDot,
				mediumDashDotDot, mediumDashed, slantDashDot
			}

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

			public void setStyle(String style) {
				// undefined
				this.style=ExcelXLSX.Workbook.BorderSide.LineStyle.undefined;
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
				if (style != LineStyle.undefined) {
					// Attributes go between beginTag and endTag. The colour is a child element,
					// closed by closeTag.
					xml.beginTag(side).addProperty("style", style.toString().toLowerCase()).endTag();
					if (color != null)
						color.writeXml(xml);
					xml.closeTag();
				}
			}
		}

		public static class Alignment {
			public enum HorizontalAlignment {
				Automatic, General, Center, Left, Right, Fill, Justify, CenterContinuous, Distributed
			}

			public enum VerticalAlignment {
				Automatic, Top, Bottom, Center, Justify, Distributed
			}

			enum ReadingOrder {
				ContextDependent, LeftToRight, RightToLeft
			}

			HorizontalAlignment horizontal = HorizontalAlignment.Automatic;
			VerticalAlignment vertical = VerticalAlignment.Automatic;
			ReadingOrder readingOrder = ReadingOrder.ContextDependent;
			int indent = -1, relativeIndent = -1;
			/**
			 * -1 means "omit the attribute". Any other value is written as it is.
			 */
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

			public void writeXml(Xml xml) {
				xml.addPropertyTag("alignment");

				if (horizontal != HorizontalAlignment.Automatic)
					xml.addProperty("horizontal", horizontal.toString().toLowerCase());
				if (vertical != VerticalAlignment.Automatic)
					xml.addProperty("vertical", vertical.toString().toLowerCase());
				// readingOrder starts non-null, so it is written unless set to null: 0, 1 or 2 in
				// enum order.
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
				// textRotation uses 0 as "unset", while the other numeric fields use -1.
				if (textRotation != 0)
					xml.addProperty("textRotation", textRotation);
				if (justifyLastLine != -1)
					xml.addProperty("justifyLastLine", justifyLastLine);

				xml.closePropertyTag();
			}
		}

		public static class Protection {
			public void writeXml(Xml xml) {
				xml.addPropertyTag("protection");
				// -1 means "omit". Any other value is written as the attribute.
				if (hidden != -1)
					xml.addProperty("hidden", hidden);
				if (locked != -1)
					xml.addProperty("locked", locked);
				xml.closePropertyTag();
			}

			public int hidden = -1, locked = -1;
		}

		public static class Format {
			public Font font;
			public NumberFormat numberFormat;
			public Alignment alignment;
			public Fill fill;
			public Border border;
			public Protection protection;
			private int id;

			public Format(int id) {
				this.id = id;
			}

			public void writeXml(Xml xml) {
				// Unlike CellFormat, a differential format embeds the complete font, fill, border,
				// number format, alignment and protection elements.
				xml.openTag("dxf");
				if (font != null)
					font.writeXml(xml);
				if (fill != null)
					fill.writeXml(xml);
				if (border != null)
					border.writeXml(xml);
				if (numberFormat != null)
					numberFormat.writeXml(xml);
				if (alignment != null)
					alignment.writeXml(xml);
				if (protection != null)
					protection.writeXml(xml);
				xml.closeTag();
			}
		}

		public static class CellStyle {
			private int builtinId = -1;
			private int customBuiltin = -1;
			private int hidden = -1;
			private int iLevel = -1;
			private String name;
			private int xfId = -1;

			public void writeXml(Xml xml) {
				xml.addPropertyTag("cellStyle");
				// builtinId, iLevel and xfId are written only when non-negative. customBuiltin and
				// hidden are written whenever they are not -1.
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

		public static class CellFormat {
			private int id;
			public CellFormat formattingRecord;
			public NumberFormat numberFormat;
			public Font font;
			public Fill fill;
			public Border border;
			public Alignment alignment;
			public Protection protection;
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

			public void writeXml(Xml xml) {
				xml.beginTag("xf");
				// Number format, font, fill and border are referenced by id only. The id of
				// formattingRecord is written as xfId.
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
