/*
 * Shows the home page and the log page in a swipeable pager. Its adapter adds each fragment into
 * the pager's container with an immediate framework transaction and removes it when the pager
 * drops the page. mPager is static, so other code can switch pages; it points at the pager of the
 * most recently created activity.
 */
package telritix.soft.dev;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import telritix.soft.dev.fragment.HomeFragment;
import telritix.soft.dev.fragment.LogFragment;

public class MainActivity extends AppCompatActivity {
    public static ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each fragment is created once per activity, and instantiateItem always hands back that
        // same instance, so a page that the pager destroys and rebuilds is the same fragment added
        // again.
        final Fragment[] pages = {new HomeFragment(), new LogFragment()};
        mPager = findViewById(R.id.pager);
        // the pages are framework fragments, so the pager adds them through the framework's FragmentManager
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // commitNow creates the fragment's view before instantiateItem returns, which
                // isViewFromObject needs to match the page to its view. AllowingStateLoss lets the
                // commit run even after the activity's state has been saved.
                getFragmentManager().beginTransaction().add(container.getId(), pages[position]).commitNowAllowingStateLoss();
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                getFragmentManager().beginTransaction().remove((Fragment) object).commitNowAllowingStateLoss();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return ((Fragment) object).getView() == view;
            }
        });
    }
}
