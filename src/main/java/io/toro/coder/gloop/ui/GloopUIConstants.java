/*
 * Central string identifiers the Gloop UI uses to look up commands, command parameters, menu
 * groups, contexts, editors, views, perspective folders, colors, problem-marker attributes and
 * step-filter preferences. As interface fields they are implicitly public, static and final, so
 * callers reference them directly without an instance. A value only works as a lookup key if it
 * equals the ID declared for that contribution, so renaming one here without changing its
 * declaration breaks the lookup.
 */
package io.toro.coder.gloop.ui;

public interface GloopUIConstants {
	/**
	 * Plugin identifier, which also prefixes most of the command, context, editor, view and marker
	 * IDs below.
	 */
	String ID_PLUGIN = "io.toro.coder.gloop.ui";

	//Commands
	String ID_COMMAND_ADD_GLOOP_OBJECT = "io.toro.coder.gloop.ui.commands.AddGloopObject";
	String ID_COMMAND_DECLARE_GLOOP_OBJECT = "io.toro.coder.gloop.ui.commands.DeclareGloopObject";
	String ID_COMMAND_CONVERT_TO_GLOOP_OBJECT = "io.toro.coder.gloop.ui.commands.ConvertToGloopObject";
	/**
	 * Parameter IDs extend their command's ID with a suffix; the "array" constant on the next line
	 * is a plain value, not a qualified ID.
	 */
	String ID_COMMAND_PARAM_OBJ_TYPE = "io.toro.coder.gloop.ui.commands.AddGloopObject.type";
	String ID_COMMAND_PARAM_OBJ_TYPE_ARRAY = "array";
	String ID_COMMAND_PARAM_MOV_DIR = "io.toro.coder.gloop.ui.commands.Move.direction";
	String ID_COMMAND_TOGGLE_COMMENTS = "io.toro.coder.gloop.ui.commands.ToggleComments";
	String ID_COMMAND_ADD_STEP = "io.toro.coder.gloop.ui.commands.AddStep";
	String ID_COMMAND_EDIT_SCRIPT = "io.toro.coder.gloop.ui.commands.EditGloovyScript";
	String ID_COMMAND_PARAM_STEP_TYPE = "io.toro.coder.gloop.ui.commands.Step.type";
	String ID_COMMAND_PARAM_IOVIEW_LAYOUT_TYPE = "io.toro.coder.gloop.ui.commands.SetIOViewLayout.layoutType";
	String ID_COMMAND_IOVIEW_LAYOUT_TYPE = "io.toro.coder.gloop.ui.commands.SetIOViewLayout";
	String ID_COMMAND_PARAM_WRAP_IN_TYPE = "io.toro.coder.gloop.ui.commands.WrapIn.type";
	String ID_COMMAND_WRAP_IN = "io.toro.coder.gloop.ui.commands.WrapIn";
	
	/**
	 * SOAP, REST and API explorer commands sit under the apidesign namespace rather than this
	 * plugin's.
	 */
	String ID_COMMAND_ADD_SOAP_OPERATION = "io.toro.coder.gloop.apidesign.ui.commands.AddSoapOperation";
	String ID_COMMAND_DELETE_SOAP_OPERATION = "io.toro.coder.gloop.apidesign.ui.commands.DeleteSoapOperation";

	String ID_COMMAND_OPEN_DECLARATION = "io.toro.coder.gloop.ui.commands.OpenDeclaration";
	
	/**
	 * Breakpoint properties and tracepoint commands use the debug UI namespace, while
	 * ToggleBreakpoint reuses the platform's generic Eclipse debug command ID.
	 */
	String ID_COMMAND_EDIT_BREAKPOINT_PROPERTIES = "io.toro.coder.gloop.debug.ui.commands.EditGloopStepBreakpointProperties";
	String ID_COMMAND_TOGGLE_BREAKPOINT = "org.eclipse.debug.ui.commands.ToggleBreakpoint";
	String ID_COMMAND_TOGGLE_TRACEPOINT = "io.toro.coder.gloop.debug.ui.commands.ToggleStepTracepoint";
	String ID_COMMAND_TOGGLE_STEP_FILTER = "io.toro.coder.gloop.ui.commands.ToggleStepFilter";
	String ID_COMMAND_PARAM_TOGGLE_STEP_FILTER = "io.toro.coder.gloop.ui.commands.ToggleStepFilter.filter";
	
