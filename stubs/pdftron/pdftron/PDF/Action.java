/*
 * Stand-in for the PDF renderer SDK, which cannot be had here (see README, stubs/). Only the members
 * ViewPdf calls; documents, outlines and pages are read by Apache PDFBox, nothing is drawn.
 */
package pdftron.PDF;

import pdftron.Common.PDFNetException;

/**
 * A go-to action; pageIndex is the 0-based page it leads to, -1 when there is none.
 */
public class Action {
	public static final int e_GoTo = 1;
	private final int pageIndex;

	Action(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public boolean isValid() throws PDFNetException {
		return pageIndex >= 0;
	}

	public int getType() throws PDFNetException {
		return e_GoTo;
	}

	public Destination getDest() throws PDFNetException {
		return new Destination(pageIndex);
	}
}
