package com.quaririo.kicauburungmasteran;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the {@link #setContentView()} hook, sets
 * up its toolbar and navigates Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached, that is whether one of the classes named by
     * {@link AndromoActivity#getParentClassNamesArray()} is an activity of this app.
     */
    public static class NavigationChecker {

        public boolean isReachable(AndromoActivity activity, String theme) {
            return activity.findParentClassName() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Tells the screen, once it has made its views, the colours of its toolbar. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            TypedArray colors = obtainStyledAttributes(new int[] {
                    android.support.v7.appcompat.R.attr.colorPrimary,
                    android.R.attr.textColorPrimaryInverse});
            onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
            colors.recycle();
        }
    }

    /** Called with the toolbar's background and title colours; -1 where there is none. */
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
    }

    /** Called once the screen is laid out, when its ad may be loaded. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The screens inflate their own menu, then hand it here. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, findParentClassName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String findParentClassName() {
        for (String className : getParentClassNamesArray()) {
            try {
                getPackageManager().getActivityInfo(
                        new ComponentName(this, className), 0);
                return className;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app: try the next one
            }
        }
        return null;
    }
}
