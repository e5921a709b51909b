// Stand-in for Integration Server's IDataXMLCoder: writes and reads documents in the server's XML
// pipeline format (also the format of manifest.v3 and node.ndf, whose elements stand under Values).
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IDataXMLCoder {

    public void writeToFile(File file, IData data) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            encode(os, data);
        }
    }

    public void encode(OutputStream os, IData data) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n");
        writeRecord(xml, "  ", null, "com.wm.data.ISMemDataImpl", data);
        xml.append("</IDataXMLCoder>\n");
        Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        writer.write(xml.toString());
        writer.flush();
    }

    public IData decode(InputStream is) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
            if (root.getTagName().equals("IDataXMLCoder")) {
                List<Element> records = children(root);
                return records.isEmpty() ? IDataFactory.create() : readRecord(records.get(0));
            }
            return readRecord(root);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static void writeRecord(StringBuilder xml, String indent, String name, String javaclass, IData data) {
        xml.append(indent).append("<record").append(nameAttribute(name)).append(" javaclass=\"").append(javaclass).append("\">\n");
        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            writeValue(xml, indent + "  ", cursor.getKey(), cursor.getValue());
        }
        xml.append(indent).append("</record>\n");
    }

    private static void writeValue(StringBuilder xml, String indent, String name, Object value) {
        if (value == null) {
            xml.append(indent).append("<null").append(nameAttribute(name)).append("/>\n");
        } else if (value instanceof IData) {
            writeRecord(xml, indent, name, "com.wm.util.Values", (IData) value);
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            int depth = value instanceof Object[][] ? 2 : 1;
            String type = value instanceof IData[] ? "record" : "value";
            xml.append(indent).append("<array").append(nameAttribute(name)).append(" type=\"").append(type)
                .append("\" depth=\"").append(depth).append("\">\n");
            for (Object item : array) {
                writeValue(xml, indent + "  ", null, item);
            }
            xml.append(indent).append("</array>\n");
        } else if (value instanceof String) {
            xml.append(indent).append("<value").append(nameAttribute(name)).append('>').append(escape(value.toString())).append("</value>\n");
        } else {
            xml.append(indent).append("<object").append(nameAttribute(name)).append(" javaclass=\"")
                .append(value.getClass().getName()).append("\">").append(escape(value.toString())).append("</object>\n");
        }
    }

    private static String nameAttribute(String name) {
        return name == null ? "" : " name=\"" + escape(name) + "\"";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static IData readRecord(Element record) throws Exception {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        for (Element child : children(record)) {
            cursor.insertAfter(child.getAttribute("name"), readValue(child));
        }
        return data;
    }

    private static Object readValue(Element element) throws Exception {
        switch (element.getTagName()) {
            case "record":
                return readRecord(element);
            case "array":
                List<Element> items = children(element);
                boolean records = "record".equals(element.getAttribute("type"));
                boolean table = "2".equals(element.getAttribute("depth"));
                Object[] array = records ? new IData[items.size()] : table ? new String[items.size()][] : new String[items.size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = readValue(items.get(i));
                }
                return array;
            case "object":
                return Class.forName(element.getAttribute("javaclass")).getConstructor(String.class)
                    .newInstance(element.getTextContent());
            case "null":
                return null;
            default:
                return element.getTextContent();
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
