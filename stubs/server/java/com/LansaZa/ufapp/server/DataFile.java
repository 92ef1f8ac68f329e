// Stand-in for the app's backend, written from the app's calls (utils/HttpManager,
// utils/RestAuthService, utils/RestDataService); the real server cannot be had. This file reads the
// "DataList" XML the app bundles (mapping as in pojo/XmlDataSource) and builds the product objects
// RestDataService.DeserializeMedicineCard parses.
package com.LansaZa.ufapp.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One parsed DataList file. Scalar texts are trimmed; HTML and JSON texts are kept as written.
 */
final class DataFile {

    static final class Product {
        String id, barcode, name, image, imagesJson, form;
        int calculator, demo;
        List<String> analogNames = new ArrayList<>();
        List<String> analogBarcodes = new ArrayList<>();
        List<Description> descriptions = new ArrayList<>();
        List<Segment> segments = new ArrayList<>();
    }

    static final class Description {
        String name, text;
        int sort;
    }

    /**
     * The six JSON texts of a segment, parsed only when the calculator needs them.
     */
    static final class Segment {
        int id;
        String name, inputField, variableData, computingVariables, response, rating, recomended;
    }

    final long lastModified;
    String aboutTitle, aboutDescription, contactsTitle, contactsDescription;
    final List<Product> products = new ArrayList<>();

    private DataFile(long lastModified) {
        this.lastModified = lastModified;
    }

    static DataFile read(File file) throws Exception {
        DataFile data = new DataFile(file.lastModified());
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        Element about = child(root, "about");
        data.aboutTitle = text(about, "title");
        data.aboutDescription = text(about, "description");
        Element contacts = child(root, "contacts");
        data.contactsTitle = text(contacts, "title");
        data.contactsDescription = text(contacts, "description");

        // Any element name is accepted for a product entry, as in the app's mapping.
        for (Element p : children(child(root, "listProduct"), null)) {
            Product product = new Product();
            product.id = trimmed(p, "idProduct");
            product.barcode = trimmed(p, "barCode");
            product.name = trimmed(p, "nameProduct");
            product.image = trimmed(p, "imageProduct");
            product.imagesJson = text(p, "allImage");
            product.form = trimmed(p, "drugForm");
            product.calculator = integer(p, "Calculate");
            product.demo = integer(p, "Demo");
            for (Element e : children(child(p, "analogNames"), "name")) {
                product.analogNames.add(e.getTextContent().trim());
            }
            for (Element e : children(child(p, "analogBarCodes"), "barCode")) {
                product.analogBarcodes.add(e.getTextContent().trim());
            }
            for (Element e : children(child(p, "drugDescriptionList"), "drugDescription")) {
                Description d = new Description();
                d.sort = integer(e, "sort");
                d.name = trimmed(e, "name");
                d.text = text(e, "text");
                product.descriptions.add(d);
            }
            for (Element e : children(child(p, "segmentList"), "segment")) {
                Segment s = new Segment();
                s.id = integer(e, "segmentId");
                s.name = trimmed(e, "segmentName");
                s.inputField = text(e, "inputField");
                s.variableData = text(e, "variableData");
                s.computingVariables = text(e, "computingVariables");
                s.response = text(e, "response");
                s.rating = text(e, "rating");
                s.recomended = text(e, "recomended");
                product.segments.add(s);
            }
            data.products.add(product);
        }
        return data;
    }

    /**
     * First product whose barcode matches ignoring case, as XmlDataService.getMedicineCard.
     */
    Product byBarcode(String barcode) {
        for (Product p : products) {
            if (p.barcode != null && p.barcode.equalsIgnoreCase(barcode)) return p;
        }
        return null;
    }

    Product byId(String id) {
        for (Product p : products) {
            if (p.id != null && p.id.equals(id)) return p;
        }
        return null;
    }

    /**
     * The product object of RestDataService.DeserializeMedicineCard: required product_id, name,
     * status (0 = draft, from Demo=1), image, calculator; optional images, analog_names,
     * analog_barcodes, barcode, form, description [{name, text, sort}] and segments [{segmentId,
     * name, inputFields}] with the segment's inputField array as written in the file. The file has
     * no "analog" flag, so none is sent.
     */
    static JsonObject productJson(Product p) {
        JsonObject o = new JsonObject();
        o.addProperty("product_id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("status", p.demo == 1 ? 0 : 1);
        o.addProperty("image", p.image != null ? p.image : "");
        o.addProperty("calculator", p.calculator);
        o.add("images", p.imagesJson != null ? JsonParser.parseString(p.imagesJson) : new JsonArray());
        o.add("analog_names", strings(p.analogNames));
        o.add("analog_barcodes", strings(p.analogBarcodes));
        o.addProperty("barcode", p.barcode);
        o.addProperty("form", p.form);
        JsonArray description = new JsonArray();
        for (Description d : p.descriptions) {
            JsonObject jd = new JsonObject();
            jd.addProperty("name", d.name);
            jd.addProperty("text", d.text != null ? d.text : "");
            jd.addProperty("sort", d.sort);
            description.add(jd);
        }
        o.add("description", description);
        JsonArray segments = new JsonArray();
        for (Segment s : p.segments) {
            JsonObject js = new JsonObject();
            js.addProperty("segmentId", s.id);
            js.addProperty("name", s.name);
            js.add("inputFields", JsonParser.parseString(s.inputField));
            segments.add(js);
        }
        o.add("segments", segments);
        return o;
    }

    private static JsonArray strings(List<String> list) {
        JsonArray a = new JsonArray();
        for (String s : list) a.add(s);
        return a;
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Direct child elements, all of them when name is null.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent == null) return list;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getNodeName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e != null ? e.getTextContent() : null;
    }

    private static String trimmed(Element parent, String name) {
        String s = text(parent, name);
        return s != null ? s.trim() : null;
    }

    /**
     * A missing element counts as 0, as the app's optional "Demo".
     */
    private static int integer(Element parent, String name) {
        String s = trimmed(parent, name);
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
    }
}
