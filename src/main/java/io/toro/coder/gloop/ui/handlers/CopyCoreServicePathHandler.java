/*
 * Copies a dotted path for the selected element to the clipboard: a service group gives its class
 * name, code-service metadata gives class name and method signature joined by a dot, and a
 * directory gives its location with the first three segments dropped and slashes turned to dots.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.filesystem.api.CoderDirectory;
import io.toro.coder.gloop.ui.util.ContentAssistUtil;
import io.toro.coder.ui.util.ClipboardUtil;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceGroup;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.handlers.HandlerUtil;

public class CopyCoreServicePathHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Get service call path
        Object selection = HandlerUtil.getCurrentStructuredSelection(event).getFirstElement();
        // Any other selection, including none, leaves this empty and nothing is copied.
        String namespace = "";
        if (selection instanceof GloopServiceGroup) {
            GloopServiceGroup service = (GloopServiceGroup)selection;
            namespace = service.getServiceGroupClassName();
        }
        else if (selection instanceof GloopCodeServiceMetadata) {
            GloopCodeServiceMetadata metadata = (GloopCodeServiceMetadata)selection;
            String methodSignature = ContentAssistUtil.getMethodSignature(metadata, false, false).getString();
            namespace = String.format("%s.%s", metadata.getClassName(), methodSignature);
        }
        else if (selection instanceof CoderDirectory) {
        	CoderDirectory directory = (CoderDirectory)selection;
        	// With three or fewer segments the else branch copies the location whole, slashes
        	// included; longer ones are trimmed below.
        	IPath path = new Path(directory.getLocation());
        	// Drop the first three segments of the location and join the rest with dots
        	if (path.segmentCount() > 3) {
        		// Example: location /a/b/c/pkg/sub has five segments, so dropping three leaves the
        		// relative path pkg/sub, copied as pkg.sub.
        		path = path.removeFirstSegments(3);
        		namespace = path.toString().replace("/", ".");
        	}
        	else {
        		namespace = path.toString();
        	}
        }
        if (!namespace.isEmpty()) {
            ClipboardUtil.copyText(namespace);
        }
        return null;
    }

}
