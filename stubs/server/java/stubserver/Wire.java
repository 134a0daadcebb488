/*
 * Server stand-in (stubs/server): the wire format the app's XmlSerializer and CryptoManager read and
 * write. XML with one element per field, encrypted with AES-256-CBC, a key and IV of zero bytes and
 * PKCS7 (PKCS5) padding; content files are encrypted with their content's own key.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Wire {
	static final byte[] TRANSMISSION_KEY = new byte[32];

	/** An object on the wire: its class name and its fields in order. */
	static final class Obj {
		final String name;
		final Map<String, Object> fields = new LinkedHashMap<String, Object>();

		Obj(String name) {
			this.name = name;
		}

		Obj put(String field, Object value) {
			fields.put(field, value);
			return this;
		}
	}

	static String date(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	static Date parseDate(String s) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(s);
		} catch (Exception e) {
			throw new IllegalArgumentException("bad date " + s, e);
		}
	}

	static String toXml(Obj o) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(o.name)
				.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
		fields(sb, o);
		return sb.append("</").append(o.name).append(">").toString();
	}

	private static void fields(StringBuilder sb, Obj o) {
		for (Map.Entry<String, Object> e : o.fields.entrySet()) {
			String k = e.getKey();
			Object v = e.getValue();
			// left out: the app's reader would make an empty object of a nil element
			if (v == null) continue;
			if ("".equals(v)) {
				sb.append('<').append(k).append(" xsi:nil=\"true\" />");
				continue;
			}
			sb.append('<').append(k).append('>');
			if (v instanceof Obj) {
				fields(sb, (Obj) v);
			} else if (v instanceof List) {
				for (Object item : (List<?>) v) {
					Obj i = (Obj) item;
					sb.append('<').append(i.name).append('>');
					fields(sb, i);
					sb.append("</").append(i.name).append('>');
				}
			} else if (v instanceof Date) {
				sb.append(date((Date) v));
			} else if (v instanceof byte[]) {
				sb.append(Base64.getEncoder().encodeToString((byte[]) v));
			} else {
				sb.append(escape(v.toString()));
			}
			sb.append("</").append(k).append('>');
		}
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static byte[] encryptObj(Obj o) {
		return cbc(Cipher.ENCRYPT_MODE, TRANSMISSION_KEY, toXml(o).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads an encrypted request body: the root's child elements by name, with their text.
	 */
	static Map<String, String> readObj(byte[] body) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		try {
			byte[] xml = cbc(Cipher.DECRYPT_MODE, TRANSMISSION_KEY, body);
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml)).getDocumentElement();
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) values.put(n.getNodeName(), n.getTextContent().trim());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("unreadable request", e);
		}
		return values;
	}

	static byte[] cbc(int mode, byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] ecb(byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A content file as packages and streams hold it: CBC files start with their plain length (4
	 * bytes, little-endian); ECB files are the bare cipher text.
	 */
	static byte[] encryptFile(byte[] key, String cipherMode, byte[] plain) {
		if ("ECB".equals(cipherMode)) return ecb(key, plain);
		byte[] encrypted = cbc(Cipher.ENCRYPT_MODE, key, plain);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = plain.length;
		out.write(n & 0xff);
		out.write((n >> 8) & 0xff);
		out.write((n >> 16) & 0xff);
		out.write((n >> 24) & 0xff);
		out.write(encrypted, 0, encrypted.length);
		return out.toByteArray();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static List<Obj> list() {
		return new ArrayList<Obj>();
	}
}
