/*
 * A compound view that shows a user's name, a secondary line and an avatar. The avatar is either
 * an image loaded with Picasso and cut to a circle, or, when no URL is given, a generated badge
 * with the first letter of the name. updateViews does the binding, and bindUser feeds it from a
 * UserAccount. A nonzero unsent count highlights the name, and the original colors are kept so a
 * later call can restore them.
 */
package com.ixnovik.app.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.UserAccount;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.net.URI;

public class UserView extends FrameLayout {
    TextView userName, date, generatedAvatarText;
    ImageView userAvatar, generatedAvatarImage;
    View generatedAvatar;
    /**
     * Captured the first time the name is highlighted; null means it never was, so there is
     * nothing to restore.
     */
    ColorStateList defaultTextColors = null;

    public UserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs);
    }

    public UserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    private void initViews(AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching the layout to this view makes the findViewById calls below search its
        // children.
        inflater.inflate(R.layout.user_view, this, true);

        generatedAvatar = findViewById(R.id.comments_avatar_generated);
        generatedAvatarImage = findViewById(R.id.comments_avatar_generated_image);
        userAvatar = findViewById(R.id.comments_user_avatar);
        generatedAvatarText = findViewById(R.id.comments_avatar_generated_text);
        userName = findViewById(R.id.comments_user_name);
        date = findViewById(R.id.comments_date);
        View captionGroup = findViewById(R.id.user_view_caption_group);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.UserView, 0, 0);
            // -1 marks an unset attribute, and only positive dimensions are applied below.
            float width = a.getDimension(R.styleable.UserView_uv_avatarSize, -1);
            float top = a.getDimension(R.styleable.UserView_uv_captionTopMargin, -1);

            // Both avatar images get the same size, so the loaded image and the generated badge
            // match.
            if (width > 0) {
                ViewGroup.LayoutParams params = userAvatar.getLayoutParams();
                params.height = (int)width;
                params.width = (int)width;
                userAvatar.setLayoutParams(params);

                params = generatedAvatarImage.getLayoutParams();
                params.height = (int)width;
                params.width = (int)width;
                generatedAvatarImage.setLayoutParams(params);
            }
            if (top > 0) {
                // The cast requires the caption group to sit in a RelativeLayout; only its top
                // margin changes.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)captionGroup.getLayoutParams();
                params.setMargins(params.leftMargin, (int)top, params.rightMargin, params.bottomMargin);
                captionGroup.setLayoutParams(params);
            }
            // The TypedArray must be recycled once its values are read.
            a.recycle();
        }
    }

    /**
     * Shows a fixed placeholder drawable in the image slot and hides the generated badge.
     */
    public void showPlaceholder() {
        generatedAvatar.setVisibility(View.INVISIBLE);
        userAvatar.setVisibility(View.VISIBLE);
        Picasso.get().load(R.drawable.invalid_name)
                .into(userAvatar);
    }

    public void bindUser(UserAccount user, String dateString, Integer skippedCount) {
        String name = user.getDisplayName();

        // Without a date, the email fills the secondary line. A null avatar URI is passed on as
        // null, which updateViews treats as no avatar.
        if (dateString == null) {
            dateString = user.email;
        }

        URI avatar = user.avatar;
        updateViews(name, dateString, avatar==null ? null : avatar.toString(), skippedCount);
    }

    public void updateViews(String name, String dateString, String avatar, Integer unsent) {
        // The literal text "null" also counts as no avatar. The badge uses the first non-space
        // character of the name, so the name must contain one.
        if (TextUtils.isEmpty(avatar) || avatar.equals("null")) {
            generatedAvatar.setVisibility(View.VISIBLE);
            generatedAvatarText.setText(String.valueOf(name.trim().charAt(0)));
            userAvatar.setVisibility(View.INVISIBLE);
        } else {
            generatedAvatar.setVisibility(View.INVISIBLE);
            userAvatar.setVisibility(View.VISIBLE);

            RequestCreator requestCreator = Picasso.get()
                    .load(avatar);
            requestCreator.transform(new CircleTransformation());
            requestCreator.into(userAvatar);
        }

        if (unsent != null && unsent != 0) {
            // The format gets the name, the count and a plural suffix: 3 unsent gives "s", while 1
            // gives an empty string.
            name = String.format(getContext().getString(R.string.settings_user_comments_unsent), name, unsent, unsent > 1 ? "s" : "");
            userName.setText(name);
            if (defaultTextColors == null) {
                defaultTextColors = userName.getTextColors();
            }
            userName.setTextColor(getContext().getResources().getColor(R.color.alamesa_toolbar_background));
        } else {
            userName.setText(name);
            // Restores the colors saved before the first highlight.
            if (defaultTextColors != null) {
                userName.setTextColor(defaultTextColors);
            }
        }

        if (TextUtils.isEmpty(dateString)) {
            // INVISIBLE, unlike GONE, keeps the date's space in the layout.
            date.setVisibility(View.INVISIBLE);
        } else {
            date.setVisibility(View.VISIBLE);
            date.setText(dateString);
        }
    }
}
