/*
 * Carries the DocumentMapping during writing; WriteMe forwards an item to that mapping's writeMe.
 */
package org.dalvibex.word.template.mapping;

public	class WriteContext {
		private DocumentMapping mapping;

		public DocumentMapping getDocumentMapping()	{
			return mapping;
		}

		public WriteContext(DocumentMapping mapping) {
			this.mapping = mapping;
		}
		
		public void WriteMe(IMapInfo mi)	{
			mapping.writeMe(mi);
		}
	}
