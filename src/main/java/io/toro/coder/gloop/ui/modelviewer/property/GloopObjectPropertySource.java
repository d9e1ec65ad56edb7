/*
 * Builds the Eclipse property-sheet rows for one Gloop property and writes edits back to it. The
 * constructor creates every descriptor once. Each call to getPropertyDescriptors then resets their
 * read-only flags from the current property and assembles the list: general rows first, then rows
 * picked by the observable's concrete type. Cell editors for default value, choices, reference and
 * the two expressions are built through callbacks, so they read the property's bounds and choices
 * at the moment an editor opens. setPropertyValue and resetPropertyValue route changes through the
 * inherited undo manager when one is set, and otherwise write directly to the property.
 */
package io.toro.coder.gloop.ui.modelviewer.property;

import com.google.common.base.Objects;

import io.toro.coder.gloop.core.model.GloopCharObservable;
import io.toro.coder.gloop.core.model.GloopChoicesObservable;
import io.toro.coder.gloop.core.model.GloopDateObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopNumberObservable;
import io.toro.coder.gloop.core.model.GloopObjectObjectObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.GloopStringObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.modelviewer.PropertyNameCellValidator;
import io.toro.coder.gloop.ui.property.AbstractGloopPropertySource;
import io.toro.coder.gloop.ui.property.BooleanPropertyDescriptor;
import io.toro.coder.gloop.ui.property.CharacterPropertyDescriptor;
import io.toro.coder.gloop.ui.property.ComboBoxViewerPropertyDescriptor;
import io.toro.coder.gloop.ui.property.DefaultPropertyDescriptor;
import io.toro.coder.gloop.ui.property.MarkdownPropertyDescriptor;
import io.toro.coder.gloop.ui.property.NumberPropertyDescriptor;
import io.toro.coder.gloop.ui.property.StringPropertyDescriptor;
import io.toro.coder.gloop.ui.property.TextPropertyDescriptor;
import io.toro.coder.gloop.ui.property.celleditor.BooleanCellEditor;
import io.toro.coder.gloop.ui.property.celleditor.CharCellEditor;
import io.toro.coder.gloop.ui.property.celleditor.NumberCellEditor;
import io.toro.coder.gloop.ui.property.celleditor.StringCellEditor;
import io.toro.coder.gloop.ui.serviceviewer.property.EditExpressionCellEditor;
import io.toro.coder.ui.control.celleditor.TextAreaDialogCellEditor;
import io.toro.coder.ui.util.ValidationUtil;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopByteArray;
import io.toro.gloop.object.property.XmlAttributable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * The descriptor fields are reused for whichever property is currently held in the inherited
 * property field, so all per-property state on them is rewritten on each descriptor request.
 */
public class GloopObjectPropertySource extends AbstractGloopPropertySource<GloopObjectObservable<?>> {
    /**
     * Shown as the tooltip of the alias row, which is read-only. The concatenated pieces each
     * begin with a newline, so the text wraps at those points.
     */
    private static final String TOOLTIP_ALIAS = "Property name alias that is used when serializing as json/xml/anything else. Normally the name is ok, but if the name" +
                                                     "\ncontains characters or a sequence that renders it invalid for Gloop, then the name is sanitized for use in Gloop code" +
                                                     "\nand the alias is used when serializing to xml/json/yaml.";

