/*
 * Binds cursor rows of comments into CommentViewHolder rows. For each row, one shared
 * CursorComment reads the fields. The adapter then fills the user header with a relative date and
 * sets the text. It either binds the three ratings or hides the rating views.
 */
package com.ixnovik.app.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnovik.app.R;
import com.ixnovik.app.comments.CommentRatings;
import com.ixnovik.app.comments.CursorComment;
import com.ixnovik.app.custom.CursorRecyclerAdapter;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.util.RelativeDateFormatter;

import net.sqlcipher.Cursor;

public class CommentsAdapter extends CursorRecyclerAdapter<CommentViewHolder> {
    /**
     * One reader serves every row. Its fields are overwritten by each readFromCursor, so they are
     * only valid during the bind that read them.
     */
    private CursorComment commentReader = new CursorComment();
    /**
     * The language is read once when the adapter is built, so a later change only applies to a new
     * adapter.
     */
    private RelativeDateFormatter dateFormatter = new RelativeDateFormatter(AppPreferences.getLanguage());

    public CommentsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public void bindViewHolder(CommentViewHolder viewHolder, Cursor cursor) {
        commentReader.readFromCursor(cursor);

        CommentRatings ratings;

        // A missing creation date passes null instead of calling the formatter.
        viewHolder.userView.updateViews(commentReader.owner,
                commentReader.createdDate == null ? null : dateFormatter.formatRelative(commentReader.createdDate),
                null, null);
        viewHolder.contentView.setText(commentReader.content);

        if ((ratings = commentReader.rating) != null) {
            viewHolder.bindRatings(ratings.food, ratings.environment, ratings.service);
        }
        else {
            // These rows must hide the rating views explicitly, because a recycled holder may
            // still show them from an earlier bind. INVISIBLE keeps their space, so row heights
            // stay the same.
            viewHolder.starRating.setVisibility(View.INVISIBLE);
            viewHolder.itemView.findViewById(R.id.comments_relative_scores).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.comments_item_layout, viewGroup, false);

        return new CommentViewHolder(v);
    }
}
