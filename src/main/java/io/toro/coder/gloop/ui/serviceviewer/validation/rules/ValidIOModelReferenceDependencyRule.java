/*
 * Validation rule that checks a Gloop service's input and output models for references to models
 * in packages the current package does not depend on. It matches only a service paired with a step
 * validation context. Validate collects references from the input model and then the output model
 * into one shared list, resolving each as a model path for the current instance and package. Every
 * missing-dependency result becomes an error naming Input or Output as its location and carrying
 * the required package name. If the resolver is not a CoderGloopResolver, no check runs and an
 * empty list is returned.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import com.google.common.base.Objects;

import io.toro.coder.core.databind.model.validation.ValidationContext;
import io.toro.coder.core.databind.model.validation.ValidationRule;
import io.toro.coder.dependency.DependencyResolver;
import io.toro.coder.dependency.Resolution;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.GloopMessages;
import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Extension;

@Accessors(value = AccessorType.NONE)
@SuppressWarnings("all")
public class ValidIOModelReferenceDependencyRule implements ValidationRule {
    @Override
    public boolean match(final Object element, final ValidationContext context) {
        // Both checks are needed because validate casts the element to AbstractGloopService and
        // the context to StepValidationContext without testing them again.
        if (((element instanceof AbstractGloopService) && (context instanceof StepValidationContext))) {
            return true;
        }
        return false;
    }
    
    @Override
    public List<IStatus> validate(final Object element, final ValidationContext context) {
        List<IStatus> _xblockexpression = null;
        {
            // This cast depends on match having accepted the context first.
            final StepValidationContext stepContext = ((StepValidationContext) context);
            List<IStatus> _xifexpression = null;
            GloopResolver _gloopResolver = stepContext.getGloopResolver();
            if ((_gloopResolver instanceof CoderGloopResolver)) {
                List<IStatus> _xblockexpression_1 = null;
                {
                    GloopResolver _gloopResolver_1 = stepContext.getGloopResolver();
                    final CoderGloopResolver resolver = ((CoderGloopResolver) _gloopResolver_1);
                    final String instanceName = resolver.getRoot();
                    final String packageName = resolver.getIntegratePackageName();
                    final AbstractGloopService gloopService = ((AbstractGloopService) element);
                    final List<IStatus> statuses = CollectionLiterals.<IStatus>newArrayList();
                    // Input is checked before output, so input errors come first in the returned
                    // list.
                    this.validateModel(resolver, stepContext.getDependencyResolver(), true, gloopService.getInput(), instanceName, packageName, statuses);
                    this.validateModel(resolver, stepContext.getDependencyResolver(), false, gloopService.getOutput(), instanceName, packageName, statuses);
                    _xblockexpression_1 = (statuses);
                }
                _xifexpression = _xblockexpression_1;
            } else {
                _xifexpression = CollectionLiterals.<IStatus>emptyList();
            }
            _xblockexpression = _xifexpression;
        }
        return _xblockexpression;
    }
    
    /**
     * Adds to the collector instead of returning a list, so both models share one result; the
     * input flag only chooses the location label.
     */
    private void validateModel(final CoderGloopResolver resolver, @Extension final DependencyResolver _dependencyResolver, final boolean input, final GloopModel model, final String instanceName, final String packageName, final List<IStatus> collector) {
        // References are keyed by namespace, so each namespace is checked at most once per model.
        final Map<String, String> referenceToProperty = GloopUtil.collectReferences(model);
        final BiConsumer<String, String> _function = (String namespace, String property) -> {
            final String namespacePath = CoderResourceUtil.namespaceToPath(namespace);
            final Resolution resolution = _dependencyResolver.resolveDependency(instanceName, packageName, new Path(namespacePath).addFileExtension("model"));
            final Resolution.Status status = resolution.getStatus();
            // Only a missing dependency is reported; other statuses are ignored.
            final boolean missing = Objects.<Resolution.Status>equal(status, Resolution.Status.MISSING_DEPENDENCY);
            if (missing) {
                final String dependencyName = CoderResourceUtil.getIntegratePackageName(resolution.getPath());
                String _xifexpression = null;
                if (input) {
                    _xifexpression = "Input";
                } else {
                    _xifexpression = "Output";
                }
                final String location = _xifexpression;
                // No step line number is set here; the Input or Output location tells where the
                // reference lies.
                final StepValidationStatus built = StepValidationStatus.StepValidationStatusBuilder.error(GloopMessages.ioMissingModelDependency(location, property, namespace, dependencyName, packageName)).location(location).attribute("io.toro.coder.dependency.requiredPackageName", dependencyName).build();
                collector.add(built);
            }
        };
        referenceToProperty.forEach(_function);
    }
}
