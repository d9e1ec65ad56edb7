// Stand-in for Groovy-Eclipse (org.codehaus.groovy.eclipse), written from the plug-in's calls.
package org.codehaus.jdt.groovy.model;

import org.eclipse.jdt.core.WorkingCopyOwner;
import org.eclipse.jdt.internal.core.CompilationUnit;
import org.eclipse.jdt.internal.core.PackageFragment;

/** A JDT compilation unit holding Groovy source, so that Groovy-only behaviour can tell it from a Java one. */
public class GroovyCompilationUnit extends CompilationUnit
{
	/**
	 * @param parent the package the unit is in
	 * @param name the file name, e.g. {@code Script.groovy}
	 * @param owner the owner of the unit's working copies
	 */
	public GroovyCompilationUnit(PackageFragment parent, String name, WorkingCopyOwner owner)
	{
		super(parent, name, owner);
	}
}
