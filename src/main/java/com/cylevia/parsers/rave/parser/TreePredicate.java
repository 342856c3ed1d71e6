/*
 * Records the last object for which match returns true. With stopOnFirstMatch set, it keeps the
 * first match instead, skips later objects and returns true from stop once a match is held.
 */
package com.cylevia.parsers.rave.parser;

public abstract class TreePredicate extends TreeAction {
    private boolean stop = false;
    private RaveObject match = null;

    public TreePredicate(final boolean stopOnFirstMatch) {
        stop = stopOnFirstMatch;
    }

    @Override
    public void invoke(final int level, final RaveObject parent, final RaveObject self) {
        // After the first match is held in stop-on-first mode, match is not called again, so the
        // stored object cannot be replaced.
        if (stop && match != null) {
            return;
        }

        if (match(level, parent, self)) {
            match = self;
        }
    }

    @Override
    public boolean stop(final int level, final RaveObject parent, final RaveObject self) {
        if (stop && match != null) {
            return true;
        }

        return false;
    }

    public abstract boolean match(int level, RaveObject parent, RaveObject self);

    public RaveObject getMatch() {
        return match;
    }
}