	String ID_COMMAND_PARAM_SHOW_GLOOP_PROPERTIES = "io.toro.coder.gloop.ui.commands.ShowGloopProperties";
	
	String ID_COMMAND_LINK_TO_API_EXPLORER = "io.toro.coder.gloop.apidesign.ui.commands.LinkToApiExplorer";
	
	String ID_COMMAND_CONVERT_TO_REST_OPERATION = "io.toro.coder.gloop.apidesign.ui.commands.ConvertRestOperation";
	String ID_COMMAND_PARAM_CONVERT_REST_OPERATION_METHOD = "io.toro.coder.gloop.apidesign.ui.commands.RestOperation.method";
	
	String ID_COMMAND_PARAM_COPY_GLOOPOBJECT_AS = "io.toro.coder.gloop.ui.commands.CopyGloopObjectAs.format";
	String ID_COMMAND_COPY_GLOOPOBJECT_AS = "io.toro.coder.gloop.ui.commands.CopyGloopObjectAs";

	String ID_COMMAND_CONVERT_TO_GLOOP_STEP = "io.toro.coder.gloop.ui.commands.ConvertToGloopStep";
	
	String ID_COMMAND_PARAM_FOCUS_MAPPER_TREE = "io.toro.coder.gloop.ui.commands.FocusMapperTree.tree";

	String ID_COMMAND_SET_ALLOW_EXTRA_PROPERTIES = "io.toro.coder.gloop.ui.commands.SetAllowExtraProperties";
	
	/**
	 * Menu group IDs are short unqualified names, unlike the command IDs above.
	 */
	String MENU_GRP_MODEL_VIEWER_EDIT = "gloopModelViewer.edit";
	String MENU_GRP_MODEL_VIEWER_COPY = "gloopModelViewer.copy";
	String MENU_GRP_MODEL_VIEWER_COPY_ONLY = "gloopModelViewer.copyOnly";
	String MENU_GRP_GLOOP_SERVICE_VIEWER_EDIT = "gloopServiceViewer.edit";
	String MENU_GRP_GLOOP_SERVICE_VIEWER_COPY = "gloopServiceViewer.copy";
	String MENU_GRP_SET_STEP = "gloopMapper.setStep";
	String MENU_GRP_DECLARED_VARIABLE = "gloopMapper.declaredVariable";
	String MENU_GRP_REFERENCE = "reference";
	String MENU_GRP_ADD_PROPERTY_AND_MAP = "gloopMapper.addPropertyAndMap";
	String MENU_GRP_DECLARE_PROPERTY_AND_MAP = "gloopMapper.declarePropertyAndMap";
	
	/**
	 * Built from the mapper view ID further down plus a ".mappers" suffix.
	 */
	String MENU_MAPPER_VIEW_MAPPERS = "io.toro.coder.gloop.ui.mapper.MapperView.mappers";
	
	// Contexts
	String ID_GLOOP_CONTEXT = "io.toro.coder.gloop.ui.contexts.GloopContext";
	/**
	 * Context IDs, each under the plugin's contexts namespace.
	 */
	String ID_EDITING_GLOOP_MODEL_CONTEXT = "io.toro.coder.gloop.ui.contexts.EditingGloopModelContext";
	String ID_EDITING_GLOOP_SERVICE_CONTEXT = "io.toro.coder.gloop.ui.contexts.EditingGloopServiceContext";
	String ID_IN_MAPPER_CONTEXT = "io.toro.coder.gloop.ui.contexts.InMapperContext";

	//Editors
	String ID_GLOOP_MODEL_EDITOR = "io.toro.coder.gloop.ui.editor.GloopModelEditor";
	/**
	 * The SQL service editor lives in an editor.sql subpackage, and the REST and SOAP API editors
	 * in the apidesign namespace.
	 */
	String ID_GLOOP_SERVICE_EDITOR = "io.toro.coder.gloop.ui.editor.GloopServiceEditor";
	String ID_GLOOP_SQL_SERVICE_EDITOR = "io.toro.coder.gloop.ui.editor.sql.GloopSqlServiceEditor";
	
