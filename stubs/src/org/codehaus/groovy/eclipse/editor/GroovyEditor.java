// Stand-in for Groovy-Eclipse (org.codehaus.groovy.eclipse), written from the plug-in's calls.
package org.codehaus.groovy.eclipse.editor;

import org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor;

/**
 * Editor for Groovy sources: JDT's compilation unit editor, whose document provider, working copy, reconciling
 * (and so the shared AST), source viewer decorations and adapters it keeps as they are.
 */
public class GroovyEditor extends CompilationUnitEditor
{
}
