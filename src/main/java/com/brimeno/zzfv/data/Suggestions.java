/*
 * Builds search-suggestion cursors by matching page or friend names against a query, as a
 * case-insensitive substring. Each result row has an _id and the name as the suggestion text, and
 * the activity is set to manage the cursor.
 */
package com.brimeno.zzfv.data;

import android.app.Activity;
import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.brimeno.zzfv.vo.FriendInfo;
import com.brimeno.zzfv.vo.PageInfo;

import java.util.ArrayList;

public class Suggestions {

    private static final String[] columns = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1};

    public static Cursor getPagesSuggest(Activity ctx, ArrayList<PageInfo> items, String query) {
        MatrixCursor cursor = new MatrixCursor(columns);
        // An empty or null query gives an empty cursor that the activity is not set to manage.
        if (!TextUtils.isEmpty(query)) {
            ctx.startManagingCursor(cursor);
            Object[] objs = new Object[2];
            // Ids count matches from 1: query "an" over Anna, Bob and Dan gives rows (1, Anna) and
            // (2, Dan).
            int i = 1;

            for (PageInfo item : items) {
                if (item.getName().toLowerCase().contains(query.toLowerCase())) {
                    objs[0] = i;
                    objs[1] = item.getName();
                    cursor.addRow(objs);
                    i++;
                }
            }
        }

        return cursor;
    }

    public static Cursor getFriendsSuggest(Activity ctx, ArrayList<FriendInfo> items, String query) {
        MatrixCursor cursor = new MatrixCursor(columns);
        // Same rules as getPagesSuggest, applied to friend names.
        if (!TextUtils.isEmpty(query)) {
            ctx.startManagingCursor(cursor);
            Object objs[] = new Object[2];
            int i = 1;

            for (FriendInfo item : items) {
                if (item.getName().toLowerCase().contains(query.toLowerCase())) {
                    objs[0] = i;
                    objs[1] = item.getName();
                    cursor.addRow(objs);
                    i++;
                }
            }
        }

        return cursor;
    }
}
