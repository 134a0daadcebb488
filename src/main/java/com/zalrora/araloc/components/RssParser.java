/*
 * Downloads an RSS feed, parses it into a DOM and turns each item element into an RssArticle. The
 * title, link and description are read from the item's child elements. Errors are logged rather
 * than thrown, so the caller always gets a list.
 */
package com.zalrora.araloc.components;

import com.zalrora.araloc.objects.RssArticle;
import com.zalrora.araloc.support.Utils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RssParser {
    public static ArrayList<RssArticle> parseFeed(String feedUrl) {
        ArrayList<RssArticle> articles = new ArrayList<RssArticle>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setIgnoringElementContentWhitespace(true);
            // Do not resolve external entities from the remote feed
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // Feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            URL url = new URL(feedUrl);
            URLConnection conn = url.openConnection();
            InputStream input = conn.getInputStream();
            Document doc;
            // The finally block closes the network stream even when parsing throws.
            try {
                doc = db.parse(input);
            } finally {
                input.close();
            }

            // Finds item elements at any depth, in document order.
            NodeList items = doc.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                RssArticle article = new RssArticle();
                Node item = items.item(i);
                NodeList values = item.getChildNodes();
                // Only direct children are checked; text nodes are named "#text" and never match.
                // A field with no matching child keeps RssArticle's default, and when a tag
                // repeats, the last one wins.
                for (int j = 0; j < values.getLength(); j++) {
                    Node value = values.item(j);
                    // Lowercasing the name lets tags such as "Title" match. In the description,
                    // the non-greedy pattern strips each tag, so "<b>Hi</b> there" becomes "Hi
                    // there".
                    if (value.getNodeName().toLowerCase().equals("title"))
                        article.Title = value.getTextContent().trim();
                    else if (value.getNodeName().toLowerCase().equals("link"))
                        article.Url = value.getTextContent().trim();
                    else if (value.getNodeName().toLowerCase().equals("description"))
                        article.Description = value.getTextContent().replaceAll("\\<.*?>", "").trim();
                }
                articles.add(article);
            }
            return articles;
        } catch (Exception ex) {
            Utils.logException(ex);
        }
        // Reached only after an exception; the list then holds the items finished so far, or none
        // if the fetch or parse failed.
        return articles;
    }
}
