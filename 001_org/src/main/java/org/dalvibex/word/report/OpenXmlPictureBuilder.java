/*
 * Moves pictures, hyperlinks and styles between WordprocessingML (OOXML) packages, using Apache
 * POI's OPC API for parts and relationships and XDM element trees for the XML. PictureToBinding
 * stores a picture content control in a data item as a base64 image element followed by the
 * control itself. BindingToDocument reads that pair back, writes a new media part, points the
 * stored control at it and puts it where the template control was. AddNewImage, CopyImages and
 * AddNewLink copy image and hyperlink relationships from a source document into the target's main
 * part, numbering new rIds above the current maximum, and then rewrite the ids used in a body.
 * AddNewHeadStyle maps each source style to a target style with the same outline level, or copies
 * it, and then rewrites paragraph style references.
 */
package org.dalvibex.word.report;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.dalvibex.word.tagging.StyleType;
import org.dalvibex.word.tagging.WdStyle;
import org.dalvibex.word.tagging.WdStyles;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.utils.XdmHelper;

import system.io.IOHelper;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * There are no instance fields. Every method works only on the packages, parts and elements passed
 * to it, plus static constants.
 */
public class OpenXmlPictureBuilder {

    /**
     * Step added to a BigDecimal relationship number when a new id is allocated, so a maximum of
     * 12 yields rId13.
     */
    private static final BigDecimal DiffValue = new BigDecimal(1);

    // region 读写内容控件中的图片

    private String getEmbedId(XdmElement sdtElement) {
        // Returns null when the control holds no drawing. Returns an empty string when the first
        // drawing has no blip at the path inline/graphic/graphicData/pic/blipFill/blip. Otherwise
        // it returns the blip's embed attribute, which PictureToBinding and BindingToDocument look
        // up as a relationship id in the main part.
        String embedId = "";
        List<XdmElement> list = XdmHelper.descendants(
                sdtElement, WordDocument.drawing);
        XdmElement inline = null;
        if (list != null && list.size() > 0) {
            // Only the first drawing returned by descendants is examined, so any further pictures
            // inside the same control are ignored.
            inline = list.get(0);
        }
        if (inline == null) {
            return null;
        }
        XdmElement blip = XdmHelper.Element(inline,
                new String[] { "inline", "graphic", "graphicData",
                        "pic", "blipFill", "blip" });
        if (blip != null) {
            embedId = blip.getAttributeValue(WordDocument.embed);
        }
        return embedId;
    }


    /**
     * Walks the same path as getEmbedId from the first drawing and overwrites the blip's embed
     * attribute. It does nothing when there is no drawing or no blip.
     */
    private void setEmbedId(XdmElement sdtElement, String embedId) {
        List<XdmElement> list = XdmHelper.descendants(
                sdtElement, WordDocument.drawing);
        XdmElement inline = null;
        if (list != null && list.size() > 0) {
            inline = list.get(0);
        }
        if (inline == null) {
            return;
        }
        XdmElement blip = XdmHelper.Element(inline,
                new String[] { "inline", "graphic", "graphicData",
                        "pic", "blipFill","blip" });
        if (blip != null) {
            blip.setAttribute(WordDocument.embed, embedId);
        }
    }

    private String getImageBase64(PackageRelationship packageRelationship,
                                  OPCPackage openXmlPackage) {

        try {
            // Resolves the relationship target against its source part to find the image part. For
            // example, source /word/document.xml with target media/image2.png gives
            // /word/media/image2.png. All of that part's bytes are then read.
            PackagePart packagePart = openXmlPackage
                    .getPart(PackagingURIHelper.createPartName(
                            PackagingURIHelper.resolvePartUri(
                                    packageRelationship.getSourceURI(),
                                    packageRelationship.getTargetURI())));
            InputStream inputStream = packagePart.getInputStream();
            byte[] bt;
            try {
                bt = IOHelper.toBytes(inputStream);
                try {
                    // A stream that cannot be reset raises IOException, which is ignored so the
                    // bytes already read are still returned.
                    inputStream.reset();
                } catch (IOException e) {
                    // 流不支持重置时忽略
                }
            } finally {
                // Closed in finally so the part stream is released even when reading fails; a read
                // failure then reaches the outer catch.
                inputStream.close();
            }
            return Base64.encodeBase64String(bt);

        } catch (Exception ex) {
            // Any exception, including the one raised when getPart finds no part, yields null.
            // PictureToBinding then appends an image element with no text.
            return null;
        }
    }

