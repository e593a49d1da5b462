package cloud.torviria.mahmudalibanna;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. onCreate sets the screen's layout through
 * {@link #setContentView()}, makes R.id.toolbar the action bar when the toolbar is enabled and
 * gives a detail screen whose parent is reachable an up button that returns to that parent.
 * Once the subclass's onCreate has run, {@link #onToolbarSwatchReady(int, int)} gets the colours
 * of the theme's toolbar_theme.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screens are part of the app.
     */
    public static class ParentChecker {

        /**
         * @param style the navigation style the screen uses
         * @return true when one of the screen's parent classes is an activity of the app
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            return getParentComponent(activity) != null;
        }
    }

    /**
     * @return the first parent of the screen that the app declares, or null.
     */
    static ComponentName getParentComponent(AndromoActivity activity) {
        String[] parents = activity.getParentClassNamesArray();
        if (parents != null) {
            for (String parent : parents) {
                ComponentName component = new ComponentName(activity,
                        activity.getPackageName() + "." + parent);
                try {
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // not part of the app, try the next one
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isDetailActivity() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(toolbarTheme != 0 ? ThemeUtils.getToolbarColor(this, toolbarTheme) : -1,
                toolbarTheme != 0 ? ThemeUtils.getThemeColor(this, toolbarTheme, R.attr.colorAccent) : -1);
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * @param color       the toolbar's colour, or -1 when unknown
     * @param colorAccent the accent colour, or -1 when unknown
     */
    protected void onToolbarSwatchReady(int color, int colorAccent) {
    }

    /**
     * Called when a screen's ads may be loaded late.
     */
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The up button returns to the parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            ComponentName parent = getParentComponent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract boolean isDetailActivity();

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
