/*
 * Publication record with a node tree. It finds the startup node by looking up StartupFile in
 * PublishedNodes, and it counts user-added files by walking the whole tree.
 */
package com.zalrora.araloc.objects;

import java.util.Date;

public class Publish
{
	public String PublishID;
	public String StartupFile;
	public Date DateCreated;
	public PublishedNodeCollection PublishedNodes;

	public PublishedNode getStartupNode()
	{
		return this.PublishedNodes.getByFullPath(this.StartupFile);
	}

	public int getItemCount()
	{
		return this.getItemCount(this.PublishedNodes);
	}

	/**
	 * Directories add their subtree's count; other nodes add one only when IsUserAdded; a null
	 * collection adds 0. Example: a folder holding two user-added files and one other file counts
	 * 2.
	 */
	private int getItemCount(PublishedNodeCollection nodes)
	{
		int count = 0;

		if(nodes != null)
		{
			for(PublishedNode node : nodes)
			{
				if(node.IsDirectory)
				{
					count += this.getItemCount(node.PublishedNodes);
				}
				else if(node.IsUserAdded)
				{
					count += 1;
				}
			}
		}

		return count;
	}
}