    /**
     * Created at declaration rather than in the constructor; its validator is attached in the
     * constructor.
     */
    private TextPropertyDescriptor nameDesc = new TextPropertyDescriptor("name", "Name");
    private StringPropertyDescriptor aliasDesc;
    private MarkdownPropertyDescriptor commentsDesc;
    private BooleanPropertyDescriptor allowNullDesc;
    private NumberPropertyDescriptor minArraySizeDesc;
    private NumberPropertyDescriptor maxArraySizeDesc;
    private BooleanPropertyDescriptor arrayDesc;
    private BooleanPropertyDescriptor allowOtherValuesDesc;
    private NumberPropertyDescriptor stringMinLengthDesc;
    private NumberPropertyDescriptor stringMaxLengthDesc;
    private NumberPropertyDescriptor numberMinDesc;
    private NumberPropertyDescriptor numberMaxDesc;
    private CharacterPropertyDescriptor charMinDesc;
    private CharacterPropertyDescriptor charMaxDesc;
    private BooleanPropertyDescriptor allowExtraPropsDesc;
    private ComboBoxViewerPropertyDescriptor<String> xmlTypeDesc;
    private DefaultPropertyDescriptor dateFormatsDesc;
    private DefaultPropertyDescriptor referenceDesc;
    private BooleanPropertyDescriptor requiredDesc;
    private StringPropertyDescriptor namespaceUriDesc;
    private DefaultPropertyDescriptor defaultValueDesc;
    private DefaultPropertyDescriptor choicesDesc;
    private PropertyDescriptor typeDesc;
    private StringPropertyDescriptor classNameDesc;
    private DefaultPropertyDescriptor validateExpressionDesc;
    private DefaultPropertyDescriptor outputExpressionDesc;
    private BooleanPropertyDescriptor xmlAttributeDesc;
    /**
     * A single validator is shared across calls; addGeneralDescriptors repoints its child and
     * parent at the current property before the name row is returned.
     */
    private PropertyNameCellValidator nameValidator;

