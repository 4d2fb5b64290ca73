/*
 * Stores report entries directly in a ZipStream created along with the storage, so entries are
 * held in zip form from the start. Before every put, remove and get, a name is made relative by
 * stripping the domain URI prefix.
 */
package org.dalvibex.word.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import system.io.compression.ZipStream;

/**
 * 报表存储
 */
class ZipStorage extends XbrlStorage
{
    private ZipStream zip;

    public ZipStorage(String domainURI)
    {
        super(domainURI);
        zip = new ZipStream();
    }

    @Override
    public void save(OutputStream output) throws IOException
    {
        // Writes the whole archive as one byte array and does not close the stream, so entries can
        // still be added afterward.
        byte[] buffer = zip.toByteArray();
        output.write(buffer);
    }

    @Override
    public void saveZip(OutputStream output) throws IOException
    {
        // Same output as save.
        byte[] buffer = zip.toByteArray();
        output.write(buffer);
    }

    @Override
    public void putEntry(String entryName, byte[] entryContent) throws IOException
    {
        if (entryName.startsWith(this.getDomainURI()))
            entryName = entryName.substring(this.getDomainURI().length());
        zip.putEntry(entryName, entryContent);
    }

    @Override
    public void removeEntry(String entryName) throws IOException
    {
        if (entryName.startsWith(this.getDomainURI()))
            entryName = entryName.substring(this.getDomainURI().length());
        zip.removeEntry(entryName);
    }

    public InputStream getEntry(String entryName) throws IOException
    {
        if (entryName.startsWith(this.getDomainURI()))
            entryName = entryName.substring(this.getDomainURI().length());
        return zip.getEntry(entryName);
    }

    @Override
    public List<String> getEntryNames()
    {
        // Returns a copy of the entry names.
        return new ArrayList<String>(zip.getEntries());
    }
}
