package ui;

import data.BufferTable;

/**
 * Adds nothing to BufferTable. The emoji metadata table is cast to this type.
 */
public final class ViewBase extends BufferTable {
}
