/*
 * Turns one Gloop object into a content-assist proposal. The object's path supplies the lookup
 * key, the sort key and the visible label, and its comments become the info text. Its icon is the
 * type image with decorations layered on by the model viewer's label provider. The object is kept
 * so that code handling a chosen proposal can get it back through getGloopObject.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.fork;

import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.modelviewer.GloopObjectLabelProvider;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.contentassist.DefaultContentProposal;
import io.toro.coder.ui.util.OverlayImageDescriptor;

import java.util.Objects;

import org.eclipse.jface.viewers.StyledString;

public class PropertyContentProposal extends DefaultContentProposal {
  private final GloopObjectObservable<?> gloopObject;

  public PropertyContentProposal(String category, int priority, GloopObjectObservable<?> gloopObject) {
    // The null check comes before getPath, so a null object fails here with a named message.
    Objects.requireNonNull(gloopObject, "null gloopObject");
    String path = gloopObject.getPath(false);
    // Key and sort key share the lowercased path, so matching and ordering ignore case while the
    // label keeps the original spelling; for example, "Customer.Name" gives the key
    // "customer.name".
    key = sortKey = path.toLowerCase();
    label = new StyledString(path);
    this.category = category;
    this.priority = priority;
    info = gloopObject.getComments();
    // The overlay builder starts from the type image, gets decorated, and only then is turned into
    // the proposal image.
    OverlayImageDescriptor.Builder overlayBuilder = new OverlayImageDescriptor.Builder(
        GloopUIPlugin.getObjectTypeImage(gloopObject.getType()));
    GloopObjectLabelProvider.decorateGloopObjectImage(overlayBuilder, gloopObject);
    image = CoderUIPlugin.getImage(overlayBuilder.build());
    this.gloopObject = gloopObject;
  }

  public GloopObjectObservable<?> getGloopObject() {
    return gloopObject;
  }
}
