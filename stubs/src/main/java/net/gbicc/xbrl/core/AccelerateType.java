/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

/**
 * Parts of taxonomy loading and processing a caller may skip to go faster.
 */
public enum AccelerateType {
	NoPresentationLinkLoading, NoReferenceLinkeLoading, MiniAttributeNodes, NoPresentationLinkProcess,
	NoReferenceLinkProcess, NoGenericLinkChildValidate, CopyRelationshipSet, NoRelationshipSetPostProcess
}
