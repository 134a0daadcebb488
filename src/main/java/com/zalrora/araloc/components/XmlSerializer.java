/*
 * Converts objects to and from an encrypted XML form by reflection over their public fields. toXml
 * builds a DOM whose root is named after the object's class, and recurseToXml writes one element
 * per public field. serialize then encrypts that UTF-8 text with CryptoManager into a stream or
 * file. deserialize reverses the path: it decrypts into memory, repairs the first and last
 * characters, and passes the text to fromXml, which lets recurseFromXml fill fields by element
 * name. Each public method catches exceptions, logs them through Utils and returns null or
 * nothing.
 */
package com.zalrora.araloc.components;

import android.util.Base64;

import com.zalrora.araloc.objects.CatalogCategory;
import com.zalrora.araloc.objects.CatalogFeed;
import com.zalrora.araloc.objects.CatalogItem;
import com.zalrora.araloc.objects.CatalogProvider;
import com.zalrora.araloc.objects.ContentAccessItem;
import com.zalrora.araloc.objects.ContentAttribute;
import com.zalrora.araloc.objects.ContentIDItem;
import com.zalrora.araloc.objects.Group;
import com.zalrora.araloc.objects.PaymentProvider;
import com.zalrora.araloc.objects.Platform;
import com.zalrora.araloc.objects.PublishedNode;
import com.zalrora.araloc.objects.UserAccount;
import com.zalrora.araloc.objects.View;
import com.zalrora.araloc.objects.ZipEntryWrapper;
import com.zalrora.araloc.support.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlSerializer
{	
	/**
	 * Closes the caller's writer itself once encryption ends, so nothing can be written to it
	 * afterwards. On failure the error is only logged, and the output may be partial.
	 */
	public static void serialize(OutputStream writer, Object serial)
	{
		try
		{
			String xmlText = toXml(serial);
			
			// UTF-8 here must match the decoding in deserialize(InputStream).
			ByteArrayInputStream stream = new ByteArrayInputStream(xmlText.getBytes("UTF-8"));
			CryptoManager crypto = new CryptoManager();
			crypto.encrypt(stream, writer);
			
			stream.close();
			writer.close();
		}
		catch(Exception e)
		{
			Utils.logException(e);
		}
	}

	public static void serialize(String filePath, Object serial)
	{		
		try
		{
			FileOutputStream writer = new FileOutputStream(filePath);
			// The inner call already closes writer, so this close repeats it on a stream that is
			// already closed.
			serialize(writer, serial);
			writer.close();
		}
		catch(Exception e)
		{
			Utils.logException(e);
		}
	}
	
	/**
	 * Returns null when the file cannot be opened or when decryption or parsing fails.
	 */
	public static <T extends Object> T deserialize(String filePath, Class<T> t)
	{
		T o = null;
		try
		{
			FileInputStream inputStream = new FileInputStream(filePath);
			o = deserialize(inputStream, t);
			// closed here too, as the stream stays open when decryption fails
			inputStream.close();
		}
		catch (Exception e) 
		{
			Utils.logException(e);
		}
		return o;
	}
	
	public static <T extends Object> T deserialize(ZipEntryWrapper zipEntry, Class<T> t)
	{
		T o = null;
		try
		{
			// Decryption reads the entry's stream, which belongs to the zip file, so the file can
			// be closed only after this call returns.
			o = deserialize(zipEntry.inputStream, t);
			
			// close zip file only after the entry has been decrypted
			zipEntry.zipFile.close();
		}
		catch (Exception e) 
		{
			Utils.logException(e);
			o = null;
		}
		return o;
	}
	
	public static <T extends Object> T deserialize(InputStream inputStream, Class<T> t)
	{
		T o = null;
		try
		{
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			CryptoManager crypto = new CryptoManager();
			crypto.decrypt(inputStream, outputStream);
			
			inputStream.close();
			
			// trim drops leading and trailing characters up to space. Then at most one character
			// is cut from the front and one '>' appended, e.g. "x<A/>" becomes "<A/>" and "<A></A"
			// becomes "<A></A>". Two stray characters at either end still fail to parse, and
			// fromXml returns null.
			String xmlText = new String(outputStream.toByteArray(), "UTF-8").trim();
			if (!xmlText.startsWith("<")) {
				xmlText = xmlText.substring(1, xmlText.length());
			}
			if (!xmlText.endsWith(">")) {
				xmlText += ">";
			}
			
			outputStream.close();
			
			o = fromXml(xmlText, t);
		}
		catch (Exception e) 
		{
			Utils.logException(e);
		}
		return o;
	}
	
	public static <T extends Object> T fromXml(String xml, Class<T> t)
	{
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xml));
			Document doc = builder.parse(is);
			// The target class needs an accessible no-argument constructor; otherwise the
			// exception is logged and null returned.
			T to = t.newInstance();
			// Only the root's children are visited, so the root's own namespace attributes never
			// reach field lookup.
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				recurseFromXml(nodes.item(i), to);
			}
			return to;
		}
		catch(Exception e)
		{
			Utils.logException(e);
		}
		
		return null;
	}
	
	/**
	 * Handles element nodes and, when called from the list and object branches, attribute nodes.
	 * getField matches public fields by exact name, including inherited ones; nodes with no such
	 * field, such as "xsi:nil", are skipped. Whitespace between elements arrives as "#text" nodes,
	 * which the first check skips.
	 */
	static void recurseFromXml(Node node, Object to)
	{
		try
		{
			if(!node.getNodeName().equals("#text"))
			{
				Field field = null;
				try
				{
					field = to.getClass().getField(node.getNodeName());
				}
				catch(Exception e)
				{
					// field doesn't exist in object
				}
				
				String value = node.getTextContent();
				if(field != null)
				{
					if (field.getType() == String.class)
					{
						boolean isNull = false;
						// A string becomes null only when the element is empty and carries
						// xsi:nil="true". toXml writes that for null and for empty strings alike,
						// so an empty string reads back as null.
						if (value.equals("")) {
							NamedNodeMap attributes = node.getAttributes();
							if (attributes != null && attributes.getLength() > 0) {
								Node nilNode = attributes.getNamedItem("xsi:nil");
								if (nilNode != null && nilNode.getTextContent().equals("true")) {
									isNull = true;
								}
							}
						}
						if (isNull) {
							//assign null string
							field.set(to, null);
						}
						else {
							field.set(to, value);
						}
					}
					else if (field.getType() == boolean.class)
					{
						// parseBoolean yields true only for "true" in any case; empty or other
						// text gives false.
						field.setBoolean(to, Boolean.parseBoolean(value));
					}
					else if (field.getType() == int.class)
					{
						// Empty text sets -1, so <count/> gives count = -1. Non-numeric text
						// throws, and the exception is logged. Only this field is lost, because
						// each field is read in its own call.
						if(value.length() != 0) {
							field.setInt(to, Integer.parseInt(value));
						}
						else {
							field.setInt(to, -1);
						}
					}
					else if (field.getType() == long.class)
					{
						if(value.length() != 0) {
							field.setLong(to, Long.parseLong(value));
						}
						else {
							field.setLong(to, -1);
						}
					}
					else if (field.getType() == double.class)
					{
						if(value.length() != 0) {
							field.setDouble(to, Double.parseDouble(value));
						}
						else {
							field.setDouble(to, -1);
						}
					}
					else if (field.getType() == Date.class)
					{
						// The pattern stops at the seconds and is read as UTC. The offset suffix
						// that toXml writes is not matched by it.
						SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
						if(value.length() != 0) {
							field.set(to, dateParser.parse(value));
						}
					}
					else if (field.getType() == UUID.class)
					{
						// Empty or malformed text throws here, and the field keeps its earlier
						// value.
						field.set(to, UUID.fromString(value));
					}
					else if (field.getType().getSimpleName().equals("byte[]"))
					{
						if(value.length() != 0) {
							// Base64.DEFAULT decoding accepts the line breaks that encoding with
							// the same flag inserts.
							field.set(to, Base64.decode(value, Base64.DEFAULT));
						}
					}
					else if (field.getType() == ArrayList.class || 
							 field.getType().getSuperclass() == ArrayList.class)
					{
						// The list type needs a no-argument constructor. Only ArrayList and its
						// direct subclasses reach this branch, and add is looked up on ArrayList
						// so it works for both.
						Object listObject = field.getType().newInstance();
						Method addMethod = ArrayList.class.getDeclaredMethod("add", Object.class);
						field.set(to, listObject);
						
						NodeList childNodes = node.getChildNodes();
						for(int i = 0; i < childNodes.getLength(); i++)
						{
							Node childNode = childNodes.item(i);
							if(!childNode.getNodeName().equals("#text"))
							{
								Object expectedObject = null;
								// Item elements map by name to this fixed set of model classes.
								// Any other name, such as "String" from toXml, takes the text
								// branch below.
								if(childNode.getNodeName().equals("PublishedNode"))
									expectedObject = new PublishedNode();
								else if(childNode.getNodeName().equals("View"))
									expectedObject = new View();
								else if(childNode.getNodeName().equals("CatalogProvider"))
									expectedObject = new CatalogProvider();
								else if(childNode.getNodeName().equals("CatalogCategory"))
									expectedObject = new CatalogCategory();
								else if(childNode.getNodeName().equals("CatalogFeed"))
									expectedObject = new CatalogFeed();
								else if(childNode.getNodeName().equals("CatalogItem"))
									expectedObject = new CatalogItem();
								else if(childNode.getNodeName().equals("Platform"))
									expectedObject = new Platform();
								else if(childNode.getNodeName().equals("UserAccount"))
									expectedObject = new UserAccount();
								else if(childNode.getNodeName().equals("ContentIDItem"))
									expectedObject = new ContentIDItem();
								else if(childNode.getNodeName().equals("Group"))
									expectedObject = new Group();
								else if(childNode.getNodeName().equals("ContentAccessItem"))
									expectedObject = new ContentAccessItem();
								else if (childNode.getNodeName().equals("PaymentProvider"))
									expectedObject = new PaymentProvider();
								else if (childNode.getNodeName().equals("ContentAttribute"))
									expectedObject = new ContentAttribute();
																
								NodeList childContent = childNode.getChildNodes();
								if(expectedObject == null || expectedObject instanceof String)
								{
									// Each child node's text is added, so <String>abc</String>
									// adds "abc", while an empty <String/> adds no item at all.
									for(int x = 0; x < childContent.getLength(); x++)
									{
										addMethod.invoke(listObject, childContent.item(x).getTextContent());
									}
								}
								else
								{
									for(int x = 0; x < childContent.getLength(); x++)
									{
										recurseFromXml(childContent.item(x), expectedObject);
									}
									// Attributes are passed too, so an attribute can fill a field
									// of the same name.
									NamedNodeMap attrs = childNode.getAttributes();
									for(int x = 0; x < attrs.getLength(); x++)
									{
										recurseFromXml(attrs.item(x), expectedObject);
									}
									addMethod.invoke(listObject, expectedObject);
								}
							}
						}
					}
					else if(!isPrimitive(field.getType().newInstance()))
					{
						// A fresh instance of the field's type is filled from child elements and
						// attributes and then replaces the field's value.
						Object innerObj = field.getType().newInstance();
						NodeList childNodes = node.getChildNodes();
						for(int i = 0; i < childNodes.getLength(); i++)
						{
							recurseFromXml(childNodes.item(i), innerObj);
						}
						NamedNodeMap attrs = node.getAttributes();
						for(int i = 0; i < attrs.getLength(); i++)
						{
							recurseFromXml(attrs.item(i), innerObj);
						}
						field.set(to, innerObj);
					}
				}
			}
		}
		catch(Exception e)
		{
			Utils.logException(e);
		}
	}
	
	public static String toXml(Object from)
	{
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.newDocument();
			// fromXml does not check the root name. The xsi prefix declared here is the one used
			// for nil markers.
			Element rootElement = doc.createElement(from.getClass().getSimpleName());
			rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			rootElement.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			doc.appendChild(rootElement);
		
			recurseToXml(doc, rootElement, from);
			
			StringWriter sw = new StringWriter();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// Indentation adds whitespace text nodes, which the reader skips as "#text".
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(sw));
		    return sw.getBuffer().toString();
		}
		catch(Exception e)
		{
			Utils.logException(e);
		}
		
		return null;
	}
	
	public static void recurseToXml(Document doc, Element rootElement, Object from)
	{
		try 
		{
			// getDeclaredFields lists only this class's own fields, including static public ones.
			// Inherited fields are not written, though the reader's getField would accept them.
			for(Field field : from.getClass().getDeclaredFields())
			{
				// Only public fields are written, the ones the reader's getField can fill
				if (!Modifier.isPublic(field.getModifiers()))
					continue;
				Element element = doc.createElement(field.getName());
				Object obj = field.get(from);
				if (obj == null) {
					// Null is written as an empty element marked nil, which the reader turns back
					// into null only for String fields.
					element.setAttribute("xsi:nil", "true");
				}
				else if (ArrayList.class.isInstance(obj))
				{
					ArrayList<Object> array = (ArrayList<Object>)obj;
					for(Object arrayObj : array)
					{
						// Each item element is named after the item's simple class name. Objects
						// read back as objects only when that name appears in the reader's list of
						// model classes.
						Element subElement = doc.createElement(arrayObj.getClass().getSimpleName());
						// A string item is its text, as the reader adds it
						if (String.class.isInstance(arrayObj))
							subElement.setTextContent((String)arrayObj);
						else
							recurseToXml(doc, subElement, arrayObj);
						element.appendChild(subElement);
					}
				}
				else if (Date.class.isInstance(obj))
				{
					// The 'Z' pattern gives an offset such as +0530. Inserting ':' two characters
					// before the end turns it into +05:30.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					StringBuilder dateString = new StringBuilder(dateFormat.format((Date)obj));
					dateString.insert(dateString.length() - 2, ':');
					element.setTextContent(dateString.toString());
				}
				else if (UUID.class.isInstance(obj))
				{
					element.setTextContent(obj.toString());
				}
				else if (obj.getClass().getSimpleName().equals("byte[]"))
				{
					// Base64.DEFAULT output includes line breaks; all its characters are ASCII, so
					// the platform charset does not change them.
					element.setTextContent(new String(Base64.encode((byte[])obj, Base64.DEFAULT)));
				}
				else if (String.class.isInstance(obj) || isPrimitive(obj))
				{
					// An empty string is written as nil, so the reader returns null for it.
					// Wrapper values never print empty, e.g. false is written as "false".
					if (obj.toString().equals("")) {
						element.setAttribute("xsi:nil", "true");
					}
					else {
						element.setTextContent(obj.toString());
					}
				}
				else {
					// Any other value, such as a nested model object, becomes a child element
					// holding its own fields.
					recurseToXml(doc, element, obj);
				}
				rootElement.appendChild(element);
			}
		}
		catch(Exception e)
		{
			Utils.logException(e);
		}
	}
	
	/**
	 * field.get returns primitives boxed, so this checks the value's exact class against the eight
	 * wrapper names. String is not among them.
	 */
	static boolean isPrimitive(Object obj)
	{
		String clazz = obj.getClass().getName();
		
		// Short list of primitive types
		return clazz.equals("java.lang.Boolean") ||
			   clazz.equals("java.lang.Character") ||
			   clazz.equals("java.lang.Byte") ||
			   clazz.equals("java.lang.Short") ||
			   clazz.equals("java.lang.Integer") ||
			   clazz.equals("java.lang.Long") ||
			   clazz.equals("java.lang.Float") ||
			   clazz.equals("java.lang.Double");
	}
	
	/**
	 * Returns the text between "java.util.ArrayList<" and the final ">". For example
	 * "java.util.ArrayList<a.B>" gives "a.B". Returns null when the string does not match.
	 */
	static String getGenericClassName(String classString)
	{
		Pattern arrayMatch = Pattern.compile("^java.util.ArrayList<(.*)>$", Pattern.DOTALL);
		Matcher matcher = arrayMatch.matcher(classString);
		if(matcher.find())
		{
			return matcher.group(1);
		}
		return null;
	}
}
