/*
 * Shows a mapper over a fixed sample service as a theme preview and recolors it whenever the theme
 * changes. createControl must run first, because it sets both the theme and the mapper that
 * applyColors and dispose use. The listener is registered on the theme in createControl and
 * removed in dispose. makeGloopService builds the sample, and the mapper shows its second step.
 */
package io.toro.coder.gloop.ui.theme;

import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.mapper.GloopMapper;
import io.toro.gloop.object.builder.GloopIntegerBuilder;
import io.toro.gloop.object.builder.GloopLongBuilder;
import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.builder.GloopStringBuilder;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.builder.DeclaredVariableBuilder;
import io.toro.gloop.service.builder.GloopServiceBuilder;
import io.toro.gloop.service.builder.MapStepBuilder;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemePreview;

public class GloopMapperThemePreview implements IThemePreview {

	private ITheme theme;
	/**
	 * Any theme property change re-applies the whole color registry, whichever property changed.
	 */
	private IPropertyChangeListener changeListener = e -> applyColors();
	private GloopMapper mapper;

	@Override
	public void createControl(Composite parent, ITheme currentTheme) {
		this.theme = currentTheme;

		GloopServiceObservable gloopService = makeGloopService();

		mapper = new GloopMapper(parent, CoderGloopResolver.empty(), 8192);

		// Index 1 picks the second map step built in makeGloopService, the one with lines, a set
		// and a declaration; the first step is empty.
		AbstractContextEditingStepObservable<?> step = (AbstractContextEditingStepObservable<?>) gloopService.getSteps()
				.get(1);
		// The first and second entries of the returned array are passed to setInput, in that
		// order, after the step.
		GloopModelObservable[] context = GloopUtil.getContextForStep(CoderGloopResolver.empty(), step, false);
		mapper.setInput(step, context[0], context[1]);
		// Expanding the input tree makes the nested properties of 'human' visible in the preview
		// without any clicks.
		mapper.getInputViewer().expandAll();

		// Registered only after the mapper exists, so a change event cannot reach applyColors
		// while the mapper is still null.
		theme.addPropertyChangeListener(changeListener);
	}

	@Override
	public void dispose() {
		theme.removePropertyChangeListener(changeListener);
	}

	private void applyColors() {
		mapper.setColors(theme.getColorRegistry());
	}

	/**
	 * The input holds a model 'human' with four properties, and the output holds a model 'alien'
	 * with three. The second step maps firstName to name and age to cycle, sets _id from an
	 * expression and declares a string variable.
	 */
	private GloopServiceObservable makeGloopService() {
		GloopService gloopService = GloopServiceBuilder.New("preview")//
				.input(GloopModelBuilder.New("input").property(GloopModelBuilder.New("human")//
						.property(GloopStringBuilder.New("firstName"))//
						.property(GloopStringBuilder.New("lastName"))//
						.property(GloopIntegerBuilder.New("age"))//
						.property(GloopLongBuilder.New("id"))//
						.comments("A humman")))//
				.output(GloopModelBuilder.New("output").property(GloopModelBuilder.New("alien")//
						.property(GloopStringBuilder.New("name"))//
						.property(GloopIntegerBuilder.New("cycle"))//
						.property(GloopLongBuilder.New("_id"))//
						.comments("An alien")))//
				.step(MapStepBuilder.New())//
				.step(MapStepBuilder.New()//
						.line(new String[] { "human", "firstName" }, new String[] { "alien", "name" })//
						.line(new String[] { "human", "age" }, new String[] { "alien", "cycle" })//
						.set(new String[] { "alien", "_id" }, "human.id % 11")//
						.declare(DeclaredVariableBuilder.New().variable(GloopStringBuilder.New("declaredProperty"))))//
				.build();

		return (GloopServiceObservable) GloopObservableFactory.make(CoderGloopResolver.empty(), gloopService);
	}

}
