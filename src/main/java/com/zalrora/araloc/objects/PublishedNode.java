package com.zalrora.araloc.objects;

/**
 * A node in a published content tree. A directory keeps its children in PublishedNodes, and Parent
 * links back up so paths can be rebuilt.
 */
public class PublishedNode {
	public String Name;
	public String UnderlyingName;
	public boolean IsDirectory;
	public long OriginalSize;
	public long ByteSize;
	public String CipherMode;
	public PublishedNode Parent;
	public PublishedNodeCollection PublishedNodes = null;
	
	//Flag to determine whether this node has been added by the user or
	//is a misc. file from in the associated zip that is a supporting file
	//for html
	public boolean IsUserAdded = true;
	
	//Flag to determine whether we should exclude this node when
	//servicing an entire directory
	public boolean Hidden = false;
	
	public PublishedNode()	{
		PublishedNodes = new PublishedNodeCollection(this);
	}
	
	/**
	 * Builds a forward-slash URL from the full path, using UnderlyingName in place of Name when
	 * one is set. For example "\docs\a.htm" becomes "docs/a.htm".
	 */
	public String getRelativeUrl() {

		String temp = getFullPath();
		
		if(UnderlyingName != null && !UnderlyingName.equals("")) {
			// Only the last segment, this node's Name, is swapped.
			temp = temp.substring(0, temp.length() - this.Name.length()) + this.UnderlyingName;
		}
		
		// A leading separator appears only when the root node's Name is empty.
		if(temp.startsWith("\\")) {
			temp = temp.substring(1, temp.length());
		}
		
		return temp.replace("\\", "/");
	}
	
	public String getFullPath() {
		
		//We want to recurse up the parent from temp to the top level and
		//append the path along the way...
		StringBuilder fullPath = new StringBuilder();
		buildFullPath(this, fullPath);
		
		return fullPath.toString();
	}

	//Recusively find the parent and continue appending...
	private void buildFullPath(PublishedNode file, StringBuilder path) {
		// Prepending while walking up gives root-first order: leaf "c" under "b" under "a" yields
		// "a\b\c". No separator is added before the root.
		path.insert(0, file.Name);
		if(file.Parent != null) {
			path.insert(0, "\\");
			buildFullPath(file.Parent, path);
		}
	}
}
