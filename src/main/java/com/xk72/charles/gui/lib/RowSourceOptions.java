package com.xk72.charles.gui.lib;

import java.awt.Component;

/**
 * Where an EditableTablePanel gets the rows it adds (e.g. asking the user first).
 */
public interface RowSourceOptions<T> {
    /** The row to add, or null to add nothing. */
    T newRow(Component parent, EditableRowModel<T> model);
}
