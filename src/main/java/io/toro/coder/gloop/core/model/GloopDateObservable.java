package io.toro.coder.gloop.core.model;

import java.util.ArrayList;
import java.util.List;

import io.toro.gloop.object.property.GloopDate;

/**
 * Observable of a Gloop date, with the formats it is read in and the XML type it is written as.
 */
public class GloopDateObservable extends GloopObjectObservable<GloopDate>
{
	/** Formats offered for dates (SimpleDateFormat patterns). */
	public static final List<String> DEFAULT_FORMATS = List.of("yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd", "dd/MM/yyyy", "MM/dd/yyyy", "HH:mm:ss", "EEE, dd MMM yyyy HH:mm:ss zzz");

	/** The XML schema types a date can be written as. */
	public static final List<String> XML_TYPES = List.of("dateTime", "date", "time");

	public GloopDateObservable(GloopModelObservable parent, GloopDate gloopObject)
	{
		super(parent, gloopObject);
	}

	/**
	 * @return a copy of the formats the date is read in besides the standard ones
	 */
	public List<String> getDateFormats()
	{
		return new ArrayList<>(getGloopObject().getDateFormats());
	}

	public void setDateFormats(List<String> dateFormats)
	{
		// The old value is a copy, so it stays as it was even if the model edits its list in
		// place.
		List<String> oldValue = getDateFormats();
		getGloopObject().setDateFormats(dateFormats);
		// The formats are reread after setting, so the event reports what the model stored rather
		// than the list that was passed in.
		firePropertyChange("dateFormats", oldValue, getDateFormats());
	}

	public String getXmlType()
	{
		return getGloopObject().getXmlType();
	}

	public void setXmlType(String xmlType)
	{
		String oldValue = getXmlType();
		getGloopObject().setXmlType(xmlType);
		// The XML type is reread after setting, so the event reports the stored type.
		firePropertyChange("xmlType", oldValue, getXmlType());
	}
}
