package io.toro.coder.ui.util.listener;

import org.eclipse.ui.IPartListener2;

/**
 * An {@link IPartListener2} of TORO Coder's views: all its events are defaults, a listener overrides those it needs.
 */
public interface PartListener extends IPartListener2
{
}
