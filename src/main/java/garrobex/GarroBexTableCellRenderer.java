package garrobex;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Special table cell custom rendering. */
public class GarroBexTableCellRenderer extends DefaultTableCellRenderer
{
	public Color oddRowColor;
	public static Color oddDefaultRowColor = Color.decode("#EEEEEE");

	public GarroBexTableCellRenderer()
	{
		oddRowColor = oddDefaultRowColor;
	}

	public GarroBexTableCellRenderer(Color oddRowColorInit)
	{
		oddRowColor = oddRowColorInit;
	}

	@Override
	public Component getTableCellRendererComponent(
		JTable table,
		Object value,
		boolean isSelected,
		boolean hasFocus,
		int row,
		int column)
	{
		// Always call first the super version so that all local variables are set up.
		GarroBexTableCellRendererData data = (GarroBexTableCellRendererData) value;
		// The value must be a GarroBexTableCellRendererData; any other value fails the cast, and
		// null fails on data.value. The super call sets the text and default colors, which the
		// lines below then override.
		Component c = super.getTableCellRendererComponent(table, data.value, isSelected, hasFocus, row, column);

		// Now this rendering extensions could be used...

		if (data.foregroundColor != null)
			setForeground(data.foregroundColor);
		else
			setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());

		// Selection takes priority over a per-cell background. Otherwise odd rows (1, 3, ...) get
		// oddRowColor when it is set.
		if (isSelected)
			setBackground(table.getSelectionBackground());
		else if (data.backgroundColor != null)
			setBackground(data.backgroundColor);
		else
		if (oddRowColor != null)
			setBackground(row % 2 == 0 ? table.getBackground() : oddRowColor);
		else
			setBackground(table.getBackground());

		// Reset data supplies LEFT alignment, so cells with no alignment set are left-aligned.
		setHorizontalAlignment(data.horizontalAlignment);

		return c;

	} // getTableCellRendererComponent()

} // GarroBexTableCellRenderer
