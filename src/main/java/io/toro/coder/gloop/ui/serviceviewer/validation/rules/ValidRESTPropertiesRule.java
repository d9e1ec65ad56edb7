/*
 * Checks a REST service's body parameter and URL path placeholders against its input properties.
 * The body parameter is rejected when none of the selected HTTP methods accepts a body, or when no
 * input property has its name. Each {name} placeholder in the first path must name an existing
 * input property that is not an array, a model or a byte array. Statuses carry only a message and
 * problem id, with no step line number. The rule applies only when match accepts a GloopService
 * with a StepValidationContext, because validate casts both.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.core.databind.model.validation.ValidationContext;
import io.toro.coder.core.databind.model.validation.ValidationRule;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.object.property.GloopByteArray;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.GloopService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

/**
 * Validation rule to verify the REST gloop service input properties against
 *
 *
 * - Body parameter
 * - Paths
 *
 */
public class ValidRESTPropertiesRule implements ValidationRule {

    public static final String INVALID_GLOOP_SERVICE_REST_BODY_PARAMETER = "gloopProblem.invalidGloopServiceRESTBodyParameter";
    public static final String INVALID_GLOOP_SERVICE_REST_URL_PATH = "gloopProblem.invalidGloopServiceRESTURLPath";
    /**
     * Captures brace-enclosed placeholders. For example, "/users/{id}" yields the match "{id}".
     */
    private Pattern pattern = Pattern.compile("\\{(\\w*\\W*)\\}");

    @Override
    public List<IStatus> validate(Object element, ValidationContext context) {
        StepValidationContext validationContext = (StepValidationContext) context;
        final GloopService gloopService = (GloopService) element;
        List<IStatus> statuses = new ArrayList<>();

        if (StringUtils.isNotEmpty(gloopService.getBodyParameter())) {
            // The service's method names are turned into HttpMethod values, and
            // GloopUtil.hasBodyMethods decides whether any of them accepts a body.
            final Set<AbstractGloopServiceObservable.HttpMethod> methods = gloopService.getMethodsAsStrings().stream().map(AbstractGloopServiceObservable.HttpMethod::valueOf).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            if (!GloopUtil.hasBodyMethods(methods)) {
                addInvalidBodyParamStatusError(statuses, String.format(
                        "The body parameter is set but none of the selected HTTP methods accept a body parameter",
                        gloopService.getBodyParameter()));
            } else {
                // The body parameter is looked up as a single top-level name in the context's
                // input model.
                Optional<GloopObject<?>> gloopObject = GloopContextUtil.findGloopObject(validationContext.getGloopResolver(),
                        validationContext.getInput(), new String[]{gloopService.getBodyParameter()}, 0);
                if (!gloopObject.isPresent()) {
                    addInvalidBodyParamStatusError(statuses, String
                            .format("Invalid body parameter, '%s' property doesn't exist", gloopService.getBodyParameter()));
                }
            }
        }

        if (!gloopService.getPaths().isEmpty() && StringUtils.isNotBlank(gloopService.getPaths().get(0))) {
            // Only the first path is considered
            String path = gloopService.getPaths().get(0);
            Matcher matcher = pattern.matcher(path);

            while (matcher.find()) {
                // The first and last characters (the braces) are dropped, so "{id}" becomes "id".
                // An empty "{}" gives an empty name.
                String propertyName = matcher.group().substring(1, matcher.group().length() - 1);
                // Placeholders are looked up in the service's own input, as single top-level
                // names.
                Optional<GloopObject<?>> targetObject = GloopContextUtil
                        .findGloopObject(validationContext.getGloopResolver(), gloopService.getInput(), new String[]{propertyName}, 0);
                if (targetObject.isPresent()) {
                    final GloopObject<?> gloopObject = targetObject.get();
                    // A path placeholder must map to a single simple value. Arrays, nested models
                    // and byte arrays are rejected.
                    if (gloopObject.isArray() || gloopObject instanceof GloopModel || gloopObject instanceof GloopByteArray) {
                        addInvalidPathStatusError(statuses, String.format(
                                "Invalid URL path parameter '%s', a property can neither be an array, a model or a ByteArray",
                                propertyName));
                    }
                } else {
                    addInvalidPathStatusError(statuses, String
                            .format("Invalid URL path parameter, '%s' property doesn't exist", propertyName));
                }
            }
        }

        return statuses;
    }

    @Override
    public boolean match(Object element, ValidationContext context) {

        if(element instanceof GloopService && context instanceof StepValidationContext) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * URL path errors get no line number or path, only this problem id.
     */
    private void addInvalidPathStatusError(List<IStatus> statuses, String message) {
        statuses
                .add(StepValidationStatusBuilder.error(message)
                        .problemId(INVALID_GLOOP_SERVICE_REST_URL_PATH)
                        .build());
    }

    /**
     * Body parameter errors likewise carry only a message and their problem id.
     */
    private void addInvalidBodyParamStatusError(List<IStatus> statuses, String message) {
        statuses
                .add(StepValidationStatusBuilder.error(message)
                        .problemId(INVALID_GLOOP_SERVICE_REST_BODY_PARAMETER)
                        .build());
    }
}
