/*
 * Stand-in for the PDF renderer SDK, which cannot be had here (see README, stubs/). Only the members
 * ViewPdf calls; documents, outlines and pages are read by Apache PDFBox, nothing is drawn.
 */
package pdftron.PDF;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import pdftron.PDF.Tools.ToolManager;

/**
 * The document view: keeps the document and the current page, draws nothing.
 */
public class PDFViewCtrl extends View {
	public interface Tool {
	}

	private PDFDoc doc;
	private int currentPage;

	public PDFViewCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setToolManager(ToolManager toolManager) {
	}

	public PDFDoc getDoc() {
		return doc;
	}

	public void setDoc(PDFDoc doc) {
		this.doc = doc;
		currentPage = doc == null || doc.getPageCount() == 0 ? 0 : 1;
	}

	/**
	 * Moves to page pageNumber (1-based); false when the document has no such page.
	 */
	public boolean gotoPage(int pageNumber) {
		if (doc == null || pageNumber < 1 || pageNumber > doc.getPageCount()) return false;
		currentPage = pageNumber;
		return true;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		doc = null;
	}
}
