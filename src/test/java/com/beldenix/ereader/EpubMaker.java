/*
 * Writes a minimal ePub zip for tests. The archive holds a mimetype entry, a container that points
 * to OEBPS/content.opf, a package document whose Dublin Core metadata carries the given title and
 * author, and one XHTML chapter with the text in a single paragraph. make creates the parent
 * folders, writes each entry through put and returns the same file it was given.
 */
package com.beldenix.ereader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test data: writes a small valid ePub 2 book (container, OPF, one chapter). */
public final class EpubMaker
{
	/**
	 * title, author and text are placed into the XML without escaping, so callers pass plain text
	 * with no markup characters. The title is also the package's unique identifier.
	 */
	public static File make(File file, String title, String author, String text) throws IOException
	{
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
		{
			// The mimetype entry is written first because ePub readers look for it at the start of
			// the archive.
			put(zip, "mimetype", "application/epub+zip");
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
					+ "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
					+ "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
					+ "version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator>"
					+ "<dc:description>About " + title + "</dc:description><dc:publisher>Beldenix</dc:publisher>"
					+ "<dc:date>2020-01-02</dc:date><dc:subject>Test</dc:subject><dc:identifier id=\"id\">" + title
					+ "</dc:identifier></metadata><manifest><item id=\"c1\" href=\"chapter1.xhtml\" "
					+ "media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>");
			put(zip, "OEBPS/chapter1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
					+ "<head><title>" + title + "</title></head><body><h1>Chapter one</h1><p>" + text + "</p></body></html>");
		}
		return file;
	}

	/**
	 * Each entry is opened, filled with the content's UTF-8 bytes and closed before the next
	 * putNextEntry call.
	 */
	private static void put(ZipOutputStream zip, String name, String content) throws IOException
	{
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
