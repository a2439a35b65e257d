/*
 * Reuses ProductsAdapter's product binding with a shorter layout: products fill positions 0 to
 * n-1, and one sign-in row follows at position n when the issue service reports isSecondType. The
 * superclass constructor still computes its own positions, but these overrides use only the
 * product count. Product taps send what 4 through bindProductRow, and the sign-in link sends what
 * 5.
 */
package com.evsanor.pressreader.android.registration;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.util.LinkClickMovementMethod;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;

public final class SignInAdapter extends ProductsAdapter {

    private static int baseOffset;
    private static int signInPosition;

	public SignInAdapter(Handler mainHandler, SubscriptionPlan sPlan, GetIssuesResponse issues) {
		super(mainHandler, sPlan, issues);
		signInPosition = baseOffset + this.issues.products.size();
	}

	@Override
	public int getItemCount() {
		// With three products this returns 3, or 4 when the sign-in row is added.
		return issues.products.size() + (issues.service.isSecondType() ? 1 : 0); 
	}

	@Override
	public int getItemViewType(int position) {
		// Every position past the products is type 3, which onCreateViewHolder maps to the sign-in
		// layout.
		if (position < issues.products.size()) {
			return 0;
		} else {
			return 3;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 3) {
			return new SignInViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_options_sign_in, parent, false));
		}
		return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_product_info, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		if (vh instanceof SignInViewHolder) {
			TextView signInText = ((SignInViewHolder) vh).signInText;
			// The sign-in text is HTML with underlines stripped; only a click on its link, not on
			// the row, posts what 5 to the handler.
			signInText.setText(URLSpanNoUnderline.stripUnderlines((Spannable) Html.fromHtml(PressReaderApplication.instance.getString(R.string.sign_in_now))));
			signInText.setMovementMethod(LinkClickMovementMethod.create(new LinkClickMovementMethod.OnLinkClickListener() {
				@Override
				public void onLinkClick() {
					handler.sendEmptyMessage(5);
				}
			}));
			signInText.setLinkTextColor(PressReaderApplication.instance.getResources().getColorStateList(R.color.pressreader_main_green));
		} else {
			// Products start at position 0 here, so the position is used as the list index as it
			// is.
			bindProductRow((ProductViewHolder) vh, position);
		}
	}

	public final static class SignInViewHolder extends RecyclerView.ViewHolder {
		TextView signInText;

		public SignInViewHolder(View itemView) {
			super(itemView);
			signInText = (TextView) itemView.findViewById(R.id.product_sign_in);
		}
	}
}
