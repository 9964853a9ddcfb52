/*
 * Parses XML text into an insertion-ordered JSON object keyed by tag name, recursing into elements
 * that have child elements. Any parse failure becomes an IllegalArgumentException that carries the
 * text.
 */
package kd.imc.bds.common.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.alibaba.fastjson.JSONObject;

/**
 * XML 工具
 */
public class XmlUtil {
    /**
     * The root's child elements as keys: a leaf gives its text, an element with children an object, e.g.
     * {@code <r><string>x</string></r>} gives {"string": "x"}.
     */
    public static JSONObject xml2Json(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A document carrying a DOCTYPE is refused, so no entity declarations are expanded.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
            return children(root);
        } catch (Exception e) {
            throw new IllegalArgumentException("XML解析失败：" + xml, e);
        }
    }

    private static JSONObject children(Element element) {
        JSONObject json = new JSONObject(true);
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                Element child = (Element) node;
                // getElementsByTagName("*") counts descendants at every depth. Text beside child
                // elements is dropped.
                boolean leaf = child.getElementsByTagName("*").getLength() == 0;
                // Sibling elements with the same tag share a key, so the last one wins:
                // <r><a>1</a><a>2</a></r> gives {"a":"2"}.
                json.put(child.getTagName(), leaf ? child.getTextContent() : children(child));
            }
        }
        return json;
    }
}
