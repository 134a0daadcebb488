/*
 * Stand-in for the PDF renderer SDK, which cannot be had here (see README, stubs/). Only the members
 * ViewPdf calls; documents, outlines and pages are read by Apache PDFBox, nothing is drawn.
 */
package pdftron.PDF.Tools;

import pdftron.PDF.PDFViewCtrl;

public class Pan implements PDFViewCtrl.Tool {
	/**
	 * True once the search bar was asked for.
	 */
	public boolean searchToolbarShown;

	public void showSearchToolbar() {
		searchToolbarShown = true;
	}
}
