/*
 * Reports a Gloop model that references another model which cannot be resolved. Only reference
 * models are checked, and only when the context's Gloop resolver is a CoderGloopResolver. The
 * reference is turned into a .model file path and resolved through the context's dependency
 * resolver, against the resolver's root and package name. A MISSING_DEPENDENCY or NOT_FOUND result
 * becomes a single error status carrying the model's property path; every other case returns an
 * empty list.
 */
package io.toro.coder.gloop.ui.modelviewer.validation;

import com.google.common.base.Objects;

import io.toro.coder.dependency.DependencyResolver;
import io.toro.coder.dependency.Resolution;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.GloopMessages;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Pair;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class ValidModelReferenceRule extends AbstractGloopObjectValidationRule<GloopModel> {
  /**
   * Problem id set on the not-found status so that this case can be recognised later.
   */
  public final static String MODEL_REFERENCE_NOT_FOUND = "gloopProblem.modelReferenceNotFoud";
  
  public ValidModelReferenceRule() {
    super(GloopModel.class);
  }
  
  @Override
  protected List<IStatus> validate(final GloopModel model, final GloopModelValidationContext context) {
    List<IStatus> _xblockexpression = null;
    {
      List<IStatus> _xifexpression = null;
      boolean _and = false;
      boolean _isReference = model.isReference();
      // Models that are not references, and contexts that use another resolver type, produce no
      // statuses.
      if (!_isReference) {
        _and = false;
      } else {
        GloopResolver _gloopResolver = context.getGloopResolver();
        _and = (_gloopResolver instanceof CoderGloopResolver);
      }
      if (_and) {
        GloopResolver _gloopResolver_1 = context.getGloopResolver();
        final CoderGloopResolver resolver = ((CoderGloopResolver) _gloopResolver_1);
        final String namespacePath = CoderResourceUtil.namespaceToPath(model.getReference());
        DependencyResolver _dependencyResolver = context.getDependencyResolver();
        String _integratePackageName = resolver.getIntegratePackageName();
        Path _path = new Path(namespacePath);
        // If namespaceToPath yields a/b/Customer, the path resolved is a/b/Customer.model.
        final IPath fsPath = _path.addFileExtension("model");
        final Resolution resolution = _dependencyResolver.resolveDependency(resolver.getRoot(), _integratePackageName, fsPath);
        Resolution.Status _status = resolution.getStatus();
        // For MISSING_DEPENDENCY the package name is taken from the resolution's path. It goes
        // into the message and also into the extra attributes under the requiredPackageName key,
        // which the marker adapter copies onto the marker.
        boolean _equals = Objects.equal(_status, Resolution.Status.MISSING_DEPENDENCY);
        if (_equals) {
          final String dependencyName = CoderResourceUtil.getIntegratePackageName(resolution.getPath());
          // The path from GloopUtil.getPath becomes the marker location through setPath.
          final String path = GloopUtil.getPath(model, false);
          final Procedures.Procedure1<GloopObjectValidationStatus> _function = (GloopObjectValidationStatus it) -> {
            it.setPath(path);
            Map<String, String> _extraAttributes = it.getExtraAttributes();
            Pair<String, String> _mappedTo = Pair.<String, String>of("io.toro.coder.dependency.requiredPackageName", dependencyName);
            _extraAttributes.put(_mappedTo.getKey(), _mappedTo.getValue());
          };
          final GloopObjectValidationStatus status = GloopObjectValidationStatus.error(
            GloopMessages.missingModelDependency(path, model.getReference(), dependencyName, resolver.getIntegratePackageName()), _function);
          return Collections.<IStatus>singletonList(status);
        }
        Resolution.Status _status_1 = resolution.getStatus();
        boolean _equals_1 = Objects.equal(_status_1, Resolution.Status.NOT_FOUND);
        // NOT_FOUND gets the problem id instead of the package attribute, and its message names
        // only the reference.
        if (_equals_1) {
          final String path_1 = GloopUtil.getPath(model, false);
          final Procedures.Procedure1<GloopObjectValidationStatus> _function_1 = (GloopObjectValidationStatus it) -> {
            it.setProblemId(ValidModelReferenceRule.MODEL_REFERENCE_NOT_FOUND);
            it.setPath(path_1);
          };
          final GloopObjectValidationStatus status_1 = GloopObjectValidationStatus.error(
            GloopMessages.modelReferenceNotFound(model.getReference()), _function_1);
          return Collections.<IStatus>singletonList(status_1);
        }
        // Any other resolution status counts as valid and yields no status.
        _xifexpression = CollectionLiterals.<IStatus>emptyList();
      } else {
        _xifexpression = CollectionLiterals.<IStatus>emptyList();
      }
      _xblockexpression = _xifexpression;
    }
    return _xblockexpression;
  }
}
