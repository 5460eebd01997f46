/*
 * Maps a document's root element, whatever its name, to a job container.
 */
package net.telvito.commons3.jenkins;

import net.telvito.binding.annotation.XPath;

@XPath("/*")
public interface HomeDto extends JobDtoContainer {

	@Override
	@XPath("job")
	Job[] getJobs();
}
