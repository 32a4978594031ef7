/*
 * Switches fragments in one container as the user picks tabs: each tab is registered with its tag,
 * fragment class and arguments, and onTabChanged detaches the fragment of the previous tab and
 * adds or re-attaches the new one in a single transaction. A fragment is instantiated the first
 * time its tab is chosen and is reused from then on, so its state survives switching away. The
 * TabHost's own content views are empty placeholders. Transactions are executed at once, so the
 * chosen tab's views exist as soon as the tab changes.
 */
package com.teltario.utils.tab;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.teltario.tuf_detective_2.R;

import java.util.HashMap;

/**
 * Joins a TabHost to fragments: choosing a tab shows its fragment in the container, in place of
 * the one shown before. Each fragment is made once and re-attached later.
 */
public class TabManager implements TabHost.OnTabChangeListener {
    private final FragmentActivity mActivity;
    private final TabHost mTabHost;
    private final int mContainerId;
    /**
     * Keyed by tab tag, which is the tabId that onTabChanged receives.
     */
    private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
    /**
     * The tab whose fragment is attached at present; null before the first selection.
     */
    private TabInfo mLastTab = null;

    static final class TabInfo {
        private final String tag;
        private final Class<?> clss;
        private final Bundle args;
        /**
         * Null until the tab is first chosen, then kept so the same fragment is re-attached.
         */
        private Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    /**
     * The TabHost shows nothing itself; the fragments fill the container instead.
     */
    static class EmptyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        EmptyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // A bare View, so the TabHost's own content area shows nothing.
            return new View(mContext);
        }
    }

    /**
     * The listener is set here, so any tab added later goes through onTabChanged.
     */
    public TabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
        mActivity = activity;
        mTabHost = tabHost;
        mContainerId = containerId;
        mTabHost.setOnTabChangedListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, int indicatorLayout, String label, Bundle args) {
        // Inflated against the tab widget for its layout parameters but not attached; the layout
        // must contain R.id.tab_label.
        View indicator = LayoutInflater.from(mActivity).inflate(indicatorLayout, mTabHost.getTabWidget(), false);
        ((TextView) indicator.findViewById(R.id.tab_label)).setText(label);
        tabSpec.setIndicator(indicator);
        tabSpec.setContent(new EmptyTabFactory(mActivity));

        // Registered before addTab, which selects the first tab added.
        mTabs.put(tabSpec.getTag(), new TabInfo(tabSpec.getTag(), clss, args));
        // TabHost selects the first tab it receives and calls onTabChanged, which finds the entry
        // already put in mTabs.
        mTabHost.addTab(tabSpec);
    }

    public void setTabStrip(boolean enabled) {
        mTabHost.getTabWidget().setStripEnabled(enabled);
    }

    public void setIsTagWidgetVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden widget also gives up its space.
        mTabHost.getTabWidget().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTabChanged(String tabId) {
        TabInfo newTab = mTabs.get(tabId);
        // Selecting the tab already shown does nothing, which avoids detaching and re-attaching
        // the same fragment.
        if (mLastTab != newTab) {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            if (mLastTab != null && mLastTab.fragment != null) {
                // Detach destroys the fragment's view but keeps the fragment in the manager, so
                // attach can bring it back later.
                ft.detach(mLastTab.fragment);
            }
            // For an unknown tag the previous fragment is still detached and mLastTab becomes
            // null.
            if (newTab != null) {
                if (newTab.fragment == null) {
                    // The fragment is created by class name with the tab's arguments and added
                    // under the tab's tag.
                    newTab.fragment = Fragment.instantiate(mActivity, newTab.clss.getName(), newTab.args);
                    ft.add(mContainerId, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }

            mLastTab = newTab;
            ft.commit();
            // Runs the commit immediately, so the new fragment's views can be found straight after
            // the tab change.
            mActivity.getSupportFragmentManager().executePendingTransactions();
        }
    }
}
