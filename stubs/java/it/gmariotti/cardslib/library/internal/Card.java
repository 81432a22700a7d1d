package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the cards library's Card, which no registry here serves: a card holds its inner
 * layout and its click listener, and fills the inflated layout in bindInnerView.
 */
public class Card {

	public interface OnCardClickListener {
		void onClick(Card card, View view);
	}

	private final int innerLayout;
	private boolean clickable;
	private OnCardClickListener onClickListener;

	public Card(Context context, int innerLayout) {
		this.innerLayout = innerLayout;
	}

	public int getInnerLayout() {
		return innerLayout;
	}

	/**
	 * Fills the views of the inflated inner layout; a plain card shows it as it is.
	 */
	public void bindInnerView(View view) {
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public OnCardClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(OnCardClickListener listener) {
		onClickListener = listener;
	}
}
