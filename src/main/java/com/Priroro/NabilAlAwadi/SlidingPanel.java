/*
 * Defines a LinearLayout whose constructor reads a duration from its styled attributes and loads a
 * fade animation. When an animation reports its end, the listener hides the panel. SavedState
 * carries one int alongside the base view state through a Parcel.
 */
package com.Priroro.NabilAlAwadi;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	// Constructors
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);
		// Index 0 is the first attribute of the SlidingPanel styleable; if it is absent, the value
		// stays at 300.
		duration = a.getInt(0, 300);
		// The TypedArray must be recycled once the value is read.
		a.recycle();

		// Initialize the animation object
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
		String message = "SlidingPanel construct isOpen: " + isOpen;
	}			

	/**
	 * The constructor body runs after this initializer, so the value read from the attributes
	 * replaces this 300.
	 */
	private int duration = 300;

	private boolean isOpen = false;

	private Animation animation = null;

	// Hides the panel once the animation has ended
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE also frees the panel's layout space, which INVISIBLE would not.
			setVisibility(View.GONE);
		}
	};

	static class SavedState extends View.BaseSavedState {
		int state;

		private SavedState(Parcel in) {
			super(in);
			// The read order must mirror writeToParcel: base state first, then this int.
			state = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(state);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
