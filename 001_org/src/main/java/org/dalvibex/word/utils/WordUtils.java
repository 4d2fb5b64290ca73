/*
 * Shared helpers for Word package parts, built around one StAX input factory that the static block
 * configures once and that every reader comes from. containControls streams a part through such a
 * reader to detect content controls. The other helpers test a string for HTML block tags, turn
 * file: URIs into canonical local paths with OS-specific slash repair, and build markup IDs from a
 * type prefix plus a dash-free random UUID.
 */
package org.dalvibex.word.utils;

import com.ctc.wstx.stax.WstxInputFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.dalvibex.word.template.mapping.MapType;

/**
 * Word Utility
 */

public class WordUtils {
    private static WstxInputFactory inputFactory = new WstxInputFactory();
    /**
     * Becomes true only if every addSymbol call succeeds; if one throws, it stays false and the
     * remaining setup still runs.
     */
    private static boolean symbolsRegistered = false;
    private final static boolean isWindows;
    
    static {
        try {
            inputFactory.addSymbol("sdtPr");
            inputFactory.addSymbol("w");
            inputFactory.addSymbol("id");
            inputFactory.addSymbol("tag");
            inputFactory.addSymbol("alias");
            inputFactory.addSymbol("dataBinding");
            inputFactory.addSymbol("lock");
            inputFactory.addSymbol("temporary");
            symbolsRegistered = true;
        }
        catch (Exception e) {
            System.err.println("WstxInputFactory version is too old, can not addSymobles()");
        }
        // Coalescing merges adjacent text into one event; external entities are off, and any
        // entity the parser asks to resolve gets an empty stream, so nothing outside the part is
        // read.
        inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        inputFactory.setXMLResolver(new XMLResolver() {
            @Override
            public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) {
                return new ByteArrayInputStream(new byte[0]);
            }
        });
        isWindows = SystemUtils.IS_OS_WINDOWS;  
    }

    /**
     * true if the value is html block.
     */
    public static boolean isHtmlBlock(String value) {
        // Lower-casing makes the check case-insensitive, so "<P>" matches; a null value throws
        // here.
        value = value.toLowerCase();
        if (value.contains("<p") || value.contains("<table") || value.contains("<img")) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true once the part has at least two sdt start elements and at least one tag whose
     * w:val starts with _GBC_ and is longer than 32 characters, in either order; otherwise it
     * reads to the end and returns false. An Item ID from generateMarkupID is 37 characters, so it
     * passes.
     */
    public static boolean containControls(PackagePart part) throws IOException, XMLStreamException {
        //quick check is there any w:sdt and w:tag in document?
        int sdtCount = 0;
        boolean hasCmsTag = false;
        // The finally block closes this stream even on an early return or an exception.
        InputStream is = part.getInputStream();
        try {
            XMLStreamReader r = WordUtils.createReader(is);
            while (r.hasNext()) {
                int eventType = r.next();
                if (eventType == XMLStreamConstants.START_ELEMENT) {
                    final String elementName = r.getLocalName();
                    if ("sdt".equals(elementName)) {
                        sdtCount++;
                        if (sdtCount > 1) {
                            if (hasCmsTag) {
                                return true;
                            }
                        }
                        continue;
                    }
                    
                    if ("tag".equals(elementName)) {
                        String val = r.getAttributeValue("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val");
                        if (!StringUtils.isEmpty(val) && val.startsWith("_GBC_") && val.length() > 32) {
                            hasCmsTag = true;
                            if (sdtCount > 1) {
                                return true;
                            }
                        }
                        continue;
                    }
                }
            }
        }
        finally {
            is.close();
        }
        return false;
    }
    
    public static XMLStreamReader createReader(final InputStream is) throws XMLStreamException {
        return inputFactory.createXMLStreamReader(is);
    }
    
    /**
     * Get local path from uri
     */
    public static String toLocalPath(String localPath) {
        if (localPath == null)
            return localPath;

        if (localPath.startsWith("file:")) {
            try {
                File f = new File(new URI(localPath));
                return f.getCanonicalPath();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            catch (URISyntaxException e) {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e) {
                try {
                    String value = localPath;
                    //for windows path
                    if (isWindows) {
                        // wrong format: file://c:/abc 
                        if (localPath.startsWith("file://")) {
                            value = localPath.replace("file://", "file:/");
                        }
                    }
                    else { // for unix/*nux
                        // valid format: file:///usr
                        // wrong format: file://usr and file:/usr
                        if (!localPath.startsWith("file:///")) {
                            StringBuilder sb=new StringBuilder(localPath);
                            for (int i = 5;i<=7;i++) {
                                final char ch = sb.charAt(i);
                                if (ch!='/') {
                                    sb.insert(i,'/');
                                }  
                            }
                            
                            value=sb.toString();
                        }
                        
                    }
                    File f = new File(new URI(value));
                    return f.getCanonicalPath();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                catch (URISyntaxException e1) {
                    e1.printStackTrace();
                }
                catch (IllegalArgumentException e2) {
                    e2.printStackTrace();
                }
            }

        }
        return localPath;
    }

    /**
     * Generate MarkupID
     */
    public static String generateMarkupID(MapType mappingType) {
        StringBuilder sb = new StringBuilder(40);

        // Tuple and AxisTuple share _TUP_, Region and Section share _SEC_, and Item and any other
        // type get _GBC_, the prefix containControls looks for.
        switch (mappingType) {
            case Item:
                sb.append("_GBC_");
                break;
            case Tuple:
            case AxisTuple:
                sb.append("_TUP_");
                break;
            case Loop:
                sb.append("_LOP_");
                break;
            case Region:
            case Section:
                sb.append("_SEC_");
                break;
            case Placeholder:
                sb.append("_PLD_");
                break;
            default:
                sb.append("_GBC_");
                break;
        }

        // Dropping the four dashes leaves 32 hex digits, so each ID is 37 characters, such as
        // _LOP_ followed by 32 hex digits.
        sb.append(StringUtils.replace(UUID.randomUUID().toString(), "-", ""));
        return sb.toString();

    }

}
