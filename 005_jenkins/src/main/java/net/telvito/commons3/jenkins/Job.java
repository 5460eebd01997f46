package net.telvito.commons3.jenkins;

import net.telvito.binding.annotation.XPath;

/**
 * One job element of a Jenkins document.
 */
public interface Job {

	/**
	 * The expression is read relative to the job element this proxy is bound to.
	 */
	@XPath("name")
	String getName();
}
