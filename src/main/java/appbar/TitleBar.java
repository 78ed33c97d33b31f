/*
 * Wraps an ActionBar and changes one display option per method, leaving the others as they are, so
 * calls combine in any order.
 */
package appbar;

import androidx.appcompat.app.ActionBar;

/**
 * Switches the parts of an activity's action bar on and off.
 */
public final class TitleBar {
    public final ActionBar actionBar;

    public TitleBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void hideIcon() {
        actionBar.setDisplayShowHomeEnabled(false);
    }

    public void hideUpButton() {
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    public void showTitle() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    public void hideCustomView() {
        actionBar.setDisplayShowCustomEnabled(false);
    }
}
