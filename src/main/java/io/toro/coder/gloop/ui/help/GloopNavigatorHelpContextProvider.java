/*
 * Maps a navigator selection to a help context ID. A file with extension "gloop" whose content
 * description has the plain Gloop content property set to Boolean.TRUE gets the Gloop file
 * context. A file with extension "model" gets the Gloop model context.
 */
package io.toro.coder.gloop.ui.help;

import com.google.common.base.Objects;

import io.toro.coder.gloop.core.contenttype.PlainGloopServiceContentDescriber;
import io.toro.coder.help.provider.StructuredSelectionContextProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * A provider that returns the appropriate help context for the selected element in the navigator.
 */
@SuppressWarnings("all")
public class GloopNavigatorHelpContextProvider implements StructuredSelectionContextProvider {

	@Override
	public String getContextId(Object selectedObject, IStructuredSelection selection) {
		
		try {
			String contextId = null;
			
			if (selectedObject instanceof IFile) {
				String fileExtension = ((IFile) selectedObject).getFileExtension();
				
				// The do-while(false) gives a block that break can leave, so the first rule that
				// matches sets the ID and the later rule is skipped.
				do {
					if (Objects.equal("gloop", ((IFile) selectedObject).getFileExtension())) {
						if (((IFile) selectedObject).getContentDescription().getProperty(PlainGloopServiceContentDescriber.PLAIN_GLOOP_CONTENT_TYPE) == Boolean.TRUE) {
							contextId = GloopHelpContexts.NAVIGATOR_GLOOP_FILE;
							break; 
						}
					} 
					
					if (Objects.equal(fileExtension, "model")) {
						contextId = GloopHelpContexts.NAVIGATOR_GLOOP_MODEL_FILE;
						break;
					}
				} while (false);
			}
			
			// Null for selections that are not files and for files that match no rule; checked
			// exceptions, such as a CoreException from getContentDescription, are rethrown
			// unchecked.
			return contextId;
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}
}
