/*
 * Writes a small document with XmlManager to a temporary file, reads it back, and checks
 * attributes, defaults and the handling of a non-XML file.
 */
package selrevio.util.base;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlManagerTest {

	@Test
	public void writeFileThenReadItBack() throws Exception {
		File f = File.createTempFile("dbagent", ".xml");
		f.deleteOnExit();
		Document doc = XmlManager.newXMLDocument("dbagent");
		Element root = doc.getDocumentElement();
		XmlManager.setIntAtt(root, "next_agent_id", 12);
		Element agent = doc.createElement("agent");
		// A null value writes no attribute, so reading it later returns the default "def".
		XmlManager.setAttIfNotNull(agent, "password", null);
		// A non-ASCII character must survive the write and the read.
		XmlManager.setAttIfNotNull(agent, "local_id", "é1");
		root.appendChild(agent);
		assertTrue(XmlManager.writeFile(root, f));

		Element back = XmlManager.readFile(f);
		assertEquals("dbagent", back.getNodeName());
		assertEquals(12, XmlManager.getIntAtt(back, "next_agent_id", 1));
		assertEquals(1, XmlManager.getIntAtt(back, "absent", 1));
		Element a = (Element) back.getElementsByTagName("agent").item(0);
		assertEquals("é1", XmlManager.getAtt(a, "local_id", null));
		assertEquals("def", XmlManager.getAtt(a, "password", "def"));

		Files.write(f.toPath(), "pas du xml".getBytes());
		// Content that is not XML makes readFile return null rather than throw.
		assertNull(XmlManager.readFile(f));
	}
}