    public GloopObjectPropertySource() {
        nameDesc.setToolTipText("Name of the Gloop property");
        this.nameValidator = new PropertyNameCellValidator();
        nameDesc.setValidator(nameValidator);

        aliasDesc = new StringPropertyDescriptor("alias", "Alias");
        // The alias row is absent from the read-only refresh in getPropertyDescriptors, so it
        // stays read-only even for modifiable properties.
        aliasDesc.setReadOnly(true);
        aliasDesc.setToolTipText(TOOLTIP_ALIAS);

        commentsDesc = new MarkdownPropertyDescriptor("comments", "Comments");
        commentsDesc.setToolTipText("Comments for the Gloop property");

        arrayDesc = new BooleanPropertyDescriptor("array", "Array");
        arrayDesc.setToolTipText("Set Gloop property as an array");

        // The range is 0 to Integer.MAX_VALUE, and null is accepted so that the size can be left
        // unset; reset also sets it back to null.
        minArraySizeDesc = new NumberPropertyDescriptor("minArraySize", "Min Array Size", Integer.class, 0, Integer.MAX_VALUE);
        minArraySizeDesc.setToolTipText("Minimum size of the array");
        minArraySizeDesc.setAllowNull(true);

        maxArraySizeDesc = new NumberPropertyDescriptor("maxArraySize", "Max Array Size", Integer.class, 0, Integer.MAX_VALUE);
        maxArraySizeDesc.setToolTipText("Maximum size of the array");
        maxArraySizeDesc.setAllowNull(true);

        allowNullDesc = new BooleanPropertyDescriptor("allowNull", "Allow Null");
        allowNullDesc.setToolTipText("Whether null value is allowed");

        // A plain PropertyDescriptor gets no cell editor, so the type row can be viewed but not
        // edited and takes no part in the read-only refresh.
        typeDesc = new PropertyDescriptor("type", "Type");

        // The editor is built on demand through getDefaultValueCellEditor, so its kind and bounds
        // follow the property's state when editing starts.
        defaultValueDesc = new DefaultPropertyDescriptor("defaultValue", "Default Value",
                this::getDefaultValueCellEditor);
        defaultValueDesc.setToolTipText("Default value, used when the value is null");

        choicesDesc = new DefaultPropertyDescriptor("choices", "Choices", this::getChoicesCellEditor);

        allowOtherValuesDesc = new BooleanPropertyDescriptor("allowOtherValues", "Allow Other Values");
        allowOtherValuesDesc.setToolTipText("Allow other values than the choices");

        stringMinLengthDesc = new NumberPropertyDescriptor("minLength", "Min Length", Integer.class, 0, Integer.MAX_VALUE);
        stringMinLengthDesc.setToolTipText("Minimum length of the string");
        stringMinLengthDesc.setAllowNull(true);

        stringMaxLengthDesc = new NumberPropertyDescriptor("maxLength", "Max Length", Integer.class, 0, Integer.MAX_VALUE);
        stringMaxLengthDesc.setToolTipText("Maximum length of the string");
        stringMaxLengthDesc.setAllowNull(true);

        // Built with a null number type and null bounds; addGloopNumberDescriptors sets the type
        // from the current property before the row is added.
        numberMinDesc = new NumberPropertyDescriptor("min", "Min", null, null, null);
        numberMinDesc.setToolTipText("Minimum value");
        numberMinDesc.setAllowNull(true);

        numberMaxDesc = new NumberPropertyDescriptor("max", "Max", null, null, null);
        numberMaxDesc.setToolTipText("Maximum value");
        numberMaxDesc.setAllowNull(true);

        // The character and number min/max rows share the ids "min" and "max". Only one pair can
        // be added per property because addSpecificDescriptors picks a single type branch.
        charMinDesc = new CharacterPropertyDescriptor("min", "Min", Character.MIN_VALUE, Character.MAX_VALUE);
        charMinDesc.setToolTipText("Minimum character value");

        charMaxDesc = new CharacterPropertyDescriptor("max", "Max", Character.MIN_VALUE, Character.MAX_VALUE);
        charMaxDesc.setToolTipText("Maximum character value");

        allowExtraPropsDesc = new BooleanPropertyDescriptor("allowExtraProperties", "Allow Extra Properties");
        allowExtraPropsDesc.setToolTipText("Allow Gloop properties to be added to the model");

        // The selectable values come from GloopDateObservable.XML_TYPES.
        xmlTypeDesc = new ComboBoxViewerPropertyDescriptor<>("xmlType", "XML Type",
                GloopDateObservable.XML_TYPES, false);
        xmlTypeDesc.setToolTipText("Gloop will format the data using the given selection when marshalling to xml");

        // The constructor reference turns the parent Composite into a new DateFormatsCellEditor
        // each time an editor is needed.
        dateFormatsDesc = new DefaultPropertyDescriptor("dateFormats", "Date Formats", DateFormatsCellEditor::new);
        dateFormatsDesc.setToolTipText("Gloop will use these date formats when reading data from json, xml, flat files, etc.");

        // The cast to GloopModelObservable holds because this row is added only by
        // addGloopModelDescriptors. The namespace is read when the editor is created, not when the
        // descriptor is built.
        referenceDesc = new DefaultPropertyDescriptor("reference", "Reference", (parent) -> {
            return new ReferenceCellEditor(parent, gloopResolver, ((GloopModelObservable) property).getNamespace());
        });
        referenceDesc.setToolTipText("Model that the Gloop property references");

        requiredDesc = new BooleanPropertyDescriptor("required", "Required");
        requiredDesc.setToolTipText("Used to determine whether to show the variable in json/xml, regardless if the value is null");

        namespaceUriDesc = new StringPropertyDescriptor("namespaceUri", "Namespace URI");
        namespaceUriDesc.setToolTipText("Namespace of this property, used when writing xml");

        classNameDesc = new StringPropertyDescriptor("objectClassName", "Class Name");
        classNameDesc.setToolTipText("Class name of the object");

        // The validate and output expression rows share the same editor factory,
        // getExpressionCellEditor.
        validateExpressionDesc = new DefaultPropertyDescriptor("validateExpression", "Validate Expression",
                this::getExpressionCellEditor);
        validateExpressionDesc.setToolTipText("This property is used by Gloop to validate the value of the Object.\n" +
                                                      "The value itself can be referred as 'val' in the expression.");

        outputExpressionDesc = new DefaultPropertyDescriptor("outputExpression", "Output Expression",
                this::getExpressionCellEditor);
        outputExpressionDesc.setToolTipText("Groovy expression that is used to format the data before being serialized to xml or json.\n" +
                                                    "The object itself can be referred as 'val' in the expression.");

        xmlAttributeDesc = new BooleanPropertyDescriptor("xmlAttribute", "XML Attribute");
        xmlAttributeDesc.setToolTipText("Determines whether this property will be marshalled as an xml attribute.\n" +
                                                "For JSON this field has no affect. Invalid for arrays.");
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        // With no property selected, the sheet shows no rows.
        if (property == null) {
            return new IPropertyDescriptor[0];
        }
        List<IPropertyDescriptor> descriptors = new ArrayList<>();
        // One flag, taken from GloopUtil.isModifiable, governs every editable row for this
        // property.
        boolean readOnly = !GloopUtil.isModifiable((GloopPropertyObservable) property);

        nameDesc.setReadOnly(readOnly);
        // A property with no parent always has a read-only name. This override must come after the
        // general assignment above, or the general flag would replace it.
        if (property.getParent() == null) {
            nameDesc.setReadOnly(true);
        }
        // The flags are set on every call because the same descriptor instances serve every
        // property. Without this, a read-only state left over from an earlier property would carry
        // over to the next one.
        commentsDesc.setReadOnly(readOnly);
        minArraySizeDesc.setReadOnly(readOnly);
        maxArraySizeDesc.setReadOnly(readOnly);
        defaultValueDesc.setReadOnly(readOnly);
        allowNullDesc.setReadOnly(readOnly);
        arrayDesc.setReadOnly(readOnly);
        allowOtherValuesDesc.setReadOnly(readOnly);
        stringMinLengthDesc.setReadOnly(readOnly);
        stringMaxLengthDesc.setReadOnly(readOnly);
        numberMinDesc.setReadOnly(readOnly);
        numberMaxDesc.setReadOnly(readOnly);
        charMinDesc.setReadOnly(readOnly);
        charMaxDesc.setReadOnly(readOnly);
        allowExtraPropsDesc.setReadOnly(readOnly);
        xmlTypeDesc.setReadOnly(readOnly);
        dateFormatsDesc.setReadOnly(readOnly);
        referenceDesc.setReadOnly(readOnly);
        requiredDesc.setReadOnly(readOnly);
        namespaceUriDesc.setReadOnly(readOnly);
        xmlAttributeDesc.setReadOnly(readOnly);
        classNameDesc.setReadOnly(readOnly);
        validateExpressionDesc.setReadOnly(readOnly);
        outputExpressionDesc.setReadOnly(readOnly);
        choicesDesc.setReadOnly(readOnly);

        // General rows are added before type-specific rows, and that sets their order in the
        // returned array.
        addGeneralDescriptors(descriptors, readOnly);
        addSpecificDescriptors(descriptors, readOnly);
        return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
    }

