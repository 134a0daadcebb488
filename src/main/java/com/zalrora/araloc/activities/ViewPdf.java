/*
 * Shows a PDF that the app keeps encrypted, taken either from a local package or, in streaming
 * mode, over HTTP. On resume the raw stream is opened and its original length read. A message to
 * decryptHandler then starts a ContentDecryptor on the main thread. That task decrypts into an
 * app-private file while progressHandler fills a progress dialog, opens the file as a PDFDoc in
 * the PDFViewCtrl, and after a short delay jumps to any requested page. The options menu adds a
 * bookmark table of contents, text search through the Pan tool, and the Bookmarks and Notes
 * screens.
 */
package com.zalrora.araloc.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.CryptoManager;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.objects.ZipEntryWrapper;
import com.zalrora.araloc.support.FileSystem;
import com.zalrora.araloc.support.TempFiles;
import com.zalrora.araloc.support.Utils;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Bookmark;
import pdftron.PDF.Destination;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.Pan;
import pdftron.PDF.Tools.ToolManager;

public class ViewPdf extends ViewActivity{
	
	/**
	 * Lets the inner classes reach the activity without qualifying this.
	 */
	private Activity activity = this;
	private OpenDialog openDialog;
	private ProgressDialog loadDialog;
	
	private PDFViewCtrl pdfViewCtrl;
	private ToolManager toolManager;
	private PDFDoc doc;
	private boolean showSubLevel;
	private TableOfContentsLoader tocLoader;
	private String fileName;
	
	private String path;
	private String title;
	/**
	 * Value returned by Utils.getOriginalContentLength for the opened stream; it becomes the
	 * progress dialog's maximum.
	 */
	private int contentLength;
	private ContentDecryptor contentDecryptor;
	/**
	 * Shared between the opener in onResume and the decryption task, which reads and closes its
	 * stream.
	 */
	private ZipEntryWrapper zipEntry = new ZipEntryWrapper();
	/**
	 * Only values above zero make onPostExecuteHandler jump to a page; a missing extra leaves it
	 * at zero.
	 */
	private int contentPosition;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	        
	    Intent intent = getIntent();
	    Bundle data = intent.getExtras();		    
	    // The path is used as the content lookup key, as the published-node key for the title, and
	    // as the extra passed on to Bookmarks and Notes.
	    this.path = data.getString("path");
	    if (data.containsKey("contentPosition")){
	    	this.contentPosition = data.getInt("contentPosition");
	    }
	   
	    try { 
	    	// If initialization fails the method returns before the layout is set, so pdfViewCtrl
	    	// stays null; onPause and onDestroy check for that.
	    	PDFNet.initialize(this, 
	    			"YOUR_PDFNET_LICENSE_KEY");
	    }
	    catch(Exception e) { 
	    	Utils.logException(e); 
	    	return; 
	    }
	    setContentView(R.layout.view_pdf);   	    	
	    pdfViewCtrl = (PDFViewCtrl) findViewById(R.id.pdfviewctrl);
	    // The ToolManager is kept so the search menu item can query its current tool.
	    toolManager = new ToolManager();
	    pdfViewCtrl.setToolManager(toolManager);	    
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		setTitle("Loading...");
		
		try{				
			TempFiles.deleteSynch(getApplicationContext());
			
			if(!path.toLowerCase().startsWith("http://") &&
					!path.toLowerCase().startsWith("https://")){				

				// Package mode opens the entry locally on the main thread, then queues the task
				// start through decryptHandler.
				if (Session.loadedContent.manifest.DistributionType_2.equals("Package")){
					zipEntry.inputStream = Utils.openContentNode(getApplicationContext(),
							path.replace("\\", Utils.getPathSeparator()));
					contentLength = Utils.getOriginalContentLength(zipEntry.inputStream);
					decryptHandler.sendMessage(Utils.getMessage(path));
				}
				else if (Session.loadedContent.manifest.DistributionType_2.equals("Streaming")){
					// The streaming branch opens the connection on a worker thread, because
					// network I/O cannot run on the main thread, and hands back through
					// decryptHandler.
					new Thread(new Runnable(){
						@Override
						public void run(){
							try{
				                // URLEncoder turns spaces into '+', and the replace changes them
				                // to %20 for a URL path, so "My File.pdf" becomes "My%20File.pdf".
				                URL contentUrl = new URL(Session.loadedContent.manifest.HttpContentPath + URLEncoder.encode(path).replace("+", "%20"));
				                HttpURLConnection urlConnect = (HttpURLConnection) contentUrl.openConnection();
				                urlConnect.setDoInput(true);
				                // Replaces zipEntry outright; the task later reads
				                // zipEntry.inputStream from this new wrapper.
				                zipEntry = new ZipEntryWrapper(null, urlConnect.getInputStream());
				                contentLength = Utils.getOriginalContentLength(zipEntry.inputStream);			                
				                decryptHandler.sendMessage(Utils.getMessage(path));		
				              
							}
							catch(Exception e){
								showLoadError("Failed to communicate with server!");
							}
						}
					}).start();
				}
			}
			else {
				// an external URL file is not encrypted: it is copied as it is (ContentDecryptor)
				new Thread(new Runnable(){
					@Override
					public void run(){
						try{
							zipEntry = new ZipEntryWrapper(null, new URL(path).openStream());
							decryptHandler.sendMessage(Utils.getMessage(path));
						}
						catch(Exception e){
							showLoadError("Failed to communicate with server!");
						}
					}
				}).start();
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there, where AsyncTask.execute must be
	 * called even when the message was sent from the worker thread.
	 */
	private Handler decryptHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			contentDecryptor = new ContentDecryptor();
			contentDecryptor.execute(Utils.getString(msg));
		}
	};
	
