/*
 * Background job that validates the Gloop objects queued for one root model. GloopModelValidator
 * creates it and adds changed objects through add, both before and between schedule calls. The job
 * then processes them in insertion order: it validates the whole model when the root itself was
 * queued or nothing was queued, and single elements otherwise. An Exception is logged and shown to
 * the user instead of failing the job, which always reports OK.
 */
package io.toro.coder.gloop.ui.modelviewer.validation;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.util.GloopUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

@SuppressWarnings("all")
class ValidateJob extends Job {
  private final GloopModelValidator validator;
  
  /**
   * Insertion-ordered set that holds no object whose parent is also queued, so each subtree is
   * validated once.
   */
  private final Set<GloopObjectObservable<?>> scheduledObjects;
  
  private final GloopModelObservable rootModel;
  
  public ValidateJob(final ISchedulingRule jobRule, final GloopModelValidator validator, final GloopModelObservable rootModel) {
    // rootModel must be non-null because its name forms the job title.
    super(("Validating Gloop model " + rootModel.getName()));
    this.setSystem(false);
    // Marked as a user job with DECORATE priority.
    this.setUser(true);
    this.setPriority(Job.DECORATE);
    this.setRule(jobRule);
    this.validator = validator;
    this.rootModel = rootModel;
    this.scheduledObjects = CollectionLiterals.<GloopObjectObservable<?>>newLinkedHashSet();
  }
  
  /**
   * Example: with a.b queued, adding a removes a.b and queues a; adding a.b after that returns
   * early because a is its parent.
   */
  public void add(final GloopObjectObservable<?> object) {
    final Iterator<GloopObjectObservable<?>> iter = this.scheduledObjects.iterator();
    while (iter.hasNext()) {
      {
        final GloopObjectObservable<?> scheduled = iter.next();
        // GloopUtil.isParent takes (parent, child), so this is true when the queued object is the
        // parent of the new one, and the new one is already covered.
        final boolean parentOfScheduled = GloopUtil.isParent(scheduled, object);
        if (parentOfScheduled) {
          return;
        }
        final boolean scheduledIsParent = GloopUtil.isParent(object, scheduled);
        if (scheduledIsParent) {
          iter.remove();
        }
      }
    }
    this.scheduledObjects.add(object);
  }
  
  @Override
  public IStatus run(final IProgressMonitor monitor) {
    IStatus _xblockexpression = null;
    {
      final boolean isEmpty = this.scheduledObjects.isEmpty();
      boolean _not = (!isEmpty);
      if (_not) {
        final Functions.Function1<GloopObjectObservable<?>, Boolean> _function = (GloopObjectObservable<?> it) -> {
          // Once the monitor is cancelled, the remaining queued objects are skipped.
          boolean _isCanceled = monitor.isCanceled();
          return Boolean.valueOf((!_isCanceled));
        };
        final Consumer<GloopObjectObservable<?>> _function_1 = (GloopObjectObservable<?> it) -> {
          try {
            // Identity check: a queued root model means a full validation that receives the
            // monitor.
            if ((it == this.rootModel)) {
              Object _gloopObject = it.getGloopObject();
              this.validator.validate(_gloopObject, monitor);
            } else {
              // Objects other than the root that have no parent are skipped.
              GloopObjectObservable<?> _parent = it.getParent();
              boolean _tripleNotEquals = (_parent != null);
              if (_tripleNotEquals) {
                Object _gloopObject_1 = it.getGloopObject();
                this.validator.validateElement(_gloopObject_1, monitor);
              }
            }
          } catch (final Throwable _t) {
            // An Exception on one object is reported and the loop goes on with the next object;
            // Errors and other Throwables propagate.
            if (_t instanceof Exception) {
              final Exception e = (Exception)_t;
              final IStatus status = ExceptionUtil.createMultiStatus("Failed to validate Gloop property", e);
              StatusManager.getManager().handle(status, (StatusManager.LOG | StatusManager.SHOW));
            } else {
              throw Exceptions.sneakyThrow(_t);
            }
          }
        };
        IterableExtensions.<GloopObjectObservable<?>>takeWhile(this.scheduledObjects, _function).forEach(_function_1);
      } else {
        // Nothing was queued, so the whole root model is validated, here without a monitor.
        try {
          this.validator.validate(this.rootModel.getGloopObject());
        } catch (final Throwable _t_1) {
          if (_t_1 instanceof Exception) {
            final Exception e_1 = (Exception)_t_1;
            final IStatus status = ExceptionUtil.createMultiStatus("Failed to validate Gloop model", e_1);
            StatusManager.getManager().handle(status, (StatusManager.LOG | StatusManager.SHOW));
          } else {
            throw Exceptions.sneakyThrow(_t_1);
          }
        }
      }
      // OK is returned even after cancellation or after failures were reported.
      _xblockexpression = Status.OK_STATUS;
    }
    return _xblockexpression;
  }
}
