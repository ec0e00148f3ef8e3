/*
 * Hosts three tab fragments in a pager linked to a SmartTabLayout strip, and hands activity
 * results on to every attached fragment. Other code reads the index of the shown tab through
 * getCurrentPage.
 */
package brarevo.minecraft.modsforminecraftpe.world;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import brarevo.minecraft.modsforminecraftpe.world.adapter.CategoryFragment;
import brarevo.minecraft.modsforminecraftpe.world.adapter.CategoryFragment2;
import brarevo.minecraft.modsforminecraftpe.world.adapter.MoreFragment;
import utils.NoneSwipableViewPager;

/**
 * The launcher: the addons, wallpapers and More tabs in a pager that only the tab buttons turn.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate; getCurrentPage must not be called before it.
     */
    private NoneSwipableViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // FragmentPagerAdapter gives only the shown page a true user-visible hint, which
        // CategoryFragment.refreshList checks.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add(R.string.tab_addons, CategoryFragment.class)
                .add(R.string.tab_wallpapers, CategoryFragment2.class)
                .add(R.string.tab_more, MoreFragment.class)
                .create());
        // The pager gets its adapter before setViewPager, which builds the tabs from the pager's
        // adapter.
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        ((SmartTabLayout) findViewById(R.id.tabs)).setViewPager(viewPager);
    }

    /**
     * Index of the shown tab in the order the pages were added: 0 addons, 1 wallpapers, 2 More.
     */
    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    /**
     * The list adapters start detail screens on this activity (requests 500 and 600), so their
     * results are handed on to the tabs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every fragment the manager holds gets each result, so each tab must check requestCode
        // itself and ignore requests it did not start.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