    @Override
    @SuppressWarnings("PMD.CollapsibleIfStatements")
    public void setPropertyValue(Object id, Object value) {
        // Guava's Objects.equal treats two nulls as equal. An unchanged edit therefore returns
        // early and records no undo operation.
        Object oldValue = getPropertyValue(id);
        if (Objects.equal(oldValue, value)) {
            return;
        }
        // With an undo manager, the change is executed as an undoable set-property operation keyed
        // by the id's string form.
        if (undoManager != null) {
            undoManager.execute(GloopOperationFactory.createSetProperty(
                    property, id.toString(), value));
            if (property != null) {
                // After the reference changes, the model's properties are reloaded through the
                // resolver so the model reflects the newly referenced model.
                if ("reference".equals(id)) {
                    GloopObservableFactory.loadReferenceProperties(gloopResolver, false,
                            (GloopModelObservable) property);
                }
            }
        } else {
            // Without an undo manager, the value goes straight to the property and cannot be
            // undone.
            property.setPropertyValue(id.toString(), value);
        }
    }

    @Override
    //@formatter:off
	@SuppressWarnings({ "PMD.CyclomaticComplexity", "PMD.CollapsibleIfStatements",
			"PMD.EmptyIfStmt", "PMD.EmptyStatementNotInLoop", "PMD.NPathComplexity",
			"PMD.SimplifySwitch", "PMD.EmptySwitchStatements" })
	//@formatter:on
    public void resetPropertyValue(Object id) {
        // The id is cast to String, so a non-String id throws ClassCastException. Each case routes
        // through setPropertyValue, so a reset to a value that is already present does nothing.
        // For example, "choices" becomes an empty list rather than null, and "allowNull" becomes
        // true.
        switch ((String) id) {
        case "comments":
            setPropertyValue(id, null);
            break;
        case "minArraySize":
            setPropertyValue(id, null);
            break;
        case "maxArraySize":
            setPropertyValue(id, null);
            break;
        case "defaultValue":
            setPropertyValue(id, null);
            break;
        case "choices":
            setPropertyValue(id, new ArrayList<>());
            break;
        case "dateFormats":
            setPropertyValue(id, new ArrayList<>());
            break;
        case "allowNull":
            setPropertyValue(id, true);
            break;
        case "allowOtherValues":
            setPropertyValue(id, false);
            break;
        case "minLength":
            setPropertyValue(id, null);
            break;
        case "maxLength":
            setPropertyValue(id, null);
            break;
        case "min":
            setPropertyValue(id, null);
            break;
        case "max":
            setPropertyValue(id, null);
            break;
        case "reference":
            setPropertyValue(id, null);
            break;
        case "required":
            setPropertyValue(id, false);
            break;
        case "namespaceUri":
            setPropertyValue(id, null);
            break;
        case "objectClassName":
            // Resets the class name to "java.lang.Object".
            setPropertyValue(id, Object.class.getName());
            break;
        case "allowExtraProperties":
            setPropertyValue(id, false);
            break;
        case "xmlType":
            // Resets the XML type to the literal "dateTime".
            setPropertyValue(id, "dateTime");
            break;
        case "validateExpression":
            setPropertyValue(id, null);
            break;
        case "outputExpression":
            setPropertyValue(id, null);
            break;
        case "xmlAttribute":
            setPropertyValue(id, false);
            break;
        case "array":
            setPropertyValue(id, false);
            break;
        // Ids with no case, such as "name", "alias" and "type", are left unchanged by a reset.
        default:
        }
    }

