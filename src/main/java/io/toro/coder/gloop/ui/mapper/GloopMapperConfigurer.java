/*
 * Callbacks that set up either a single mapper or an input and output mapper pair for a step
 * input.
 */
package io.toro.coder.gloop.ui.mapper;

public interface GloopMapperConfigurer {

	public void configureSimpleMapper(GloopMapper mapper, Object stepInput);
	
	public void configureInvokeMapper(GloopMapper inputMapper, GloopMapper outMapper, Object stepInput);
}
