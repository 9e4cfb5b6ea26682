package com.service.common;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.IOFiles.IOFiles;

/**
 * Builds a short HTML text of headers and items to show, share or send. The add* methods take
 * plain text and skip empty values; append and appendBold take HTML as it is.
 */
public class HtmlShareBuilder {
	private final Context context;
	private final StringBuilder html = new StringBuilder();

	public HtmlShareBuilder(Context context) {
		this.context = context;
	}

	public HtmlShareBuilder addHeader(String header) {
		return addHeader(header, true);
	}

	public HtmlShareBuilder addHeader(int resId) {
		return addHeader(context.getString(resId));
	}

	/**
	 * The header is bold when bold is true, plain otherwise.
	 */
	public HtmlShareBuilder addHeader(int resId, boolean bold) {
		return addHeader(context.getString(resId), bold);
	}

	/**
	 * The header followed by one line for each non-empty item.
	 */
	public HtmlShareBuilder addHeader(int resId, String... items) {
		addHeader(resId);
		for (String item : items)
			addItem(item);
		return this;
	}

	private HtmlShareBuilder addHeader(String header, boolean bold) {
		if (sStrings.isEmpty(header))
			return this;
		// A blank line parts a header from what comes before it.
		if (!isEmpty())
			appendLine();
		if (bold)
			appendBold(encode(header));
		else
			append(encode(header));
		return appendLine();
	}

	public HtmlShareBuilder addItem(String item) {
		if (sStrings.isEmpty(item))
			return this;
		return append(encode(item)).appendLine();
	}

	/** "Caption: value" */
	public HtmlShareBuilder addItem(int resId, String value) {
		return addItem(sStrings.getSepString(context, resId, value));
	}

	/** "caption value": the caption already carries its separator. */
	public HtmlShareBuilder addItemSpace(String caption, String value) {
		return addItem(sStrings.getStringSpace(caption, value));
	}

	/** Nothing is added when there are no notes. */
	public HtmlShareBuilder addHeaderNotes(String notes) {
		if (sStrings.isEmpty(notes))
			return this;
		return addHeader(R.string.com_notes_2).addItem(notes);
	}

	public HtmlShareBuilder appendLine() {
		return append("<br>");
	}

	public HtmlShareBuilder appendBold(String text) {
		return append("<b>").append(text).append("</b>");
	}

	public HtmlShareBuilder append(String text) {
		html.append(text);
		return this;
	}

	public boolean isEmpty() {
		return html.length() == 0;
	}

	public Spanned toHtml() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY);
		else
			return Html.fromHtml(html.toString());
	}

	public String toPlainText() {
		return toHtml().toString();
	}

	/**
	 * Send hands the HTML text to an e-mail app; Share (and Export) share it as plain text.
	 */
	public void OpenRecords(IOFiles.OpenMethod openMethod, String title) {
		if (openMethod == IOFiles.OpenMethod.Send)
			Message.SendHTML(context, title, html.toString());
		else
			Message.SendText(context, title, toPlainText());
	}

	private static String encode(String text) {
		return TextUtils.htmlEncode(text).replace("\n", "<br>");
	}
}
