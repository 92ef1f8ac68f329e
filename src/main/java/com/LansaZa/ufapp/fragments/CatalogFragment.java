/*
 * Shows the medicine catalog and its action-bar search. onCreate builds a CatalogFragmentModel
 * whose callback fills the view. onCreateView inflates the CatalogView, shows a loader, restores
 * the saved display mode and asks the model for the catalog. The callback moves to the UI thread
 * and, under SYNC_OBJECT, fills each view once, guarded by viewInitialized. The search view passes
 * typed text to the view, stores submitted queries through FileManager, and shows recent queries
 * while the text is empty. The display mode is kept in "UriaFarmPrefs" on pause and before search
 * starts, and restored when search collapses.
 */
package com.LansaZa.ufapp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.LansaZa.ufapp.Analytics;
import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.activities.PickUserTypeActivity;
import com.LansaZa.ufapp.activities.ProductActivity;
import com.LansaZa.ufapp.model.CatalogFragmentModel;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.utils.FileManager;
import com.LansaZa.ufapp.utils.FontSize;
import com.LansaZa.ufapp.utils.SPConstants;
import com.LansaZa.ufapp.view.CatalogView;

import java.lang.reflect.Method;
import java.util.List;

public class CatalogFragment extends ScreenFragment {

	/**
	 * Lock shared by the UI-thread catalog callback and onDestroyView, so the view cannot be
	 * released while it is being filled.
	 */
	private final Object SYNC_OBJECT = new Object();

	private CatalogView catalogView;
	private View vLoader;
	/**
	 * True once the current view has received a catalog; onDestroyView resets it so a recreated
	 * view gets filled again.
	 */
	private boolean viewInitialized = false;

	private CatalogFragmentModel catalogModel;
	
