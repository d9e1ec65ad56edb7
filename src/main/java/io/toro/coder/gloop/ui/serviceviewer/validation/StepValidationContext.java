/*
 * Holds a step's input and output models together with a resolver, and answers whether a path of
 * property names leads to an object in them. Every lookup goes through
 * GloopContextUtil.findGloopObject, starting at path index 0. isValidPath searches the input and
 * then the output. The input-only and output-only variants search one stored model, and
 * isValidModelPath searches a model the caller passes in. Where a predicate is given, the found
 * object must also pass it.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation;

import io.toro.coder.core.databind.model.validation.ValidationContext;
import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Optional;
import java.util.function.Predicate;

/**
 * The validation context of a step
 */
public class StepValidationContext implements ValidationContext {
    private GloopResolver gloopResolver;
    private GloopModel input;
    private GloopModel output;

    public StepValidationContext(GloopResolver gloopResolver, GloopModel input, GloopModel output) {
        this.gloopResolver = gloopResolver;
        this.input = input;
        this.output = output;
    }

    public GloopModel getInput() {
        return input;
    }

    public GloopModel getOutput() {
        return output;
    }

    public GloopResolver getGloopResolver() {
        return gloopResolver;
    }

    /**
     * The input model is searched first, so if the path exists in both models the validator only
     * ever sees the input object. A null validator makes existence alone enough.
     */
    public boolean isValidPath(String[] path, Predicate<GloopObject<?>> validator) {
        Optional<GloopObject<?>> object = GloopContextUtil.findGloopObject(gloopResolver, input, path, 0);
        if (!object.isPresent()) {
            object = GloopContextUtil.findGloopObject(gloopResolver, output, path, 0);
        }
        if (!object.isPresent()) {
            return false;
        }
        if (validator != null) {
            return validator.test(object.get());
        }
        return true;
    }

    /**
     * Same as isValidPath but never falls back to the output model, so a path present only in the
     * output yields false.
     */
    public boolean isValidInputPath(String[] path, Predicate<GloopObject<?>> validator) {
        Optional<GloopObject<?>> object = GloopContextUtil.findGloopObject(gloopResolver, input, path, 0);
        if (!object.isPresent()) {
            return false;
        }
        if (validator != null) {
            return validator.test(object.get());
        }
        return true;
    }

    public boolean isValidOutputPath(String[] path, Predicate<GloopObject<?>> validator) {
        Optional<GloopObject<?>> object = GloopContextUtil.findGloopObject(gloopResolver, output, path, 0);
        if (!object.isPresent()) {
            return false;
        }
        if (validator != null) {
            return validator.test(object.get());
        }
        return true;
    }

    /**
     * Takes no predicate, so only the path's existence in the given model counts; the stored input
     * and output are not consulted.
     */
    public boolean isValidModelPath(String[] path, GloopModel model) {
        return GloopContextUtil.findGloopObject(gloopResolver, model, path, 0).isPresent();
    }
}
