/*
 * Builds XML text by appending to a StringBuilder with two-space indentation, and reads XML back
 * into a tree of Element nodes. Writers chain calls: openTag, or beginTag followed by endTag,
 * pushes a name onto tags and raises the indent, and closeTag pops the latest name and lowers it,
 * so opens and closes must match in reverse order. The finished text is turned into bytes and
 * written as one zip entry. On the reading side, readXml positions a pull parser on the root start
 * tag, readElement recursively copies it into Element objects, and Element.writeXml replays such a
 * tree through the builder methods.
 */
package com.service.excelxlsx;

import android.util.Log;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Xml
{
	/**
	 * Holds all output, starting with the XML declaration written by the constructor.
	 */
	StringBuilder builder = new StringBuilder();
	/**
	 * Stack of names still open; closeTag writes and removes the last one.
	 */
	List<String> tags = new ArrayList<String>();

	/**
	 * Current indentation in spaces, two per open level.
	 */
	private int spaces = 0;

	/**
	 * When standalone is false the declaration gets standalone="no"; otherwise only version and
	 * encoding are written.
	 */
	public Xml(boolean standalone)
	{
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"");
		if (!standalone)
			builder.append(" standalone=\"no\"");
		builder.append("?>\n");
	}

	public Xml()
	{
		this(true);
	}

	/**
	 * Writes <tag> on its own indented line and opens a nested level that a later closeTag ends.
	 */
	public Xml openTag(String tag)
	{
		appendSpaces();
		builder.append("<").append(tag).append(">\n");

		tags.add(tag);
		increaseSpaces();

		return this;
	}

	public Xml openTag(String tag, String namespace)
	{
		appendSpaces();
		builder.append("<").append(tag).append(" xmlns=\"").append(namespace).append("\">\n");

		tags.add(tag);
		increaseSpaces();

		return this;
	}

	/**
	 * Self-closing <tag/> with no attributes; it leaves the open-tag stack and indentation
	 * unchanged.
	 */
	public Xml addTagEmpty(String tag)
	{
		appendSpaces();
		builder.append("<").append(tag).append("/>\n");

		return this;
	}

	public Xml addTag(String tag, String attribute, String property, int value)
	{
		return addTag(tag, attribute, property, String.valueOf(value));
	}

	/**
	 * Writes a complete one-line element with one attribute, e.g. addTag("c", "r", "A1", "5")
	 * gives <c r="A1">5</c>; the value is appended as given, without escaping.
	 */
	public Xml addTag(String tag, String attribute, String property, String value)
	{
		appendSpaces();
		builder.append("<").append(tag);
		addProperty(attribute, property);
		builder.append(">").append(value);
		builder.append("</").append(tag).append(">\n");

		return this;
	}

	/**
	 * Starts <tag without closing the bracket so attributes can follow; the name is pushed now,
	 * but indentation only rises in endTag, so call endTag before nested content and closeTag at
	 * the end.
	 */
	public Xml beginTag(String tag)
	{
		appendSpaces();
		builder.append("<").append(tag);

		tags.add(tag);

		return this;
	}

	public Xml closeTag()
	{
		return closeTag(true);
	}

	/**
	 * Lowers the indent first so the closing tag lines up with its opening tag; passing false
	 * suits inline text, where the closing tag follows the text on the same line. It needs at
	 * least one open tag on the stack.
	 */
	public Xml closeTag(boolean appendSpaces)
	{
		decreaseSpaces();

		if (appendSpaces)
			appendSpaces();

		int last = tags.size() - 1;
		builder.append("</").append(tags.get(last)).append(">\n");
		tags.remove(last);

		return this;
	}

	public Xml addValue(String tag, String value)
	{
		appendSpaces();
		builder.append("<").append(tag).append(">").append(value).append("</").append(tag).append(">\n");

		return this;
	}

	public Xml addValue(String tag, double value)
	{
		appendSpaces();
		builder.append("<").append(tag).append(">").append(value).append("</").append(tag).append(">\n");

		return this;
	}

	public Xml addValue(String tag, int value)
	{
		appendSpaces();
		builder.append("<").append(tag).append(">").append(value).append("</").append(tag).append(">\n");

		return this;
	}

	public Xml endTag()
	{
		return endTag(true);
	}

	/**
	 * Finishes a tag begun with beginTag and always raises the indent, which the matching closeTag
	 * lowers again, so endTag(false) followed by closeTag(false) keeps the levels balanced.
	 */
	public Xml endTag(boolean addNewline)
	{
		builder.append(">");
		if (addNewline)
			addNewline();
		increaseSpaces();

		return this;
	}

	/**
	 * Starts an indented <tag that closePropertyTag finishes as self-closing.
	 */
	public Xml addPropertyTag(String tag)
	{
		appendSpaces();
		builder.append("<").append(tag);

		return this;
	}

	public Xml addProperty(String tag, String attribute, int value)
	{
		return addProperty(tag, attribute, String.valueOf(value));
	}

	public Xml addProperty(String tag, String attribute, float value)
	{
		return addProperty(tag, attribute, String.valueOf(value));
	}

	/**
	 * Writes a whole self-closing element with one attribute on its own line, e.g. <col min="1"/>.
	 */
	public Xml addProperty(String tag, String attribute, String value)
	{
		addPropertyTag(tag);
		addProperty(attribute, value);
		closePropertyTag();
		return this;
	}
	/**
	 * Puts the next attribute on a fresh indented line inside a tag that is still open.
	 */
	public Xml addPropertyLine(String attribute, String value)
	{
		addNewline();
		appendSpaces();

		return addProperty(attribute, value);
	}

	public Xml addProperty(String attribute, String value)
	{
		builder.append(" ").append(attribute).append("=\"").append(value).append("\"");
		return this;
	}

	public Xml addProperty(String attribute, int value)
	{
		builder.append(" ").append(attribute).append("=\"").append(value).append("\"");
		return this;
	}

	public Xml addProperty(String attribute, float value)
	{
		builder.append(" ").append(attribute).append("=\"").append(value).append("\"");
		return this;
	}

	/**
	 * Booleans are written as 1 and 0 rather than true and false.
	 */
	public Xml addProperty(String attribute, boolean value)
	{
		builder.append(" ").append(attribute).append("=\"").append(value ? 1 : 0).append("\"");
		return this;
	}

	public Xml closePropertyTag()
	{
		return closePropertyTag(true);
	}

	public Xml closePropertyTag(boolean addNewline)
	{
		builder.append("/>");

		if (addNewline)
			addNewline();

		return this;
	}

	public Xml addNewline()
	{
		builder.append("\n");

		return this;
	}

	public Xml increaseSpaces()
	{
		spaces += 2;

		return this;
	}

	public Xml decreaseSpaces()
	{
		spaces -= 2;

		return this;
	}

	private void appendSpaces()
	{
		for (int count = 1; count <= spaces; count++)
			builder.append(" ");
	}

	/**
	 * Null text writes nothing.
	 */
	public Xml addText(String text)
	{
		if (text != null)
			builder.append(text);

		return this;
	}

	@Override
    public String toString()
	{
		return builder.toString();
	}

	public byte[] toBytes()
	{
		return new StringBuffer(toString()).toString().getBytes();
	}

	public void addZipEntry(ZipOutputStream os, String path) throws IOException
	{
		addZipEntry(os, path, toBytes());
	}

	/**
	 * Writes data as one complete entry; the stream stays open for further entries.
	 */
	public static void addZipEntry(ZipOutputStream os, String path, byte[] data) throws IOException
	{
		ZipEntry zipEntry = new ZipEntry(path);
		os.putNextEntry(zipEntry);
		os.write(data, 0, data.length);
		os.closeEntry();
	}

	/**
	 * Namespace processing is off, so prefixed names such as r:id keep their prefix in getName and
	 * getAttributeName. The null encoding lets the parser detect it from the stream, and nextTag
	 * skips the prolog to the root start tag, ready for readElement.
	 */
	public static XmlPullParser readXml(ZipInputStream zipInputStream) throws XmlPullParserException, IOException
	{
		XmlPullParser parser = android.util.Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		
		parser.setInput(zipInputStream, null);
		parser.nextTag();
		return parser;
	}

	public static XmlPullParser readXml(Reader reader) throws XmlPullParserException, IOException
	{
		XmlPullParser parser = android.util.Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		
		parser.setInput(reader);
		parser.nextTag();
		return parser;
	}

	public static Element readElement(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		return readElement(parser, parser.getName());
	}

	/**
	 * Requires the parser on the start tag of name and returns with it on the matching end tag.
	 * Nested start tags are read by recursion, which consumes them through their own end tag, so
	 * the END_TAG that stops the loop belongs to this element. The lists stay null when there are
	 * no attributes or children.
	 */
	public static Element readElement(XmlPullParser parser, String name) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, name);

		Element local = new Element(name);

		//Get all attributes
		int attribute = parser.getAttributeCount();
		if (attribute > 0)
		{
			local.attributes = new ArrayList<>();
			for (int index = 0; index < attribute; index++)
			{
				if (parser.getAttributeNamespace(index).length() > 0)
					Log.i("TAG", "readElement: ");

				local.attributes.add(new Element.Attribute(parser.getAttributeName(index), parser.getAttributeValue(index)));
			}
		}

		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.TEXT)
			{
				// Each text event replaces the previous one, so only the last text run before the
				// end tag is kept.
				local.text = parser.getText();
				continue;
			}

			// Other events, such as comments, are skipped.
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String tagName = parser.getName();

			if (local.elements == null)
				local.elements = new ArrayList<>();

			local.elements.add(readElement(parser, tagName));
		}

		return local;
	}

	/**
	 * In-memory XML node; attributes and elements stay null rather than empty when absent, and
	 * text is null when no text was read.
	 */
	public static class Element
	{
		public static class Attribute
		{
			public String name, value;

			public Attribute(String name, String value)
			{
				this.name = name;
				this.value = value;
			}

			public void writeXml(Xml xml)
			{
				xml.addProperty(this.name, escape(this.value));
			}

			private Attribute copy()
			{
				Attribute result = new Attribute(this.name, this.value);

				return result;
			}
		}

		String name;
		public List<Attribute> attributes;
		public List<Element> elements;
		public String text;

		public Element(String name)
		{
			this.name = name;
		}

		private static String escape(String value)
		{
			if (value == null)
				return null;

			// The ampersand is replaced first so the entities added by the later replacements are
			// not escaped a second time.
			return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

		/**
		 * An element with neither children nor text is written self-closing. With a child list,
		 * the children are written indented between the tags and text is not written; otherwise
		 * the escaped text is written inline, as <t>abc</t>.
		 */
		public void writeXml(Xml xml)
		{
			boolean hasAttributes = this.attributes != null && this.attributes.size() > 0;
			// && binds tighter than ||, so text alone is enough to make this true.
			boolean hasElements = this.elements != null && this.elements.size() > 0 || this.text != null;

			if (hasElements)
				xml.beginTag(this.name);
			else
				xml.addPropertyTag(this.name);

			if (hasAttributes)
				for (Attribute attribute : this.attributes)
					attribute.writeXml(xml);

			if(hasElements)
			{
				if(this.elements != null) {
					xml.endTag();
					for (Element element : this.elements)
						element.writeXml(xml);

					xml.closeTag();
				}
				else {
					xml.endTag(false);
					xml.addText(escape(this.text));
					xml.closeTag(false);
				}
			}
			else
				xml.closePropertyTag();
		}

		/**
		 * Get first {@link Element} with {@link String <b>name</b>}
		 * @param name
		 * @return {@link Element}
		 */
		public Element getElement(String name)
		{
			Element result = null;

			if (this.elements != null)
				for (Element element : this.elements)
					if(name.equals(element.name))
						return element;

			return result;
		}

		/**
		 * Get the {@link Element} with {@link String <b>name</b>} at index {@link int <b>position</b>}
		 * @param name
		 * @param position one based
		 * @return {@link Element}
		 */
		public Element getElement(String name, int position)
		{
			// position is one based: position 2 checks elements.get(1), and a name that doesn't
			// match at that slot gives null instead of searching further.
			if (this.elements != null && this.elements.size() >= position)
				if(name.equals(this.elements.get(position - 1).name))
					return this.elements.get(position - 1);

			return null;
		}

		/**
		 * Get the nested {@link Element} following the path of {@link String <b>names</b>}
		 * @param names
		 * @return the last {@link String <b>name</b>} {@link Element}
		 */
		public Element getElement(String... names)
		{
			// Walks one level per name, taking the first matching child each time; with no
			// children null is returned, even for an empty names list.
			Element result = null;

			if(this.elements != null) {
				result = this;
				for(String name : names) {
					result = result.getElement(name);
					if(result == null)
						return null;
				}
			}

			return result;
		}
		
		/**
		 * Concatenates the text of every descendant named name and of everything beneath it;
		 * children are visited in list order, and a matching element's own text comes after the
		 * text below it. E.g. for <si><r><t>a</t></r><t>b</t></si>, getString("t") on si gives
		 * "ab"; with no match the result is "".
		 */
		public String getString(String name)
		{
            StringBuilder builder = new StringBuilder();
			readString(builder, name, false);
			
			return builder.toString();
		}
		
		private void readString(StringBuilder builder, String name, boolean addAllText)
		{
			if(this.elements != null)
				for (Element element : this.elements)
					if(addAllText || name.equals(element.name)) {
						element.readString(builder, name, true);
						
						if(element.text != null)
							builder.append(element.text);
					}
					else
						element.readString(builder, name, false);
		}

		/**
		 * Deep copy: attributes and child elements are copied recursively, while the text string
		 * is shared.
		 */
		public Element copy()
		{
			Element result = new Element(this.name);

			if(this.attributes != null) {
				result.attributes = new ArrayList<>();

				for (Attribute attribute : this.attributes)
					result.attributes.add(attribute.copy());
			}

			if(this.elements != null) {
				result.elements = new ArrayList<>();

				for (Element element : this.elements)
					result.elements.add(element.copy());
			}

			result.text = this.text;

			return result;
		}
	}
}