	/**
	 * Latest search text; used here only for the analytics event when a suggested card is opened.
	 */
	private String searchQuery = "";

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The model is created once per fragment instance, so it outlives view recreation; its
		// callback may arrive off the UI thread, hence the runOnUiThread below.
		catalogModel = new CatalogFragmentModel(attachedActivity, new CatalogFragmentModel.CatalogFragmentModelListener() {
			@Override
			public void runGetCatalogCallback (@Nullable final List<MedicineCard> mcList) {
				// Ignored when the fragment is not attached to an activity.
				if (!isAdded())
					return;
				attachedActivity.runOnUiThread (new Runnable() {
					@Override
					public void run () {
						synchronized (SYNC_OBJECT) {
							// Skipped while the fragment is being removed, and a null list leaves
							// the loader showing.
							if (!isRemoving()) {
								if (mcList != null) {
									// catalogView is null after onDestroyView, and viewInitialized
									// stops a second delivery from refilling the same view.
									if ((catalogView != null) && (!viewInitialized)) {
										viewInitialized = true;
										vLoader.setVisibility(View.GONE);
										catalogView.setMedicineList(mcList);
										SharedPreferences SP = attachedActivity.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
										if (SP.getBoolean("FORCE_LOAD_NEWS", false)) {
											// The flag is cleared before the loop, so the card is
											// opened at most once per setting of the flag, even
											// when no card matches.
											SP.edit().putBoolean("FORCE_LOAD_NEWS", false).apply();
											// Open the news card, if the catalog contains one
											for (MedicineCard mc : mcList) {
												if (mc.getBarcode().equals("0000000000000")) {
													goToMedicineCard(mc);
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				});
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Title is set only when a host is attached.
		if (fragmentHost != null) {
			fragmentHost.setTitle(R.string.catalog_actionbar_title);
		}

		// Turned off again in onDestroyView.
		setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.fragment_catalog, container, false);

		// The root of fragment_catalog is itself the CatalogView.
		catalogView = (CatalogView) v;
		
		boolean needShowNews = false;
		// getBoolean returns false when the key is absent, so missing arguments mean no news.
		if(getArguments() != null && !getArguments().isEmpty()) {
			needShowNews = getArguments().getBoolean("need_show_news_key");
		}
		catalogView.setNeedShowNews(needShowNews);
		// Restored mode defaults to "LIST" when none was saved.
		catalogView.setCatalogMode(restoreCatalogMode());

		vLoader = v.findViewById(R.id.loader);
		vLoader.setVisibility(View.VISIBLE);
		
		// The result comes back through the listener registered in onCreate, which hides the
		// loader.
		catalogModel.getCatalog();

		// Card taps take the same route as the news card opened from the callback.
		catalogView.setOnMedicineCardClickedCallback(new CatalogView.onMedicineCardClicked() {
			@Override
			public void goToMedicineCard(MedicineCard mc) {
				CatalogFragment.this.goToMedicineCard(mc);
			}
		});

		return v;
	}

	private void goToMedicineCard(MedicineCard mc) {
		Bundle data = new Bundle();
		// Logged only for suggested cards opened during a non-empty search. For example, query
		// "head" and title "X" log "head X".
		if (searchQuery != null && !searchQuery.isEmpty() && mc.isSuggested())
			Analytics.logEvent(Analytics.Event.SegueRecommendationFromSearch, searchQuery + " " + mc.getTitle());
		data.putSerializable("MedicineExtra", mc);
		data.putBoolean("RequestFullProductData", true);
		SharedPreferences SP = attachedActivity.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
		String statSpecialization = SP.getString("StatisticsMedicalSpeciality", null);
		// Without a stored specialization, the user-type picker opens first and receives the same
		// bundle.
		if(statSpecialization == null) {
			fragmentHost.goTo(PickUserTypeActivity.class, data);
		} else {
			fragmentHost.goTo(ProductActivity.class, data);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the existing items before inflating, so only the catalog items appear.
		menu.clear();
		inflater.inflate(R.menu.actionbar_catalog, menu);
		customizeSearchView(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persists the non-search mode so the next onCreateView restores it.
		saveCatalogMode();
	}
	
	@Override
	public void onDestroyView() {
		// Holding the lock keeps the catalog callback from using catalogView while it is recycled
		// and nulled.
		synchronized (SYNC_OBJECT) {
			super.onDestroyView();
			viewInitialized = false;
			catalogView.recycle();
			// The click callback is detached before the reference is dropped.
			catalogView.setOnMedicineCardClickedCallback(null);
			catalogView = null;
			setHasOptionsMenu(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the model's list when the fragment is destroyed, after which the model is
		// released.
		catalogModel.setMedicineCardList(null);
		catalogModel = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true when the item is handled here, false to let other handlers process it.
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.searchMenuButton:
				// Saves first because saveCatalogMode skips "SEARCH", so the mode restored on
				// collapse is the one from before the search.
				saveCatalogMode();
				catalogView.setCatalogMode("SEARCH");
				break;
			case R.id.goToScanner:
				Analytics.logEvent(Analytics.Event.SegueCatalogToCamera);
				fragmentHost.goTo(MainFragment.class);
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * Styles the support SearchView and wires its query, expand, focus and suggestion callbacks;
	 * it runs each time the menu is created.
	 */
	private void customizeSearchView(Menu menu) {
		final MenuItem searchViewItem = menu.findItem(R.id.searchMenuButton);
		final MenuItem goToScannerItem = menu.findItem(R.id.goToScanner);

		final SearchView searchView = (SearchView)(searchViewItem.getActionView());

		// These ids are the parts of the support SearchView's own layout.
		View searchPlate = searchView.findViewById(R.id.search_plate);
		View submitArea = searchView.findViewById(R.id.submit_area);
		ImageView ivClose = ((ImageView)searchView.findViewById(R.id.search_close_btn));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				searchQuery = query;
				// A submitted query is added to the stored recent requests before the search runs.
				FileManager.current().saveLatestCatalogSearchRequests(attachedActivity, query);
				if (catalogView != null) {
					catalogView.hideSearchResultsTouchOverlay();
					catalogView.handleSearchButtonPressed(query);
				}
				return true;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				if (catalogView != null) {
					// Empty text shows the stored recent requests instead of results, and
					// searchQuery keeps its previous value.
					if(newText.isEmpty()) {
						List<String> lastSearchRequests = FileManager.current().restoreLatestCatalogSearchRequests(attachedActivity);
						catalogView.setLastSearchRequestsList(lastSearchRequests);
					} else {
						catalogView.setSearchQuery(newText);
						searchQuery = newText;
					}
				}
				return true;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchViewItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// The scanner item is hidden while search is expanded and shown again on collapse.
				goToScannerItem.setVisible(false);
				if (catalogView != null) {
					List<String> lastSearchRequests = FileManager.current().restoreLatestCatalogSearchRequests(attachedActivity);
					catalogView.setLastSearchRequestsList(lastSearchRequests);
				}
				return true; // Return true to expand action view
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if (catalogView != null) {
					// Collapsing leaves search mode by restoring the last persisted mode.
					catalogView.setCatalogMode (restoreCatalogMode());
				}
				goToScannerItem.setVisible(true);
				return true; // Return true to collapse action view
			}
		});

		searchPlate.setBackgroundResource(R.drawable.search_line);
		submitArea.setBackgroundResource(R.drawable.search_line);
		ivClose.setBackgroundResource(R.drawable.search_line);
		
		final EditText searchEditText = ((EditText) searchView.findViewById(R.id.search_src_text));
	    searchEditText.setPadding(0, 0, 0, 0);
	    searchEditText.setTextColor(getResources().getColor(R.color.textcolor_searchview));
	    searchEditText.setHintTextColor(getResources().getColor(R.color.textcolor_searchview_hint));
	    searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21.87f);
	    // Light face at the default font size, medium face otherwise.
	    if (SPConstants.getCurrentFontSize(getContext()).equals(FontSize.DEFAULT))
	    	searchEditText.setTypeface(Typeface.createFromAsset(attachedActivity.getAssets(), "Roboto_Light.ttf"));
	    else
	    	searchEditText.setTypeface(Typeface.createFromAsset(attachedActivity.getAssets(), "Roboto_Medium.ttf"));

	    // Gaining focus shows the touch overlay, and a submit hides it again.
	    searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && (catalogView != null))
					catalogView.showSearchResultsTouchOverlay();
			}
		});
	    
	    try {
	        // The hint is set by reflection on SearchAutoComplete; any failure is only printed and
	        // the default hint stays.
	        Class<?> cls = Class.forName("android.support.v7.widget.SearchView$SearchAutoComplete");
	        SpannableStringBuilder stopHint = new SpannableStringBuilder(getString(R.string.menu_item_search_edit_text_hint));

	        // Set the hint text through reflection
	        Method setHintMethod = cls.getMethod("setHint", CharSequence.class);
	        setHintMethod.invoke(searchEditText, stopHint);
	    }
	    catch(Exception e) {
	        e.printStackTrace();
	    }
	    
	    ivClose.setImageResource(R.drawable.cross_icon);
	    
	    // Picking a recent request fills the field, hides the keyboard and runs the search
	    // directly.
	    catalogView.setOnSearchSuggestionClickedCallback(new CatalogView.onLastSearchQueryClicked() {
			@Override
			public void searchQuery(String query) {
				searchEditText.setText(query);
				InputMethodManager imm = (InputMethodManager)attachedActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				catalogView.handleSearchButtonPressed(query);
			}
		});
	}
	
	/**
	 * Writes the mode unless it is "SEARCH", using commit, which writes synchronously.
	 */
	private void saveCatalogMode() {
		if (catalogView.getCatalogMode() != "SEARCH") {
		SharedPreferences SP = attachedActivity.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
		SP.edit().putString("catalogViewMode", catalogView.getCatalogMode()).commit();
		}
	}
	
	/**
	 * Returns "LIST" when no mode has been saved.
	 */
	private String restoreCatalogMode() {
		SharedPreferences SP = attachedActivity.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
		return SP.getString("catalogViewMode", "LIST");
	}
}
