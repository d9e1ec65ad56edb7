/*
 * Validation rule for context-editing steps that reports an error for each model reference in the
 * step's declared variables whose model lies in a package the current package does not depend on.
 * The added variables are flattened, only GloopModel entries are kept, and each model's references
 * are collected as namespace-to-property pairs. Each namespace is turned into a path with a model
 * extension and resolved against the current instance and package. A missing-dependency result
 * becomes an error status carrying the step line and the required package name. Resolvers other
 * than CoderGloopResolver yield an empty list.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;

import io.toro.coder.dependency.Resolution;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.GloopMessages;
import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.contextediting.AbstractContextEditingStep;
import io.toro.gloop.service.step.contextediting.DeclaredVariable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

public class ValidDeclaredModelReferenceDependencyRule extends StepValidationRule<AbstractContextEditingStep> {
    /**
     * Passes AbstractContextEditingStep to the base rule as the step type this rule handles.
     */
    public ValidDeclaredModelReferenceDependencyRule() {
        super(AbstractContextEditingStep.class);
    }
    
    @Override
    protected List<IStatus> validate(final AbstractContextEditingStep step, final StepValidationContext context) {
        List<IStatus> _xblockexpression = null;
        {
            List<IStatus> _xifexpression = null;
            GloopResolver _gloopResolver = context.getGloopResolver();
            // The instance root and package name are read only from a CoderGloopResolver, so any
            // other resolver skips the check.
            if ((_gloopResolver instanceof CoderGloopResolver)) {
                GloopResolver _gloopResolver_1 = context.getGloopResolver();
                final CoderGloopResolver resolver = ((CoderGloopResolver) _gloopResolver_1);
                final String instanceName = resolver.getRoot();
                final String packageName = resolver.getIntegratePackageName();
                final List<IStatus> statuses = CollectionLiterals.<IStatus>newArrayList();
                final Functions.Function1<DeclaredVariable, List<GloopObject>> _function = (DeclaredVariable it) -> {
                    return it.getVariables();
                };
                final Functions.Function1<GloopModel, Set<Map.Entry<String, String>>> _function_1 = (GloopModel it) -> {
                    // Keys of the collected map are the referenced namespaces and values are the
                    // properties that reference them, as the entry consumer below reads them.
                    final Map<String, String> _collectReferences = GloopUtil.collectReferences(it);
                    return _collectReferences.entrySet();
                };
                final Consumer<Map.Entry<String, String>> _function_2 = (Map.Entry<String, String> it) -> {
                    final String namespace = it.getKey();
                    final String property = it.getValue();
                    final String namespacePath = CoderResourceUtil.namespaceToPath(namespace);
                    // The reference is resolved as a model-file path derived from the namespace,
                    // looked up for this instance and package.
                    final Resolution resolution = context.getDependencyResolver().resolveDependency(instanceName, packageName, new Path(namespacePath).addFileExtension("model"));
                    final Resolution.Status status = resolution.getStatus();
                    // Only MISSING_DEPENDENCY raises an error; any other status adds nothing.
                    final boolean missing = Objects.<Resolution.Status>equal(status, Resolution.Status.MISSING_DEPENDENCY);
                    if (missing) {
                        final String dependencyName = CoderResourceUtil.getIntegratePackageName(resolution.getPath());
                        // The required package name is attached as an attribute next to the step
                        // line number, so the status records both where the problem is and which
                        // package is needed.
                        final StepValidationStatus built = StepValidationStatus.StepValidationStatusBuilder.error(StepValidationRule.format(step, GloopMessages.declaredMissingModelDependency(property, namespace, dependencyName, packageName))).stepLineNumber(step.getLineNumber()).attribute("io.toro.coder.dependency.requiredPackageName", dependencyName).build();
                        // Statuses accumulate across all models, so several missing references
                        // give one error each, and the same package can appear in several
                        // statuses.
                        statuses.add(built);
                    }
                };
                // Every model reference of every declared model variable is checked against the package dependencies.
                IterableExtensions.<GloopModel, Map.Entry<String, String>>flatMap(Iterables.<GloopModel>filter(IterableExtensions.<DeclaredVariable, GloopObject>flatMap(step.getAddedVariables(), _function), GloopModel.class), _function_1).forEach(_function_2);
                _xifexpression = statuses;
            } else {
                _xifexpression = CollectionLiterals.<IStatus>emptyList();
            }
            _xblockexpression = _xifexpression;
        }
        return _xblockexpression;
    }
}
