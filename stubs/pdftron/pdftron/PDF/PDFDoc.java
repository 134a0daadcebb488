/*
 * Stand-in for the PDF renderer SDK, which cannot be had here (see README, stubs/). Only the members
 * ViewPdf calls; documents, outlines and pages are read by Apache PDFBox, nothing is drawn.
 */
package pdftron.PDF;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;

import pdftron.Common.PDFNetException;

public class PDFDoc {
	final PDDocument document;

	public PDFDoc(String filePath) throws PDFNetException {
		try {
			document = Loader.loadPDF(new File(filePath));
		} catch (Exception e) {
			throw new PDFNetException("Cannot open " + filePath, e);
		}
	}

	/**
	 * PDFBox opens documents with an empty user password already; nothing more to do.
	 */
	public boolean initSecurityHandler() {
		return true;
	}

	/**
	 * Releases the document.
	 */
	public void close() throws PDFNetException {
		try {
			document.close();
		} catch (Exception e) {
			throw new PDFNetException("Cannot close the document", e);
		}
	}

	public int getPageCount() {
		return document.getNumberOfPages();
	}

	/**
	 * The first top-level outline item; an invalid Bookmark when the document has none.
	 */
	public Bookmark getFirstBookmark() throws PDFNetException {
		PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
		return new Bookmark(this, outline == null ? null : outline.getFirstChild(), 1);
	}
}
