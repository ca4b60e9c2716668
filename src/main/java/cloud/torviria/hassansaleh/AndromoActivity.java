package cloud.torviria.hassansaleh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the subclass's content view, puts its toolbar up as the
 * action bar, and takes a detail screen Up to its parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent, named in its parent class list, is a screen of this app. */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            return parentClass((AndromoActivity) activity) != null;
        }
    }

    static Class<?> parentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                Class<?> parent = Class.forName(activity.getPackageName() + "." + names[i]);
                if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // Not a screen of this app; try the next name.
            }
        }
        return null;
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's own layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isDetailActivity()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        setTitle(titleId);
    }

    /** Called once the toolbar's colours are known: its background and the text on it. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** A screen's menu, after the subclass inflated its own items with inflater. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) || showMenu;
    }

    /** Ads are a stand-in here (see ActivityCleaner): no ad ever finishes loading late. */
    public void onDelayedAdLoad() {
    }

    /** Up goes to the parent screen when it is reachable, and otherwise closes this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                Intent intent = new Intent(this, parentClass(this));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
