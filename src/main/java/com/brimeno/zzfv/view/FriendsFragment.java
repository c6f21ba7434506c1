/*
 * Shows the signed-in user's Facebook friends in a swipe-to-refresh list, with a search box that
 * filters them by name. performRefresh starts QueryFriendsTask, which pages through /me/friends
 * and then replaces the friends field. Its result message goes through messageHandler to
 * dispatchMessage, which either shows the error text or starts FilterFriendsTask. The filter task
 * matches names against the lowercased searchQuery and posts the subset back to the adapter. The
 * search view, its suggestions and its collapse all route into performQuery, which filters only
 * while no fetch is running.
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
import android.support.v4.app.FragmentActivity;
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
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.brimeno.android.DividerItemDecoration;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.zzfv.MainApplication;
import com.brimeno.zzfv.R;
import com.brimeno.zzfv.VideosActivity;
import com.brimeno.zzfv.data.Suggestions;
import com.brimeno.zzfv.fb.FriendItemAdapter;
import com.brimeno.zzfv.vo.FriendInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private SuperRecyclerView recyclerView;

    private FriendItemAdapter adapter;

    /**
     * The current filter run; startFilter cancels the previous one before replacing it.
     */
    private FilterFriendsTask filterTask;

    /**
     * The full, unfiltered list, replaced as a whole by the query task on its background thread
     * and read by the filter task and the suggestions.
     */
    private ArrayList<FriendInfo> friends = new ArrayList<FriendInfo>();

    private MenuItem searchMenuItem;

    /**
     * Always stored lowercase; empty means no filtering.
     */
    private String searchQuery = "";

    private SearchView searchView;

    private SimpleCursorAdapter suggestionAdapter;

    private QueryFriendsTask queryTask;

    protected class FilterFriendsTask extends
            AsyncTask<Void, Void, ArrayList<FriendInfo>> {

        /**
         * An empty query returns the friends list itself rather than a new list. Otherwise the
         * match is a case-insensitive substring test, so "ann" matches "Joanne". Friends without a
         * name are skipped.
         */
        protected ArrayList<FriendInfo> filterFriends(Void... params) {
            ArrayList<FriendInfo> filtered = new ArrayList<FriendInfo>();
            if (TextUtils.isEmpty(searchQuery)) {
                filtered = friends;
            } else {
                for (FriendInfo friend : friends) {
                    String name = friend.getName();
                    if ((name != null)
                            && name.toLowerCase().contains(searchQuery)) {
                        filtered.add(friend);
                    }
                }
            }

            return filtered;
        }

        protected void publishFilteredFriends(ArrayList<FriendInfo> result) {
            // Keep from running if we've been cancelled.
            if (!isCancelled()) {
                // friends_filtered routes the result to dispatchMessage, which hands it to the
                // adapter.
                Message message = messageHandler.obtainMessage(
                        R.id.friends_filtered, result);
                messageHandler.sendMessage(message);
            }
        }

        @Override
        protected ArrayList<FriendInfo> doInBackground(Void... params) {
            return filterFriends(params);
        }

        @Override
        protected void onPostExecute(ArrayList<FriendInfo> result) {
            publishFilteredFriends(result);
        }
    }

    protected class QueryFriendsTask extends AsyncTask<Void, String, String> {
        /**
         * True from onPreExecute until onQueryDone; performQuery and performRefresh read it to
         * avoid overlapping a fetch.
         */
        private boolean refreshing = false;

        private String resultMessage;

        /**
         * On success it returns resultMessage, and dispatchMessage treats an empty or null message
         * as success. Any failure returns the error text instead.
         */
        protected String queryFriends(Void... params) {
            MainApplication app = MainApplication.getApplication();
            AccessToken token = app.getActiveToken();
            if (token != null) {
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,picture{url}");
                // Requests id, name and picture URL, 50 friends per page.
                parameters.putInt("limit", 50);

                ArrayList<FriendInfo> friendList = new ArrayList<FriendInfo>();
                GraphRequest request = new GraphRequest(token, "/me/friends",
                        parameters, HttpMethod.GET);
                // Each page is appended before the next-page request is built. The size check runs
                // after a whole page is added, so the list can pass 5000 by less than one page.
                do {
                    GraphResponse response = request.executeAndWait();
                    if (response.getError() != null) {
                        // Any error aborts the whole fetch. Pages already read are discarded, and
                        // friends keeps its old contents.
                        return response.getError().getErrorMessage();
                    }

                    JSONObject json = response.getJSONObject();
                    if (json == null) {
                        return MainApplication.getApplication().getString(R.string.network_error);
                    }

                    try {
                        parseFriends(friendList, json);
                    } catch (JSONException e) {
                        return e.getMessage();
                    }

                    request = response
                            .getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                } while ((request != null) && (friendList.size() < 5000));

                // friends is replaced only after every page has been read.
                friends = friendList;
                return resultMessage;
            } else {
                return MainApplication.getApplication().getString(R.string.network_error);
            }
        }

        protected void onQueryDone(String result) {
            // refreshing is cleared in both branches; the message is skipped when the task was
            // cancelled.
            if (isCancelled() || (messageHandler == null)) {
                refreshing = false;
            } else {
                Message message = messageHandler.obtainMessage(
                        R.id.friends_queried, result);
                messageHandler.sendMessage(message);
                refreshing = false;
            }
        }

        /**
         * getString and getJSONObject throw JSONException when id, name, picture or picture.data
         * is missing, and queryFriends turns that into the result message.
         */
        protected void parseFriends(ArrayList<FriendInfo> friendList,
                JSONObject result) throws JSONException {

            JSONArray data = result.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.getJSONObject(i);

                FriendInfo info = new FriendInfo();
                info.setId(json.getString("id"));
                info.setName(json.getString("name"));

                JSONObject pic = json.getJSONObject("picture");
                JSONObject picData = pic.getJSONObject("data");
                if (picData != null) {
                    info.setPicUrl(picData.getString("url"));
                }

                friendList.add(info);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return queryFriends(params);
        }

        public boolean isRefreshing() {
            return refreshing;
        }

        @Override
        protected void onPostExecute(String result) {
            onQueryDone(result);
        }

        @Override
        protected void onPreExecute() {
            refreshing = true;
        }
    }

    /**
     * Cancels the prior run so that its older result is not posted over the newer one;
     * publishFilteredFriends also checks isCancelled.
     */
    protected void startFilter() {
        if (filterTask != null) {
            if (!filterTask.isCancelled()) {
                filterTask.cancel(true);
            }
        }
        filterTask = new FilterFriendsTask();
        filterTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor);
    }

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
        case R.id.friends_filtered:
            @SuppressWarnings("unchecked")
            ArrayList<FriendInfo> filtered = (ArrayList<FriendInfo>) msg.obj;
            // An empty result replaces the empty view's title with the no-data tip.
            if (filtered != null) {
                adapter.updateData(filtered);

                int size = filtered.size();
                if (size < 1) {
                    String noData = getString(R.string.no_data_tips);
                    TextView textView = (TextView) recyclerView.getEmptyView()
                            .findViewById(android.R.id.title);
                    textView.setText(noData);
                }
            }
            break;

        case R.id.friends_queried:
            // Search is offered only once friends exist.
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(friends.size() > 0);
            }

            String message = (String) msg.obj;
            if (adapter != null) {
                // A non-empty message means the fetch failed, so the error is shown in the empty
                // view. Otherwise filtering starts with the current searchQuery. That query is ""
                // after a refresh, unless the user typed while the fetch was running.
                if (!TextUtils.isEmpty(message)) {
                    TextView textView = (TextView) recyclerView.getEmptyView()
                            .findViewById(android.R.id.title);
                    textView.setText(message);

                    adapter.notifyDataSetChanged();
                } else {
                    startFilter();
                }

                // The adapter is attached to the list on the first result only.
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(adapter);
                }
            }
            break;

        default:
            break;
        }
    }

    protected void performDefaultQuery() {
        performQuery("");
    }

    /**
     * Runs after onCreateView, so recyclerView exists here. The adapter must be built before
     * performRefresh, which clears it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        adapter = new FriendItemAdapter(this, recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));

        recyclerView.setRefreshListener(this);
        if (isAdded()) {
            performRefresh();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first collapses an open search view and reports the press as consumed; otherwise
        // the base class's false is returned.
        boolean stopped = true;

        if ((searchView != null) && (!searchView.isIconified())) {
            searchView.setIconified(true);
        } else {
            stopped = super.onBackPressed();
        }

        return stopped;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        MenuItemCompat.collapseActionView(searchMenuItem);

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(true);
        searchMenuItem.setVisible(friends.size() > 0);

        SearchManager manager = (SearchManager) getActivity()
                .getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchableInfo = manager
                .getSearchableInfo(getActivity().getComponentName());
        searchView.setSearchableInfo(searchableInfo);
        searchView.setQueryHint(getActivity().getString(
                R.string.filter_friends_hint));

        // Maps the cursor column suggest_text_1 to text1 in each suggestion row.
        suggestionAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.suggestion_item, null, new String[] { "suggest_text_1" },
                new int[] { android.R.id.text1 }, 0);
        searchView.setSuggestionsAdapter(suggestionAdapter);

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                Cursor item = (Cursor) suggestionAdapter.getItem(position);
                // Column 1 of the suggestion cursor is taken as the query text.
                String query = item.getString(1);
                performQuery(query);
                return true;
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                Cursor item = (Cursor) suggestionAdapter.getItem(position);
                String query = item.getString(1);
                performQuery(query);
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Suggestions are rebuilt from friends on each keystroke; clearing the text
                // restores the unfiltered list.
                Cursor cursor = Suggestions.getFriendsSuggest(getActivity(),
                        friends, query);

                suggestionAdapter.swapCursor(cursor);
                if (TextUtils.isEmpty(query)) {
                    performDefaultQuery();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                performQuery(query);
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(
                searchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {

                    // Collapsing the search view resets the filter to show all friends.
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        performDefaultQuery();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_friends, container,
                false);
        recyclerView = (SuperRecyclerView) root.findViewById(R.id.list);
        recyclerView.getRecyclerView().setHasFixedSize(true);

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.action_search:
            onSearchRequested();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    @Override
    public void onRefresh() {
        performRefresh();
    }

    @Override
    public boolean onSearchRequested() {
        boolean expanded = false;

        if (searchMenuItem != null) {
            MenuItemCompat.expandActionView(searchMenuItem);
            expanded = true;
        }

        return expanded;
    }

    @Override
    public void performQuery(String query) {
        // Ignored before the view exists or when the fragment is detached.
        if ((recyclerView != null) && isAdded()) {
            recyclerView.requestFocus();
            searchQuery = query.toLowerCase();
            // While a fetch is running, only searchQuery is stored; the fetch's success result
            // starts the filter with it.
            if ((queryTask == null) || (!queryTask.isRefreshing())) {
                startFilter();
            }
        }
    }

    /**
     * Hides search, empties the list and shows the refresh spinner before fetching.
     */
    @Override
    public void performRefresh() {
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(false);
        }

        adapter.updateData(new ArrayList<FriendInfo>());
        recyclerView.getEmptyView().setVisibility(View.GONE);
        recyclerView.getSwipeToRefresh().setRefreshing(true);

        if (queryTask != null) {
            // A fetch already in progress is left to finish, and no new one starts.
            if (queryTask.isRefreshing()) {
                return;
            }

            if (!queryTask.isCancelled()) {
                queryTask.cancel(true);
            }
        }

        // Reset so that the newly fetched list shows unfiltered.
        searchQuery = "";
        queryTask = new QueryFriendsTask();
        queryTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor);
    }

    public void viewFriendVideos(int position) {
        // position indexes the adapter's current items, which may be a filtered subset of friends.
        FriendInfo friend = adapter.getItems().get(position);
        Intent intent = new Intent(getActivity(), VideosActivity.class);
        intent.putExtra("com.brimeno.fvideo.EXTRA_OWNER_ID", friend.getId());
        intent.putExtra("com.brimeno.fvideo.EXTRA_OWNER_NAME", friend.getName());
        startActivity(intent);
    }
}
