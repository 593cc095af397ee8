package com.garlatro.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * com.garlatro.util的小型替代实现（原库无法获得）：遍历XML文档中指定标签的元素。
 */
public abstract class XMLParser {

	/**
	 * 处理一个元素，deep为该元素在同名标签中的序号
	 */
	public abstract void dealElement(Element element, int deep) throws Exception;

	public static Document getDocument(String path) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}

	public void parse(Document document, String tagName) throws Exception {
		NodeList nodeList = document.getElementsByTagName(tagName);
		for (int i = 0; i < nodeList.getLength(); i++) {
			dealElement((Element) nodeList.item(i), i);
		}
	}
}
