/*
 * Parses a small Jenkins home document and binds it to HomeDto through XPathBinder. The test
 * checks that the jobs come back with their names, in document order.
 */
package net.telvito.commons3.jenkins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import net.telvito.binding.XPathBinder;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

public class HomeDtoTest {

	@Test
	public void testJobNames() throws Exception {

		final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder() //
				.parse(new ByteArrayInputStream(("<hudson><description>home</description>" //
						+ "<job><name>build</name><url>u1</url></job>" //
						+ "<job><name>deploy</name><url>u2</url></job></hudson>").getBytes()));

		// Next to its description, the document holds two job elements, so exactly two jobs are
		// expected, with build first.
		final Job[] jobs = XPathBinder.bind(document, HomeDto.class).getJobs();

		assertEquals(2, jobs.length);
		assertEquals("build", jobs[0].getName());
		assertEquals("deploy", jobs[1].getName());
	}
}
