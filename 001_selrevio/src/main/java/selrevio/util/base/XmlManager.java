/*
 * Reads, creates and writes XML through the JDK's DOM parser and transformer, and reads or writes
 * element attributes with defaults. The file and document methods catch every exception and return
 * null or false instead.
 */
package selrevio.util.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// lecture / écriture de fichiers XML (DOM)
public class XmlManager
{
	// élément racine du fichier, null en cas d'erreur
	public static Element readFile(File file)
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static boolean writeFile(Element root, File file)
	{
		// Opening the stream empties the file before the transform runs. Try-with-resources closes
		// the stream on both success and failure.
		try(OutputStream out = new FileOutputStream(file))
		{
			Transformer tr = TransformerFactory.newInstance().newTransformer();
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tr.transform(new DOMSource(root), new StreamResult(out));
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static Document newXMLDocument(String root_tag)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(doc.createElement(root_tag));
			return doc;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static String getAtt(Element el, String name, String def)
	{
		// hasAttribute is checked because getAttribute returns "" for a missing attribute. An
		// attribute that is present but empty gives "", not def.
		return el.hasAttribute(name) ? el.getAttribute(name) : def;
	}

	public static int getIntAtt(Element el, String name, int def)
	{
		// A missing or non-integer attribute, such as "abc", gives def.
		return Util.toInt(getAtt(el, name, null), def);
	}

	public static void setIntAtt(Element el, String name, int val)
	{
		el.setAttribute(name, Integer.toString(val));
	}

	public static void setAttIfNotNull(Element el, String name, String val)
	{
		if(val!=null)
			el.setAttribute(name, val);
	}
}
