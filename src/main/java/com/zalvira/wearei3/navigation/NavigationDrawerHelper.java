/*
 * Finds the activity's drawer layout and fills its list view with the app's sections from
 * ZalviRaHelper. When a row is tapped, it closes the start drawer and starts that section's
 * activity. The activity's current layout must contain the drawerLayout and drawerListView ids,
 * because both are looked up with findViewById. The intent it starts carries the calling
 * activity's class name and a flag marking a navigation launch.
 */
package com.zalvira.wearei3.navigation;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalvira.wearei3.AppSection;
import com.zalvira.wearei3.ZalviRaHelper;
import com.zalvira.wearei3.R;

import java.util.List;

/**
 * A helper class that provides convenience methods for using the navigation drawer.
 */
public class NavigationDrawerHelper {

	/**
	 * Each call installs a new adapter and click listener on the list, replacing any installed
	 * before.
	 */
	public static DrawerLayout getNavigationDrawer(final AppCompatActivity activity) {
		DrawerLayout drawerLayout = activity.findViewById(R.id.drawerLayout);
		NavigationDrawerHelper.populateNavigationDrawer(activity, drawerLayout, ZalviRaHelper.getAppSections(activity));
		return drawerLayout;
	}

	/**
	 * Only the drawer on the start edge is checked and toggled.
	 */
	public static void toggleDrawer(DrawerLayout drawer) {
		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
		} else {
			drawer.openDrawer(Gravity.START);
		}
	}

	private static void populateNavigationDrawer(final AppCompatActivity activity, final DrawerLayout drawerLayout,
												 List<AppSection> sections) {
		final List<AppSection> items = sections;
		ListView listView = activity.findViewById(R.id.drawerListView);
		listView.setAdapter(new DrawerItemAdapter(activity, R.layout.nav_drawer_list_item, items));
		listView.setOnItemClickListener((parent, view, position, id) -> {
			drawerLayout.closeDrawer(Gravity.START);
			// The click position indexes the same list given to the adapter, so rows and sections
			// line up one to one.
			AppSection appSection = items.get(position);
			activity.startActivity(getIntentForAppSection(activity, appSection));
		});
	}

	private static Intent getIntentForAppSection(final AppCompatActivity activity, AppSection appSection) {
		Intent i = getIntent(activity, appSection.getActivityClass());
		// The started activity can read the caller's class name under "CALLING_ACTIVITY" and the
		// boolean true under "FROM_NAVIGATION_BAR".
		i.putExtra("CALLING_ACTIVITY", activity.getClass().getName());
		i.putExtra("FROM_NAVIGATION_BAR", true);
		return i;
	}

	private static Intent getIntent(Context context, Class<?> cls) {
		return new Intent(context, cls);
	}
}
