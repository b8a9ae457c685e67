package nl.quarara.esp.renderer;

/**
 * Implementations need a public (Configuration, Screen) constructor, since Configuration creates
 * them by reflection.
 */
public interface Renderer
{
	// the screen as the HTML page the browser gets
	String getHTML();
}
