package net.telvito.commons3.jenkins;

/**
 * A Jenkins document that lists jobs.
 */
public interface JobDtoContainer {

	Job[] getJobs();
}
