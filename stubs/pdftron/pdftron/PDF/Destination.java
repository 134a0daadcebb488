/*
 * Stand-in for the PDF renderer SDK, which cannot be had here (see README, stubs/). Only the members
 * ViewPdf calls; documents, outlines and pages are read by Apache PDFBox, nothing is drawn.
 */
package pdftron.PDF;

import pdftron.Common.PDFNetException;

public class Destination {
	private final int pageIndex;

	Destination(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public boolean isValid() throws PDFNetException {
		return pageIndex >= 0;
	}

	public Page getPage() throws PDFNetException {
		return new Page(pageIndex + 1);
	}
}
