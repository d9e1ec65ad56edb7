package io.toro.coder.gloop.ui.modelviewer.contentassist;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.ui.contentassist.TreeViewerContentAssistControlAdapter;

/**
 * A tree viewer content assist adapter that, when no node is selected, targets the last property of the displayed
 * model, or the model itself if it has no properties.
 */
public class GloopModelViewerContentAssistControlAdapter extends TreeViewerContentAssistControlAdapter {
    private GloopModelViewer modelViewer;

    public GloopModelViewerContentAssistControlAdapter(GloopModelViewer modelViewer) {
        super(modelViewer.getViewer());
        this.modelViewer = modelViewer;
    }

    @Override
    public Object getTarget() {
        // The selected node, or null when nothing is selected.
        Object target = super.getTarget();
        if (target == null) {
            GloopModelObservable gloopModel = modelViewer.getGloopModel();
            // hasChildren guards the size() - 1 lookup. With three properties, index 2, the last
            // one, is returned.
            if (gloopModel.hasChildren()) {
                return gloopModel.getProperties().get(gloopModel.getProperties().size() - 1);
            }
            return gloopModel;
        }
        return target;
    }
}
