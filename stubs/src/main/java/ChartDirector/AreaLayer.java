/* Stand-in for the outside library ChartDirector (not served by any registry): only the members this project calls. */
package ChartDirector;

/**
 * A layer of filled areas.
 */
public class AreaLayer extends Layer {
}
