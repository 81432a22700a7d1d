package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Stand-in for the cards library's adapter: each card is a list row of its inner layout, and a tap
 * on a clickable card calls its listener with the card and the row's view.
 */
public class CardArrayAdapter extends ArrayAdapter<Card> {

	public CardArrayAdapter(Context context, List<Card> cards) {
		super(context, 0, cards);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Card card = getItem(position);
		View view = LayoutInflater.from(getContext()).inflate(card.getInnerLayout(), parent, false);
		card.bindInnerView(view);
		if (card.isClickable() && card.getOnClickListener() != null) {
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					card.getOnClickListener().onClick(card, v);
				}
			});
		}
		return view;
	}
}
