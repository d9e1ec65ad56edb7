/*
 * Turns a service-creation request from the Integrate service picker into a marshalled Gloop
 * service. create builds a GloopService named after the request and fills its input model through
 * toGloopModel, which adds one child per invocation property. It then pairs the marshalled text
 * with a GLOOP-typed Service descriptor. createGloopObject builds each child: a referenced model,
 * a registered Gloop object type or a generic object-class fallback, and it also decides whether
 * the child is an array. The class is an OSGi component registered both as an
 * IntegrateServiceCreator and under its own type.
 */
package io.toro.coder.gloop.ui.servicepicker;

import com.google.common.base.Objects;

import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.IntegrateServiceCreationContext;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.IntegrateServiceCreator;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.IntegrateServiceMetadata;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.InvocationEventProperty;
import io.toro.gloop.object.GloopObjectRegistry;
import io.toro.gloop.object.property.GloopChoicesObject;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.service.GloopService;
import io.toro.integrate.core.invocation.Service;
import io.toro.integrate.core.invocation.ServiceGroup;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.osgi.service.component.annotations.Component;

@Component(service = { IntegrateServiceCreator.class, IntegrateGloopServiceCreator.class })
public class IntegrateGloopServiceCreator implements IntegrateServiceCreator {
   
   // Tells callers which service group type this creator handles; here it is GLOOP.
   public ServiceGroup.Type getServiceType() {
      return ServiceGroup.Type.GLOOP;
   }

   public IntegrateServiceMetadata create(IntegrateServiceCreationContext context) {
      String serviceName = context.getServiceName();
      GloopService gloopService = new GloopService(serviceName);

      // gloop input
      GloopModel input = toGloopModel(context.getProperties());
      // The input must be set before marshall is called, or the marshalled content would not carry
      // the property fields.
      gloopService.setInput(input);

      // build
      String content = gloopService.marshall();
      // The descriptor takes both its group name and its name from the context namespace, while
      // the service name is carried only inside the marshalled content.
      Service service = Service.builder().type(ServiceGroup.Type.GLOOP).groupName(context.getNamespace()).name(context.getNamespace()).build();

      return new IntegrateServiceMetadata(service, content);
   }

   // Creates a model named "input" and appends one child per property in the set's iteration
   // order. The double-arrow helper runs the lambda on the model and returns that same model. An
   // empty set gives an input model with no children.
   public GloopModel toGloopModel(Set<InvocationEventProperty> properties) {
      GloopModel inputModel = new GloopModel("input");
      
      return ObjectExtensions
            .<GloopModel>operator_doubleArrow(inputModel, (GloopModel model) -> {
               final Consumer<InvocationEventProperty> _function = (InvocationEventProperty it) -> {
                  GloopObject<?> _createGloopObject = this.createGloopObject(it);
                  model.addChild(_createGloopObject);
               };
               properties.forEach(_function);
            });
   }

