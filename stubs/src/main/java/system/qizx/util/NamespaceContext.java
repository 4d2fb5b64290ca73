/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Prefix to namespace mappings, the latest mapping of a prefix winning. */
public class NamespaceContext implements javax.xml.namespace.NamespaceContext
{
	private final List<String[]> mappings = new ArrayList<>();

	public NamespaceContext()
	{
	}

	/** Binds prefix (empty for the default namespace) to the namespace URI. */
	public void addMapping(String prefix, String namespaceURI)
	{
		mappings.add(new String[] { prefix == null ? "" : prefix, namespaceURI == null ? "" : namespaceURI });
	}

	/** Number of mappings. */
	public int size()
	{
		return mappings.size();
	}

	/** The prefix of the mapping at this index, in the order mapped. */
	public String getPrefix(int index)
	{
		return mappings.get(index)[0];
	}

	/** The namespace of the mapping at this index, in the order mapped. */
	public String getNamespaceURI(int index)
	{
		return mappings.get(index)[1];
	}

	/** The namespace bound to the prefix, or null. */
	@Override
	public String getNamespaceURI(String prefix)
	{
		String p = prefix == null ? "" : prefix;
		for (int i = mappings.size() - 1; i >= 0; i--)
		{
			if (mappings.get(i)[0].equals(p))
				return mappings.get(i)[1];
		}
		return null;
	}

	/** A prefix bound to the namespace, or null. */
	@Override
	public String getPrefix(String namespaceURI)
	{
		for (int i = mappings.size() - 1; i >= 0; i--)
		{
			String[] m = mappings.get(i);
			if (m[1].equals(namespaceURI) && namespaceURI.equals(getNamespaceURI(m[0])))
				return m[0];
		}
		return null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI)
	{
		String p = getPrefix(namespaceURI);
		return p == null ? Collections.<String>emptyIterator() : Collections.singletonList(p).iterator();
	}

	/** The prefixes mapped, latest mapping last. */
	public List<String> prefixes()
	{
		List<String> list = new ArrayList<>();
		for (String[] m : mappings)
		{
			list.remove(m[0]);
			list.add(m[0]);
		}
		return list;
	}
}
