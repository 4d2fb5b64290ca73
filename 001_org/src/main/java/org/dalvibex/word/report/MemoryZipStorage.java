/*
 * Keeps archive entries in memory as byte arrays keyed by name and writes them out as a zip only
 * when saved. Every name passed in is first made relative by stripping the domain URI prefix, so
 * full and relative names address the same entry. putEntry replaces an existing entry of that
 * name. getEntry also tries the URI-decoded name before giving up.
 */
package org.dalvibex.word.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import system.io.FastByteArrayInputStream;
import system.io.compression.ZipStream;
import system.web.HttpUtility;

/**
 * 基于内存的zip存储
 *
 */
class MemoryZipStorage extends XbrlStorage
{
    /**
     * Keys are names relative to the domain URI; values are held as given.
     */
    private Map<String, byte[]> entries = new HashMap<String, byte[]>();

    public MemoryZipStorage(String domainURI)
    {
        super(domainURI);
    }

    @Override
    public void putEntry(String entryName, byte[] entryContent)
    {
        // For example, with domain "D/" the name "D/x.xml" is stored as "x.xml".
        if (entryName.startsWith(this.getDomainURI()))
            entryName = entryName.substring(this.getDomainURI().length());

        this.entries.put(entryName, entryContent);
    }

    @Override
    public void removeEntry(String entryName)
    {
        if (entryName.startsWith(this.getDomainURI()))
            entryName = entryName.substring(this.getDomainURI().length());
        this.entries.remove(entryName);
    }

    @Override
    public void save(OutputStream output) throws IOException
    {
        this.saveZip(output);
    }

    @Override
    public void saveZip(OutputStream output) throws IOException
    {
        ZipStream zip = new ZipStream();
        try
        {
            // Entry names are written in GBK. The whole archive is built in memory before a single
            // write to output.
            zip.setEncoding("GBK");
            for (Map.Entry<String, byte[]> entry : entries.entrySet())
            {
                zip.putEntry(entry.getKey(), entry.getValue());
            }
            output.write(zip.toByteArray());
        }
        finally
        {
            // The ZipStream is closed even when writing to output fails.
            zip.close();
        }
    }

    public InputStream getEntry(String entryName)
    {
        if (entryName.startsWith(this.getDomainURI()))
            entryName = entryName.substring(this.getDomainURI().length());
        byte[] bs = entries.get(entryName);
        // A name that contains % and misses is retried once after URI decoding, so an escaped name
        // still finds an entry stored unescaped.
        if (bs == null && entryName.contains("%"))
        {
            // 校验是否进行过网址转义
            String temp = HttpUtility.decodeURI(entryName);
            bs = entries.get(temp);
        }
        // Returns null when neither form of the name is present.
        return bs != null ? new FastByteArrayInputStream(bs) : null;
    }

    @Override
    public List<String> getEntryNames()
    {
        // Returns a copy, so callers may change the list without touching the store.
        return new ArrayList<String>(this.entries.keySet());
    }
}
