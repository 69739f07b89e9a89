package com.privavik.pulse2.common;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Startup jobs hold this rule, so no two of them run at the same time.
 */
public class StartupJobSchedulingRule implements ISchedulingRule {

	public boolean contains(ISchedulingRule rule) {
		return rule == this;
	}

	public boolean isConflicting(ISchedulingRule rule) {
		return rule instanceof StartupJobSchedulingRule;
	}
}
