/*
 * Sizes grid cells for the TV grid. It reads the adapter from activity.rvTvGrid on every call, so
 * it follows adapter changes on that view.
 */
package app.callbacks;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbemex.player.ChannelAdapter;
import com.lanbemex.player.MainActivity;

public final class TvSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    public final MainActivity activity;

    public TvSpanSizeLookup(MainActivity activity) {
        this.activity = activity;
    }

    // Items of view type 0 take 4 spans, all others 1.
    @Override
    public int getSpanSize(int position) {
        RecyclerView view = activity.rvTvGrid;
        RecyclerView.Adapter<?> rvAdapter = view.getAdapter();
        // A null adapter gives 1 for every position; only a TYPE_HEADER item gets 4.
        return (rvAdapter != null && rvAdapter.getItemViewType(position) == ChannelAdapter.TYPE_HEADER) ? 4 : 1;
    }
}
