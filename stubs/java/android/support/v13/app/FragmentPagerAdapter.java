package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's v13 FragmentPagerAdapter, which no registry here serves.
 * Each page is the framework Fragment that getItem returns, added to the pager's container
 * through the FragmentManager, then detached and attached again as the pager moves.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {
	private final FragmentManager manager;
	private FragmentTransaction transaction;

	public FragmentPagerAdapter(FragmentManager fm) {
		manager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		String tag = "pager:" + container.getId() + ":" + position;
		Fragment fragment = manager.findFragmentByTag(tag);
		if (fragment != null) {
			transaction().attach(fragment);
		} else {
			fragment = getItem(position);
			transaction().add(container.getId(), fragment, tag);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		transaction().detach((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
			manager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	private FragmentTransaction transaction() {
		if (transaction == null) {
			transaction = manager.beginTransaction();
		}
		return transaction;
	}
}
