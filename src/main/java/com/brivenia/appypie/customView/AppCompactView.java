/*
 * Gives native screens a setLayoutView shortcut and sends the action bar's home button to one
 * hook, setIcon1OnClick, which closes the screen unless a subclass overrides it.
 */
package com.brivenia.appypie.customView;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/** Base of the app's native screens: the layout below an action bar whose home button calls setIcon1OnClick. */
public class AppCompactView extends AppCompatActivity {

    public void setLayoutView(int layoutId) {
        setContentView(layoutId);
    }

    public void setIcon1OnClick() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the event, so the superclass never handles home as well.
        if (item.getItemId() == android.R.id.home) {
            setIcon1OnClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
