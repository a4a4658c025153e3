/*
 * Builds a four-tab bar in which each tab hosts its own activity group, and restyles a tab's strip
 * and label whenever the selection changes. loadNormalTabs inflates the indicator views once and
 * keeps them in normalTabs, and setUpTabs attaches them together with their content intents. The
 * tab-change listener calls setSelected, which first restores the previous tab through
 * unselectCurrentTab and then highlights the new one. selectedTabId and selectedTabItem record
 * which tab to reset on the next change. Switching to the second or third tab also sets a static
 * route flag on SkansenMapActivity.
 */
package se.dorletro.skansen.views;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.util.HashMap;

import se.dorletro.skansen.R;
import se.dorletro.skansen.tabs.CalendarGroupActivity;
import se.dorletro.skansen.tabs.InfoGroupActivity;
import se.dorletro.skansen.tabs.MapGroupActivity;
import se.dorletro.skansen.tabs.RouteGroupActivity;

/**
 * 
 * Activity tab menu
 * 
 */
public class MainTabActivity extends TabActivity {

	/**
	 * Tab ids, used both as TabSpec tags and as keys for normalTabs and the styling branches.
	 */
	private static final String tab1Id = "t1";
	private static final String tab2Id = "t2";
	private static final String tab3Id = "t3";
	private static final String tab4Id = "t4";
	
	/**
	 * Indicator views keyed by tab id, filled by loadNormalTabs before any TabSpec uses them.
	 */
	private HashMap<String, RelativeLayout> normalTabs;
	private String selectedTabId;
	private RelativeLayout selectedTabItem;

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.ActivityGroup#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_bar);

		// Prevent app to sleep while being used
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Created before setUpTabs because loadNormalTabs writes into it.
		normalTabs = new HashMap<String, RelativeLayout>();

