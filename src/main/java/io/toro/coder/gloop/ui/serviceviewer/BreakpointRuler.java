/*
 * Draws a breakpoint column beside the steps of a Gloop service view. Each row that is a
 * StepObservable is matched by its line number against the breakpoint service for the current
 * service file, and gets an icon and tooltip where a breakpoint exists. The column collapses to
 * zero width while the file has no breakpoints. A double-click toggles a breakpoint through the
 * Eclipse debug toggle target for the editor. The context menu offers toggle-breakpoint and
 * toggle-tracepoint commands, plus an edit command when the selected step already has a
 * breakpoint.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.debug.model.GloopStepBreakpoint;
import io.toro.coder.gloop.debug.services.GloopBreakpointService;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.ruler.RulerColumn;

import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

public class BreakpointRuler implements RulerColumn {

    private IEditorPart editor;
    private GloopBreakpointService breakpointService;
    /**
     * Replaced by setServiceFile. Every breakpoint lookup is keyed by this file plus the step's
     * line number, so the markers follow whichever file is set here.
     */
    private IFile serviceFile;
    /**
     * Loaded once per ruler and reused for every marked row.
     */
    private Image breakpointImg;
    
    public BreakpointRuler(IEditorPart editor, GloopBreakpointService breakpointService, IFile serviceFile){
        this.editor = editor;
        this.breakpointService = breakpointService;
        this.serviceFile = serviceFile;
        
        this.breakpointImg = CoderUIPlugin.getImage(Images.BREAKPOINT_SMALL);
    }
    
    @Override
    public String getText(Object element) {
        // The column shows images only, so no row gets text.
        return null;
    }

    @Override
    public Image getImage(Object element) {
        // Rows that are not steps, and steps without a breakpoint at their line, get no icon.
        if (element instanceof StepObservable<?>){
            StepObservable<?> step = (StepObservable<?>) element;
            if (breakpointService.hasBreakpoint(serviceFile, step.getLineNumber())){
                return breakpointImg;
            }
        }
        return null;
    }

    @Override
    public String getToolTipText(Object element) {
        if (element instanceof StepObservable<?>){
            StepObservable<?> step = (StepObservable<?>) element;
            if (breakpointService.hasBreakpoint(serviceFile, step.getLineNumber())){
                Optional<GloopStepBreakpoint> breakpoint = breakpointService.getBreakpoint(serviceFile, step.getLineNumber());
                if (breakpoint.isPresent()) {
                    return "Gloop Step Breakpoint: " + breakpoint.get().getServiceName() + " [line: " + step.getLineNumber() + "]";
                }
            }
        }
        return null;
    }

    @Override
    public int getAlignment() {
        return SWT.CENTER;
    }

    @Override
    public int getWidth() {
        // Zero hides the column while the file has no breakpoints; otherwise 18 leaves room for
        // the small breakpoint icon.
        if (breakpointService.getBreakpoints(serviceFile).isEmpty()) {
            return 0;
        } else {
            return 18;
        }
    }

    @Override
    public Font getFont() {
        return null;
    }

    public void setServiceFile(IFile serviceFile) {
        this.serviceFile = serviceFile;
    }
    
    public void fillMenu(IMenuManager menuManager, ISelection selection) {
        menuManager.add(makeToggleBreakpointCommand());
        menuManager.add(makeToggleTracepointCommand());
        
        // Expects a structured selection; any other ISelection fails this cast. Only the first
        // selected element decides whether the edit entry is added.
        IStructuredSelection structuredSelection = (IStructuredSelection) selection;
        if (structuredSelection.getFirstElement() instanceof StepObservable<?>){
            StepObservable<?> step = (StepObservable<?>) structuredSelection.getFirstElement();
            if (breakpointService.hasBreakpoint(serviceFile, step.getLineNumber())){
                 menuManager.add(makeEditBreakpointCommand());
            }
        }
    }

    public void onDoubleClick(ISelection selection) {
        toggleBreakpoint(selection);
    }
    
    private void toggleBreakpoint(ISelection selection){
        // The debug UI picks the toggle target for this editor and selection. If there is no
        // target, or the target cannot toggle line breakpoints, the double-click does nothing. A
        // CoreException is shown in an error dialog instead of being propagated.
        IToggleBreakpointsTarget target = DebugUITools.getToggleBreakpointsTargetManager().getToggleBreakpointsTarget(editor, selection);
        if (target != null) {
            if (target.canToggleLineBreakpoints(editor, selection)) {
                try {
                    target.toggleLineBreakpoints(editor, selection);
                } catch (CoreException e) {
                    ErrorDialog.openError(null, "Error", "Failed to toggle step breakpoint", ExceptionUtil.createMultiStatus(null, e));
                }
            }
        }
    }
    
    /**
     * Reuses the standard Eclipse toggle-breakpoint command id with a step-specific label and
     * icon. The edit and tracepoint items below set only their command ids.
     */
    private CommandContributionItem makeToggleBreakpointCommand() {
        CommandContributionItemParameter contribParam = new CommandContributionItemParameter(
            editor.getEditorSite(), "", "org.eclipse.debug.ui.commands.ToggleBreakpoint", CommandContributionItem.STYLE_PUSH);
        contribParam.icon = CoderUIPlugin.getImageDescriptor(Images.BREAKPOINT_SMALL);
        contribParam.label = "Toggle Step Breakpoint";
        contribParam.tooltip = "Toggle Step Breakpoint";
        CommandContributionItem contrib = new CommandContributionItem(contribParam);
        contrib.setVisible(true);
        return contrib;
    }
    
    private CommandContributionItem makeEditBreakpointCommand() {
        CommandContributionItemParameter contribParam = new CommandContributionItemParameter(
            editor.getEditorSite(), "", "io.toro.coder.gloop.debug.ui.commands.EditGloopStepBreakpointProperties", CommandContributionItem.STYLE_PUSH);
        CommandContributionItem contrib = new CommandContributionItem(contribParam);
        contrib.setVisible(true);
        return contrib;
    }
    
    private CommandContributionItem makeToggleTracepointCommand() {
        CommandContributionItemParameter contribParam = new CommandContributionItemParameter(
            editor.getEditorSite(), "", "io.toro.coder.gloop.debug.ui.commands.ToggleStepTracepoint", CommandContributionItem.STYLE_PUSH);
        CommandContributionItem contrib = new CommandContributionItem(contribParam);
        contrib.setVisible(true);
        return contrib;
    }
}
