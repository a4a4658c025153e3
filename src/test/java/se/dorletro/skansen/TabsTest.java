/*
 * Robolectric test of the main tab bar. After start-up, the tab tagged t2 is current, and its
 * MapGroupActivity holds the map activity under "mapView" with the group as its parent. Switching
 * tabs moves the highlight and sets or clears SkansenMapActivity.isRouteActive. assertSelected
 * checks one tab's strip drawable and label colour.
 */
package se.dorletro.skansen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;

import se.dorletro.skansen.tabs.MapGroupActivity;
import se.dorletro.skansen.views.MainTabActivity;
import se.dorletro.skansen.views.SkansenMapActivity;

public class TabsTest extends AppTest {

	@Test
	public void opensOnTheMapTabAndHighlightsTheSelectedTab() {
		MainTabActivity main = startApp();
		TabHost tabs = main.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertEquals("t2", tabs.getCurrentTabTag());
		MapGroupActivity group = (MapGroupActivity) main.getLocalActivityManager().getActivity("t2");
		SkansenMapActivity map = (SkansenMapActivity) group.getLocalActivityManager().getActivity("mapView");
		assertSame(group, map.getParent());
		assertSelected(tabs, 2, true);

		// setCurrentTab is 0-based while assertSelected takes a 1-based number, so index 2 is tab
		// 3; selecting it turns the route flag on.
		tabs.setCurrentTab(2);
		assertTrue(SkansenMapActivity.isRouteActive);
		assertSelected(tabs, 3, true);
		assertSelected(tabs, 2, false);

		// Index 1 goes back to the map tab, which clears the flag and moves the highlight back to
		// tab 2.
		tabs.setCurrentTab(1);
		assertFalse(SkansenMapActivity.isRouteActive);
		assertSelected(tabs, 2, true);
		assertSelected(tabs, 3, false);
	}

	private static void assertSelected(TabHost tabs, int n, boolean selected) {
		// n is 1-based: the child view is n - 1, and the ids are looked up by name in the app
		// package, so n = 3 gives strip_tab3 and txtTab3.
		android.view.View tab = tabs.getTabWidget().getChildTabViewAt(n - 1);
		int strip = tab.getResources().getIdentifier("strip_tab" + n, "id", "se.dorletro.skansen");
		int text = tab.getResources().getIdentifier("txtTab" + n, "id", "se.dorletro.skansen");
		// Drawables have no value equality, so the strip is compared by the resource id its
		// drawable was created from, read through the Robolectric shadow.
		assertEquals(selected ? R.drawable.strip_tab_active : R.drawable.strip_tab_normal,
				shadowOf(((ImageView) tab.findViewById(strip)).getDrawable()).getCreatedFromResId());
		assertEquals(tab.getResources().getColor(selected ? R.color.cell_header_txt : R.color.tab_text_color),
				((TextView) tab.findViewById(text)).getCurrentTextColor());
	}
}
