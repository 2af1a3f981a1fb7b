/*
 * Holds a match tile and looks up its logo image, four corner labels and the center label layout
 * once at construction. Binding code can then use these fields directly. An id missing from the
 * inflated layout leaves that field null.
 */
package app.callbacks;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanbemex.player.R;

public final class MatchViewHolder extends RecyclerView.ViewHolder {

    public final ImageView logoView;
    public final TextView topLeftLabel;
    public final TextView topRightLabel;
    public final TextView bottomLeftLabel;
    public final TextView bottomRightLabel;
    public final LinearLayout centerLabels;

    public MatchViewHolder(View itemView) {
        super(itemView);
        logoView = itemView.findViewById(R.id.imgMatchLogo);
        topLeftLabel = itemView.findViewById(R.id.tvLabelTopLeft);
        topRightLabel = itemView.findViewById(R.id.tvLabelTopRight);
        bottomLeftLabel = itemView.findViewById(R.id.tvLabelBottomLeft);
        bottomRightLabel = itemView.findViewById(R.id.tvLabelBottomRight);
        centerLabels = itemView.findViewById(R.id.layoutCenterLabels);
    }
}
