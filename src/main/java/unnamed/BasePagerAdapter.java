package unnamed;

import android.support.v4.view.PagerAdapter;

/**
 * The PagerAdapter that the app's pagers extend.
 */
public abstract class BasePagerAdapter extends PagerAdapter
{
}
