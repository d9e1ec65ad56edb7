// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A Gloop object whose values may be limited to a list of choices. */
public abstract class GloopChoicesObject<T> extends GloopObject<T> implements XmlAttributable {

	private final List<T> choices = new ArrayList<>();
	private boolean allowOtherValues;

	protected GloopChoicesObject(String name, String type, Class<T> typeClass) {
		super(name, type, typeClass);
	}

	/** The choices (live list), empty if any value is allowed. */
	public List<T> getChoices() {
		return choices;
	}

	/** Replaces the choices; each is converted to this type (text is parsed). */
	public void setChoices(Collection<?> choices) {
		this.choices.clear();
		if (choices != null) {
			choices.forEach(choice -> this.choices.add(convert(choice)));
		}
	}

	/** Whether values other than the choices are allowed. */
	public boolean isAllowOtherValues() {
		return allowOtherValues;
	}

	public void setAllowOtherValues(Boolean allowOtherValues) {
		this.allowOtherValues = allowOtherValues != null && allowOtherValues;
	}
}
