/*
 * Stand-in for the PDF renderer SDK, which cannot be had here (see README, stubs/). Only the members
 * ViewPdf calls; documents, outlines and pages are read by Apache PDFBox, nothing is drawn.
 */
package pdftron.PDF;

import android.content.Context;

import pdftron.Common.PDFNetException;

public class PDFNet {
	/**
	 * Nothing to set up: the stand-in needs no native library and no key.
	 */
	public static void initialize(Context context, String key) throws PDFNetException {
	}
}
