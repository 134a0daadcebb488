/*
 * Server stand-in (stubs/server): the server's data, read from data/data.xml and the plain files
 * beside it (content folders, images, feeds, pages).
 */
package stubserver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Data {
	public final File dir;
	/** Application fields (ApplicationID, RequiredVersion, ...) and client preferences, by name. */
	public final Map<String, String> application = new LinkedHashMap<String, String>();
	public final Map<String, String> preferences = new LinkedHashMap<String, String>();
	final List<Element> clients = new ArrayList<Element>();
	final List<Element> users = new ArrayList<Element>();
	final List<Element> groups = new ArrayList<Element>();
	final List<Element> contents = new ArrayList<Element>();
	final List<Element> categories = new ArrayList<Element>();
	final List<Element> items = new ArrayList<Element>();
	final List<Element> feeds = new ArrayList<Element>();

	public Data(File dir) throws Exception {
		this.dir = dir;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "data.xml")).getDocumentElement();
		Element app = (Element) root.getElementsByTagName("application").item(0);
		for (int i = 0; i < app.getAttributes().getLength(); i++) {
			application.put(app.getAttributes().item(i).getNodeName(), app.getAttributes().item(i).getNodeValue());
		}
		for (Element p : children(root, "pref")) preferences.put(p.getAttribute("name"), p.getTextContent());
		clients.addAll(children(root, "client"));
		users.addAll(children(root, "user"));
		groups.addAll(children(root, "group"));
		contents.addAll(children(root, "content"));
		categories.addAll(children(root, "category"));
		items.addAll(children(root, "item"));
		feeds.addAll(children(root, "feed"));
	}

	static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
		return list;
	}

	static Element find(List<Element> list, String attribute, String value) {
		for (Element e : list) if (e.getAttribute(attribute).equals(value)) return e;
		return null;
	}

	public Element content(String id) {
		return find(contents, "id", id);
	}

	Element client(String id) {
		return find(clients, "id", id);
	}

	Element userByID(String userID) {
		return find(users, "userID", userID);
	}

	/** The AES key of a content, which only the licence would carry. */
	public byte[] contentKey(String contentID) {
		return Wire.hex(content(contentID).getAttribute("key"));
	}

	byte[] file(String relative) {
		try {
			File f = new File(dir, relative);
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
