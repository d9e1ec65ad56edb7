/*
 * Base perspective factory that applies shared workbench layout changes before handing off to
 * subclasses. createInitialLayout is final, so each subclass supplies only doCreateInitialLayout.
 * That method runs after the editor area is made visible and, for a ModeledPageLayout, after the
 * intro view is stacked and the listed toolbar items are hidden.
 */
package io.toro.coder.gloop.ui.perspective;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout;

public abstract class AbstractGloopPerspectiveFactory implements IPerspectiveFactory {
  
  public final void createInitialLayout(final IPageLayout layout) {
    layout.setEditorAreaVisible(true);
    // Stacking views and hiding toolbar items need the internal e4 layout type. Any other
    // IPageLayout skips these changes but still reaches the subclass hook.
    if ((layout instanceof ModeledPageLayout)) {
      ModeledPageLayout cLayout = (ModeledPageLayout)layout;
      // Places the intro view in the same stack as the editor area.
      cLayout.stackView("org.eclipse.ui.internal.introview", cLayout.getEditorArea(), false);
      cLayout.addHiddenToolBarItemId("newWizardDropDown");
      cLayout.addHiddenToolBarItemId("org.eclipse.ui.externaltools.ExternalToolMenuDelegateToolbar");
      
      cLayout.addHiddenToolBarItemId("org.eclipse.ui.navigate.next");
      cLayout.addHiddenToolBarItemId("org.eclipse.ui.navigate.previous");
      cLayout.addHiddenToolBarItemId("org.eclipse.ui.edit.text.gotoLastEditPosition");
      cLayout.addHiddenToolBarItemId("org.eclipse.debug.ui.commands.ToggleStepFilters");
      
      cLayout.addHiddenToolBarItemId("org.eclipse.debug.ui.commands.DropToFrame");
      cLayout.addHiddenToolBarItemId("org.eclipse.ui.genericeditor.togglehighlight");     
    }
   // Runs last, so subclasses see these defaults already applied and can build on them.
   doCreateInitialLayout(layout);
  }
  
  protected abstract void doCreateInitialLayout(IPageLayout layout);

}
