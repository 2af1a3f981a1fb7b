/*
 * Holds a group header row and looks up its tvGroupHeader text view once at construction, so
 * binding does not search the layout again.
 */
package app.callbacks;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanbemex.player.R;

public final class GroupHeaderViewHolder extends RecyclerView.ViewHolder {

    public final TextView headerView;

    public GroupHeaderViewHolder(View itemView) {
        super(itemView);
        headerView = itemView.findViewById(R.id.tvGroupHeader);
    }
}
