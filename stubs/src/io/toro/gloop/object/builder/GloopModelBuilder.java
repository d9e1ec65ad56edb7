// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopModel;

/** Builds a {@link GloopModel}. */
public class GloopModelBuilder extends GloopObjectBuilder<GloopModel> {

	private GloopModelBuilder(String name) {
		super(new GloopModel(name));
	}

	public static GloopModelBuilder New(String name) {
		return new GloopModelBuilder(name);
	}

	/** Adds the built property. */
	public GloopModelBuilder property(GloopObjectBuilder<?> property) {
		object.addChild(property.build());
		return this;
	}

	public GloopModelBuilder comments(String comments) {
		object.setComments(comments);
		return this;
	}
}
