/*
 * Deletes a video off the main thread and reports the outcome to a handler. execute takes, in
 * order, a Context, the row's view holder, a Handler and the MediaInfo. The result comes back on
 * the main thread as a video_deleted message holding both the holder and the info.
 */
package com.brimeno.zzfv.fb;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brimeno.android.utils.MediaUtils;
import com.brimeno.android.vo.MediaInfo;
import com.brimeno.zzfv.R;

class DeleteVideoTask extends AsyncTask {

    private LibraryItemAdapter.ViewHolder holder;
    private Handler handler;

    protected MediaInfo deleteInBackground(Object... params) {
        Context ctx = (Context) params[0];
        holder = (LibraryItemAdapter.ViewHolder) params[1];
        handler = (Handler) params[2];
        MediaInfo info = (MediaInfo) params[3];
        // Returns the info when deleteVideos reports more than zero, else null; the message is
        // still sent with the null info.
        return MediaUtils.deleteVideos(ctx, info) > 0 ? info : null;
    }

    protected void sendDeleteResult(MediaInfo info) {
        if (holder != null && handler != null && !isCancelled()) {
            DataWrapper dw = new DataWrapper();
            dw.holder = holder;
            dw.info = info;
            Message m = handler.obtainMessage(R.id.video_deleted, dw);
            handler.sendMessage(m);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return deleteInBackground(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        sendDeleteResult((MediaInfo) o);
    }
}