    /**
     * Adds the rows shared by all property kinds, in a fixed order, with optional rows inserted
     * where the property qualifies.
     */
    private void addGeneralDescriptors(List<IPropertyDescriptor> descriptors, boolean readOnly) {
        // These calls must run before the name row is handed out, so that name validation checks
        // against the current property and its parent.
        nameValidator.setChild(property);
        nameValidator.setParent(property.getParent());
        descriptors.add(nameDesc);
        descriptors.add(aliasDesc);
        descriptors.add(commentsDesc);
        // Model properties get no default-value row here.
        if (!(property instanceof GloopModelObservable)) {
            descriptors.add(defaultValueDesc);
        }
        descriptors.add(allowNullDesc);
        descriptors.add(typeDesc);
        descriptors.add(arrayDesc);
        // The array-size bounds are offered only while the property is an array. Toggling the
        // array row changes the row set on the next descriptor request.
        if (property.isArray()) {
            descriptors.add(minArraySizeDesc);
            descriptors.add(maxArraySizeDesc);
        }
        descriptors.add(requiredDesc);
        descriptors.add(namespaceUriDesc);

        // The XML-attribute row appears only when the wrapped Gloop object implements
        // XmlAttributable.
        if (property.getGloopObject() instanceof XmlAttributable) {
            descriptors.add(xmlAttributeDesc);
            // The lambda reads the property field when it runs, not when it is installed. It
            // rejects true for an array property; false, or true on a non-array, passes with a
            // null message.
            xmlAttributeDesc.setValidator((val) -> {
                // The value is unboxed as Boolean, so it must be a non-null Boolean.
                if (((Boolean) val) && property.isArray()) {
                    return "An array cannot be an XML attribute";
                } else {
                    return null;
                }
            });
        }

        descriptors.add(validateExpressionDesc);
        descriptors.add(outputExpressionDesc);
    }

    private void addSpecificDescriptors(List<IPropertyDescriptor> descriptors, boolean readOnly) {
        // The else-if chain adds at most one type group. If an observable matched more than one of
        // these types, only the first match in this order would be used.
        if (property instanceof GloopStringObservable) {
            addGloopStringDescriptors(descriptors, readOnly);
        } else if (property instanceof GloopNumberObservable) {
            addGloopNumberDescriptors(descriptors, readOnly);
        } else if (property instanceof GloopCharObservable) {
            addGloopCharDescriptors(descriptors, readOnly);
        } else if (property instanceof GloopModelObservable) {
            addGloopModelDescriptors(descriptors, readOnly);
        } else if (property instanceof GloopDateObservable) {
            addGloopDateDescriptors(descriptors, readOnly);
        }

        // These checks are independent of the chain above, so the class-name and choices rows can
        // be added on top of a type group.
        if (property instanceof GloopObjectObjectObservable) {
            descriptors.add(classNameDesc);
        }
        if (property instanceof GloopChoicesObservable) {
            addGloopChoicesDescriptors(descriptors, readOnly);
        }
    }

    private void addGloopChoicesDescriptors(List<IPropertyDescriptor> descriptors, boolean readOnly) {
        descriptors.add(choicesDesc);
        descriptors.add(allowOtherValuesDesc);
    }

