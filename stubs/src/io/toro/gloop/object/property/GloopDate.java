// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A Gloop date. Text is read as epoch milliseconds or in one of the formats {@code yyyy-MM-dd'T'HH:mm:ss.SSSXXX},
 * {@code yyyy-MM-dd'T'HH:mm:ssXXX}, {@code yyyy-MM-dd'T'HH:mm:ss.SSS}, {@code yyyy-MM-dd'T'HH:mm:ss},
 * {@code yyyy-MM-dd HH:mm:ss}, {@code yyyy-MM-dd}; it is written in the first.
 */
public class GloopDate extends GloopObject<Date> implements XmlAttributable {

	private static final List<String> FORMATS = Arrays.asList("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");

	private final List<String> dateFormats = new ArrayList<>();
	private String xmlType = "dateTime";

	public GloopDate(String name) {
		super(name, "date", Date.class);
	}

	/** Extra formats (SimpleDateFormat patterns) tried first when reading text (live list). */
	public List<String> getDateFormats() {
		return dateFormats;
	}

	public void setDateFormats(List<String> dateFormats) {
		this.dateFormats.clear();
		if (dateFormats != null) {
			this.dateFormats.addAll(dateFormats);
		}
	}

	/** The XML schema type written for the value: {@code dateTime}, {@code date} or {@code time}. */
	public String getXmlType() {
		return xmlType;
	}

	public void setXmlType(String xmlType) {
		this.xmlType = xmlType == null ? "dateTime" : xmlType;
	}

	@Override
	protected Date convert(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Calendar) {
			return ((Calendar) value).getTime();
		}
		if (value instanceof TemporalAccessor) {
			return Date.from(java.time.Instant.from((TemporalAccessor) value));
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = value instanceof String ? ((String) value).trim() : null;
		if ("".equals(text)) {
			return null;
		}
		if (text != null && text.matches("-?\\d+")) {
			return new Date(Long.parseLong(text));
		}
		List<String> formats = new ArrayList<>(dateFormats);
		formats.addAll(FORMATS);
		for (String format : text == null ? List.<String>of() : formats) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			dateFormat.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = dateFormat.parse(text, position);
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		throw new IllegalArgumentException("Not a valid date: " + value);
	}
}
