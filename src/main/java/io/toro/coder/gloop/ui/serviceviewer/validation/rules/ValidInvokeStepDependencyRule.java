package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import com.google.common.base.Objects;

import io.toro.coder.dependency.Resolution;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.GloopMessages;
import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.invoke.InvokeStep;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;

/**
 * Reports an error when an invoke step calls a service from a package the current package does not
 * depend on.
 */
public class ValidInvokeStepDependencyRule extends StepValidationRule<InvokeStep> {
    public ValidInvokeStepDependencyRule() {
        super(InvokeStep.class);
    }
    
    @Override
    protected List<IStatus> validate(final InvokeStep step, final StepValidationContext context) {
        List<IStatus> _xblockexpression = null;
        {
            GloopResolver _gloopResolver = context.getGloopResolver();
            if ((_gloopResolver instanceof CoderGloopResolver)) {
                GloopResolver _gloopResolver_1 = context.getGloopResolver();
                final CoderGloopResolver resolver = ((CoderGloopResolver) _gloopResolver_1);
                final IPath relativePath = GloopUtil.getRelativePath(step);
                // Steps whose relative path is null are not checked.
                if ((relativePath != null)) {
                    final Resolution resolution = context.getDependencyResolver().resolveDependency(resolver.getRoot(), resolver.getIntegratePackageName(), relativePath);
                    final Resolution.Status status = resolution.getStatus();
                    // Only MISSING_DEPENDENCY is reported; any other resolution status passes.
                    final boolean missing = Objects.<Resolution.Status>equal(status, Resolution.Status.MISSING_DEPENDENCY);
                    if (missing) {
                        final String packageName = CoderResourceUtil.getIntegratePackageName(resolution.getPath());
                        // At most one status per step, holding the missing package name as a
                        // marker attribute.
                        return Collections.<IStatus>singletonList(StepValidationStatus.StepValidationStatusBuilder.error(StepValidationRule.format(step, GloopMessages.missingServiceDependency(packageName, resolver.getIntegratePackageName()))).stepLineNumber(step.getLineNumber()).attribute("io.toro.coder.dependency.requiredPackageName", packageName).build());
                    }
                }
            }
            // Reached for non-coder resolvers, null paths and resolved dependencies alike.
            _xblockexpression = CollectionLiterals.<IStatus>emptyList();
        }
        return _xblockexpression;
    }
}
