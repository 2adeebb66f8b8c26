/*
 * Queues snack views and shows them in order inside a frame over its parent.
 * addSnackAndShowIfOnlyOne enqueues a holder and shows it when it is the only one. showSnack binds
 * the model to the holder's views, adds the view, plays the in animation and posts mHideRunnable
 * after the snack's duration. That runnable starts the fade-out, whose end listener removes the
 * view, polls the head and shows the next snack or hides the frame. removeAndDismissTopSnack skips
 * the fade, and saveState copies the queued models into a Bundle.
 */
package com.sytenia.ishare.utils.widget.snackbar;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytenia.ishare.R;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Shows queued snacks one at a time. The queue head is the snack on screen, and the frame is GONE
 * whenever the queue is empty. Every constructor calls init.
 */
public class SnackContainerView extends FrameLayout {
    public final String SAVE_BUNDLE_KEY = "SAVE_BUNDLE_KEY";

    private Queue<SnackHolder> mSnackQueue;
    private AnimationSet mInAnimationSet;
    private AnimationSet mOutAnimationSet;
    /**
     * Duration in milliseconds for the in and out animations; the in set uses 0 instead when a
     * snack is shown immediately.
     */
    private final int ANIMATION_DURATION = 300;

    public SnackContainerView(Context context) {
        super(context);
        init();
    }

    public SnackContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Generate a snack base on ViewGroup root
     * @param root the root you need to add
     */
    public SnackContainerView(ViewGroup root) {
        super(root.getContext());

        mSnackQueue = new LinkedList<>();

        // Adding itself to root with MATCH_PARENT lets snack views be laid out anywhere over root,
        // and GONE keeps the frame hidden until the first snack arrives.
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setVisibility(View.GONE);
        this.setId(R.id.snackContainer);

        init();
    }

    private void init() {
        mSnackQueue = new LinkedList<>();

        mInAnimationSet = new AnimationSet(false);
        // Slides in from one of its own heights below (a Y delta of 1.0 relative to self) to its
        // resting place while fading in. AnimationSet(false) lets each child keep its own
        // interpolator.
        TranslateAnimation mSlideInAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                1.0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0.0f);

