/*
 * Builds a fragment for each of the four pager positions; ViewPager2 calls createFragment when a
 * page is needed.
 */
package ir.brivato.seyad.adaptor;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import ir.brivato.seyad.fragment.FragmentCurrency;
import ir.brivato.seyad.fragment.FragmentFavorites;
import ir.brivato.seyad.fragment.FragmentInfoCoin;
import ir.brivato.seyad.fragment.FragmentVIP;

/**
 * The four pages of MainActivity: currencies, favourites, market monitor, order book.
 */
public class MainPagerAdapter extends FragmentStateAdapter {

    public MainPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Position 0 gives FragmentVIP, 1 FragmentFavorites and 2 FragmentCurrency; any other
        // position, in practice 3, gives FragmentInfoCoin.
        switch (position) {
            case 0:
                return new FragmentVIP();
            case 1:
                return new FragmentFavorites();
            case 2:
                return new FragmentCurrency();
            default:
                return new FragmentInfoCoin();
        }
    }

    @Override
    public int getItemCount() {
        // Must stay equal to the number of positions handled above.
        return 4;
    }
}