    private void addGloopStringDescriptors(List<IPropertyDescriptor> descriptors, boolean readOnly) {
        descriptors.add(stringMinLengthDesc);
        descriptors.add(stringMaxLengthDesc);
    }

    private void addGloopNumberDescriptors(List<IPropertyDescriptor> descriptors, boolean readOnly) {
        GloopNumberObservable<?> number = (GloopNumberObservable<?>) property;
        // Both shared rows take the current property's number class, so min and max are parsed as
        // that type.
        numberMinDesc.setType(number.getTypeClass());
        numberMaxDesc.setType(number.getTypeClass());

        descriptors.add(numberMinDesc);
        descriptors.add(numberMaxDesc);
    }

    private void addGloopCharDescriptors(List<IPropertyDescriptor> descriptors, boolean readOnly) {
        descriptors.add(charMinDesc);
        descriptors.add(charMaxDesc);
    }

    private void addGloopModelDescriptors(List<IPropertyDescriptor> descriptors, boolean readOnly) {
        descriptors.add(allowExtraPropsDesc);
        descriptors.add(referenceDesc);
    }

    private void addGloopDateDescriptors(List<IPropertyDescriptor> descriptors, boolean readOnly) {
        descriptors.add(dateFormatsDesc);
        descriptors.add(xmlTypeDesc);
    }

    /**
     * Builds a choices-list editor typed to the property's kind, with text conversions in both
     * directions and a per-entry validator. Kinds not listed here get null, meaning no editor.
     */
    private CellEditor getChoicesCellEditor(Composite parent) {
        if (property instanceof GloopStringObservable) {
            GloopStringObservable string = (GloopStringObservable) property;
            GloopChoicesCellEditor<String> choicesEditor = new GloopChoicesCellEditor<>(parent);
            choicesEditor.setToString(Function.identity());
            choicesEditor.setFromString(Function.identity());
            // The validator reads the string's length bounds each time it runs, so later changes
            // to min/max length apply to new entries.
            choicesEditor.setValueValidator((val) ->
                    ValidationUtil.validateString(val, string.getMinLength(), string.getMaxLength())
            );
            return choicesEditor;
        } else if (property instanceof GloopNumberObservable) {
            GloopNumberObservable<? extends Number> num = (GloopNumberObservable<? extends Number>) property;
            GloopChoicesCellEditor<Number> choicesEditor = new GloopChoicesCellEditor<>(parent);
            choicesEditor.setToString(i -> i.toString());
            // Text is converted using the property's number type, and the validator applies the
            // same type, bounds and allow-null setting.
            choicesEditor.setFromString((val) -> ValidationUtil.toNumber(num.getNumberType(), val));
            choicesEditor.setValueValidator((val) ->
                    ValidationUtil.validateNumber(val, num.getNumberType(), num.getMin(), num.getMax(), num.isAllowNull())
            );
            return choicesEditor;
        } else if (property instanceof GloopCharObservable) {
            GloopCharObservable chara = (GloopCharObservable) property;
            GloopChoicesCellEditor<Character> choicesEditor = new GloopChoicesCellEditor<>(parent);
            choicesEditor.setToString(c -> c.toString());
            // Only the first character of the text is kept, so "ab" becomes 'a'.
            choicesEditor.setFromString(s -> s.charAt(0));
            choicesEditor.setValueValidator((val) ->
                    ValidationUtil.validateChar(val, chara.getMin(), chara.getMax())
            );
            return choicesEditor;
        } else if (property.getGloopObject() instanceof GloopBoolean) {
            GloopChoicesCellEditor<Boolean> choicesEditor = new GloopChoicesCellEditor<>(parent);
            choicesEditor.setToString(bool -> bool.toString());
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text
            // becomes false.
            choicesEditor.setFromString(s -> Boolean.parseBoolean(s));
            choicesEditor.setValueValidator((val) ->
                    ValidationUtil.validateBoolean(val)
            );
            return choicesEditor;
        } else {
            return null;
        }
    }

