package io.toro.coder.gloop.ui.help;

import io.toro.coder.help.HelpContextConstants;

/**
 * The ID of contexts used in this plug-in.
 */
@SuppressWarnings("all")
@HelpContextConstants(pluginId = "io.toro.coder.gloop.ui")
public abstract class GloopHelpContexts {

	/**
	 * The ID of the Gloop Service editor.
	 */
	public final static String GLOOP_SERVICE_EDITOR = "io.toro.coder.gloop.ui.gloop_service_editor";

	/**
	 * The ID of the MAP gloop step in the Gloop Service editor view.
	 */
	public final static String MAP_STEP = "io.toro.coder.gloop.ui.map_step";

	/**
	 * The ID of the FORK gloop step in the Gloop Service editor view.
	 */
	public final static String FORK_STEP = "io.toro.coder.gloop.ui.fork_step";

	/**
	 * The ID of the ITERATE gloop step in the Gloop Service editor view.
	 */
	public final static String ITERATE_STEP = "io.toro.coder.gloop.ui.iterate_step";

	/**
	 * The ID of the WHILE gloop step in the Gloop Service editor view.
	 */
	public final static String WHILE_STEP = "io.toro.coder.gloop.ui.while_step";

	/**
	 * The ID of the BLOCK gloop step in the Gloop Service editor view.
	 */
	public final static String BLOCK_STEP = "io.toro.coder.gloop.ui.block_step";

	/**
	 * The ID of the BREAK gloop step in the Gloop Service editor view.
	 */
	public final static String BREAK_STEP = "io.toro.coder.gloop.ui.break_step";

	/**
	 * The ID of the GLOOVY gloop step in the Gloop Service editor view.
	 */
	public final static String GLOOVY_STEP = "io.toro.coder.gloop.ui.gloovy_step";

	/**
	 * The ID of the CONCURRENT gloop step in the Gloop Service editor view.
	 */
	public final static String CONCURRENT_STEP = "io.toro.coder.gloop.ui.concurrent_step";

	/**
	 * The ID of the RANDOM gloop step in the Gloop Service editor view.
	 */
	public final static String RANDOM_STEP = "io.toro.coder.gloop.ui.random_step";

	/**
	 * The ID of the INVOKE gloop step in the Gloop Service editor view.
	 */
	public final static String INVOKE_STEP = "io.toro.coder.gloop.ui.invoke_step";

	/**
	 * The ID of the Gloop Service wizard help.
	 */
	public final static String GLOOP_SERVICE_WIZARD = "io.toro.coder.gloop.ui.gloop_service_wizard";

	/**
	 * The ID of the Gloop Model wizard.
	 */
	public final static String GLOOP_MODEL_WIZARD = "io.toro.coder.gloop.ui.gloop_model_wizard";

	/**
	 * The ID of the Gloop Model wizard for JSON.
	 */
	public final static String GLOOP_MODEL_WIZARD_JSON = "io.toro.coder.gloop.ui.gloop_model_wizard_json";

	/**
	 * The ID of the Gloop Model wizard for XML.
	 */
	public final static String GLOOP_MODEL_WIZARD_XML = "io.toro.coder.gloop.ui.gloop_model_wizard_xml";

	/**
	 * The ID of the Gloop Model wizard for YAML.
	 */
	public final static String GLOOP_MODEL_WIZARD_YAML = "io.toro.coder.gloop.ui.gloop_model_wizard_yaml";

	/**
	 * The ID of the Mapper view.
	 */
	public final static String MAPPER_VIEW = "io.toro.coder.gloop.ui.mapper_view";

	/**
	 * The ID of the graphical I/O view.
	 */
	public final static String IO_VIEW = "io.toro.coder.gloop.ui.io_view";
	
	/**
	 * The ID of the expression dialog.
	 */
	public final static String EXPRESSION_DIALOG = "io.toro.coder.gloop.ui.expression_dialog";

	/**
	 * The ID of the generate invoke service wizard.
	 */
	public final static String GENERATE_INVOKE_SERVICE_WIZARD = "io.toro.coder.gloop.ui.generate_invoke_service_wizard";

	/**
	 * The ID of the generate gloop http client services wizard.
	 */
	public final static String GLOOP_HTTP_CLIENT_SERVICE_WIZARD = "io.toro.coder.gloop.ui.gloop_http_client_service_wizard";

	/**
	 * The ID of the properties view in Gloop Service editor.
	 */
	public final static String GLOOP_STEP_PROPERTIES_VIEW = "io.toro.coder.gloop.ui.gloop_step_properties_view";

	/**
	 * The ID of the comments in properties view in Gloop Service editor.
	 */
	public final static String PROPERTIES_VIEW_COMMENTS = "io.toro.coder.gloop.ui.properties_view_comments";

	/**
	 * The ID of the Gloop Service properties view.
	 */
	public final static String GLOOP_SERVICE_PROPERTIES_VIEW = "io.toro.coder.gloop.ui.gloop_service_properties_view";

	/**
	 * The ID of the Gloop Service properties view of an ad-hoc REST service.
	 */
	public final static String GLOOP_SERVICE_PROPERTIES_VIEW_AD_HOC_REST = "io.toro.coder.gloop.ui.gloop_service_properties_view_ad_hoc_rest";

	/**
	 * The ID of the Gloop Model editor.
	 */
	public final static String GLOOP_MODEL_EDITOR = "io.toro.coder.gloop.ui.gloop_model_editor";

	/**
	 * The ID of the properties view in Gloop Model.
	 */
	public final static String GLOOP_OBJECT_PROPERTIES_VIEW = "io.toro.coder.gloop.ui.gloop_object_properties_view";

	/**
	 * The ID of the textual Gloop editor.
	 */
	public final static String GROOVY_GLOOP_EDITOR = "io.toro.coder.gloop.ui.groovy_gloop_editor";

	/**
	 * The ID of a Gloop file selected in the navigator.
	 */
	public final static String NAVIGATOR_GLOOP_FILE = "io.toro.coder.gloop.ui.navigator_gloop_file";

	/**
	 * The ID of a Gloop model file selected in the navigator.
	 */
	public final static String NAVIGATOR_GLOOP_MODEL_FILE = "io.toro.coder.gloop.ui.navigator_gloop_model_file";

	/**
	 * The class holds only constants; the constructor is private and throws, so it cannot be
	 * instantiated, not even through reflection.
	 */
	private GloopHelpContexts() {
		throw new UnsupportedOperationException();
	}
}