   private GloopObject<?> createGloopObject(final InvocationEventProperty property) {
      GloopObject<?> result = null;
      boolean array = property.isArray();

      String type = property.getType();
      // A non-blank model reference takes precedence over the declared type, and the child becomes
      // a GloopModel pointing at that reference.
      if (StringUtils.isNotBlank(property.getModelReference())) {
         GloopModel modelBlock = null;
         String _name = property.getName();
         GloopModel _gloopModel = new GloopModel(_name);
         final Procedures.Procedure1<GloopModel> _function = (GloopModel it) -> {
            it.setReference(property.getModelReference());
         };
         GloopModel _doubleArrow = ObjectExtensions.<GloopModel>operator_doubleArrow(_gloopModel, _function);

         modelBlock = _doubleArrow;
         // A single-parameter java.util List, Set or Collection type marks the referenced model as
         // an array. The type parameter itself is not needed here, because the reference already
         // names the model.
         boolean _equals = Objects.equal(property.getTypeParameters().size(), 1);
         if (_equals) {
            boolean _or = false;
            boolean _equals_1 = Objects.equal(List.class.getName(), property.getType());
            if (_equals_1) {
               _or = true;
            } else {
               boolean _equals_2 = Objects.equal(Set.class.getName(), property.getType());
               _or = _equals_2;
            }
            if (_or) {
               _or = true;
            } else {
               boolean _equals_3 = Objects.equal(Collection.class.getName(), property.getType());
               _or = _equals_3;
            }
            if (_or) {
               array = true;
            }
         }
         result = modelBlock;
      } else {
         GloopObject typeBlock = null;
         // A byte array collapses into one "byte[]" object with the array flag cleared, so it is
         // not modelled as an array of single bytes.
         boolean _equals_4 = Objects.equal(property.getType(), "byte");
         if (_equals_4 && array) {
            type = type + "[]";
            array = false;
         } else {
            boolean _and = false;
            int _size = property.getTypeParameters().size();
            boolean _equals_5 = Objects.equal(_size, 1);
            if (!_equals_5) {
               _and = false;
            } else {
               boolean _or_1 = false;
               boolean _equals_6 = Objects.equal(List.class.getName(), property.getType());
               if (_equals_6) {
                  _or_1 = true;
               } else {
                  boolean _equals_7 = Objects.equal(Set.class.getName(), property.getType());
                  _or_1 = _equals_7;
               }
               if (_or_1) {
                  _or_1 = true;
               } else {
                  boolean _equals_8 = Objects.equal(Collection.class.getName(), property.getType());
                  _or_1 = _equals_8;
               }
               _and = _or_1;
            }
            // A generic collection unwraps to its element type: java.util.List with parameters
            // [java.lang.String] becomes java.lang.String with array set to true.
            if (_and) {
               type = IterableExtensions.<String>head(property.getTypeParameters());
               array = true;
            } else {
               boolean _isEmpty = property.getTypeParameters().isEmpty();
               boolean _not = (!_isEmpty);
               // Other parameterised types keep their generics in the type string: java.util.Map
               // with [java.lang.String, java.lang.Integer] becomes
               // java.util.Map<java.lang.String, java.lang.Integer>.
               if (_not) {
                  StringConcatenation _builder = new StringConcatenation();
                  String _type = property.getType();
                  _builder.append(_type);
                  final Functions.Function1<String, CharSequence> _function_1 = (String it) -> {
                     return it;
                  };
                  String _join = IterableExtensions.<String>join(property.getTypeParameters(), "<", ", ", ">", _function_1);
                  _builder.append(_join);
                  type = _builder.toString();
               }
            }
         }
         GloopObject tryResult = null;
         try {
            // An Exception from this lookup makes the catch fall back to a generic object child
            // that records the computed type as its class name. Any other Throwable, such as an
            // Error, is rethrown unchanged.
            tryResult = GloopObjectRegistry.getRegisteredObjectByType(type, property.getName());
         } catch (final Throwable _t) {
            if (_t instanceof Exception) {
               GloopObjectObject objectBlock = null;
               // Copied into a final local because the lambda below may only capture effectively
               // final variables, and type is reassigned above.
               final String className = type;
               String _name_1 = property.getName();
               GloopObjectObject _gloopObjectObject = new GloopObjectObject(_name_1);
               final Procedures.Procedure1<GloopObjectObject> _function_2 = (GloopObjectObject it) -> {
                  it.setObjectClassName(className);
               };
               GloopObjectObject _doubleArrow_1 = ObjectExtensions.<GloopObjectObject>operator_doubleArrow(_gloopObjectObject, _function_2);

               objectBlock = _doubleArrow_1;
               tryResult = objectBlock;
            } else {
               throw Exceptions.sneakyThrow(_t);
            }
         }
         result = tryResult;
      }

      // add metadata and return
      GloopObject<?> object = result;
      // This metadata applies to whichever branch produced the object, and uses the array flag as
      // adjusted above. Choices are copied only when the object is a choices object.
      object.setComments(property.getDescription());
      object.setArray(array);
      if (object instanceof GloopChoicesObject) {
         ((GloopChoicesObject) object).setChoices(property.getChoices());
      }
      return object;
   }
}
