/*
 * Stand-in for the PDF renderer SDK, which cannot be had here (see README, stubs/). Only the members
 * ViewPdf calls; documents, outlines and pages are read by Apache PDFBox, nothing is drawn.
 */
package pdftron.Common;

public class PDFNetException extends Exception {
	public PDFNetException(String message, Throwable cause) {
		super(message, cause);
	}
}