	/**
	 * The arg1 of each message becomes the dialog's progress, measured against the contentLength
	 * maximum.
	 */
	private Handler progressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			openDialog.setProgress(msg.arg1);
		}
	};
	
	/**
	 * Posted 200 ms after setDoc and resume in onPostExecute, so the page jump happens only once
	 * the view has taken the document.
	 */
	private Handler onPostExecuteHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			
			if (contentPosition > 0){
				pdfViewCtrl.gotoPage(contentPosition);
			}
		}	
	};
		
	@Override
	protected void onPause() {
	    super.onPause();

	    // A cancelled task never sets hasDecrypted, and AsyncTask skips onPostExecute for it, so
	    // no document is opened.
	    if (contentDecryptor != null){
	    	contentDecryptor.cancel(true);
	    }
	   
	    if (openDialog != null){
	    	openDialog.dismiss();
	    }
	    if (loadDialog != null){
	    	loadDialog.dismiss();
	    }
	    if (pdfViewCtrl != null){
	    	pdfViewCtrl.pause();
	    }
	    
	    // Removes decrypted output whenever the screen leaves the foreground, just as onResume
	    // does before each load.
	    TempFiles.deleteSynch(getApplicationContext());
	     
	    // Overwrites the clipboard with empty text on every pause.
	    ClipboardManager cm = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
	    cm.setText("");
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if (pdfViewCtrl != null){
	    	pdfViewCtrl.destroy();
	    }

	}
	  
	/**
	 * Decrypts the current zipEntry stream into a private file named after the path's file name,
	 * then opens that file in the viewer.
	 */
	private class ContentDecryptor extends AsyncTask<String, Void, Void> {
		/**
		 * Kept so the dialog's anonymous cancel listener can cancel this task.
		 */
		ContentDecryptor task = this;
		boolean hasDecrypted = false;
		
		@Override
		protected void onPreExecute(){
			// The screen stays on during decryption; onPostExecute clears the flag.
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			openDialog = new OpenDialog(ViewPdf.this);
			openDialog.setTitle("Loading File");
			openDialog.setMax(contentLength);
			// Cancelling the dialog both stops the task and closes the activity.
			openDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
					finish();
				}
			});
			openDialog.show();
		}
		@Override
		protected Void doInBackground(String... params){
			String relativePath = params[0];		
			FileOutputStream output = null;		
			// Stored in the outer field because onPostExecute builds the full file path from it.
			fileName = FileSystem.getFileName(relativePath);
			
			try{
				// MODE_PRIVATE replaces any earlier file with the same name.
				output = openFileOutput(fileName, MODE_PRIVATE);
				if (relativePath.toLowerCase().startsWith("http")){
					byte[] buffer = new byte[1024];
					for (int n; (n = zipEntry.inputStream.read(buffer)) > 0;) output.write(buffer, 0, n);
				}
				else{
					CryptoManager cryptoManager = new CryptoManager(Session.loadedContent.license.EncryptionKey,
							Session.encryptionType);
					// Passing the task lets the decryptor see cancellation; a cancelled or failed
					// run leaves hasDecrypted false.
					if (!cryptoManager.decrypt(zipEntry.inputStream, output, progressHandler, this))
						return null;
				}
				if (!this.isCancelled()){			
					hasDecrypted = true;
				}
			}
			catch(Exception e){}
			
			finally{
				// The source stream is closed on every outcome, including cancellation and
				// exceptions.
				zipEntry.close();
				
				try{		
					if(output != null){
			   			output.close();
			   		}
				}
				catch(Exception e){}
			}
			return null;
		}	
		@Override
	    protected void onPostExecute(Void unused){
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			openDialog.dismiss();

			try{
				if (hasDecrypted){
					// Cleared first so that a failed open or security setup leaves doc null rather
					// than holding an earlier document.
					doc = null;
					
					try{
						doc = new PDFDoc(getFilesDir() + Utils.getPathSeparator() + fileName);
						doc.initSecurityHandler();
						showSubLevel = false;
					}
					catch(Exception e){
						showLoadError("Failed to open file!");
						return;
					}
	
					// setDoc runs only while the view holds no document, so a later resume keeps
					// the document already shown, and the one just opened is closed.
					if (pdfViewCtrl.getDoc() == null) {
						pdfViewCtrl.setDoc(doc);
					}
					else if (doc != pdfViewCtrl.getDoc()) {
						doc.close();
						doc = pdfViewCtrl.getDoc();
					}
					
					pdfViewCtrl.resume();
					
					// The title is the Name of the published node matching path; without publish
					// data it becomes "Done".
					if (Session.loadedContent.publish != null){
						title = Session.loadedContent.publish.PublishedNodes.getByFullPath(path).Name;	
					}
					else{
						title = "Done";
					}
					
					activity.setTitle(title);
	
					onPostExecuteHandler.sendMessageDelayed(new Message(), 200);
				}
				else {
					showLoadError("Failed to open file!");
				}
			}
			catch(Exception e){}
		}

	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.itemTableOfContents:
			// A new loader is built on each selection, so the list reflects the bookmarks' current
			// open states.
			tocLoader = new TableOfContentsLoader(this);
			tocLoader.createTable();
			break;

		case R.id.itemPDFSearch:
			// Search opens only when the current tool is Pan; with any other tool the item does
			// nothing.
			PDFViewCtrl.Tool currentTool = toolManager.getCurTool();
			if(currentTool instanceof Pan)
			{
				Pan panTool = (Pan) currentTool;
				panTool.showSearchToolbar();
			}
			break;

		case R.id.itemBookmarks:
			Intent bmIntent = new Intent(this, Bookmarks.class);
			bmIntent.putExtra("path", path);
			// Passes the page shown now, which Bookmarks can send back as contentPosition.
			bmIntent.putExtra("contentPosition", pdfViewCtrl.getCurrentPage());
			startActivity(bmIntent);
			break;
			
		case R.id.itemNotes:
			Intent notesIntent = new Intent(this, Notes.class);
			if (Session.loadedContent.publish != null){
				notesIntent.putExtra("title", title);
			}
			notesIntent.putExtra("path", path);
			startActivity(notesIntent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
		
	/**
	 * Shows the document's bookmarks in a dialog as a flattened, indented tree in which tapping a
	 * row jumps to its page.
	 */
	public class TableOfContentsLoader{
		Context context;
		View layout;
		final ListView lvTableOfContents;
		AlertDialog alertDialog;
		TableOfContentsAdapter tocAdapter;
		/**
		 * A flat list in display order; the adapter holds this same list, so clearing and
		 * refilling it changes what is shown.
		 */
		final ArrayList<Bookmark> pdfBookmarks;
		
		public TableOfContentsLoader(Context ctx){
			context = ctx;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.table_of_contents_dialog, null);
			lvTableOfContents = (ListView) layout.findViewById(R.id.lvTableOfContents);
			pdfBookmarks = new ArrayList<Bookmark>();
			
		}
		
		protected void createTable(){		
			try{
				Bookmark item = doc.getFirstBookmark();
				addBookmarks(item, pdfBookmarks);
				tocAdapter = new TableOfContentsAdapter(context, R.layout.table_of_contents_detail_items, pdfBookmarks);
				
				//Creates index listener
				lvTableOfContents.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{									
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id)
					{
						// The dialog closes before navigating, even if resolving the destination
						// then fails.
						alertDialog.dismiss();
						try
						{
							Bookmark selectedItem = (Bookmark)parent.getItemAtPosition(position);
							int pageNum = selectedItem.getAction().getDest().getPage().getIndex();

							pdfViewCtrl.gotoPage(pageNum);
						}
						catch(PDFNetException e)
						{
							Toast.makeText(context, "Failed to navigate to bookmark!", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}								
					}					
				});
				
				lvTableOfContents.setAdapter(tocAdapter);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setView(layout);
				alertDialog = builder.create();
				alertDialog.setTitle("Table of Contents");
				alertDialog.show();
			}
			catch(PDFNetException e)
			{
				Toast.makeText(context, "Failed to get table of contents!", Toast.LENGTH_SHORT).show();
			}
			
			catch(Exception e)
			{
				// the document is not loaded yet
				Toast.makeText(context, "Failed to get table of contents!", Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * Reuses the dialog once it is built; otherwise the first call builds it.
		 */
		public void show(){
			if (alertDialog != null){
				alertDialog.show();
			}
			else{
				createTable();
			}
		}
		
		/**
		 * Walks siblings in document order, depth-first, keeping only bookmarks whose GoTo action
		 * has a valid destination. It visits children only under an open parent, and a skipped
		 * parent hides its children too. For example, open A with children A1 and A2, followed by
		 * B, gives A, A1, A2, B; if A is closed, it gives A, B.
		 */
		private void addBookmarks(Bookmark item, ArrayList<Bookmark> pdfBookmarks)
				throws PDFNetException
		{
			while (item.isValid()) 
			{
				Action action = item.getAction();
				if (action.isValid() && action.getType() == Action.e_GoTo) 
				{
					Destination dest = action.getDest();
					
					if(dest.isValid())
					{
						pdfBookmarks.add(item);
						if(item.hasChildren()) 
						{
							showSubLevel = true;
							if (item.isOpen())
							{
								addBookmarks(item.getFirstChild(), pdfBookmarks);
							}
						}
					}
				}
				item = item.getNext();
			}
		}
		
		/**
		 * Fills each row with an expander marker, indentation spaces and the bookmark title.
		 */
		private class TableOfContentsAdapter extends ArrayAdapter<Bookmark>{

			private int resource;

			public TableOfContentsAdapter(Context context, int textViewResourceId,
					List<Bookmark> objects) {
				super(context, textViewResourceId, objects);
				resource = textViewResourceId;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				final Bookmark bookmark = getItem(position);
				LinearLayout tableOfContentsItemView;
				// A recycled row is reused; otherwise the row resource is inflated into a new
				// LinearLayout wrapper.
				if(convertView == null)
				{
					tableOfContentsItemView = new LinearLayout(getContext());
					LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					vi.inflate(resource, tableOfContentsItemView, true);
				}
				else
				{
					tableOfContentsItemView = (LinearLayout) convertView;
				}

				final TextView title = (TextView)tableOfContentsItemView.findViewById(R.id.tvTOCBookmark);
				TextView tvOpenFlag = (TextView)tableOfContentsItemView.findViewById(R.id.tvOpenFlag);
				TextView tvLevelIndent = (TextView)tableOfContentsItemView.findViewById(R.id.tvLevelIndent);
				final LinearLayout llExpand = (LinearLayout)tableOfContentsItemView.findViewById(R.id.llExpand);

				try {
					tvOpenFlag.setTypeface(Typeface.MONOSPACE);
					if (bookmark.hasChildren()){
						if (bookmark.isOpen()){
							tvOpenFlag.setText(" - ");
							tvOpenFlag.setBackgroundResource(R.drawable.plus_bg);
						}
						else{
							tvOpenFlag.setText(" + ");
							tvOpenFlag.setBackgroundResource(R.drawable.minus_bg);
						}

						// Toggling a bookmark rebuilds the whole flat list from the first
						// bookmark, since opening or closing adds or removes a run of descendant
						// rows.
						llExpand.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								try {
									if (bookmark.hasChildren()){
										bookmark.setOpen(!bookmark.isOpen());									
										pdfBookmarks.clear();
										addBookmarks(doc.getFirstBookmark(), pdfBookmarks);
										tocAdapter.notifyDataSetChanged();
										lvTableOfContents.invalidateViews();
									}

								} catch(PDFNetException e) {
									Toast.makeText(context, "Failed to expand/contract bookmark!", Toast.LENGTH_SHORT).show();	
									e.printStackTrace();
								}
							}
						});
						llExpand.setVisibility(View.VISIBLE);
					}
					else{
						tvOpenFlag.setText("   ");
						// When any listed bookmark has children, leaf rows keep the expander's
						// space (INVISIBLE) so titles line up; otherwise the space is removed
						// (GONE).
						if (showSubLevel) {
							llExpand.setVisibility(View.INVISIBLE);
						}
						else{
							llExpand.setVisibility(View.GONE);
						}
					}

					// Set level of indentation
					int indent = bookmark.getIndent() - 1;
					// An indent of n gives n−1 two-space units, so indent 3 gives four spaces and
					// indent 1 gives none.
					String indentStr = "";
					for (int i = 0; i < indent; ++i){
						indentStr += "  ";
					}
					tvLevelIndent.setText(indentStr);

					title.setText(bookmark.getTitle());
					tableOfContentsItemView.setVisibility(LinearLayout.VISIBLE);
					tableOfContentsItemView.postInvalidate();
				}
				catch(Exception e){
					// A row whose bookmark can't be read is hidden rather than shown half-filled.
					tableOfContentsItemView.setVisibility(LinearLayout.GONE);
					e.printStackTrace();
				}

				return tableOfContentsItemView;
			}
		}
	}
}
