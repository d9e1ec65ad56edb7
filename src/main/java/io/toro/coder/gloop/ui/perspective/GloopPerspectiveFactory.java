/*
 * Builds the initial workbench layout for the Gloop perspective. It keeps the editor area visible
 * and, when the layout is a modeled one, stacks the intro view with it. Three view folders are
 * then split off around the editor area. It also registers Show View shortcuts, a shortcut to a
 * debug perspective, and the launch and breakpoint action sets, so those menus are filled whenever
 * this perspective opens.
 */
package io.toro.coder.gloop.ui.perspective;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout;

public class GloopPerspectiveFactory implements IPerspectiveFactory {

    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(true);

        // Only the e4 modeled layout offers stackView, so with any other IPageLayout the intro
        // view is not stacked at all.
        if (layout instanceof ModeledPageLayout) {
            ((ModeledPageLayout) layout).stackView("org.eclipse.ui.internal.introview",
                    layout.getEditorArea(), false);
        }

        // For a BOTTOM split the part on top keeps the given ratio, so the editor keeps 70% of the
        // height and this folder gets about the lower 30%; the views added to it become tabs in
        // the order they are added.
        IFolderLayout mapperViewFolder = layout.createFolder("io.toro.coder.gloop.ui.perspective.MapperViewFolder",
                IPageLayout.BOTTOM, 0.7f, layout.getEditorArea());        
        mapperViewFolder.addView("io.toro.coder.gloop.ui.serviceviewer.IOView");
        mapperViewFolder.addView("io.toro.coder.gloop.ui.mapper.MapperView");
        // The placeholder reserves the console's slot without opening it; if the console is shown
        // later, it appears in this folder.
        mapperViewFolder.addPlaceholder(IConsoleConstants.ID_CONSOLE_VIEW);
        

        // Each folder splits the editor area as it stands after the previous split, so the order
        // of createFolder calls shapes the final geometry; for a LEFT split the new part gets the
        // ratio, so the navigator takes about 20% of the width.
        IFolderLayout navViewFolder = layout.createFolder("io.toro.coder.gloop.ui.perspective.CoderNavigatorViewFolder"
        		, IPageLayout.LEFT, 0.2f,
                layout.getEditorArea());
        navViewFolder.addView("io.toro.coder.ui.navigator.CoderNavigator");
        
        
        // For a RIGHT split the editor on the left keeps 65% and the properties folder gets the
        // remaining 35%.
        IFolderLayout propertiesViewFolder = layout.createFolder("io.toro.coder.gloop.ui.perspective.PropertiesViewFolder", IPageLayout.RIGHT, 0.65f,
                layout.getEditorArea());
        propertiesViewFolder.addView(IPageLayout.ID_PROP_SHEET);

        layout.addShowViewShortcut("io.toro.coder.gloop.ui.serviceviewer.IOView");
        layout.addShowViewShortcut("io.toro.coder.gloop.ui.mapper.MapperView");
        layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
        layout.addShowViewShortcut(IConsoleConstants.ID_CONSOLE_VIEW);
        
        layout.addShowViewShortcut("io.toro.coder.ui.navigator.CoderNavigator");
        layout.addShowViewShortcut("io.toro.coder.servicemanager.ui.view.IntegrateServiceManagerView");
        
        layout.addPerspectiveShortcut("io.toro.coder.gloop.debug.ui.perspectives.GloopDebugPerspective");
        
        layout.addActionSet(IDebugUIConstants.LAUNCH_ACTION_SET);
        layout.addActionSet("org.eclipse.debug.ui.breakpointActionSet");
    }

}
