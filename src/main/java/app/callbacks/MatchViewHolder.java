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
        View resolvedLogoView = itemView.findViewById(R.id.imgMatchLogo);
        logoView = (ImageView) resolvedLogoView;

        View resolvedTopLeftLabel = itemView.findViewById(R.id.tvLabelTopLeft);
        topLeftLabel = (TextView) resolvedTopLeftLabel;

        View resolvedTopRightLabel = itemView.findViewById(R.id.tvLabelTopRight);
        topRightLabel = (TextView) resolvedTopRightLabel;

        View resolvedBottomLeftLabel = itemView.findViewById(R.id.tvLabelBottomLeft);
        bottomLeftLabel = (TextView) resolvedBottomLeftLabel;

        View resolvedBottomRightLabel = itemView.findViewById(R.id.tvLabelBottomRight);
        bottomRightLabel = (TextView) resolvedBottomRightLabel;

        View resolvedCenterLabels = itemView.findViewById(R.id.layoutCenterLabels);
        centerLabels = (LinearLayout) resolvedCenterLabels;
    }
}