        AlphaAnimation mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);

        mInAnimationSet.addAnimation(mSlideInAnimation);
        mInAnimationSet.addAnimation(mFadeInAnimation);

        mOutAnimationSet = new AnimationSet(false);

        TranslateAnimation mSlideOutAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                1.0f);

        AlphaAnimation mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);

        mOutAnimationSet.addAnimation(mFadeOutAnimation);

        // Only the out set gets its duration here; showSnack sets the in set's duration on each
        // show.
        mOutAnimationSet.setDuration(ANIMATION_DURATION);

        mOutAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs after the head snack has faded out. Its view is removed, then it is polled,
                // so onHide gets the number still queued; for example, three queued snacks give
                // onHide(2).
                removeAllViews();
                if (!mSnackQueue.isEmpty()) {
                    SnackHolder poll = mSnackQueue.poll();
                    if (poll.visibilityChangeListener != null) {
                        poll.visibilityChangeListener.onHide(mSnackQueue.size());
                    }
                }
                // The next snack starts at once with the normal animation; the frame becomes GONE
                // only when the queue is empty.
                if (!mSnackQueue.isEmpty()) {
                    showSnack(mSnackQueue.peek());
                } else {
                    //Set the frame invisible
                    setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Queues the snack and shows it only if it is now the sole entry; otherwise it waits until the
     * snacks ahead of it are hidden. immediatlyShow applies only to a snack shown right here,
     * because snacks shown later from the queue always animate.
     */
    public void addSnackAndShowIfOnlyOne(SnackModel snackModel, View snackView,
                                         SnackController.OnVisibilityChangeListener visibilityChangeListener,
                                         SnackController.ActionClickListener clickListener,
                                         boolean immediatlyShow){
        SnackHolder snackHolder = new SnackHolder(snackModel, snackView, visibilityChangeListener, clickListener);
        mSnackQueue.offer(snackHolder);

        if (mSnackQueue.size() == 1) {
            showSnack(snackHolder, immediatlyShow);
        }
    }

    public void removeAndDismissTopSnack() {
        // Removing the pending hide first stops the old timer from fading out the next snack
        // early.
        removeCallbacks(mHideRunnable);
        if (!mSnackQueue.isEmpty()) {
            SnackHolder poll = mSnackQueue.poll();
            // The polled view is made INVISIBLE at once, with no out animation and no onHide call,
            // and stays a child until a later removeAllViews.
            poll.snackView.setVisibility(View.INVISIBLE);
        }
        if (mSnackQueue.size() >= 1) {
            showSnack(mSnackQueue.peek());
        }
    }

    private void showSnack(final SnackHolder holder) {
        showSnack(holder, false);
    }

	private void showSnack(final SnackHolder holder, boolean immmediateShow) {
		//Set the frame visible
		this.setVisibility(View.VISIBLE);

		// onShow gets the queue size including this snack; for example, it gets 1 when this snack
		// is the only one.
		if (holder.visibilityChangeListener != null) {
			holder.visibilityChangeListener.onShow(mSnackQueue.size());
		}

		this.addView(holder.snackView);

		holder.msgTv.setText(holder.snackModel.hintMsg);
		int msgIconRelativeLayoutRule = holder.snackModel.msgRelativePosition;
		// A value of 0 leaves the content layout's rules unchanged; any other value is added as a
		// RelativeLayout rule verb.
		if (msgIconRelativeLayoutRule != 0) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.msgContentLayout
					.getLayoutParams();
			layoutParams.addRule(msgIconRelativeLayoutRule);
		}

		if (holder.snackModel.hintIconRes != 0) {
			holder.hintIv.setImageResource(holder.snackModel.hintIconRes);
		}

		// msgColorRes is passed straight in as a color value, whereas backgroundColor below is
		// looked up as a color resource.
		holder.msgTv.setTextColor(holder.snackModel.msgColorRes);

		// With no actionMsg the action view is GONE, so the click listener set below cannot be
		// reached by a tap.
		if (holder.snackModel.actionMsg != null) {
			holder.actionTv.setVisibility(View.VISIBLE);
			holder.actionTv.setText(holder.snackModel.actionMsg);
			if (holder.snackModel.actionIconRes != 0) {
				holder.actionTv.setCompoundDrawablesWithIntrinsicBounds(holder.snackModel.actionIconRes, 0, 0, 0);
			}
			holder.actionTv.setTextColor(holder.snackModel.actionTextColor);
		} else {
			holder.actionTv.setVisibility(View.GONE);
		}

		holder.actionTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (holder.actionClickListener != null) {
					holder.actionClickListener.onActionClick(v);
				}
			}
		});

		// Both branches set the duration because the in set is shared by all snacks and keeps the
		// last value set.
		if (immmediateShow) {
			mInAnimationSet.setDuration(0);
		} else {
			mInAnimationSet.setDuration(ANIMATION_DURATION);
		}

		// A backgroundColor of 0 keeps the background from the snack's own layout.
		if (holder.snackModel.backgroundColor != 0) {
			holder.backgroundLayout.setBackgroundColor(getResources().getColor(holder.snackModel.backgroundColor));
		}

		startAnimation(mInAnimationSet);

		// A duration of 0 or less posts no hide, so the snack stays until removeAndDismissTopSnack
		// takes it off.
		if (holder.snackModel.snackDuration > 0)
			postDelayed(mHideRunnable, holder.snackModel.snackDuration);
	}

    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Start the fade-out; its listener shows the next queued snack
            if (getVisibility() == View.VISIBLE) {
                // The visibility check skips the fade when the frame is already GONE.
                startAnimation(mOutAnimationSet);
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cancelling both sets and the pending hide, then clearing the queue, leaves no snack
        // waiting to be shown once the view is off the window.
        if (mInAnimationSet != null) {
            mInAnimationSet.cancel();
        }

        if (mOutAnimationSet != null) {
            mOutAnimationSet.cancel();
        }

        removeCallbacks(mHideRunnable);//删除发送消息数据

        mSnackQueue.clear();//删除缓存数据
    }

    /**
     * Copies the queued models into an array, head first, and stores it under SAVE_BUNDLE_KEY;
     * views and listeners are not saved.
     */
    public Bundle saveState() {
        Bundle bundle = new Bundle();

        SnackModel[] snacks = new SnackModel[mSnackQueue.size()];
        int i = 0;
        for (SnackHolder holder : mSnackQueue) {
            snacks[i++] = holder.snackModel;
        }

        bundle.putSerializable(SAVE_BUNDLE_KEY, snacks);
        return bundle;
    }


    /**
     * Pairs a model with its snack view and listeners. The child views are looked up once here, so
     * snackView must contain the snackMsgTv, snackActionTv, snackHintIv, snackBar and
     * snackbar_content_layout ids with the types these casts expect.
     */
    private static class SnackHolder {
        public SnackModel snackModel;
        public ImageView hintIv;
        public TextView msgTv;
        public TextView actionTv;
        public RelativeLayout backgroundLayout;
        public LinearLayout msgContentLayout;
        public View snackView;
        public SnackController.OnVisibilityChangeListener visibilityChangeListener;
        public SnackController.ActionClickListener actionClickListener;

        SnackHolder(SnackModel snackModel, View snackView,
                    SnackController.OnVisibilityChangeListener visibilityChangeListener,
                    SnackController.ActionClickListener actionClickListener) {
            this.snackModel = snackModel;
            this.msgTv = (TextView) snackView.findViewById(R.id.snackMsgTv);
            this.actionTv = (TextView) snackView.findViewById(R.id.snackActionTv);
            this.hintIv = (ImageView) snackView.findViewById(R.id.snackHintIv);
            this.backgroundLayout = (RelativeLayout) snackView.findViewById(R.id.snackBar);
            this.msgContentLayout = (LinearLayout) snackView.findViewById(R.id.snackbar_content_layout);
            this.snackView = snackView;
            this.visibilityChangeListener = visibilityChangeListener;
            this.actionClickListener = actionClickListener;
        }
    }
}
