// Stand-in for the Mondrian OLAP engine's classes that the plugin calls; see the README.
package mondrian.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ParserUtil {

	public static final String KEY_TEXT = "#text";

	/**
	 * A parameter written in SQL or a schema: ${name} (normal) or #{name} (prepared).
	 */
	public static final Pattern PARAMETER = Pattern.compile("[$#]\\{\\s*([\\w.]+)\\s*\\}");

	public static Set<String> getUniqueParametersNormalAndPrepare(String text) {
		Set<String> names = new LinkedHashSet<>();
		Matcher matcher = PARAMETER.matcher(text == null ? "" : text);
		while (matcher.find()) {
			names.add(matcher.group(1));
		}
		return names;
	}

	/**
	 * An XML text as JSON: {root: {"-attribute": value, child: {...}, "#text": text}}.
	 */
	public static JSONObject toJson(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		return new JSONObject().put(root.getTagName(), toJson(root));
	}

	private static JSONObject toJson(Element element) {
		JSONObject json = new JSONObject();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			json.put("-" + attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				json.accumulate(child.getNodeName(), toJson((Element) child));
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		if (text.toString().trim().length() > 0) {
			json.put(KEY_TEXT, text.toString().trim());
		}
		return json;
	}
}
