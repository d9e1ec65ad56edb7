/*
 * Gives every mapper it configures the same context factory, with special properties turned on.
 * Simple mappers and invoke output mappers may declare properties, but invoke input mappers may
 * not. The output mapper is hidden for an asynchronous invoke step.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.ui.mapper.GloopMapper;
import io.toro.coder.gloop.ui.mapper.GloopMapperConfigurer;
import io.toro.gloop.resolver.GloopResolver;

/**
 * Basic configurer for stand alone mappers regardless of context, default property and supported
 * properties.
 */
public class InvokeableGloopMapperConfigurer implements GloopMapperConfigurer {

    /**
     * This single factory is shared by every mapper configured here, so setGloopService retargets
     * all of them at once.
     */
    private InvokeableGloopContextFactory contextFactory;

    public InvokeableGloopMapperConfigurer(GloopResolver gloopResolver, GloopServiceObservable gloopService) {
        contextFactory = new InvokeableGloopContextFactory(gloopResolver, gloopService);
        contextFactory.setIncludeSpecialProperties(true);
    }

    public void setGloopService(GloopServiceObservable gloopService) {
        contextFactory.setGloopService(gloopService);
    }

    @Override
    public void configureSimpleMapper(GloopMapper mapper, Object target) {
        mapper.setAllowDeclaredProperties(true);
        mapper.setContextFactory(contextFactory);
    }

    @Override
    public void configureInvokeMapper(GloopMapper inputMapper, GloopMapper outputMapper, Object target) {
        inputMapper.setAllowDeclaredProperties(false);
        inputMapper.setContextFactory(contextFactory);

        outputMapper.setAllowDeclaredProperties(true);
        outputMapper.setContextFactory(contextFactory);

        // The target may be something other than an invoke step, in which case both mappers stay
        // visible.
        if (target instanceof InvokeStepObservable<?>) {
            InvokeStepObservable<?> invokeStep = (InvokeStepObservable<?>) target;
            if (invokeStep.isAsync()) {
                // Nothing here ever sets the mapper visible again, so a reused output mapper stays
                // hidden after it has served an async step.
                outputMapper.setVisible(false);
            }
        }
    }
}
