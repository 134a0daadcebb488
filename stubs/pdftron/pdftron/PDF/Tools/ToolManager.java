/*
 * Stand-in for the PDF renderer SDK, which cannot be had here (see README, stubs/). Only the members
 * ViewPdf calls; documents, outlines and pages are read by Apache PDFBox, nothing is drawn.
 */
package pdftron.PDF.Tools;

import pdftron.PDF.PDFViewCtrl;

/**
 * Holds the current tool; the view starts with the Pan tool.
 */
public class ToolManager {
	private final PDFViewCtrl.Tool curTool = new Pan();

	public PDFViewCtrl.Tool getCurTool() {
		return curTool;
	}
}
