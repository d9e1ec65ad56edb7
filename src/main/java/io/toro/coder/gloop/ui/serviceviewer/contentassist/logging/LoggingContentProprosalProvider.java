/*
 * Supplies the logging proposals for a project's service editor. It looks up
 * single-String-argument methods of LoggerMethods in the project's core services and builds one
 * LoggingContentProposal for each of println, info, warn, debug and error that is found. When the
 * target is an iterate step, or an invokeable inside one, it also adds the every-N-iterations
 * template built on the info method. All proposals go to the listener in one call.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.logging;

import io.toro.coder.gloop.core.indexing.GloopResourceMetadataCache;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.gloop.resolver.GloopResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

public class LoggingContentProprosalProvider implements ContentProposalProvider {

    /**
     * Project whose path and name determine both the resolver and the service lookup location.
     */
    private IProject project;
    private GloopResourceMetadataCache metadataCache;

    /**
     * Priority given to every proposal this provider creates.
     */
    private int priority;

    public LoggingContentProprosalProvider(IProject project, GloopResourceMetadataCache metadataCache, int priority) {
        this.project = project;
        this.metadataCache = metadataCache;
        this.priority = priority;
    }

    /* (non-Javadoc)
     * @see io.toro.coder.ui.contentassist.ContentProposalProvider#getProposals(org.eclipse.swt.widgets.Control,
     * org.eclipse.jface.viewers.ISelection, java.lang.Object, io.toro.coder.ui.contentassist.ContentProposalListener) */
    @Override
    public void getProposals(Control control, ISelection selection, Object target, ContentProposalListener proposalListener) {

        GloopResolver gloopResolver = CoderGloopResolver.from(project.getFullPath());
        List<ContentProposal> proposals = new ArrayList<>();

        // Method name to description; the description becomes both the key and the info text of
        // the proposal. HashMap iteration order sets the order in which proposals are added.
        Map<String, String> methodNameInfo = new HashMap<>();
        methodNameInfo.put("println", "Logs input message to System.out");
        methodNameInfo.put("info", "Logs input message to log info");
        methodNameInfo.put("warn", "Logs input message to log warn");
        methodNameInfo.put("debug", "Logs input message to log debug");
        methodNameInfo.put("error", "Logs input message to log error");

        // For a project named "demo" this gives "/demo/core/Services/io/toro/integrate".
        String location = String.format("/%s/core/Services/io/toro/integrate", project.getName());
        methodNameInfo.forEach((key, value) -> {
            // A method missing from the cache produces no proposal and no error.
            metadataCache.findMethod(location, "LoggerMethods", key, Collections.singletonList("java.lang.String"))
                    .ifPresent(method -> proposals.add(new LoggingContentProposal(gloopResolver, method, value, value,
                            method.getName(), "logging template " + method.getName(), "stepTemplate", priority)));
        });


        // Template to log every N iterations
        if (target instanceof IterateStepObservable
                || target instanceof InvokeableObservable && GloopUtil.hasIterateParent((InvokeableObservable<?>) target)) {
            // && binds tighter than ||, so this runs for an iterate step itself or for an
            // invokeable that has an iterate parent.
            metadataCache.findMethod(location, "LoggerMethods", "info", Collections.singletonList("java.lang.String"))
                    .ifPresent(method -> proposals.add(new LogEveryNIterationsContentProposal(method, "stepTemplate", priority)));
        }

        // Called once per request, even when the list is empty.
        proposalListener.accept(proposals);
    }
}