    private void addImagePartFromUri(OPCPackage openXmlPackage, URI uri,
                                     XdmElement binding)
            throws InvalidFormatException, URISyntaxException, IOException {

        // uri names the part whose relationships receive the new image; in BindingToDocument this
        // is the part that owns the stored control's original relationship.
        PackagePart pp = openXmlPackage
                .getPart(PackagingURIHelper.createPartName(uri));
        // The binding's first child element carries the base64 image text written by
        // PictureToBinding. Without that child, nothing is added.
        XdmElement imgvalue = XdmHelper.firstElement(binding);
        if (imgvalue == null) {
            return;
        }
        String base64string = imgvalue.getInnerText(); // value
        String InfoPath = "";

        // The extension attribute was stored by PictureToBinding from the original image target,
        // for example png.
        String extension = binding.getAttributeValue(WordDocument.extention);

        XdmElement item = null;

        XdmNode node = imgvalue.nextSibling();
        // The sibling after the image element is the stored content control, whose blip receives
        // the new relationship id.
        item = node instanceof XdmElement ? (XdmElement) node : null;
        // 一组媒体图片文件的名字唯一，索引相同
        int index = 0;

        // Finds the highest image number among existing image relationships. The pattern removes
        // every character except digits and dots, and the dots are then dropped, so
        // media/image3.png becomes 3. A target without digits leaves an empty string, and parseInt
        // throws NumberFormatException, which ends BindingToDocument through its RuntimeException
        // handler.
        for (PackageRelationship pr : pp.getRelationships()) {
            if ((schemaType
                    .equals(pr.getRelationshipType()))) {
                Pattern r = Pattern.compile("[^\\d.\\d]");
                String targetString = pr.getTargetURI().toString();
                Matcher m = r.matcher(targetString);
                String a = m.replaceAll("").replace(".", "");
                int result = Integer.parseInt(a);

                if (result > index) {
                    index = result;
                }
            }
        }

        // The new image takes the next number. With image1.png and image3.png present and
        // extension jpg, the new name is image4.jpg and the part is /word/media/image4.jpg.
        index += 1;
        String imageName = "image" + (new Integer(index)).toString() + "."
                + extension;
        String targetStr = "/word/media/" + imageName;

        try {
            URI targetUri = new URI("media/" + imageName);

            // 创建图片部分Relationship
            String key = getNewRelationId(pp);
            // The relative target media/image4.jpg resolves to /word/media/image4.jpg when pp sits
            // in /word/, which matches the absolute part name created below.
            pp.addRelationship(targetUri, TargetMode.INTERNAL, schemaType,
                    key);
            // The stored control now points at the new id; BindingToDocument inserts this control
            // into the document afterwards.
            setEmbedId(item, key);

            // 创建图片对应的Part
            PackagePart PackagePart = openXmlPackage.createPart(
                    PackagingURIHelper.createPartName(new URI(targetStr)), "image/jpeg");
            // 写入内容
            byte[] imgdata = Base64.decodeBase64(base64string);
            // The decoded bytes are streamed into the new part. copyStream flushes the part's
            // output stream but does not close it.
            InputStream stream = new ByteArrayInputStream(imgdata);
            try {
                copyStream(stream, PackagePart.getOutputStream());
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (RuntimeException ex) {
            // 写入失败时忽略
        }

    }


    private static void copyStream(InputStream source,
                                   OutputStream target) throws IOException {
        // Copies in 4096-byte chunks until read returns 0 or -1, then flushes target. Neither
        // stream is closed here, so callers own both.
        int len = 4096;
        byte[] buf = new byte[len];
        int bytesRead = 0;
        while ((bytesRead = source.read(buf, 0, len)) > 0) {
            target.write(buf, 0, bytesRead);
        }
        target.flush();
    }


    /**
     * 图片内容控件转换为binding
     *
     */
    public final void PictureToBinding(OPCPackage openXmlPackage,
                                       PackagePart mainPart, XdmDocument xmlDataDomcument, XdmElement sdt,
                                       XdmElement xmlDataItem) throws URISyntaxException  {
        // The control's first drawing must carry an embed id that is a relationship of mainPart.
        // Otherwise the method returns before anything is written to xmlDataItem.
        String embedId = getEmbedId(sdt);

        if (StringUtils.isEmpty(embedId)) {
            return;
        }

        PackageRelationship rel = null;
        rel = mainPart.getRelationship(embedId);
        if (rel == null) {
            return;
        }
        URI uri = rel.getTargetURI();

        URI Reltype = new URI("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
        Reltype.resolve(uri);
        // The extension is the text after the last dot of the target URI, so media/image2.png
        // gives png. A target with no dot makes lastIndexOf return -1, and substring then throws.
        String extension = uri.toString();
        extension = extension.substring(extension.lastIndexOf("."));
        extension = extension.replace(".", "");

        // base64 编码
        String base64 = getImageBase64(rel, openXmlPackage);

        // The data item records the extension and the control's local name. It then receives two
        // children in this order: the image element, then the control. BindingToDocument relies on
        // that order.
        xmlDataItem.setAttribute(WordDocument.extention, extension);
        xmlDataItem.setAttribute(WordDocument.mapref, sdt.getLocalName());

        XdmElement tempNode = xmlDataDomcument.createElement("image", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
        // When the image could not be read, the element is still appended, but with no text.
        if (base64 != null) {
            tempNode.setInnerText(base64);
        }
        xmlDataItem.appendChild(tempNode);

        // The control goes after the image element so BindingToDocument finds it as that element's
        // next sibling.
        xmlDataItem.appendChild(sdt);
    }


    public final void BindingToDocument(OPCPackage openXmlPackage, PackagePart mainPart,
                                        XdmElement binding, XdmElement sdt)
            throws InvalidFormatException, URISyntaxException, IOException {
        // Does nothing when the package or binding is null.
        if (openXmlPackage == null) {
            return;
        }
        if (binding == null) {
            return;
        }

        // 获取真正的图片
        XdmElement bindimg = null;

        try {
            // [extension]:链接值//[base64Binary]base64流
            XdmElement el = XdmHelper.firstElement(binding);
            // A binding without child elements has nothing stored, so the document is left
            // unchanged.
            if (el == null) {
                return;
            }
            XdmNode node = el.nextSibling();
            // The element after the first child is the control stored by PictureToBinding, still
            // carrying its old embed id.
            bindimg = node instanceof XdmElement ? (XdmElement) node : null;

            // The stored control's old id is looked up in mainPart. When it is unknown, pr is null
            // and the NullPointerException below ends the method through the RuntimeException
            // handler.
            PackageRelationship pr = mainPart
                    .getRelationship(getEmbedId(bindimg));

            URI uri = null;
            try {
                // Resolving the relationship's source URI against the root keeps an absolute part
                // name such as /word/document.xml, which addImagePartFromUri then opens.
                uri = PackagingURIHelper.resolvePartUri(new URI("/"),
                        pr.getSourceURI());
             } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            addImagePartFromUri(openXmlPackage, uri, binding);

            // The stored control is inserted at sdt's position and sdt is then removed, so the
            // rebound picture replaces the template control in place.
            XdmElement placeholder = sdt.getParent();
            placeholder.insertBefore(bindimg, sdt);
            placeholder.removeChild(sdt);

        } catch (RuntimeException ex) {
            // A runtime failure after addImagePartFromUri has run leaves its new media part and
            // relationship in the package.
            return;
        }
    }

    /**
     * 获得主体的Relationship文件部分的Id值
     *
     */
    private BigDecimal getMaxRelationId(PackagePart docPart) {
        // Returns the largest number found in any relationship id of docPart, or 0 when there are
        // none. The pattern keeps digits and dots, so rId12 gives 12. An id without digits makes
        // the BigDecimal constructor throw NumberFormatException, which is not caught here.
        String id = "";
        BigDecimal result = new BigDecimal(0);
        try {
            for (PackageRelationship pr : docPart.getRelationships()) {

                if (StringUtils.isEmpty(id)) {
                    id = pr.getId();
                }
                {
                    Pattern r = Pattern.compile("[^\\d.\\d]");
                    String tem = new String(pr.getId());
                    Matcher m = r.matcher(tem);
                    String widthStr = m.replaceAll("");
                    BigDecimal a = new BigDecimal(widthStr);
                    int cmp = a.compareTo(result);
                    if (cmp > 0) {
                        result = a;
                    }
                }
            }
        } catch (InvalidFormatException e) {
            // When the relationships cannot be read, the exception is printed and the maximum
            // found so far is returned.
            e.printStackTrace();
        }


        return result;
    }

    private String getNewRelationId(PackagePart docPart) {
        // Builds rId plus one more than the largest number found. The first relationship
        // enumerated only seeds id and is not compared; later ones are. Relationships rId1, rId2,
        // rId5 in that order give 5 and return rId6. No relationships at all gives rId1.
        String id = "";
        BigDecimal result = new BigDecimal(0);
        try {
            for (PackageRelationship pr : docPart.getRelationships()) {

                if (StringUtils.isEmpty(id)) {
                    id = pr.getId();
                } else {
                    Pattern r = Pattern.compile("[^\\d.\\d]");
                    String tem = new String(pr.getId());
                    Matcher m = r.matcher(tem);
                    String widthStr = m.replaceAll("");
                    BigDecimal a = new BigDecimal(widthStr);
                    int cmp = a.compareTo(result);
                    if (cmp > 0) {
                        result = a;
                    }
                }
            }
        } catch (InvalidFormatException e) {
            e.printStackTrace();
        }


        // Adding one to the maximum found gives an id number above every id that was compared.
        result = result.add(DiffValue);


        return "rId" + result.toString();
    }


    // endregion

    // region 求助说明中的图片
    // 带图片的控件中的值、带图片的提示，报表级别没有显示的图片
    public final void RequiedHelpPicture(XdmElement el) {

        // Clears drawings whose docPr carries a descr attribute equal to INFO.png or FAQ.png; all
        // other drawings under el are left as they are.
        List<XdmElement> listuseless = new ArrayList<XdmElement>();

        List<XdmElement> alldrawing = XdmHelper.descendants(el,
                WordDocument.drawing);

        for (XdmElement drawing : alldrawing) {
            boolean isHelpPicture = false;
            List<XdmElement> docPrlist = XdmHelper
                    .descendants(drawing, WordDocument.docPr);
            for (XdmElement docPr : docPrlist) {
                try {
                    // Attributes are matched by local name only, so a descr attribute in any
                    // namespace counts.
                    for (Node node : docPr.getAttributes()) {

                        String s = node.getLocalName();
                        if ("descr".equals(s)) {
                            String des = node.getStringValue();
                            if ("INFO.png".equals(des) || new String("FAQ.png").equals(des)) {
                                isHelpPicture = true;
                                // The first match ends this attribute loop, and the check just
                                // below then ends the docPr loop as well.
                                break;
                            }
                        }
                    }
                } catch (DataModelException e) {
                    // A DataModelException while reading one docPr's attributes is printed, and
                    // the remaining docPr elements are still checked.
                    e.printStackTrace();
                }
                if (isHelpPicture) {
                    break;
                }
            }
            if (isHelpPicture) {
                listuseless.add(drawing);
            }
        }

        // Drawings are acted on in a second pass, after all have been classified; each matching
        // drawing has removeAll called on it.
        for (int i = 0; i < alldrawing.size(); i++) {
            if (listuseless.contains(alldrawing.get(i))) {
                alldrawing.get(i).removeAll();
            }
        }
    }

    // endregion

    // region 向word段落中复制图片

    /**
     * 把源文档里的超链接添加到目标文档
     *
     */
    public final void AddNewLink(WordDocument targetDoc,
                                 WordDocument oneTable) {
        // 目标数据
        PackagePart docpart = targetDoc.getDocumentPart();

        // region 源数据OpenXmlPackage、文档、链接部分
        OPCPackage opcpackeup = oneTable.getOpenXmlPackage();
        // Collects the source document's external hyperlinks, keyed by relationship, with their
        // target strings. GetLinkParts only logs internal hyperlinks, so those are never copied.
        Map<PackageRelationship, String> srcLinkTarget = new HashMap<PackageRelationship, String>();
        PackagePart doctemppart = oneTable.getDocumentPart();
        GetLinkParts(opcpackeup, doctemppart, srcLinkTarget);

        // Hyperlink ids are rewritten in the source body, not in the target's body.
        XdmElement tempele = XdmHelper.element(
                oneTable.getDocumentElement(), "body");

        // endregion

        // region 新生成本次扩展源数据的键值对
        BigDecimal maxRId = getMaxRelationId(docpart);
        Map<String, String> sourcelinkidtoTarget = new HashMap<String, String>();
        Map<String, String> targetlinkidtoname = new HashMap<String, String>();

        // Map iteration order decides which source link receives which new number.
        for (PackageRelationship linkrel : srcLinkTarget.keySet()) {
            String temp = srcLinkTarget.get(linkrel);

            // Each link gets a fresh id above the target part's current maximum. If rId12 is the
            // highest, two links become rId13 and rId14.
            maxRId = maxRId.add(DiffValue);
            String newrelid = "rId" + maxRId;
            URI rtemp = oneTable.getDocUri();

            // The stored target is resolved relative to the source document's location, and spaces
            // in the result are encoded as %20 before the final URI is built.
            URI rem = rtemp.resolve(temp);
            URI uri = null;
            try {
                uri = new URI(rem.toString().replace(" ", "%20"));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // The relationship is external, so no part is created; only the target part's
            // relationship list grows.
            addHyperlinkRelationship(newrelid, uri, docpart);

            sourcelinkidtoTarget.put(linkrel.getId(), newrelid);
            // Links whose URI string names an existing file also have that string recorded as
            // replacement text for the link's first run.
            if (uri != null) {
                File file = new File(uri.toString());
                if (file.exists()) {
                    targetlinkidtoname.put(linkrel.getId(), uri.toString());
                }
            }
        }

        // endregion

        // region 重置新扩展元素对应的数据源中超链接id的映射关系
        remapHyperlinkIds(tempele, sourcelinkidtoTarget, targetlinkidtoname);
        // endregion
    }

    /**
     * Registers uri as an external hyperlink of pp under the id chosen by the caller.
     */
    private void addHyperlinkRelationship(String id, URI uri, PackagePart pp) {

        pp.addRelationship(uri, TargetMode.EXTERNAL,
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink", id);
    }

    /**
     * 把源文档里的图片复制到目标文档
     *
     */
    public final void AddNewImage(WordDocument targetDoc,
                                  WordDocument oneTable) throws IOException, URISyntaxException {
        // 目标数据
        PackagePart docpart = targetDoc.getDocumentPart();

        // region 目标文档对应的图片id和图片
        // 获得目标文档现有的所有图片
        Map<PackageRelationship, PackagePart> targetImageDic = GetImageParts(
                targetDoc.getOpenXmlPackage(), targetDoc.getDocumentPart());

        // endregion

        // 源数据OpenXmlPackage、文档、图片部分
        Map<PackageRelationship, String> sourceFilePath = new HashMap<PackageRelationship, String>();
        // The source's internal images come back as parts, while its externally linked image
        // targets are gathered into sourceFilePath by the three-argument GetImageParts.
        Map<PackageRelationship, PackagePart> oneImageDic = GetImageParts(
                oneTable.getOpenXmlPackage(), oneTable.getDocumentPart(),
                sourceFilePath);

        // region 源文档中的图和目标文档中的图进行比较，获得相同图的RID，不同图new
        OPCPackage opcpackeup = targetDoc.getOpenXmlPackage();
        // Ids are rewritten in the source body, so the source's drawings carry target ids
        // afterwards.
        XdmElement tempele = XdmHelper.element(
                oneTable.getDocumentElement(), "body");

        // 新生成本次扩展源数据的键值对
        HashMap<String, String> sourceidtoTarget = new HashMap<String, String>();

        // Both counters continue from the target. maxRId starts from its highest relationship
        // number, and max from the highest number in its image targets, so new ids and media names
        // start above those already used.
        BigDecimal maxRId = getMaxRelationId(docpart);
        int max = maxImageIndex(targetImageDic.keySet());

        List<String> targetlinkidtoname = new ArrayList<String>();

        for (PackageRelationship srcItem : oneImageDic.keySet()) {

            PackagePart oneitem = oneImageDic.get(srcItem);
            boolean exist = false;
            InputStream destinputstream = oneitem.getInputStream();
            try {
                // The source bytes are read once and compared with each target image in turn.
                byte[] ondbs = IOHelper.toBytes(destinputstream);

                for (PackageRelationship item : targetImageDic.keySet()) {
                    PackagePart onetargeteitem = targetImageDic.get(item);
                    InputStream stream = onetargeteitem.getInputStream();
                    byte[] targetbytes = null;
                    try {
                        targetbytes = IOHelper.toBytes(stream);
                    } finally {
                        stream.close();
                    }

                    // The first target image with the same byte length is reused, and the source
                    // id maps to that image's id.
                    if (isSameSize(targetbytes, ondbs)) {
                        exist = true;
                        if (item.getId() != srcItem.getId()) {
                            sourceidtoTarget.put(srcItem.getId(), item.getId());
                        }
                        break;
                    }
                }
            } finally {
                destinputstream.close();
            }

            // 目标文档中没有大小相同的图片时，新建图片Part并增加一个图片relationship，新图片的id为"rId" + (++maxRId)

            if (!exist) {
                // Example: with maxRId 12 and image index 4, a new source image becomes
                // relationship rId13 pointing at media/image5 with the source part's extension.
                maxRId = maxRId.add(DiffValue);
                max += 1;
                String key = "rId" + maxRId;
                // The first stream was consumed by toBytes and closed, so a fresh one is opened
                // for writeImagePart.
                destinputstream = oneitem.getInputStream();
                try {
                    writeImagePart(max, key, opcpackeup, docpart,
                            destinputstream, oneitem.getPartName().getURI()
                                    .toString());
                } finally {
                    destinputstream.close();
                }
                sourceidtoTarget.put(srcItem.getId(), key);
            }
        }

        // External images: a file URI becomes a File built from its path, and any other URI
        // becomes a File built from the whole string.
        for (PackageRelationship srcItem : sourceFilePath.keySet()) {
            String path = sourceFilePath.get(srcItem);
            URI url = new URI(path);
            InputStream destinputstream = null;
            File file = "file".equalsIgnoreCase(url.getScheme()) && url.getPath() != null ? new File(url.getPath()) : new File(url.toString());
            // A missing file puts the source id on the delete list, so remapImageIds removes the
            // drawings that link to it.
            if (!file.exists()) {
                targetlinkidtoname.add(srcItem.getId());
                LoggingService.debug(String.format("OpenXmlPictureBuilder.AddNewImage : 不存在的外部图片：%1$s", url.toString()));
                continue;
            }
            destinputstream = new FileInputStream(file);
            try {
                byte[] filebytes = IOHelper.toBytes(destinputstream);
                destinputstream.read(filebytes, 0, filebytes.length);

                maxRId = maxRId.add(DiffValue);
                max += 1;

                String key = "rId" + maxRId;

                destinputstream.close();
                destinputstream = new FileInputStream(file);
                // The linked file is copied into the package as a new embedded part. remapImageIds
                // later turns the drawing's link into an embed of this key.
                writeImagePart(max, key, opcpackeup, docpart,
                        destinputstream, url.toString());
                sourceidtoTarget.put(srcItem.getId(), key);
            } finally {
                destinputstream.close();
            }
        }

        // endregion

        // region 重置新扩展元素对应的数据源中图片id的映射关系
        remapImageIds(tempele, sourceidtoTarget, targetlinkidtoname);
        // endregion
    }

    /**
     * 把源文档里的图片复制到目标文档，并更新目标文档正文中的图片引用
     *
     */
    public final void CopyImages(WordDocument targetDoc,
                                 WordDocument oneTable) throws IOException, URISyntaxException {
        // 目标数据
        PackagePart docpart = targetDoc.getDocumentPart();

        // region 目标文档对应的图片id和图片
        // 获得目标文档现有的所有图片
        Map<PackageRelationship, PackagePart> targetImageDic = GetImageParts(
                targetDoc.getOpenXmlPackage(), targetDoc.getDocumentPart());

        // endregion

        // 源数据OpenXmlPackage、文档、图片部分
        Map<PackageRelationship, String> sourceFilePath = new HashMap<PackageRelationship, String>();
        // Matches images the same way as AddNewImage, but the rewritten ids are applied to the
        // target document's body rather than the source's.
        Map<PackageRelationship, PackagePart> oneImageDic = GetImageParts(
                oneTable.getOpenXmlPackage(), oneTable.getDocumentPart(),
                sourceFilePath);

        // region 源文档中的图和目标文档中的图进行比较，获得相同图的RID，不同图new
        OPCPackage opcpackeup = targetDoc.getOpenXmlPackage();

        // 新生成本次扩展源数据的键值对
        HashMap<String, String> sourceidtoTarget = new HashMap<String, String>();

        BigDecimal maxRId = getMaxRelationId(docpart);
        int max = maxImageIndex(targetImageDic.keySet());

        List<String> targetlinkidtoname = new ArrayList<String>();

        for (PackageRelationship srcItem : oneImageDic.keySet()) {

            PackagePart oneitem = oneImageDic.get(srcItem);
            boolean exist = false;
            InputStream destinputstream = oneitem.getInputStream();
            try {
                byte[] ondbs = IOHelper.toBytes(destinputstream);

                for (PackageRelationship item : targetImageDic.keySet()) {
                    PackagePart onetargeteitem = targetImageDic.get(item);
                    InputStream stream = onetargeteitem.getInputStream();
                    byte[] targetbytes = null;

                    try {
                        targetbytes = IOHelper.toBytes(stream);
                    } finally {
                        stream.close();
                    }

                    if (isSameSize(targetbytes, ondbs)) {
                        exist = true;
                        if (item.getId() != srcItem.getId()) {
                            sourceidtoTarget.put(srcItem.getId(), item.getId());
                        }
                        break;
                    }
                }

                // 目标文档中没有大小相同的图片时，新建图片Part并增加一个图片relationship，新图片的id为"rId" + (++maxRId)

                if (!exist) {
                    maxRId = maxRId.add(DiffValue);
                    max += 1;
                    String key = "rId" + maxRId;
                    // Reopened because toBytes has consumed the first stream; the finally below
                    // closes whichever stream is current.
                    destinputstream.close();
                    destinputstream = oneitem.getInputStream();
                    writeImagePart(max, key, opcpackeup, docpart,
                            destinputstream, oneitem.getPartName().getURI()
                                    .toString());
                    sourceidtoTarget.put(srcItem.getId(), key);
                }
            } finally {
                if (destinputstream != null) {
                    destinputstream.close();
                }
            }
        }

        for (PackageRelationship srcItem : sourceFilePath.keySet()) {
            String path = sourceFilePath.get(srcItem);
            URI url = new URI(path);
            // A file URI uses its path and any other URI uses the whole string, as in AddNewImage;
            // a missing file puts the id on the delete list.
            File file = "file".equalsIgnoreCase(url.getScheme()) && url.getPath() != null ? new File(url.getPath()) : new File(url.toString());
            if (!file.exists()) {
                targetlinkidtoname.add(srcItem.getId());
                LoggingService.debug(String.format("OpenXmlPictureBuilder.AddNewImage : 不存在的外部图片：%1$s", url.toString()));
                continue;
            }
            InputStream destinputstream = new FileInputStream(file);
            try {
                // The file is read once and then reopened, so writeImagePart copies from its
                // start.
                IOHelper.toBytes(destinputstream);

                maxRId = maxRId.add(DiffValue);
                max += 1;

                String key = "rId" + maxRId;

                destinputstream.close();
                destinputstream = new FileInputStream(file);
                writeImagePart(max, key, opcpackeup, docpart,
                        destinputstream, url.toString());
                sourceidtoTarget.put(srcItem.getId(), key);
            } finally {
                destinputstream.close();
            }
        }
        // endregion

        // region 重置新扩展元素对应的数据源中图片id的映射关系
        XdmElement tempele = XdmHelper.element(
                targetDoc.getDocumentElement(), "body");

        // Only drawings already under the target body are rewritten, so the source content must be
        // there for its ids to be updated.
        remapImageIds(tempele, sourceidtoTarget, targetlinkidtoname);
        // endregion
    }

    private void remapImageIds(XdmElement tempele, Map<String, String> map,
                               List<String> delids) {
        // Only the first blip of each drawing is considered. A link id on the delete list removes
        // the whole drawing. Otherwise a mapped embed id is replaced, or a mapped link id becomes
        // an embed and the link attribute is removed. Missing attributes read as empty strings,
        // and ids found in neither place are left unchanged.
        List<XdmElement> drawingslist = XdmHelper.descendants(
                tempele, WordDocument.drawing);
        for (XdmElement drawing : drawingslist) {
            XdmElement blip = null;
            List<XdmElement> blipList = XdmHelper.descendants(
                    drawing, WordDocument.blip);
            if (blipList != null && blipList.size() > 0) {
                blip = blipList.get(0);
            }

            if (blip == null) {
                continue;
            }

            String rEmbed = blip.getAttributeValue(WordDocument.embed) != null ? blip
                    .getAttributeValue(WordDocument.embed) : "";
            String rLink = blip.getAttributeValue(WordDocument.link) != null ? blip
                    .getAttributeValue(WordDocument.link) : "";

            // The delete check comes first, so a link to a missing file removes the drawing even
            // when its embed id is mapped.
            if (delids.contains(rLink)) {
                // 外部图片不存在，删除该图
                drawing.getParent().removeChild(drawing);
            } else if (map.containsKey(rEmbed)) {
                blip.setAttribute(WordDocument.embed, map.get(rEmbed));
            } else if (map.containsKey(rLink)) {
                blip.setAttribute(WordDocument.embed, map.get(rLink));
                blip.removeAttributeNode("link",
                        "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            }
        }
    }

    private void remapHyperlinkIds(XdmElement tempele, Map<String, String> map,
                                   Map<String, String> targetidtoname) {
        // Hyperlinks with an empty id are skipped; ids missing from the map are logged and left
        // unchanged.
        List<XdmElement> hyperlinklist = XdmHelper.descendants(
                tempele,
                WordDocument.hyperlink
        );
        for (XdmElement link : hyperlinklist) {

            String rtemp = link.getAttributeValue(WordDocument.id);
            if (StringUtils.isEmpty(rtemp)) {
                continue;
            }
            if (map.containsKey(rtemp)) {
                link.setAttribute(WordDocument.id, map.get(rtemp));
                // After the id swap, only the first run is kept and later runs inside the link are
                // removed. The first run's first text is set to the recorded file name when there
                // is one.
                List<XdmElement> rlist = XdmHelper.descendants(link, WordDocument.r);
                for (int j = 0; j < rlist.size(); j++) {
                    if (j > 0) {
                        rlist.get(j).getParent().removeChild(rlist.get(j));
                    } else {
                        XdmElement mtext = null;
                        List<XdmElement> mt = XdmHelper
                                .descendants(rlist.get(j), WordDocument.t);
                        if (mt != null && mt.size() > 0) {
                            mtext = mt.get(0);
                        }

                        if (mtext != null && targetidtoname.containsKey(rtemp)) {
                            mtext.setInnerText(targetidtoname.get(rtemp));
                        }
                    }
                }
            } else {
                LoggingService.Error("OpenXmlPictureBuilder.RefreshLinkId 未能处理此超链接：rid:"
                        + rtemp);
            }
        }
    }

    /**
     * Relationship type used to select image relationships in GetImageParts and to tag every image
     * relationship this class adds.
     */
    private static final String schemaType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";

    private void writeImagePart(int id, String key, OPCPackage opcpackeup,
                                PackagePart pp, InputStream imageinputstream, String filename) {
        // Names the image image{id} plus the filename's extension. When filename has no dot, it
        // falls back to .png and image/jpeg. Example: id 5 and /word/media/image2.gif give target
        // media/image5.gif, part /word/media/image5.gif and type image/gif.
        String extraExtion = ".png";
        String defaultContentType = "image/jpeg";
        if (StringUtils.isNotBlank(filename)
                && filename.lastIndexOf(".") >= 0) {
            extraExtion = filename.substring(filename.lastIndexOf("."));
            defaultContentType = getImageContentType(filename);
        }
        String imagename = "image" + id + extraExtion;
        String targetStr = "/word/media/" + imagename;
        URI uri = null;
        URI targetUri = null;

        try {

            targetUri = new URI("media/" + imagename);
            // The relationship target is relative to pp while the part name is absolute under
            // /word/media/, so the two meet when pp sits in /word/.
            pp.addRelationship(targetUri, TargetMode.INTERNAL, schemaType, key);
            uri = new URI(targetStr);

            PackagePart packagepart = opcpackeup.createPart(
                    PackagingURIHelper.createPartName(uri),
                    defaultContentType);
            // A null stream still leaves an empty part together with its relationship.
            if (imageinputstream != null) {
                copyStream(imageinputstream, packagepart.getOutputStream());
            }

        } catch (Exception ex) {
            // Failures are logged and not rethrown; a relationship added before the failure stays
            // on pp.
            LoggingService.Error(ex);
        }
    }


    private String getImageContentType(String filename) {
        String defaultContentType = "image/jpeg";

        int extensionIndex = filename.lastIndexOf(".");
        // No dot, a dot at index 0 or a dot as the last character all give image/jpeg.
        if (extensionIndex <= 0 || extensionIndex == filename.length() - 1) {
            return defaultContentType;
        }

        // Interning lets == compare with the literals below. For example, photo.PNG gives png and
        // image/png, while photo.jpg falls through to image/jpg.
        String extension = filename.substring(extensionIndex + 1).toLowerCase().intern();
        String contentType;
        if (extension == "png") {
            contentType = "image/png";
        } else if (extension == "gif") {
            contentType = "image/gif";
        } else if (extension == "pict") {
            contentType = "image/pict";
        } else if (extension == "tiff") {
            contentType = "image/tiff";
        } else {
            contentType = "image/" + extension;
        }
        return contentType;
    }

    private int maxImageIndex(Collection<PackageRelationship> c) {

        // Returns the highest image number among the relationship targets, and 0 for an empty
        // collection. media/image12.png reduces to 12, which is parsed with Int32.parse(a, 0).
        int max = 0;
        for (PackageRelationship item : c) {
            Pattern r = Pattern.compile("[^\\d.\\d]");
            Matcher m = r.matcher(item.getTargetURI().toString());
            String a = m.replaceAll("").replace(".", "");
            int widthStr = Int32.parse(a, 0);
            if (widthStr > max) {
                max = widthStr;
            }
        }

        return max;

    }

    // 只比较字节长度
    private boolean isSameSize(byte[] targetbytes, byte[] sourcebytes) {
        boolean issame = false;
        // Equal lengths alone make AddNewImage and CopyImages reuse the target's image.
        if (targetbytes.length == sourcebytes.length) {
            issame = true;
        }

        return issame;
    }

    // endregion

    // region 获得主体图片所在package、map(取图、比较对象)
    public final Map<PackageRelationship, PackagePart> GetImageParts(
            OPCPackage opcpackeup, PackagePart docpart) {

        PackagePart pp = null;
        HashMap<PackageRelationship, PackagePart> map = new HashMap<PackageRelationship, PackagePart>();
        try {
            // Maps each internal image relationship of docpart to the part it resolves to and
            // skips external images. A target with no part is stored with a null value.
            for (PackageRelationship pr : docpart
                    .getRelationshipsByType(schemaType)) {

                if (pr.getTargetMode() == TargetMode.INTERNAL) {
                    URI partUri = PackagingURIHelper.resolvePartUri(
                            pr.getSourceURI(), pr.getTargetURI());
                    pp = opcpackeup.getPart(PackagingURIHelper
                            .createPartName(partUri));
                    {
                        map.put(pr, pp);
                    }
                }

            }
        } catch (InvalidFormatException e) {
            // When the relationships cannot be read, the exception is printed and whatever was
            // collected so far is returned.
            e.printStackTrace();
        }

        return map;
    }

    public final Map<PackageRelationship, PackagePart> GetImageParts(
            OPCPackage opcpackeup, PackagePart docpart,
            Map<PackageRelationship, String> sourceFilePath) {

        PackagePart pp = null;
        HashMap<PackageRelationship, PackagePart> map = new HashMap<PackageRelationship, PackagePart>();
        try {
            // Unlike the two-argument form, parts that cannot be found are left out, and every
            // external image target is added to sourceFilePath as its URI string.
            for (PackageRelationship pr : docpart
                    .getRelationshipsByType(schemaType)) {

                if (pr.getTargetMode() == TargetMode.INTERNAL) {
                    URI partUri = PackagingURIHelper.resolvePartUri(
                            pr.getSourceURI(), pr.getTargetURI());
                    pp = opcpackeup.getPart(PackagingURIHelper
                            .createPartName(partUri));
                    if (pp != null) {
                        map.put(pr, pp);
                    }
                } else {
                    sourceFilePath.put(pr, pr.getTargetURI().toString());
                }

            }
        } catch (InvalidFormatException e) {
            e.printStackTrace();
        }

        return map;
    }

    public final HashMap<PackageRelationship, PackagePart> GetLinkParts(
            OPCPackage opcpackeup, PackagePart docpart,
            Map<PackageRelationship, String> sourceFilePath) {

        // The returned map is never filled. Results come through sourceFilePath, which receives
        // every external hyperlink's target string, while internal hyperlinks are only logged.
        HashMap<PackageRelationship, PackagePart> map = new HashMap<PackageRelationship, PackagePart>();
        try {
            for (PackageRelationship pr : docpart
                    .getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink")) {

                if (pr.getTargetMode() == TargetMode.INTERNAL) {

                    LoggingService.Error(String.format("OpenXmlPictureBuilder.GetLinkParts 内部超链接未做处理：id:%1$s,target:%2$s", pr.getId(), pr.getTargetURI()));
                } else {
                    sourceFilePath.put(pr, pr.getTargetURI().toString());
                }

            }
        } catch (InvalidFormatException e) {
            e.printStackTrace();
        }

        return map;
    }

    // endregion

    // region
    // 1，如果源文档中样式的styleid或outline在目标文档中没有，则找目标文档中outline相等的样式，
    // 并把引用更新为其在目标文档中的styleid；
    // 2，如果没有，则复制生成一个新的样式
    public final void AddNewHeadStyle(WordDocument targetDoc,
                                      WordDocument oneDoc) throws DataModelException {

        // Both documents need a styles part whose root is a WdStyles; otherwise nothing changes.
        if (targetDoc.getStylesDocument() == null
                || oneDoc.getStylesDocument() == null) {
            return;
        }

        WdStyles styl = (WdStyles) (oneDoc.getStylesDocument()
                .getDocumentElement() instanceof WdStyles ? oneDoc
                .getStylesDocument().getDocumentElement() : null);

        WdStyles deststyl = (WdStyles) (targetDoc.getStylesDocument()
                .getDocumentElement() instanceof WdStyles ? targetDoc
                .getStylesDocument().getDocumentElement() : null);

        if (styl == null) {
            return;
        }

        if (deststyl == null) {
            return;
        }

        HashMap<String, String> styldic = new HashMap<String, String>();
        // A source style whose id exists in the target at the same outline level is left alone.
        // Otherwise it is mapped to a target style with the same outline level, or copied when no
        // target style has that level.
        for (String styid : styl._styles.keySet()) {

            WdStyle item = styl._styles.get(styid);
            int val = item.getOutlineLvl();

            WdStyle desitem = null;
            if (deststyl._styles.containsKey(styid)) {
                desitem = deststyl._styles.get(styid);
                int resultval = desitem.getOutlineLvl();
                // Example: a source style with outline level 1 whose id also names a level 1 style
                // in the target needs no mapping.
                if (resultval == val) {
                    continue;
                }
            }
            boolean isreplace = false;
            // Every target style with the same level sets isreplace, but containsKey keeps only
            // the first one found as the replacement id.
            for (String tmpid : deststyl._styles.keySet()) {
                int tmp = deststyl._styles.get(tmpid).getOutlineLvl();
                if (tmp == val) {
                    isreplace = true;
                    if (!styldic.containsKey(styid)) {
                        styldic.put(styid, tmpid);
                    }
                }
            }
            if (!isreplace) {
                // copyStyle runs only when no target style shares the level. It may also copy
                // parent styles, and it records each new id in styldic.
                copyStyle(item, styl, deststyl, styldic);
            }
        }

        // References are rewritten in the source document through pPr/pStyle, so its paragraphs
        // point at the mapped or copied ids.
        replaceStyleReferences(oneDoc, styldic, paragraphStylePath);
    }

    /**
     * Path from an element to the pStyle child that holds a paragraph's style id in its val
     * attribute.
     */
    private final static String[] paragraphStylePath = new String[] { "pPr",
            "pStyle" };

    // region 表格样式

    public final void AddNewTableStyle(WordDocument targetDoc,
                                       WordDocument oneDoc) {

        if (targetDoc.getStylesDocument() == null
                || oneDoc.getStylesDocument() == null) {
            return;
        }

        WdStyles styl = (WdStyles) (oneDoc.getStylesDocument()
                .getDocumentElement() instanceof WdStyles ? oneDoc
                .getStylesDocument().getDocumentElement() : null);
        WdStyles deststyl = (WdStyles) (targetDoc.getStylesDocument()
                .getDocumentElement() instanceof WdStyles ? targetDoc
                .getStylesDocument().getDocumentElement() : null);
        if (styl == null) {
            return;
        }
        if (deststyl == null) {
            return;
        }
        HashMap<String, String> styldic = new HashMap<String, String>();
        for (String styid : styl._styles.keySet()) {

            WdStyle item = styl._styles.get(styid);
            if (item.getStyleType() != StyleType.Table) {
                continue;
            }
        }

        replaceStyleReferences(oneDoc, styldic, tableStylePath);
    }

    /**
     * Path from an element to the tblStyle child that holds a table's style id in its val
     * attribute.
     */
    private final static String[] tableStylePath = new String[] { "tblPr",
            "tblStyle" };

    private <T extends XdmElement> void replaceStyleReferences(
            WordDocument oneDoc, Map<String, String> styldic, String[] attrpaths) {
        // An empty map means nothing to rename, so the scan is skipped.
        if (oneDoc != null && !styldic.isEmpty()) {
            // Only the nodes returned by oneDoc.getChildren() are checked, taken as a snapshot
            // array. For each element, the path leads to the child whose val is looked up.
            for (Node styl : Arrays.asList(oneDoc.getChildren().toArray())) {
                XdmElement sty = null;
                if (styl instanceof XdmElement) {
                    sty = XdmHelper.Element(
                            (XdmElement) styl, attrpaths);
                }

                if (sty != null) {

                    String styleid = sty.getAttributeValue(WordDocument.val);

                    // Ids not in the map stay as they are.
                    if (styldic.containsKey(styleid)) {

                        sty.setAttribute(WordDocument.val,
                                styldic.get(styleid));
                    }
                }
            }
        }
    }

    /**
     * 把源文档中的word样式添加到目标文档中
     *
     */
    private void copyStyle(WdStyle item, WdStyles styl,
                           WdStyles deststyl, Map<String, String> stydic) throws DataModelException {
        if (item == null) {
            return;
        }
        WdStyle oldstyle = item;
        WdStyle newStyle;

        String oldId = oldstyle.getStyleId();
        // An id already in the map was copied or mapped earlier, which also stops a shared parent
        // from being copied twice.
        if (stydic.containsKey(oldId)) {
            return;
        }

        // A fresh id such as g3 is chosen against the target's style ids. When none can be
        // generated, the copy is skipped with a warning.
        String newstyleId = generateStyleName(deststyl._styles.values());
        if (StringUtils.isEmpty(newstyleId)) {
            LoggingService.warn(String.format("get newStyleName failed. styleId:%1$s", oldId));
            return;
        }

        // A deep import produces a node owned by the target styles document; it must come back as
        // a WdStyle, or the method throws.
        XdmNode node = deststyl.getOwnerDocument()
                .importNode(oldstyle, true);
        newStyle = node instanceof WdStyle ? (WdStyle) node : null;
        if (newStyle == null) {
            throw new IllegalArgumentException("newStyleElement");
        }
        // region basedOn 基于某种标准样式
        XdmElement base = XdmHelper.element(newStyle, "basedOn");
        if (base != null) {
            String oldparentId = base.getAttributeValue(WordDocument.val);
            // 源文档中存在父样式时先复制父样式，否则去掉basedOn
            if (styl._styles.containsKey(oldparentId)) {
                copyStyle(styl._styles.get(oldparentId), styl,
                        deststyl, stydic);
            } else {
                newStyle.removeChild(base);
            }
        }
        // endregion

        // region next 表示某个段落设置文本使用本样式，其下一个段落则使用指定的另一种新样式
        XdmElement temp = XdmHelper.element(newStyle, "next");
        if (temp != null) {
            boolean isunnormal = false;
            String oldparentId;
            // next is kept only when it names the same style as basedOn. When basedOn is absent or
            // names a different style, next is removed.
            if (base != null
                    && (oldparentId = base.getAttributeValue(WordDocument.val))
                    .equals(temp.getAttributeValue(WordDocument.val))) {
                isunnormal = true;
            }

            if (!isunnormal) {
                newStyle.removeChild(temp);
            }
        }
        // endregion

        // region link 关联的样式
        temp = XdmHelper.element(newStyle, "link");
        if (temp != null) {
            // Any link to a paired style is removed from the copy.
            newStyle.removeChild(temp);
        }
        // endregion

        // region 更改样式名和样式表中的name
        XdmElement nameele = XdmHelper.element(newStyle, "name");
        // The new id is written to both the name val and the styleId attribute, but only when the
        // copy has a name element.
        if (nameele != null) {

            nameele.setAttribute(WordDocument.val, newstyleId);

            newStyle.setAttribute(WordDocument.styleId, newstyleId);

            // region 更改样式表中latentStyles lsdException 的name
            XdmElement latent = XdmHelper.element(styl, "latentStyles");
            if (latent != null) {
                XdmElement latentelem = null;
                List<XdmElement> lsdexceptionList = XdmHelper
                        .GetTypedChildren(latent, "lsdException");
                if (lsdexceptionList != null && lsdexceptionList.size() > 0) {
                    // Finds, in the source latentStyles, the last lsdException whose name equals
                    // the old id.
                    for (XdmElement le : lsdexceptionList) {
                        if (oldId.equals(le
                                .getAttributeValue(WordDocument.name))) {
                            latentelem = le;
                        }
                    }
                }

                if (latentelem != null) {
                    // The source entry is renamed in place, and a deep copy is appended to the
                    // target's latentStyles if the target has one.
                    latentelem.setAttribute(WordDocument.name, newstyleId);
                    XdmElement rootstyle = XdmHelper.element(
                            deststyl, "latentStyles");
                    if (rootstyle != null) {
                        rootstyle.appendChild(deststyl
                                .getOwnerDocument().importNode(latentelem,
                                        true));
                    }
                }
            }
            // endregion
        }
        // endregion

        deststyl._styles.put(newstyleId, newStyle instanceof WdStyle ? newStyle
                : null);
        // The copy is registered in the target map, appended to the target styles element, and
        // recorded as old id to new id, so later lookups and replaceStyleReferences see it.
        deststyl.appendChild(newStyle);
        stydic.put(oldId, newstyleId);
    }

    private String generateStyleName(Collection<WdStyle> styles) {

        String result = "";
        List<WdStyle> templist = new ArrayList<WdStyle>();
        // Only a List of styles is used. Any other collection, null or an empty list returns the
        // empty string, which copyStyle treats as failure.
        if (styles != null && styles instanceof List) {
            templist = (List<WdStyle>) styles;
        }

        if (styles == null || templist.size() < 1) {
            return result;
        }


        // Tries g1, g2 and so on until one is not a used id; with g1 and g2 taken, the result is
        // g3.
        int index = 1;
        String prev = "g";
        String created = String.format("%1$s%2$s", prev, index);
        List<String> usedIds = new ArrayList<String>();
        for (WdStyle style : templist) {
            usedIds.add(style.getStyleId());
        }
        while (usedIds.contains(created)) {
            index += 1;
            created = String.format("%1$s%2$s", prev, index);
        }

        return created;
    }

    // endregion
}