    //@formatter:off
	@SuppressWarnings({"unchecked", "rawtypes", "PMD.EmptyIfStmt", "PMD.CyclomaticComplexity", "PMD.NPathComplexity",
			"PMD.SimplifyBooleanReturns", "PMD.UseVarargs", "PMD.UseUtilityClass" })
	//@formatter:on
    private CellEditor getDefaultValueCellEditor(Composite parent) {
        // Arrays of simple values get a list editor. Models, object-object properties and byte
        // arrays skip it and fall through to the single-value editors below.
        if (property.isArray() && !(property instanceof GloopModelObservable) &&
                !(property instanceof GloopObjectObjectObservable) &&
                !(property.getGloopObject() instanceof GloopByteArray)) {
            return getArrayDefaultValueEditor(parent);
        }

        // With a non-empty choices list, the default is picked from those choices. The list is
        // copied into a new ArrayList for the editor. A null or empty list falls through to the
        // type-specific editor.
        if (property instanceof GloopChoicesObservable) {
            GloopChoicesObservable<?, ?> choicesObject = (GloopChoicesObservable<?, ?>) property;
            if (choicesObject.getChoices() != null && !choicesObject.getChoices().isEmpty()) {
                GloopChoicesValueCellEditor choicesEditor = new GloopChoicesValueCellEditor(parent);
                choicesEditor.setChoices(new ArrayList<>(choicesObject.getChoices()));
                choicesEditor.setAllowOtherValues(choicesObject.isAllowOtherValues());
                return choicesEditor;
            }
        }
		// Dates are edited as plain strings with no parsing check in this editor.
		if (property instanceof GloopDateObservable) {
			StringCellEditor stringEditor = new StringCellEditor(parent);
			return stringEditor;
		} else if (property instanceof GloopStringObservable) {
			TextAreaDialogCellEditor stringEditor = new TextAreaDialogCellEditor(parent, "Default Value");
			GloopStringObservable string = (GloopStringObservable) property;
			// A null length bound is passed as -1. For example, minLength null and maxLength 10
			// give bounds (-1, 10).
			stringEditor.setLengthBounds(string.getMinLength() == null ? -1 : string.getMinLength(),
					string.getMaxLength() == null ? -1 : string.getMaxLength());
			return stringEditor;
		} else if (property instanceof GloopCharObservable) {
			GloopCharObservable chara = (GloopCharObservable) property;
			CharCellEditor charEditor = new CharCellEditor(parent);
			// A null character bound widens to the full char range, from Character.MIN_VALUE to
			// Character.MAX_VALUE.
			charEditor.setCharBounds(chara.getMin() == null ? Character.MIN_VALUE : chara.getMin(),
					chara.getMax() == null ? Character.MAX_VALUE : chara.getMax());
			return charEditor;
		} else if (property instanceof GloopNumberObservable) {
			GloopNumberObservable<?> num = (GloopNumberObservable<?>) property;
			NumberCellEditor numberEditor = new NumberCellEditor(parent);
			numberEditor.setNumberType(num.getNumberType());
			numberEditor.setAllowNull(num.isAllowNull());
			// Number bounds are passed through as they are, including null.
			numberEditor.setBounds(num.getMin(), num.getMax());
			return numberEditor;
		} else if (property.getGloopObject() instanceof GloopBoolean) {
			return new BooleanCellEditor(parent);
		} else if (property instanceof GloopModelObservable) {
			// A model's default is edited as an expression with no context, line number -1 and a
			// "Default Value" title.
			EditExpressionCellEditor cellEditor = new EditExpressionCellEditor(parent);
			cellEditor.setGloopResolver(gloopResolver);
			cellEditor.setContext(null);
			cellEditor.setLineNumber(-1);
			cellEditor.setTitle("Default Value");
			return cellEditor;
		} else {
			return null;
		}
	}