	String ID_REST_API_EDITOR = "io.toro.coder.gloop.apidesign.ui.rest.RestApiEditor";
	String ID_SOAP_API_EDITOR = "io.toro.coder.gloop.apidesign.ui.soap.SoapApiEditor";
	
	//Perspectives
	String ID_INPUT_OUTPUT_VIEW = "io.toro.coder.gloop.ui.serviceviewer.IOView";
	/**
	 * ID_MAPPER_VIEW also prefixes MENU_MAPPER_VIEW_MAPPERS above.
	 */
	String ID_MAPPER_VIEW = "io.toro.coder.gloop.ui.mapper.MapperView";
	String ID_GLOOP_PROPERTY_CONTRIBUTOR = "io.toro.coder.gloop.ui.property.GloopPropertyContributor";

	/**
	 * Folder IDs for the perspective regions named after the mapper, navigator and properties
	 * views.
	 */
	String ID_MAPPER_FOLDER = "io.toro.coder.gloop.ui.perspective.MapperViewFolder";
	String ID_NAVIGATOR_FOLDER = "io.toro.coder.gloop.ui.perspective.CoderNavigatorViewFolder";
	String ID_PROPERTIES_FOLDER = "io.toro.coder.gloop.ui.perspective.PropertiesViewFolder";
	
	/**
	 * Color keys are plain uppercase names rather than qualified IDs, covering the normal,
	 * collapsed and selected mapper line and the validation message.
	 */
	String COLOR_MAPPER_LINE = "GLOOP_COLOR_MAPPER_LINE";
	String COLOR_MAPPER_LINE_COLLAPSED = "GLOOP_COLOR_MAPPER_LINE_COLLAPSED";
	String COLOR_MAPPER_LINE_SELECTED = "GLOOP_COLOR_MAPPER_LINE_SELECTED";
	String COLOR_MAPPER_VALIDATION_MESSAGE = "GLOOP_COLOR_MAPPER_VALIDATION_MESSAGE";

	//Markers
	String ID_GLOOP_PROBLEM_MARKER = "io.toro.coder.gloop.ui.marker.GloopProblem";
	/**
	 * Attribute keys on Gloop problem markers: step line, input and output map-line index, input
	 * and output path, whether the object is a reference, and property name.
	 */
	String ATTR_GLOOP_PROBLEM_ID = "io.toro.coder.gloop.ui.marker.gloopProblemId";
	String ATTR_STEP_LINE_NUMBER = "io.toro.coder.gloop.ui.marker.stepLineNumber";
	String ATTR_INPUT_MAPLINE_INDEX = "io.toro.coder.gloop.ui.marker.inputMaplineIndex";
	String ATTR_OUTPUT_MAPLINE_INDEX = "io.toro.coder.gloop.ui.marker.outputMaplineIndex";
	String ATTR_INPUT_PATH = "io.toro.coder.gloop.ui.marker.inputPath";
	String ATTR_OUTPUT_PATH = "io.toro.coder.gloop.ui.marker.outputPath";
	String ATTR_GLOOP_OBJECT_IS_REFERENCE = "io.toro.coder.gloop.ui.marker.reference";
	String ATTR_PROPERTY_NAME = "io.toro.coder.gloop.ui.marker.propertyName";
	
	/**
	 * Preference node and keys for step filtering; each key is the node name plus a dot and a
	 * suffix, for example stepFilter.mapLines.
	 */
	String PREF_NODE_STEP_FILTER = "stepFilter";
	String PREF_SHOW_METHOD_SIGNATURES = "stepFilter.methodSignatures";
	String PREF_SHOW_NAMED_PARAMETERS = "stepFilter.namedParameters";
	String PREF_SHOW_GLOOVY_SCRIPT_LINES = "stepFilter.gloovyScriptLines";
	String PREF_SHOW_MAP_LINES = "stepFilter.mapLines";

}
