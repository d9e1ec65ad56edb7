/*
 * Applies a quick fix for a problem marker to a Gloop service, preferring an open service editor
 * and otherwise editing the file's document on disk. run reads the marker's attributes and looks
 * for a service editor whose input is the marker's file. If one is found, run passes that editor's
 * adapted service observable, undo manager and resolver to the subclass's apply. If no editor
 * supplies a service, run parses the document text, wraps it in an observable, applies the fix,
 * writes the marshalled service back and saves it.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.DefaultUndoManager;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.GloopService;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IMarkerResolution2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;

public abstract class GloopProblemResolution implements IMarkerResolution2 {

  @Override
  public void run(IMarker marker) {
    GloopProblemAttributes attrbs = new GloopProblemAttributes(marker);
    IResource resource = marker.getResource();
    // Markers on folders, projects or deleted files are dropped silently, with nothing applied and
    // nothing reported.
    if (!(resource instanceof IFile) || !resource.exists()) {
      return;
    }
    IFile gloopFile = (IFile) resource;
    boolean resolved = false;
    //try to look for active editor
    FileEditorInput input = new FileEditorInput(gloopFile);
    for (IEditorReference reference : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
      if ("io.toro.coder.gloop.ui.editor.GloopServiceEditor".equals(reference.getId())) {
        // Passing false means an editor tab that has not been restored yet yields null and is
        // skipped, so its file goes through the document path.
        IEditorPart editor = reference.getEditor(false);
        if (editor!=null) {
          if (input.equals(editor.getEditorInput())) {
            //apply
            GloopServiceObservable gloopServie = editor.getAdapter(GloopServiceObservable.class);
            UndoManager undoManager = editor.getAdapter(UndoManager.class);
            GloopResolver gloopResolver = editor.getAdapter(GloopResolver.class);
            if (gloopServie!=null) {
              apply(gloopServie, attrbs, marker, undoManager, gloopResolver);
              resolved = true;
            }
            // The loop stops at the first editor showing this file even if it adapts to no service
            // observable; resolved then stays false and the document path runs.
            break;
          }
        }
      }
    }
    
    // no open editor handled it: edit the file's document directly and save it
    if (!resolved) {
      IDocumentProvider provider = DocumentProviderRegistry.getDefault().getDocumentProvider(input);
      if (provider != null) {
        try {
          // The connect here is paired with the disconnect in the finally block; that disconnect
          // also runs when connect itself fails.
          provider.connect(input);
          IDocument doc = provider.getDocument(input);
          if (doc != null) {
            // A fresh undo manager means the fix cannot be undone from any editor's history.
            UndoManager undoManager = new DefaultUndoManager();
            GloopResolver gloopResolver = CoderGloopResolver.from(gloopFile);
            try {
              AbstractGloopService abstractGloopService = AbstractGloopService.unmarshall(doc.get());
              // Other service kinds are parsed but left untouched, and the file is not saved.
              if (abstractGloopService instanceof GloopService) {
                GloopServiceObservable gloopService = (GloopServiceObservable) GloopObservableFactory.make(gloopResolver, (GloopService)abstractGloopService);
                apply(gloopService, attrbs, marker, undoManager, gloopResolver);
                doc.set(gloopService.getGloopService().marshall());
                try {
                  // The true flag overwrites the file even if it changed on disk since it was
                  // read.
                  provider.saveDocument(new NullProgressMonitor(), input, doc, true);
                } catch (CoreException e) {
                  StatusManager.getManager().handle(e, "io.toro.coder.gloop.ui");
                }
              }
            } catch (GloopException e) {
              //ignore
            }
          }
        } catch (CoreException e) {
          StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG | StatusManager.SHOW);
        } finally {
          provider.disconnect(input);
        }
      }
    }

    
  }
  
  protected abstract void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs, IMarker marker, UndoManager undoManager, GloopResolver gloopResolver);
  
  protected abstract String getImageName();

  @Override
  public final Image getImage() {
    // Being final, this lets subclasses choose only the image name, which the plugin resolves to
    // an image.
    return CoderUIPlugin.getImage(getImageName());
  }



}
