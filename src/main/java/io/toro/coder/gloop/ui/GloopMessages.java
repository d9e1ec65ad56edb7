/*
 * Supplies user-facing Gloop UI text from the resource bundle named
 * io.toro.coder.gloop.ui.GloopMessages. Each message is a public key constant paired with a static
 * accessor. Accessors without parameters return the bundle string unchanged. Accessors with
 * parameters treat the string as a MessageFormat pattern and fill placeholders {0}, {1}, … with
 * their arguments in order. All accessors read one bundle, loaded when the class initializes for
 * the default locale.
 */
package io.toro.coder.gloop.ui;

import io.toro.coder.xtend.common.annotations.Messages;

import java.text.MessageFormat;
import java.util.ResourceBundle;

@Messages
public class GloopMessages {

    /**
     * ResourceBundle.getBundle throws MissingResourceException when no bundle of this base name is
     * found. Because this runs in the static initializer, that failure appears as an
     * initialization error on first use of any member.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("io.toro.coder.gloop.ui.GloopMessages");

    /**
     * Every accessor ends here. A key absent from the bundle throws MissingResourceException
     * rather than returning fallback text, and a null key throws NullPointerException.
     */
    public static String getMessage(String key) {
        return resourceBundle.getString(key);
    }

    public static final String SET_EXPRESSION_VIA_CONTENT_ASSIST = "set_expression_via_content_assist";

    public static String setExpressionViaContentAssist() {
        return getMessage(SET_EXPRESSION_VIA_CONTENT_ASSIST);
    }

    public static final String OPEN_MAPPER_VIEW = "open_mapper_view";

    public static String openMapperView() {
        return getMessage(OPEN_MAPPER_VIEW);
    }

    public static final String MAP_PROPERTY_VIA_CONTENT_ASSIST = "map_property_via_content_assist";

    public static String mapPropertyViaContentAssist() {
        return getMessage(MAP_PROPERTY_VIA_CONTENT_ASSIST);
    }

    public static final String DELETE_STEP = "delete_step";

    public static String deleteStep() {
        return getMessage(DELETE_STEP);
    }

    public static final String IO_MISSING_MODEL_DEPENDENCY = "io_missing_model_dependency";

    /**
     * A new MessageFormat is built from the pattern on every call. Argument i fills {i}, so a
     * pattern "{0} needs {4}" with arguments a…e yields "a needs e". MessageFormat treats a single
     * apostrophe as quoting, so a literal apostrophe in the bundle text must be written twice.
     */
    public static String ioMissingModelDependency(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        String pattern = getMessage(IO_MISSING_MODEL_DEPENDENCY);
        MessageFormat format = new MessageFormat(pattern);
        return format.format(new Object[] { arg0, arg1, arg2, arg3, arg4 });
    }

    public static final String INSERT_PROPERTY_PATH = "insert_property_path";

    public static String insertPropertyPath() {
        return getMessage(INSERT_PROPERTY_PATH);
    }

    public static final String MISSING_SERVICE_DEPENDENCY = "missing_service_dependency";

    /**
     * Formats the same way as ioMissingModelDependency, with two arguments filling {0} and {1}.
     */
    public static String missingServiceDependency(Object arg0, Object arg1) {
        String pattern = getMessage(MISSING_SERVICE_DEPENDENCY);
        MessageFormat format = new MessageFormat(pattern);
        return format.format(new Object[] { arg0, arg1 });
    }

    public static final String INSERT_PROPERTY_PATH_IN_GROOVY_STRING = "insert_property_path_in_groovy_string";

    public static String insertPropertyPathInGroovyString() {
        return getMessage(INSERT_PROPERTY_PATH_IN_GROOVY_STRING);
    }

    public static final String UNSUPPORTED_OPEN_DECLARATION_CORE_SERVICE = "unsupported_open_declaration_core_service";

    public static String unsupportedOpenDeclarationCoreService() {
        return getMessage(UNSUPPORTED_OPEN_DECLARATION_CORE_SERVICE);
    }

    public static final String UNSUPPORTED_TITLE = "unsupported_title";

    public static String unsupportedTitle() {
        return getMessage(UNSUPPORTED_TITLE);
    }

    public static final String INSERT_PROPERTY_PATH_WITH_SAFE_NAVIGATION = "insert_property_path_with_safe_navigation";

    public static String insertPropertyPathWithSafeNavigation() {
        return getMessage(INSERT_PROPERTY_PATH_WITH_SAFE_NAVIGATION);
    }

    public static final String MISSING_MODEL_DEPENDENCY = "missing_model_dependency";

    /**
     * Four arguments fill {0} to {3}. A placeholder beyond {3} in the pattern has no argument and
     * is left as literal text by MessageFormat.
     */
    public static String missingModelDependency(Object arg0, Object arg1, Object arg2, Object arg3) {
        String pattern = getMessage(MISSING_MODEL_DEPENDENCY);
        MessageFormat format = new MessageFormat(pattern);
        return format.format(new Object[] { arg0, arg1, arg2, arg3 });
    }

    public static final String MODEL_REFERENCE_NOT_FOUND = "model_reference_not_found";

    /**
     * A single argument fills {0}; passing null shows it as the text "null".
     */
    public static String modelReferenceNotFound(Object arg0) {
        String pattern = getMessage(MODEL_REFERENCE_NOT_FOUND);
        MessageFormat format = new MessageFormat(pattern);
        return format.format(new Object[] { arg0 });
    }

    public static final String DECLARED_MISSING_MODEL_DEPENDENCY = "declared_missing_model_dependency";

    /**
     * Formats like missingModelDependency, with four positional arguments, but reads its own key.
     */
    public static String declaredMissingModelDependency(Object arg0, Object arg1, Object arg2, Object arg3) {
        String pattern = getMessage(DECLARED_MISSING_MODEL_DEPENDENCY);
        MessageFormat format = new MessageFormat(pattern);
        return format.format(new Object[] { arg0, arg1, arg2, arg3 });
    }
}