    /**
     * Each array element is converted from text and checked by a validator. Element validators
     * check type and bounds first and then, for string, number and char, membership in the
     * choices.
     */
    private CellEditor getArrayDefaultValueEditor(Composite parent) {
        if (property instanceof GloopStringObservable) {
            GloopStringObservable string = (GloopStringObservable) property;
            ArrayDefaultValueCellEditor<String> valuesEditor = new ArrayDefaultValueCellEditor<>(parent);
            valuesEditor.setToString(Function.identity());
            valuesEditor.setFromString(Function.identity());
            valuesEditor.setValueValidator((val) -> {
                String msg = ValidationUtil.validateString(val, string.getMinLength(), string.getMaxLength());
                if (msg == null) {
                    // The choice check runs only after the length check passes, so a too-long
                    // value reports the length message rather than the choice message.
                    msg =  validateChoice((GloopChoicesObservable<?, ?>) string, val);
                }
                return msg;
            });
            return valuesEditor;
        } else if (property instanceof GloopNumberObservable) {
            GloopNumberObservable<? extends Number> num = (GloopNumberObservable<? extends Number>) property;
            ArrayDefaultValueCellEditor<Number> valuesEditor = new ArrayDefaultValueCellEditor<>(parent);
            valuesEditor.setToString(i -> i.toString());
            valuesEditor.setFromString((val) -> ValidationUtil.toNumber(num.getNumberType(), val));
            valuesEditor.setValueValidator((val) -> {
                String msg = ValidationUtil.validateNumber(val, num.getNumberType(), num.getMin(), num.getMax(), num.isAllowNull());
                if (msg == null) {
                    // The text is parsed to the property's number type before the choice check, so
                    // "5" is compared as a number, not as a string.
                    msg = validateChoice(num, ValidationUtil.toNumber(num.getNumberType(), val));
                }
                return msg;
            });
            return valuesEditor;
        } else if (property instanceof GloopCharObservable) {
            GloopCharObservable chara = (GloopCharObservable) property;
            ArrayDefaultValueCellEditor<Character> valuesEditor = new ArrayDefaultValueCellEditor<>(parent);
            valuesEditor.setToString(c -> c.toString());
            valuesEditor.setFromString(s -> s.charAt(0));
            valuesEditor.setValueValidator((val) -> {
                String msg = ValidationUtil.validateChar(val, chara.getMin(), chara.getMax());
                if (msg == null) {
                    // Only the element's first character is checked against the choices, matching
                    // the fromString conversion.
                    msg = validateChoice((GloopChoicesObservable<?, ?>) chara, val.charAt(0));
                }
                return msg;
            });
            return valuesEditor;
        } else if (property.getGloopObject() instanceof GloopBoolean) {
            ArrayDefaultValueCellEditor<Boolean> valuesEditor = new ArrayDefaultValueCellEditor<>(parent);
            valuesEditor.setToString(bool -> bool.toString());
            valuesEditor.setFromString(s -> Boolean.parseBoolean(s));
            valuesEditor.setValueValidator((val) -> ValidationUtil.validateBoolean(val));
            return valuesEditor;
        } else if (property instanceof GloopDateObservable) {
            GloopDateObservable gloopDate = (GloopDateObservable) property;
            ArrayDefaultValueCellEditor<Object> valuesEditor = new ArrayDefaultValueCellEditor<>(parent);
            valuesEditor.setToString(date -> date.toString());
            // A successful parse keeps the original text, not the parsed object, so date elements
            // are stored as strings. A null parse result or any exception yields null.
            valuesEditor.setFromString(s -> {
                try {
                    Object parsedVal = gloopDate.getGloopObject().parseVal(s);
                    if (parsedVal == null) {
                        return null;
                    }
                    return s;
                } catch (Exception e) {
                    return null;
                }
            });
            // It applies the same parse as fromString: a null result or any exception gives
            // "Invalid Date", and a successful parse gives null, meaning valid.
            valuesEditor.setValueValidator(val -> {
                try {
                    Object parsedVal = gloopDate.getGloopObject().parseVal(val);
                    if (parsedVal == null) {
                        return "Invalid Date";
                    }
                    return null;
                } catch (Exception e) {
                    return "Invalid Date";
                }
            });
            return valuesEditor;
        } else {
            return null;
        }
    }

    /**
     * Shared by the validate and output expression rows; it uses no context and line number -1,
     * and sets no title.
     */
    private CellEditor getExpressionCellEditor(Composite composite) {
        EditExpressionCellEditor cellEditor = new EditExpressionCellEditor(composite);
        cellEditor.setGloopResolver(gloopResolver);
        cellEditor.setContext(null);
        cellEditor.setLineNumber(-1);
        return cellEditor;
    }

    /**
     * Returns null when GloopUtil.isValidChoice accepts the value and a fixed message otherwise,
     * following the null-means-valid convention of the validators above.
     */
    private String validateChoice(GloopChoicesObservable<?, ?> choice, Object value) {
        return GloopUtil.isValidChoice(choice, value) ? null : "Invalid, not one of the choices";
    }
}
