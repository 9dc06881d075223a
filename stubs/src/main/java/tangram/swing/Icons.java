package tangram.swing;

import javax.swing.ImageIcon;

/**
 * Stand-in for Icons of the maker's helper library tangram: the icons are blank placeholder images
 * among the stand-in's own resources.
 */
public final class Icons
{
	/**
	 * Vráti ikonu podľa mena súboru.
	 */
	public static ImageIcon getIcon(String name)
	{
		return new ImageIcon(Icons.class.getResource(name));
	}
}
