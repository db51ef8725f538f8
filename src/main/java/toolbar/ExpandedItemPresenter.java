/*
 * A single mutable field; collapseActionView on expandedItem reports whether collapsing did
 * anything.
 */
package toolbar;

import menu.ExpandableMenuItem;

/**
 * Presents the menu item currently expanded in a toolbar; expandedItem is null while none is.
 */
public final class ExpandedItemPresenter {
    public ExpandableMenuItem expandedItem;
}
