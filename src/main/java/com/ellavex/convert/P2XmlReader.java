package com.ellavex.convert;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads the clip XML of a P2 card (CONTENTS/CLIP/<clip>.xml).
 */
public class P2XmlReader
{
	private File file;
	private String startTimecode = "";

	private static Logger LOG = Logger.getLogger(P2XmlReader.class);

	public P2XmlReader(File clipFile)
	{
		this.file = clipFile;
	}

	/**
	 * Takes the text of the first StartTimecode element. A file without one, or one that cannot be
	 * read, leaves the timecode "".
	 */
	public final void read()
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = factory.newDocumentBuilder().parse(file);
			NodeList list = doc.getElementsByTagName("StartTimecode");
			if (list.getLength() > 0)
			{
				startTimecode = list.item(0).getTextContent().trim();
			}
		}
		catch (Exception e)
		{
			LOG.error("Problem reading P2 clip file!", e);
		}
	}

	public final String getStartTimecode()
	{
		return startTimecode;
	}
}
