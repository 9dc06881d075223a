package garrobex;

import java.awt.Color;

import javax.swing.SwingConstants;

/** Auxiliary class that should be returned from
AbstractTableModel.getValueAt(), this one is the expected class from
GarroBexTableCellRenderer. */
public class GarroBexTableCellRendererData
{
	public Object value;
	public Color backgroundColor;
	public Color foregroundColor;
	public int horizontalAlignment = SwingConstants.LEFT;

	/**
	 * Restores the defaults: no value, no colors, and left alignment.
	 */
	public void reset()
	{
		value = null;
		backgroundColor = null;
		foregroundColor = null;
		horizontalAlignment = SwingConstants.LEFT;
	}

} // GarroBexTableCellRendererData
