/*
 * Lists the pages the user likes, fetched from the Graph API path /me/likes, and filters them by
 * name through a search action view. QueryPagesTask loads every batch into the pages field on a
 * background thread and then posts pages_queried. On success, dispatchMessage calls applyFilter,
 * which runs a FilterPagesTask over pages with filterText and posts pages_filtered to replace the
 * adapter's data. The search item is hidden while loading and stays hidden when no pages were
 * found. Suggestions are built from the same pages list. Tapping a page opens VideosActivity with
 * that page's id and name.
 */
package com.brimeno.zzfv.view;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.brimeno.android.DividerItemDecoration;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.zzfv.MainActivity;
import com.brimeno.zzfv.MainApplication;
import com.brimeno.zzfv.R;
import com.brimeno.zzfv.VideosActivity;
import com.brimeno.zzfv.data.Suggestions;
import com.brimeno.zzfv.fb.PageItemAdapter;
import com.brimeno.zzfv.vo.PageInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	private SuperRecyclerView pageList;
	private SearchView searchView;
	private SimpleCursorAdapter suggestionAdapter;
	private PageItemAdapter adapter;

	private MenuItem searchMenuItem;

	/**
	 * At most one live task of each kind: starting a new one cancels the one it replaces.
	 */
	private QueryPagesTask queryTask;
	private FilterPagesTask filterTask;

	/**
	 * Always lowercase; an empty value means no filter, so every page is shown.
	 */
	private String filterText = "";
	/**
	 * Replaced as a whole by fetchPages on the background thread, then read by FilterPagesTask and
	 * the suggestion builder.
	 */
	private ArrayList<PageInfo> pages = new ArrayList<PageInfo>();

	/**
	 * Cancelling the older filter keeps its result from arriving after the newer one and
	 * overwriting it, since deliverFilterResult posts nothing once cancelled.
	 */
	protected void applyFilter() {
		if (filterTask != null && filterTask.isCancelled() == false) {
			filterTask.cancel(true);
		}

		filterTask = new FilterPagesTask();
		filterTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor);
	}

	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case R.id.pages_filtered:
			@SuppressWarnings("unchecked")
			ArrayList<PageInfo> filtered = (ArrayList<PageInfo>) msg.obj;
			if (filtered != null) {
				adapter.updateData(filtered);
				if (filtered.size() < 1) {
					String errorTips = getString(R.string.no_data_tips);
					TextView titleText = (TextView) pageList.getEmptyView()
							.findViewById(android.R.id.title);
					titleText.setText(errorTips);
				}
			}
			break;

		case R.id.pages_queried:
			// Search is offered only when pages exist. After a failed refresh, the old pages list
			// is kept, because fetchPages assigns it only on success.
			if (searchMenuItem != null) {
				searchMenuItem.setVisible(pages.size() > 0);
			}

			String res = (String) msg.obj;
			if (adapter != null) {
				// A non-empty string is the error text from fetchPages, and null means success. So
				// an error shows its message in the empty view, and success goes on to filter the
				// fresh pages.
				if (!TextUtils.isEmpty(res)) {
					TextView titleText = (TextView) pageList.getEmptyView()
							.findViewById(android.R.id.title);
					titleText.setText(res);
					adapter.notifyDataSetChanged();
				} else {
					applyFilter();
				}

				if (pageList.getAdapter() == null) {
					pageList.setAdapter(adapter);
				}
			}
			break;
		}
	}

	/**
	 * An empty query clears filterText, so the full list returns.
	 */
	protected void resetQuery() {
		performQuery("");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast means this fragment only works when hosted by MainActivity; any other host
		// throws ClassCastException here.
		MainActivity activity = (MainActivity) getActivity();

		adapter = new PageItemAdapter(this, pageList);

		LinearLayoutManager llm = new LinearLayoutManager(activity,
				LinearLayoutManager.VERTICAL, false);
		pageList.setLayoutManager(llm);
		pageList.addItemDecoration(new DividerItemDecoration(activity,
				LinearLayoutManager.VERTICAL));
		pageList.setRefreshListener(this);

		if (isAdded()) {
			performRefresh();
		}
	}

	@Override
	public boolean onBackPressed() {
		boolean consumed;
		// Back first closes an open search field, and only then falls through to the base
		// handling.
		if (searchView != null && !searchView.isIconified()) {
			searchView.setIconified(true);
			consumed = true;
		} else {
			consumed = super.onBackPressed();
		}

		return consumed;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search, menu);

		searchMenuItem = menu.findItem(R.id.action_search);
		// The action view starts collapsed and hidden until pages have loaded, so search cannot
		// open on an empty list.
		MenuItemCompat.collapseActionView(searchMenuItem);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setIconifiedByDefault(true);
		searchView.setSubmitButtonEnabled(true);
		searchMenuItem.setVisible(pages.size() > 0);

		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo searchableInfo = searchManager
				.getSearchableInfo(getActivity().getComponentName());
		searchView.setSearchableInfo(searchableInfo);
		// The adapter starts with no cursor; onQueryTextChange supplies one on each text change.
		suggestionAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.suggestion_item, null, new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1 },
				new int[] { android.R.id.text1 }, 0);
		searchView.setQueryHint(getActivity().getString(R.string.filter_pages_hint));
		searchView.setSuggestionsAdapter(suggestionAdapter);
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			@Override
			public boolean onSuggestionSelect(int position) {
				// Column 1 of the suggestion cursor is taken as the query text, so the cursor
				// built by Suggestions.getPagesSuggest must keep the page text at that index.
				Cursor cur = (Cursor) suggestionAdapter.getItem(position);
				String query = cur.getString(1);
				performQuery(query);
				return true;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				Cursor cur = (Cursor) suggestionAdapter.getItem(position);
				String query = cur.getString(1);
				performQuery(query);
				return true;
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				performQuery(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Suggestions are rebuilt from pages on every keystroke. Clearing the text also
				// resets the filter at once, without waiting for a submit.
				Cursor cur = Suggestions.getPagesSuggest(getActivity(),
						pages, newText);
				suggestionAdapter.swapCursor(cur);

				if (TextUtils.isEmpty(newText)) {
					resetQuery();
				}
				return true;
			}
		});
		MenuItemCompat.setOnActionExpandListener(searchMenuItem,
				new MenuItemCompat.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Collapsing the search view restores the full, unfiltered list.
						resetQuery();
						return true;
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pages, container, false);

		pageList = (SuperRecyclerView) v.findViewById(R.id.list);
		pageList.getRecyclerView().setHasFixedSize(true);

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
			case R.id.action_search:
				onSearchRequested();
				break;

			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}

	@Override
	public void onRefresh() {
		performRefresh();
	}

	@Override
	public boolean onSearchRequested() {
		boolean ret;
		// Opening search is refused while the item is hidden, that is, until a refresh has found
		// pages.
		if (searchMenuItem != null && searchMenuItem.isVisible()) {
			MenuItemCompat.expandActionView(searchMenuItem);
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	@Override
	public void performQuery(String query) {
		// This is ignored before the view exists or while the fragment is detached.
		if (pageList != null && isAdded()) {
			pageList.requestFocus();

			// During a refresh, only filterText is stored. The successful pages_queried then calls
			// applyFilter, which reads it. So typing "news" while loading shows only the matching
			// pages once the load ends.
			filterText = query.toLowerCase();
			if (queryTask == null || queryTask.isRefreshing() == false) {
				applyFilter();
			}
		}
	}

	@Override
	public void performRefresh() {
		if (searchMenuItem != null) {
			searchMenuItem.setVisible(false);
		}

		// The list is emptied and filterText reset, so a finished refresh shows every page unless
		// a new query is typed meanwhile.
		adapter.updateData(new ArrayList<PageInfo>());

		pageList.getEmptyView().setVisibility(View.GONE);
		pageList.getSwipeToRefresh().setRefreshing(true);

		if (queryTask != null && queryTask.isCancelled() == false) {
			queryTask.cancel(true);
		}

		filterText = "";
		queryTask = new QueryPagesTask();
		queryTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor);
	}

	/**
	 * position indexes the adapter's current items, which may be a filtered subset of pages.
	 */
	public void viewPageVideos(int position) {
		PageInfo pageInfo = adapter.getItems().get(position);
		Intent vIntent = new Intent(getActivity(), VideosActivity.class);
		vIntent.putExtra("com.brimeno.fvideo.EXTRA_OWNER_ID", pageInfo.getId());
		vIntent.putExtra("com.brimeno.fvideo.EXTRA_OWNER_NAME", pageInfo.getName());
		startActivity(vIntent);
	}

	protected class FilterPagesTask extends AsyncTask<Void, Void, ArrayList<PageInfo>> {

		/**
		 * With no filter, the pages list itself is returned rather than a copy. Otherwise, names
		 * are lowercased and matched by substring, so "cat" matches "Cat Videos", and pages with a
		 * null name are skipped.
		 */
		protected ArrayList<PageInfo> doFilter(Void... params) {
			ArrayList<PageInfo> filtered = new ArrayList<PageInfo>();
			if (TextUtils.isEmpty(filterText)) {
				filtered = pages;
			} else {
				for (PageInfo page : pages) {
					String pname = page.getName();
					if (pname != null
							&& pname.toLowerCase().contains(filterText)) {
						filtered.add(page);
					}
				}
			}

			return filtered;
		}

		protected void deliverFilterResult(ArrayList<PageInfo> result) {
			// A cancelled filter posts nothing, so only the latest filter updates the list.
			if (!isCancelled()) {
				Message msg = messageHandler
						.obtainMessage(R.id.pages_filtered, result);
				messageHandler.sendMessage(msg);
			}
		}

		@Override
		protected ArrayList<PageInfo> doInBackground(Void... params) {
			return doFilter(params);
		}

		@Override
		protected void onPostExecute(ArrayList<PageInfo> result) {
			deliverFilterResult(result);
		}
	}

	protected class QueryPagesTask extends AsyncTask<Void, Void, String> {

		private boolean refreshing = false;

		/**
		 * refreshing is cleared in both branches, so performQuery stops deferring filters even
		 * when no message is sent.
		 */
		protected void onQueryDone(String result) {
			if (!isCancelled() && messageHandler != null) {
				Message msg = messageHandler.obtainMessage(R.id.pages_queried,
						result);
				messageHandler.sendMessage(msg);
				refreshing = false;
			} else {
				refreshing = false;
			}
		}

		/**
		 * Each entry must carry id, name and picture.data. A missing key throws JSONException,
		 * which fetchPages turns into the returned error text.
		 */
		protected void parsePages(ArrayList<PageInfo> pages, JSONObject json)
				throws JSONException {
			JSONArray pageArray = json.getJSONArray("data");
			for (int i = 0; i < pageArray.length(); i++) {
				JSONObject obj = pageArray.getJSONObject(i);
				PageInfo info = new PageInfo();
				info.setId(obj.getString("id"));
				info.setName(obj.getString("name"));
				JSONObject pic = obj.getJSONObject("picture").getJSONObject(
						"data");
				if (pic != null) {
					info.setPicUrl(pic.getString("url"));
				}
				pages.add(info);
			}
		}

		/**
		 * Returns null on success, or an error text. It requests 50 likes per call, follows the
		 * NEXT paging request, and stops when there is no next page or 5000 pages are collected.
		 * The check runs after a whole batch is added, so the total can exceed 5000, for example
		 * 4990 + 50 = 5040.
		 */
		protected String fetchPages(Void... params) {
			AccessToken token = MainApplication.getApplication().getActiveToken();
			if (token == null) {
				return MainApplication.getApplication().getString(R.string.network_error);
			}

			Bundle args = new Bundle();
			args.putString("fields", "id,name,picture{url}");
			args.putInt("limit", 50);
			ArrayList<PageInfo> pageList = new ArrayList<PageInfo>();
			GraphRequest req = new GraphRequest(token, "/me/likes", args,
					HttpMethod.GET);
			do {
				GraphResponse gr = req.executeAndWait();
				FacebookRequestError error = gr.getError();
				if (error != null) {
					return error.getErrorMessage();
				}

				JSONObject graphObj = gr.getJSONObject();
				if (graphObj == null) {
					return MainApplication.getApplication().getString(R.string.network_error);
				}

				try {
					parsePages(pageList, graphObj);
				} catch (JSONException e) {
					return e.getMessage();
				}

				req = gr.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
			} while (req != null && pageList.size() < 5000);

			// The field is replaced only after every batch parses, so a failed fetch leaves the
			// previous pages in place.
			pages = pageList;

			return null;
		}

		/**
		 * True from onPreExecute until onQueryDone runs.
		 */
		public boolean isRefreshing() {
			return refreshing;
		}

		@Override
		protected String doInBackground(Void... params) {
			return fetchPages(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onQueryDone(result);
		}

		@Override
		protected void onPreExecute() {
			// This runs on the UI thread before doInBackground, so performQuery starts deferring
			// filters from the moment the task starts.
			refreshing = true;
		}
	}

}
