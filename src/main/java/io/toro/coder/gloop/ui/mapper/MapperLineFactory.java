package io.toro.coder.gloop.ui.mapper;

/** 
 * Creates and validates mapper lines.
 */
public interface MapperLineFactory {

	/**
	 * Reads the input and output elements and commit operations necessary to create the new mapper line.
	 * 
	 * @param inputElement Input element
	 * @param outputElement Output element
	 * @param leftToRight left to right flag
	 * @param copy copy flag
	 * @param link link flag
	 * @return a created line element or <code>null</code> if none was created
	 */
	Object makeLineElement(Object inputElement, Object outputElement, boolean leftToRight, boolean copy, boolean link);

	/**
	 * Validate a potential mapper line.
	 * 
	 * @param inputElement Input element
	 * @param outputElement Output element
	 * @param leftToRight left to right flag
	 * @param copy copy flag
	 * @param link link flag
	 * @return <code>null</code> if valid, otherwise a message (empty when there is nothing to show)
	 */
	String validate(Object inputElement, Object outputElement, boolean leftToRight, boolean copy, boolean link);	
}
