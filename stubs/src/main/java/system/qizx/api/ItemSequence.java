/* Stand-in for the outside library system.qizx (not served by any registry): only the members this project calls. */
package system.qizx.api;

/**
 * A sequence of items with a cursor. The cursor starts before the first item; the Item methods
 * work on the current item.
 */
public interface ItemSequence extends Item
{
	/** Moves to the next item; false at the end. */
	boolean moveToNextItem() throws EvaluationException;

	/** The current item, or null before the first and after the last. */
	Item getCurrentItem();

	/** Puts the cursor before the item at the given position (0 rewinds). */
	void moveTo(long position) throws EvaluationException;
}
