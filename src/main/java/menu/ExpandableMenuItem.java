package menu;

/**
 * A menu item whose action view can be expanded in a toolbar.
 */
public interface ExpandableMenuItem {
    /** Collapses the action view; returns true when it was expanded. */
    boolean collapseActionView();
}
