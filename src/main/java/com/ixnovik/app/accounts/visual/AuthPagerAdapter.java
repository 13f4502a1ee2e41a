/*
 * Supplies the two pages of the authentication ViewPager. Page 0 is always the login fragment.
 * Page 1 is either the register fragment or the recover fragment, chosen by recoverMode. Switching
 * the mode hides or shows the activity's tab strip and then calls notifyDataSetChanged, which
 * makes the pager ask getItemPosition whether each live fragment still fits. The controller can
 * lower pageCount to 1 to hide page 1.
 */
package com.ixnovik.app.accounts.visual;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixnovik.app.R;

public class AuthPagerAdapter extends FragmentPagerAdapter
{
    private final AuthenticatorActivity activity;
    int pageCount = 2;
    private boolean recoverMode = false;

    // Fragments.
    private LoginFragment loginFragment = new LoginFragment();
    /**
     * All three fragments are created once, with the adapter, and getItem hands back these same
     * instances.
     */
    private RecoverFragment recoverFragment = new RecoverFragment();
    private RegisterFragment registerFragment = new RegisterFragment();

    public AuthPagerAdapter(FragmentManager fm, AuthenticatorActivity activity)
    {
        super(fm);
        this.activity = activity;
    }

    @Override
    public int getCount()
    {
        return pageCount;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // The page-1 fragment that does not match the current mode gets POSITION_NONE, so the
        // pager drops it and asks getItem again. For example, once recover mode is on, the live
        // RegisterFragment is replaced by recoverFragment.
        if ((object instanceof RegisterFragment && recoverMode) ||
                (object instanceof RecoverFragment && !recoverMode))
        {
            return AuthPagerAdapter.POSITION_NONE;
        }
        return AuthPagerAdapter.POSITION_UNCHANGED;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        switch (position)
        {
            case 0:
                return activity.getString(R.string.auth_login);
            case 1:
                return recoverMode ?
                        activity.getString(R.string.auth_recover) :
                        activity.getString(R.string.auth_register);
            default:
                return null;
        }
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case 0:
                return loginFragment;
            case 1:
                return recoverMode ? recoverFragment : registerFragment;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public long getItemId(int position)
    {
        // Each page-1 variant has its own id: 1 for register, 2 for recover. FragmentPagerAdapter
        // tags its fragments by item id, so this keeps the recover page from being mistaken for
        // the register fragment already stored under id 1.
        if (position == 0)
            return 0;
        if (position == 1 && recoverMode)
            return 2;
        return 1;
    }

    public void setRecoverMode(boolean recoverMode)
    {
        this.recoverMode = recoverMode;
        if (recoverMode)
            activity.authFlow.tabLayout.setVisibility(View.GONE);
        else
            activity.authFlow.tabLayout.setVisibility(View.VISIBLE);

        // This must come after the mode change so that getItemPosition and getItem see the new
        // mode.
        notifyDataSetChanged();
    }
}
