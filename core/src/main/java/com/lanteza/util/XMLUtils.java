/*
 * Reads typed values from a DOM with XPath, falling back to defaults, and loads <Property> lists
 * into a WMSProperties. Every typed lookup goes through getXMLPropertyStr, which trims the
 * selected node's text.
 */
package com.lanteza.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	// the text of the node the expression selects from the element, null when it selects none
	public static String getXMLPropertyStr(XPath xPath, String expression, Element element) throws XPathExpressionException
	{
		// The expression is compiled anew on each call; when it selects several nodes, the first
		// in document order is used.
		Node node = (Node)xPath.compile(expression).evaluate(element, XPathConstants.NODE);
		return node == null ? null : node.getTextContent().trim();
	}

	// the same, def when the expression selects nothing
	public static String getXMLPropertyStr(XPath xPath, String expression, Element element, String def) throws XPathExpressionException
	{
		String value = getXMLPropertyStr(xPath, expression, element);
		return value == null ? def : value;
	}

	// the selected text as a number, def when nothing is selected or it is no number
	public static int getXMLPropertyInt(XPath xPath, String expression, Element element, int def) throws XPathExpressionException
	{
		String value = getXMLPropertyStr(xPath, expression, element);
		try
		{
			// Parsed after trimming, so " 42 " gives 42, while "4.2" or "0x10" gives def.
			return value == null ? def : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	// the selected text as true or false, def when nothing is selected or it is neither
	public static boolean getXMLPropertyBool(XPath xPath, String expression, Element element, boolean def) throws XPathExpressionException
	{
		String value = getXMLPropertyStr(xPath, expression, element);
		// Case is ignored: "TRUE" gives true and "yes" gives def.
		if (value == null || !(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")))
			return def;
		return value.equalsIgnoreCase("true");
	}

	// the first element of that name under the element, null when there is none
	public static Node getNodeByTagName(Element element, String name)
	{
		// getElementsByTagName searches all descendants in document order, not only children, and
		// item(0) of an empty list is null.
		return element.getElementsByTagName(name).item(0);
	}

	public static String getNodeValue(Node node)
	{
		return node.getTextContent();
	}

	// the <Property> entries (<Name>, <Value>, optional <Type>: Integer, Long, Double, Boolean, else text) of the
	// element named key under root, into props
	public static void loadConfigProperies(Element root, String key, com.lanteza.wms.application.WMSProperties props)
	{
		Node block = getNodeByTagName(root, key);
		if (!(block instanceof Element))
			return;
		org.w3c.dom.NodeList list = ((Element)block).getElementsByTagName("Property");
		for (int i = 0; i < list.getLength(); i++)
		{
			// Property elements are found at any depth under the block, and Name, Value and Type
			// are likewise found at any depth within each property.
			Element property = (Element)list.item(i);
			Node name = getNodeByTagName(property, "Name");
			Node value = getNodeByTagName(property, "Value");
			if (name == null || value == null)
				continue;
			Node typeNode = getNodeByTagName(property, "Type");
			String type = typeNode == null ? "" : getNodeValue(typeNode).trim();
			String text = getNodeValue(value).trim();
			Object v = text;
			// Type names match without regard to case. Text that is no number throws
			// NumberFormatException out of the method, leaving earlier properties set and later
			// ones unread. Boolean.valueOf gives false for anything other than "true" in any case.
			if (type.equalsIgnoreCase("Integer"))
				v = Integer.valueOf(text);
			else if (type.equalsIgnoreCase("Long"))
				v = Long.valueOf(text);
			else if (type.equalsIgnoreCase("Double"))
				v = Double.valueOf(text);
			else if (type.equalsIgnoreCase("Boolean"))
				v = Boolean.valueOf(text);
			props.setProperty(getNodeValue(name).trim(), v);
		}
	}
}
