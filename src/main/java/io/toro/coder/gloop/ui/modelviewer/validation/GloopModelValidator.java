/*
 * Validates an observable Gloop model in background jobs whenever the model changes. setInput
 * attaches a listener for the model's "changed" property and queues the whole model. Each change
 * queues its source object into a ValidateJob, which merges the requests that arrive within the
 * 800 ms delay and then calls this validator's validate methods. The inherited ModelValidator gets
 * its children from GloopModelValidatorContentProvider and its one rule, ValidModelReferenceRule.
 * Its context factory always returns the context given to the constructor.
 */
package io.toro.coder.gloop.ui.modelviewer.validation;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.databind.model.validation.ModelValidator;
import io.toro.coder.core.databind.model.validation.ValidationContext;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.job.MutexSchedulingRule;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@SuppressWarnings("all")
public class GloopModelValidator extends ModelValidator {
  private GloopModelObservable model;
  
  /**
   * Kept in a field so that setInput can remove the same listener instance when the model is
   * replaced.
   */
  private ModelPropertyChangeListener modelListener = ((io.toro.coder.core.databind.model.ModelPropertyChangeListener) (ModelPropertyChangeEvent it) -> {
    this.handleModelChanged(it);
  });
  
  /**
   * Maps an observable to its underlying Gloop object and returns any other value unchanged.
   */
  @Accessors(AccessorType.PUBLIC_GETTER)
  private final Function<Object, Object> keyProvider = ((Function<Object, Object>) (Object it) -> {
    return this.getObjectKey(it);
  });
  
  /**
   * True only for a GloopModel parent and a GloopObject child that GloopUtil reports as related;
   * any other pair gives false.
   */
  @Accessors(AccessorType.PUBLIC_GETTER)
  private final BiFunction<Object, Object, Boolean> parentAdvisor = ((BiFunction<Object, Object, Boolean>) (Object parent, Object child) -> {
    return this.isParent(parent, child);
  });
  
  private ValidateJob validateJob;
  
  /**
   * Every job this validator creates shares this one scheduling rule.
   */
  private MutexSchedulingRule jobRule = new MutexSchedulingRule(this);
  
  public GloopModelValidator(final GloopModelValidationContext context) {
    super(new GloopModelValidatorContentProvider());
    // Both arguments are ignored, so every element is validated with the same context.
    final BiFunction<Object, ValidationContext, ValidationContext> _function = (Object object, ValidationContext current) -> {
      return context;
    };
    this.setContextFactory(_function);
    ValidModelReferenceRule _validModelReferenceRule = new ValidModelReferenceRule();
    this.addRule(_validModelReferenceRule);
  }
  
  public void setInput(final GloopModelObservable model) {
    if ((this.model != null)) {
      this.model.removePropertyChangeListener("changed", this.modelListener);
    }
    this.model = model;
    // A null model only detaches the old listener and schedules nothing.
    if ((this.model != null)) {
      this.model.addPropertyChangeListener("changed", this.modelListener);
      this.scheduleValidation(model);
    }
  }
  
  public void dispose() {
    if ((this.validateJob != null)) {
      this.validateJob.cancel();
    }
  }
  
  private void handleModelChanged(final ModelPropertyChangeEvent e) {
    Object _source = e.getSource();
    this.scheduleValidation(_source);
  }
  
  public void scheduleValidation(final Object property) {
    if ((property instanceof GloopObjectObservable<?>)) {
      final GloopObjectObservable<?> object = ((GloopObjectObservable<?>) property);
      // A new job is created when none exists, when the current one is already running, or when it
      // is in the NONE state. Otherwise the waiting job takes the object, and cancel followed by
      // schedule restarts its 800 ms delay, so a burst of edits gives a single run.
      if (((this.validateJob == null) || ((this.validateJob.getState() == Job.RUNNING) || (this.validateJob.getState() == Job.NONE)))) {
        // The job reads this.model when it is built, so setInput must have set a non-null model
        // before this point.
        ValidateJob _validateJob = new ValidateJob(this.jobRule, this, this.model);
        this.validateJob = _validateJob;
        this.validateJob.add(object);
        this.validateJob.schedule(800L);
      } else {
        this.validateJob.add(object);
        this.validateJob.cancel();
        this.validateJob.schedule(800L);
      }
    }
  }
  
  private Object getObjectKey(final Object object) {
    Object _xifexpression = null;
    if ((object instanceof GloopObjectObservable<?>)) {
      return ((GloopObjectObservable<?>)object).getGloopObject();
    } else {
      _xifexpression = object;
    }
    return _xifexpression;
  }
  
  private boolean isParent(final Object parent, final Object child) {
    boolean _xifexpression = false;
    if (((parent instanceof GloopModel) && (child instanceof GloopObject<?>))) {
      return GloopUtil.isParent(((GloopModel)parent), ((GloopObject<?>)child));
    } else {
      _xifexpression = false;
    }
    return _xifexpression;
  }
  
  @Pure
  public Function<Object, Object> getKeyProvider() {
    return this.keyProvider;
  }
  
  @Pure
  public BiFunction<Object, Object, Boolean> getParentAdvisor() {
    return this.parentAdvisor;
  }
}
