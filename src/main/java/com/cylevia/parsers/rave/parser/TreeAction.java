package com.cylevia.parsers.rave.parser;

/**
 * Visitor callbacks for walking a tree of RaveObjects. Every hook is a no-op by default, so
 * subclasses override only the ones they need.
 */
public abstract class TreeAction {
    public void invoke(final int level, final RaveObject parent, final RaveObject self) {
        // Do nothing
    }

    /**
     * Called for a leaf object; does nothing by default.
     * @param level Tree level
     * @param leaf The leaf object
     */
    public void leaf(final int level, final RaveObject leaf) {
        // Do nothing
    }

    public boolean doDereference(final RaveObject self) {
        return false;
    }

    /**
     * Returning true asks the walker to stop; the default never stops.
     */
    public boolean stop(final int level, final RaveObject parent, final RaveObject self) {
        return false;
    }
}
