/*
 * Stand-in for the PDF renderer SDK, which cannot be had here (see README, stubs/). Only the members
 * ViewPdf calls; documents, outlines and pages are read by Apache PDFBox, nothing is drawn.
 */
package pdftron.PDF;

import pdftron.Common.PDFNetException;

public class Page {
	private final int index;

	Page(int index) {
		this.index = index;
	}

	/**
	 * The page number, 1 for the first page.
	 */
	public int getIndex() throws PDFNetException {
		return index;
	}
}
