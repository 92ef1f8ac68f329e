/*
 * Turns an HTML page into CompanyDepartment objects with Jsoup, one for each element with class
 * "department", in document order. For each department the first iframe becomes a standalone map
 * page sized to the screen width in dp. The name and country code are read by id, and contacts
 * come from descendants with one of four exact class values. Every direct child not used by those
 * steps is kept as custom HTML. Each element consumed is recorded in parsedElements, which the
 * custom-content pass checks to leave it out.
 */
package com.LansaZa.ufapp.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.LansaZa.ufapp.pojo.CompanyDepartment;
import com.LansaZa.ufapp.pojo.Contact;
import com.LansaZa.ufapp.pojo.ContactType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class ContactsParser {
    
    /**
     * An input with no department elements yields an empty list; a department with nothing
     * recognised still yields an object with no contacts.
     */
    public static Collection<CompanyDepartment> parseHtml(String html, Context context) {
        
        Collection<CompanyDepartment> result = new ArrayList<>();
        
        Document htmlDoc = Jsoup.parse(html);
        
        Elements departments = htmlDoc.getElementsByClass("department");
        
        for (Element department : departments) {
            
            CompanyDepartment cd = new CompanyDepartment();
            
            List<Element> parsedElements = new ArrayList<>();
        
            // map
            
            Elements mapElements = department.getElementsByTag("iframe");
            
            // Only the first iframe becomes the map, but all of them are marked as parsed.
            if(mapElements.size()>0) {
                String htmlRoot = "<html><head></head><body style=\"margin:0px;padding:0px;border:0px;width:100%;height:100%;\"></body><html>";
                Document rootDoc = Jsoup.parse(htmlRoot);
                Element mapElement = mapElements.get(0);
                
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
    
                // Division by the float density gives a width in dp, so 1080 px at density 3.0 is
                // written as "360.0".
                mapElement.attr("width", String.valueOf(dm.widthPixels / dm.density));
                mapElement.removeAttr("allowfullscreen");
            
                // appendChild moves the iframe into the new document and out of the department, so
                // it is no longer among the department's children.
                rootDoc.body().appendChild(mapElement);
                cd.setMapHtml(rootDoc.outerHtml());
    
                for (Element mapEl : mapElements) {
                    // Elements are tracked by identity, so only the parsed elements themselves are
                    // kept out of the custom content.
                    parsedElements.add(mapEl);
                }
            }
            
            
            
            // department name
            
            try {
                // getElementById searches this department's subtree; a missing id gives null, the
                // ownText call throws, the name stays unset and parsing goes on.
                Element e = department.getElementById("department_name");

                cd.setDepartmentName(e.ownText());

                parsedElements.add(e);
                
            } catch(Exception e) {
                e.printStackTrace();
            }
            
            // country code
            
            try {
                Element e = department.getElementById("country_code");
    
                cd.setCountryCode(e.ownText());
    
                parsedElements.add(e);
            } catch(Exception e) {
                e.printStackTrace();
            }
            
            // Includes the department itself and every descendant in document order, so contacts
            // keep the page's order.
            Elements elements = department.getAllElements();
            
            ArrayList<Contact> contacts = new ArrayList<>();
            
            for (Element e : elements) {
                
                // className returns the whole class attribute, so only an exact single value
                // matches; an element with class "phone main" is not read as a contact.
                switch (e.className()) {
                    
                    case "manager_name" :
                        Contact c1 = new Contact();
                        c1.setContactType(ContactType.MANAGER_NAME);
                        c1.setData(e.ownText());
                        contacts.add(c1);
                        
                        parsedElements.add(e);
                        break;
    
                    case "phone" :
                        Contact c2 = new Contact();
                        c2.setContactType(ContactType.PHONE);
                        c2.setData(e.ownText());
                        contacts.add(c2);
            
                        parsedElements.add(e);
                        break;
    
                    case "address" :
                        Contact c3 = new Contact();
                        c3.setContactType(ContactType.ADDRESS);
                        c3.setData(e.ownText());
                        contacts.add(c3);
            
                        parsedElements.add(e);
                        break;
    
                    case "email" :
                        Contact c4 = new Contact();
                        c4.setContactType(ContactType.EMAIL);
                        c4.setData(e.ownText());
                        contacts.add(c4);
            
                        parsedElements.add(e);
                        break;
                }
            }
            
            cd.setContacts(contacts);
            
            
            // custom content
            
            Elements customElements = new Elements();
            
            // Every direct child of the department that was not parsed goes into the custom
            // content, with its nested children inside it.
            for(Element fakeElement : department.children()) {
                // A parsed element nested inside an unparsed child is not tested here, so it still
                // appears within that child's HTML.
                if(!parsedElements.contains(fakeElement)) {
                    customElements.add(fakeElement);
                }
            }
            
            // Concatenates the kept children's HTML; the result is empty when every child was
            // parsed.
            cd.setCustomContentHtml(customElements.outerHtml());
            
            
            // complete department object
            
            result.add(cd);
        }
        
        return result;
    }
}
