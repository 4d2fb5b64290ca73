/*
 * Builds a fresh XBRL instance from a source instance. The new document has the source's URI and
 * name table, the same DTS and a copy of the source's schemaRef. The builder then works on this
 * new instance, while sourceInstance keeps the source.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlInstance;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;

class SchemaRefInstanceBuilder extends XbrlInstanceBuilder
{
    XbrlInstance sourceInstance;

    SchemaRefInstanceBuilder(WordReport report, XbrlInstance source)
    {
        super(report, source);
        this.dirty = true;
        this.sourceInstance = source;
        XbrlDocument doc = new XbrlDocument(source.getDocumentURI(), source.getOwnerDocument().getNameTable());
        XbrlInstance instance = doc.createXbrlInstance();
        doc.appendChild(instance);
        // The DTS object is shared with the source, not loaded again.
        instance.setOwnerDTS(source.getOwnerDTS());

        // Without a schemaRef the new instance has none. An import failure stops
        // construction with an unchecked exception.
        XdmElement sr = source.element(QNameConstants.schemaRef);
        if (sr != null)
        {
            try
            {
                instance.appendChild(doc.importNode(sr, true));
            }
            catch (DataModelException e)
            {
                throw new IllegalStateException("Cannot import schemaRef into the new instance", e);
            }
        }

        // Both the setter and the instance field point at the new instance, not at the source.
        setXbrlInstance(instance);
        this.instance = instance;
    }
}
