/*
 * Holds a tree of PublishedNode entries, where each element may carry its own child collection.
 * setParentNodes walks the tree depth-first and resets each node's Parent from how the nodes are
 * nested. getFullPath depends on those Parent links, so setParentNodes should run before
 * getByFullPath. getByFullPath then searches depth-first and returns the first node whose full
 * path matches case-insensitively, or null if none does.
 */
package com.zalrora.araloc.objects;

import java.util.ArrayList;
import java.util.Iterator;

public class PublishedNodeCollection extends ArrayList<PublishedNode> {
	static final long serialVersionUID = 1L;
	
	public PublishedNode Parent = null;
	
	public PublishedNodeCollection() { }
	
	public PublishedNodeCollection(PublishedNode parent) {
		this.Parent = parent;
	}
	
	public void setParentNodes() {
		setParentNodes(this, null);
	}
	
	private void setParentNodes(PublishedNodeCollection nodes, PublishedNode parent) {
		for(PublishedNode node : nodes) {
			// Top-level nodes get a null Parent, so their full path is just their Name, with no
			// leading backslash.
			node.Parent = parent;
			if(node.PublishedNodes != null 
					&& node.PublishedNodes.size() > 0) {
				setParentNodes(node.PublishedNodes, node);
			}
		}
	}
	
	public PublishedNode getByFullPath(String path) {
		return getByFullPath(this, path);
	}
	
	private PublishedNode getByFullPath(PublishedNodeCollection nodes, String path) {
		
		PublishedNode curNode = null;
		
		for(Iterator<PublishedNode> i = nodes.iterator(); i.hasNext();) {
			
			curNode = i.next();
			if(curNode.getFullPath().toLowerCase().equals(path.toLowerCase())) {
				
				return curNode;
			}
			else if(curNode.PublishedNodes != null 
					&& curNode.PublishedNodes.size() > 0) {
				
				PublishedNode found = getByFullPath(curNode.PublishedNodes, path);
				
				if(found != null) {
					return found;
				}
			}
		}
		
		return null;
	}
}
