package io.toro.coder.job;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Scheduling rule that lets only one job of an owner run at a time
 */
public class MutexSchedulingRule implements ISchedulingRule
{
	private final Object owner;

	public MutexSchedulingRule(Object owner)
	{
		this.owner = owner;
	}

	@Override
	public boolean contains(ISchedulingRule rule)
	{
		// Containing every rule it conflicts with lets a job holding this rule begin the same
		// owner's rule nested inside it.
		return isConflicting(rule);
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule)
	{
		// Owners are compared by identity, not by equals.
		return rule instanceof MutexSchedulingRule && ((MutexSchedulingRule) rule).owner == owner;
	}
}