		setUpTabs();
	}

	private void setUpTabs() {

		final TabHost tabHost = getTabHost();

		loadNormalTabs();
		// Seeded with the first tab so that the first change has a previous tab to unstyle.
		selectedTabId = tab1Id;
		selectedTabItem = normalTabs.get(tab1Id);

		TabSpec spec;
		Intent intent;

		intent = new Intent().setClass(this, CalendarGroupActivity.class);
		spec = tabHost.newTabSpec(tab1Id).setIndicator(normalTabs.get(tab1Id))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, MapGroupActivity.class);
		spec = tabHost.newTabSpec(tab2Id).setIndicator(normalTabs.get(tab2Id))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, RouteGroupActivity.class);
		spec = tabHost.newTabSpec(tab3Id).setIndicator(normalTabs.get(tab3Id))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, InfoGroupActivity.class);
		spec = tabHost.newTabSpec(tab4Id).setIndicator(normalTabs.get(tab4Id))
				.setContent(intent);
		tabHost.addTab(spec);

		// Set before setCurrentTab below, so the switch from tab index 0 to 1 runs this listener
		// and highlights the second tab.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {

				RelativeLayout tItem = (RelativeLayout) getTabHost()
						.getCurrentTabView();

				setSelected(tItem, tabId);

				// Only the second and third tabs change the route flag; the first and fourth leave
				// it at its last value.
				if (tab2Id.equals(tabId)) {
					SkansenMapActivity.isRouteActive = false;
				} else if (tab3Id.equals(tabId)) {
					SkansenMapActivity.isRouteActive = true;

				}

				Log.i(MainTabActivity.this.toString(), "Selected tab: " + tabId);
			}
		});
		// Index 1 is the second tab, so the app opens on the map group.
		tabHost.setCurrentTab(1);

	}

	/**
	 * Set selected tab
	 * 
	 * @param tabItem
	 * @param tabName
	 */
	private void setSelected(RelativeLayout tabItem, String tabName) {

		// Must run before the fields are overwritten at the end, because unselectCurrentTab reads
		// selectedTabItem.
		unselectCurrentTab(selectedTabId);

		TextView header = null;

		if (tabName.equals(tab2Id)) {
			header = (TextView) tabItem.findViewById(R.id.txtTab2);
			ImageView bgr = (ImageView) tabItem.findViewById(R.id.strip_tab2);
			bgr.setImageDrawable(getResources().getDrawable(
					R.drawable.strip_tab_active));
		} else if (tabName.equals(tab3Id)) {
			header = (TextView) tabItem.findViewById(R.id.txtTab3);
			ImageView bgr = (ImageView) tabItem.findViewById(R.id.strip_tab3);
			bgr.setImageDrawable(getResources().getDrawable(
					R.drawable.strip_tab_active));
		} else if (tabName.equals(tab1Id)) {
			header = (TextView) tabItem.findViewById(R.id.txtTab1);
			ImageView bgr = (ImageView) tabItem.findViewById(R.id.strip_tab1);
			bgr.setImageDrawable(getResources().getDrawable(
					R.drawable.strip_tab_active));
		} else if (tabName.equals(tab4Id)) {
			header = (TextView) tabItem.findViewById(R.id.txtTab4);
			ImageView bgr = (ImageView) tabItem.findViewById(R.id.strip_tab4);
			bgr.setImageDrawable(getResources().getDrawable(
					R.drawable.strip_tab_active));
		}

		// An id that matches no branch leaves the view unstyled but is still recorded as selected.
		if (header != null) {
			header.setTextColor(getResources().getColor(R.color.cell_header_txt));
		}

		selectedTabItem = tabItem;
		selectedTabId = tabName;
	}

	/**
	 * Unselect active tab
	 * 
	 * @param tabName
	 */
	private void unselectCurrentTab(String tabName) {

		TextView header = null;

		// Looks views up in the stored selectedTabItem instead of a passed view, so tabName has to
		// describe that same tab.
		if (tabName.equals(tab2Id)) {
			header = (TextView) selectedTabItem.findViewById(R.id.txtTab2);
			ImageView bgr = (ImageView) selectedTabItem
					.findViewById(R.id.strip_tab2);
			bgr.setImageDrawable(getResources().getDrawable(
					R.drawable.strip_tab_normal));
		} else if (tabName.equals(tab3Id)) {
			header = (TextView) selectedTabItem.findViewById(R.id.txtTab3);
			ImageView bgr = (ImageView) selectedTabItem
					.findViewById(R.id.strip_tab3);
			bgr.setImageDrawable(getResources().getDrawable(
					R.drawable.strip_tab_normal));
		} else if (tabName.equals(tab1Id)) {
			header = (TextView) selectedTabItem.findViewById(R.id.txtTab1);
			ImageView bgr = (ImageView) selectedTabItem
					.findViewById(R.id.strip_tab1);
			bgr.setImageDrawable(getResources().getDrawable(
					R.drawable.strip_tab_normal));
		} else if (tabName.equals(tab4Id)) {
			header = (TextView) selectedTabItem.findViewById(R.id.txtTab4);
			ImageView bgr = (ImageView) selectedTabItem
					.findViewById(R.id.strip_tab4);
			bgr.setImageDrawable(getResources().getDrawable(
					R.drawable.strip_tab_normal));
		}

		if (header != null) {
			header.setTextColor(getResources().getColor(R.color.tab_text_color));
		}
	}

	/**
	 * Create tabs
	 */
	private void loadNormalTabs() {

		// Inflated with no parent, and then each tab view is detached, because a view that still
		// has a parent cannot be added to another layout as a tab indicator.
		LinearLayout normaltabsLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.tab_item, null);

		RelativeLayout normal_tab1 = (RelativeLayout) normaltabsLayout
				.findViewById(R.id.tab1);
		normaltabsLayout.removeView(normal_tab1);

		RelativeLayout normal_tab2 = (RelativeLayout) normaltabsLayout
				.findViewById(R.id.tab2);
		normaltabsLayout.removeView(normal_tab2);

		RelativeLayout normal_tab3 = (RelativeLayout) normaltabsLayout
				.findViewById(R.id.tab3);
		normaltabsLayout.removeView(normal_tab3);

		RelativeLayout normal_tab4 = (RelativeLayout) normaltabsLayout
				.findViewById(R.id.tab4);
		normaltabsLayout.removeView(normal_tab4);

		// Clears whatever else is left in the container; the four detached views are kept in the
		// map.
		normaltabsLayout.removeAllViews();

		normalTabs.put(tab1Id, normal_tab1);
		normalTabs.put(tab2Id, normal_tab2);
		normalTabs.put(tab3Id, normal_tab3);
		normalTabs.put(tab4Id, normal_tab4);
	}
}
