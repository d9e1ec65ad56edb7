/*
 * Supplies the name column of a Gloop model tree: styled text, a type icon with overlay badges,
 * tooltips and optional painted comments. getStyledText builds the name, alias, reference name and
 * a one-line comment. getImage picks an icon by type class, and decorateImage layers the built-in
 * overlays from decorateGloopObjectImage, then those of each registered PaintLabelDecorator. The
 * showComments and customPaintComments flags decide whether a comment goes into the styled text or
 * is drawn by customPaint, which the caller invokes with a paint event. Change events from
 * registered decorators are re-fired from this provider, and dispose disposes and clears them.
 */
package io.toro.coder.gloop.ui.modelviewer;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.PaintLabelDecorator;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.databind.ModelLabelProvider;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.coder.ui.util.FontUtil;
import io.toro.coder.ui.util.OverlayImageDescriptor;
import io.toro.gloop.object.property.GloopModel;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IToolTipProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;

public class GloopObjectLabelProvider extends ModelLabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider, ILabelDecorator, IToolTipProvider
{
	/**
	 * Comments appear only while this is true; customPaintComments decides where they appear.
	 */
	private boolean showComments;
	/**
	 * When true, getStyledText leaves comments out and customPaint draws them instead, just right
	 * of the item's bounds.
	 */
	private boolean customPaintComments = false;
	/**
	 * When true, a reference whose target does not exist gets the error styler combined with the
	 * gray one.
	 */
	private boolean decorateUnresolvedReference = true;
	/**
	 * Each decorator adds overlays in decorateImage and paints in customPaint; being a set, adding
	 * the same decorator twice keeps one entry.
	 */
	private Set<PaintLabelDecorator> decorators;
	private ILabelProviderListener decoratorListener;

	public GloopObjectLabelProvider()
	{
		// Property names handed to ModelLabelProvider; most match values read below, such as name,
		// comments, reference, array and allowNull.
		super(ImmutableSet.of("name", "comments", "allowExtraProperties", "reference", "array", "allowNull", "required", "xmlAttribute"));
		this.decorators = new HashSet<>();
		// One listener instance is kept so removeGloopObjectDecorator can detach the same
		// reference it attached.
		this.decoratorListener = this::handleDecoratorChanged;
	}

	/**
	 * A missing reference wins over comments: a reference model whose target is absent gets
	 * "Reference not found" even if it has comments. Other elements get null, meaning no tooltip.
	 */
	@Override
	public String getToolTipText(Object element)
	{
		if (element instanceof GloopObjectObservable)
		{
			GloopObjectObservable<?> objectObservable = (GloopObjectObservable<?>) element;
			if (objectObservable instanceof GloopModelObservable)
			{
				GloopModelObservable modelObservable = (GloopModelObservable) objectObservable;
				if (modelObservable.isReferenceModel() && !modelObservable.isReferenceExists())
				{
					return "Reference not found";
				}
			}
			if (objectObservable.getComments() != null)
			{
				return objectObservable.getComments();
			}
		}
		return null;
	}

	/**
	 * Only a non-null image of a Gloop object is wrapped; any other case returns null, leaving the
	 * image undecorated.
	 */
	@Override
	public Image decorateImage(Image image, Object element)
	{
		if (image != null && element instanceof GloopObjectObservable)
		{
			GloopObjectObservable<?> object = (GloopObjectObservable<?>) element;
			OverlayImageDescriptor.Builder overlayBuilder = new OverlayImageDescriptor.Builder(image);
			
			decorateGloopObjectImage(overlayBuilder, object);
			// Decorators run after the built-in badges, on the same builder.
			decorators.forEach(d -> d.decorate(overlayBuilder, element));
			
			return CoderUIPlugin.getImage(overlayBuilder.build());
		}
		return null;
	}

	/**
	 * Takes no provider state, so it can be called without an instance. Reference properties get a
	 * lock at top right, arrays a badge at bottom right, and models allowing extra properties a
	 * star at top left.
	 */
	public static void decorateGloopObjectImage(OverlayImageDescriptor.Builder overlayBuilder, GloopObjectObservable<?> object)
	{
		if (object.isReferenceProperty()) overlayBuilder.topRight(CoderUIPlugin.getImageDescriptor(Images.LOCK_OVERLAY));
		if (object.isArray()) overlayBuilder.bottomRight(CoderUIPlugin.getImageDescriptor(Images.ARRAY_OVERLAY));
		if (object instanceof GloopModelObservable)
		{
			GloopModelObservable model = (GloopModelObservable) object;
			if (model.isAllowExtraProperties()) overlayBuilder.topLeft(CoderUIPlugin.getImageDescriptor(Images.STAR_OVERLAY));
		}
		// Targets the same top-left slot as the star and is set after it.
		if (object.isXmlAttribute()) overlayBuilder.topLeft(CoderUIPlugin.getImageDescriptor(Images.XML_ATTRIBUTE_OVERLAY));
	}

	@Override
	public String decorateText(String text, Object element)
	{
		// Text is never decorated; only images are.
		return null;
	}

