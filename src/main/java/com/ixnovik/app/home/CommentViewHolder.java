/*
 * Holds the views of one comment row and fills its rating section. bindRatings averages the three
 * scores into the star display, fills one labelled sub-row per score through bindQualification,
 * and then shows the rating containers. All views are looked up once in the constructor.
 */
package com.ixnovik.app.home;

import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;
import com.ixnovik.app.custom.StarDisplay;
import com.ixnovik.app.custom.UserView;

class CommentViewHolder extends RecyclerView.ViewHolder {
    TextView contentView;
    UserView userView;
    StarDisplay starRating;

    CommentViewHolder(View itemView) {
        super(itemView);

        contentView = (TextView)itemView.findViewById(R.id.comments_content);
        // The star display and the ratings container share one id, so hiding or showing that
        // container also hides or shows the stars.
        starRating = (StarDisplay) itemView.findViewById(R.id.comments_ratings_container);
        userView = (UserView)itemView.findViewById(R.id.comments_user);
    }

    /**
     * layoutId names a container that must hold the title, score and progress views. Their ids
     * repeat inside each container, so they are looked up under it and not under the whole row.
     */
    private void bindQualification(int layoutId, String titleText, int score) {
        View container = this.itemView.findViewById(layoutId);
        TextView titleView = (TextView) container.findViewById(R.id.qualification_title_tv);
        TextView scoreView = (TextView) container.findViewById(R.id.qualification_title_tv_rate);
        ProgressBar progress = (ProgressBar) container.findViewById(R.id.qualification_bar_pb);

        titleView.setText(titleText);
        scoreView.setText(String.valueOf(score));
        // The score is scaled by 20, so a score of 3 sets progress 60.
        progress.setProgress(score * 20);
    }

    void bindRatings(int food, int ambient, int service) {
        int total = food + ambient + service;

        // Casting before the division keeps the fraction: 4, 3 and 4 give 11 / 3 = 3.67 rather
        // than 3.
        starRating.setRating((float) total / 3);
        starRating.setStarsVisible(true);

        Resources r = itemView.getResources();

        bindQualification(R.id.comments_service_qualif, r.getString(R.string.profile_rating_service), service);
        bindQualification(R.id.comments_ambient_qualif, r.getString(R.string.profile_rating_atmosphere), ambient);
        bindQualification(R.id.comments_food_qualif, r.getString(R.string.profile_rating_food), food);

        // Holders are recycled and the adapter hides these views for rows without ratings, so
        // every bind with ratings must make them visible again.
        itemView.findViewById(R.id.comments_ratings_container).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.comments_relative_scores).setVisibility(View.VISIBLE);
    }
}
