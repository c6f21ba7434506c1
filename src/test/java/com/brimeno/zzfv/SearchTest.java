package com.brimeno.zzfv;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.Arrays;

import org.junit.Test;

public class SearchTest extends AppTestBase {

    @Test
    public void searchAndNonHttpLinksReachTheCurrentSection() {
        signIn();
        MainActivity activity = launch();
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.slidemenu_pages));
        idle();
        final RecyclerView rows = ((SuperRecyclerView) activity.findViewById(R.id.list)).getRecyclerView();
        settle(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 55);

        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "CAT"));
        settle(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("1. Cats Daily", "2. Catamarans"), rows(rows));

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://pages/dogs")));
        settle(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("1. Dogs"), rows(rows));
    }
}