	@Override
	public StyledString getStyledText(Object element)
	{
		StyledString styledText = new StyledString();
		if (element instanceof GloopObjectObservable)
		{
			GloopObjectObservable<?> object = (GloopObjectObservable<?>) element;
			
			// A null name is shown as the literal text "null".
			String objName = object.getName() == null ? "null" : object.getName();
			if (!object.isAllowNull())
			{
				styledText.append(objName, CoderStyler.getBoldStyler());
			}
			else
			{
				styledText.append(objName);
			}

			// The alias is shown only when it is non-empty and differs from the displayed name.
			if (!Objects.equals(objName, object.getAlias()) && !StringUtils.isEmpty(object.getAlias()))
			{
				styledText.append(" (" + object.getAlias() + ")", CoderStyler.getGrayStyler());
			}
			
			if (object instanceof GloopModelObservable)
			{
				GloopModelObservable modelObservable = (GloopModelObservable) object;
				if (modelObservable.getReference() != null)
				{
					styledText.append(' ').append('(', CoderStyler.getGrayStyler())
						.append(GloopModel.getNameFromReference(modelObservable.getReference()),
							decorateUnresolvedReference && !modelObservable.isReferenceExists()
							? CoderStyler.makeCompositeStyler(CoderStyler.getGrayStyler(), CoderStyler.getErrorStyler())
							: CoderStyler.getGrayStyler())
						.append(')', CoderStyler.getGrayStyler());
				}
			}

			// Skipped in custom-paint mode so customPaint does not show the comment a second time.
			if (!customPaintComments && showComments && StringUtils.isNotBlank(object.getComments()))
			{
				String comments = object.getComments();
				// A multi-line comment is cut to its first line inside a block comment; a single
				// line is shown as a line comment.
				if (comments.contains("\n")) comments = " /* " + comments.split("\n")[0] + "... */";
				else comments = " // " + comments;
				styledText.append(comments, CoderStyler.getGrayStyler());
			}
		}
		else if (element instanceof GloopArrayItem)
		{
			GloopArrayItem item = (GloopArrayItem) element;
			// The index comes from the parent's item list, e.g. the third item of "tags" reads
			// "tags[2]".
			GloopObjectObservable<?> parent = item.getParent();
			styledText
				.append(item.getParent().getName())
				.append('[').append(Integer.toString(parent.getArrayItems().indexOf(item))).append(']');
		}
		return styledText;
	}

	@Override
	public String getText(Object element)
	{
		// Plain text comes from ModelLabelProvider, not from getStyledText, so it holds no alias,
		// reference or comment.
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element)
	{
		if (element instanceof GloopObjectObservable)
		{
			// Array items below use their parent's type class, so they share the array's icon.
			return GloopUIPlugin.getObjectTypeImage(((GloopObjectObservable<?>) element).getTypeClass());
		}
		else if (element instanceof GloopArrayItem)
		{
			return GloopUIPlugin.getObjectTypeImage(((GloopArrayItem) element).getParent().getTypeClass());
		}
		return null;
	}

	public boolean isShowComments()
	{
		return showComments;
	}

	public void setShowComments(boolean showComments)
	{
		this.showComments = showComments;
	}

	public void setCustomPaintComments(boolean customPaintComments)
	{
		this.customPaintComments = customPaintComments;
	}

	public void setDecorateUnresolvedReference(boolean decorateUnresolvedReference)
	{
		this.decorateUnresolvedReference = decorateUnresolvedReference;
	}

	/**
	 * Also subscribes to the decorator, so its changes refresh labels through
	 * handleDecoratorChanged.
	 */
	public void addGloopObjectDecorator(PaintLabelDecorator decorator)
	{
		this.decorators.add(decorator);
		decorator.addListener(this.decoratorListener);
	}

	public void removeGloopObjectDecorator(PaintLabelDecorator decorator)
	{
		this.decorators.remove(decorator);
		decorator.removeListener(this.decoratorListener);
	}

	public Set<PaintLabelDecorator> getDecorators()
	{
		// Returns the live set; changes made through it skip listener registration.
		return decorators;
	}

	/**
	 * The event's item is cast to TreeItem, so this is meant for tree viewers. Decorators paint
	 * into the item's bounds first; the comment is then drawn after them.
	 */
	public void customPaint(Event e, Object element)
	{
		TreeItem item = (TreeItem)e.item;
		if (item != null)
		{
			Rectangle bounds = item.getBounds();
			decorators.forEach(d -> d.decorate(e.gc, element, bounds));

			if (element instanceof GloopObjectObservable)
			{
				GloopObjectObservable<?> object = (GloopObjectObservable<?>) element;
				if (customPaintComments && showComments)
				{
					if (object.getComments() != null && !object.getComments().isEmpty())
					{
						String comments = object.getComments();
						if (comments.contains("\n")) comments = " /* " + comments.split("\n")[0] + "... */";
						else comments = " // " + comments;

						// Resets the GC to its default font before measuring, so the measured size
						// matches the drawn text.
						e.gc.setFont(null);
						Color oldColor = e.gc.getForeground();
						e.gc.setForeground(item.getParent().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));

						Point size = FontUtil.getSize(e.gc, comments);
						// Vertically centred on the row, e.g. bounds y 20 and height 18 with text
						// height 14 give 20 + 9 - 7 = 22.
						e.gc.drawString(comments, 
							bounds.x + bounds.width, 
							bounds.y + bounds.height / 2 - size.y / 2, true);
						
						// Restores the foreground so later painting on the shared GC keeps its
						// colour.
						e.gc.setForeground(oldColor);
					}
				}
			}
		}
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// Decorators are disposed along with the provider and then dropped from the set.
		this.decorators.forEach(IBaseLabelProvider::dispose);
		this.decorators.clear();
	}

	private void handleDecoratorChanged(LabelProviderChangedEvent e)
	{
		// Re-fired with this provider as source but the same elements, so viewers of this provider
		// refresh just those.
		fireLabelProviderChanged(new LabelProviderChangedEvent(this, e.getElements()));
	}

}
