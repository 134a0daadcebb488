/*
 * Stand-in for the PDF renderer SDK, which cannot be had here (see README, stubs/). Only the members
 * ViewPdf calls; documents, outlines and pages are read by Apache PDFBox, nothing is drawn.
 */
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import pdftron.Common.PDFNetException;

/**
 * One outline item; indent is its level, 1 for the top level.
 */
public class Bookmark {
	private final PDFDoc doc;
	private final PDOutlineItem item;
	private final int indent;

	Bookmark(PDFDoc doc, PDOutlineItem item, int indent) {
		this.doc = doc;
		this.item = item;
		this.indent = indent;
	}

	public boolean isValid() throws PDFNetException {
		return item != null;
	}

	public String getTitle() throws PDFNetException {
		return item.getTitle();
	}

	public int getIndent() throws PDFNetException {
		return indent;
	}

	public boolean hasChildren() throws PDFNetException {
		return item.hasChildren();
	}

	public boolean isOpen() throws PDFNetException {
		return item.isNodeOpen();
	}

	public void setOpen(boolean open) throws PDFNetException {
		if (open) item.openNode();
		else item.closeNode();
	}

	public Bookmark getFirstChild() throws PDFNetException {
		return new Bookmark(doc, item.getFirstChild(), indent + 1);
	}

	public Bookmark getNext() throws PDFNetException {
		return new Bookmark(doc, item.getNextSibling(), indent);
	}

	public Action getAction() throws PDFNetException {
		try {
			org.apache.pdfbox.pdmodel.PDPage page = item.findDestinationPage(doc.document);
			return new Action(page == null ? -1 : doc.document.getPages().indexOf(page));
		} catch (Exception e) {
			throw new PDFNetException("Cannot read the bookmark's destination", e);
		}
	}
}
