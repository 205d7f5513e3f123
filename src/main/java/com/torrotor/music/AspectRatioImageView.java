/*
 * An ImageView that sizes itself to its drawable's proportions while being measured. The
 * constructor reads the styled attributes once into final fields. onMeasure may first shrink the
 * available space to a scaled size of a chosen ancestor, then fits the drawable to the enabled
 * axes and hands exact specs to ImageView's own measurement. With no drawable, no positive
 * intrinsic size or no enabled axis, the incoming specs go to the superclass unchanged.
 */
package com.torrotor.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean widthRatioEnabled;
	private final boolean heightRatioEnabled;

	private final double widthRatio;
	private final double heightRatio;

	private final int parentViewId;

	
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

    	super(context, attrs, defStyle);
        
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // aspectRatioBy is a bit mask: 1 sizes from width, 2 from height, 3 fits the drawable
        // inside both, and the default 0 disables resizing.
        int ratioBy = ta.getInt(R.styleable.AspectRatioImageView_aspectRatioBy, 0);
        this.widthRatioEnabled = (ratioBy & 1) == 1;
        this.heightRatioEnabled = (ratioBy & 2) == 2;
        
        // View.NO_ID means no ancestor caps the available size.
        parentViewId = ta.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        
        // Both ratios are fractions of the ancestor's size and default to 1.0. When both stay at
        // 1.0, onMeasure skips the ancestor search entirely.
        this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
		// Recycled only after every attribute has been read, since the TypedArray may not be used
		// afterwards.
		ta.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = (getPaddingLeft() + getPaddingRight());
		int verticalPadding = (getPaddingTop() + getPaddingBottom());

		// Padding is subtracted here and added back after scaling, so only the content area
		// follows the drawable's proportions. The result can be negative when padding exceeds the
		// spec size.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (parentViewId != View.NO_ID && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
        	
	        // Walks up until the first ancestor with the matching id, or until the parent is no
	        // longer a View.
	        for (ViewParent vp = getParent(); vp instanceof View; vp = vp.getParent()) {
	        	View p = (View) vp;

	        	if (p.getId() == parentViewId) {
	        		
	        		ViewGroup.LayoutParams lp = p.getLayoutParams();
	        		
	        		if (lp != null) {
	        			
		        		// A positive fixed layout size is preferred; otherwise the ancestor's last
		        		// measured size is used, which is 0 before its first measurement. Example:
		        		// 1000 px wide, widthRatio 0.5, padding 20 gives 480.
		        		double parentWidthAvail = ((lp.width > 0) ? lp.width : p.getMeasuredWidth()) * this.widthRatio - horizontalPadding;
		        		double parentHeightAvail = ((lp.height > 0) ? lp.height : p.getMeasuredHeight()) * this.heightRatio - verticalPadding;
		        		
		        		// Non-positive results are ignored, so an unmeasured ancestor never
		        		// shrinks the view to nothing, and the cap only ever lowers the available
		        		// size.
		        		if (parentWidthAvail > 0) {
		        			availableWidth = (availableWidth > parentWidthAvail) ? parentWidthAvail : availableWidth;
		        		}

		        		if (parentHeightAvail > 0) {
		        			availableHeight = (availableHeight > parentHeightAvail) ? parentHeightAvail : availableHeight;
		        		}
	        		}
		        				        		
	        		break;
	        	}
	        }
        }

        Drawable d = getDrawable();

        if(d != null) {
        	
            if (this.widthRatioEnabled && heightRatioEnabled) {

        		double drawableWidth = d.getIntrinsicWidth();
        		double drawableHeight = d.getIntrinsicHeight();

        		if (drawableWidth > 0 && drawableHeight > 0) {

					// Example: 300x400 available with a 200x100 drawable gives factors 1.5 and 4.
					// The smaller one, 1.5, yields 300x150 plus padding, and both specs become
					// EXACTLY.
					double widthFactor = Math.abs(availableWidth / drawableWidth);
					double heightFactor = Math.abs(availableHeight / drawableHeight);

					double newFactor = Math.min(widthFactor, heightFactor);
					        				
					int newWidth = ((int)(drawableWidth * newFactor + 0.5)) + horizontalPadding;
					int newHeight = ((int)(drawableHeight * newFactor + 0.5)) + verticalPadding;

					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));        				        			
				} else {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);        						
				}            			

             }
            else if (this.widthRatioEnabled) {

        		double drawableWidth = d.getIntrinsicWidth();

        				if (drawableWidth > 0) {
        					// The width spec keeps its mode with the capped width; the height follows
        					// the drawable. Example: 300 px wide with a 200x100 drawable gives 150
        					// plus the vertical padding.
        					int newHeight = ((int)(availableWidth * d.getIntrinsicHeight() / drawableWidth + 0.5)) + verticalPadding;
        					super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(availableWidth) + horizontalPadding, widthMode), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        				} else {
        		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        				}            			
            }
            else if (this.heightRatioEnabled) {

        		double drawableHeight = d.getIntrinsicHeight();

        				if (drawableHeight > 0) {
        					int newWidth = ((int)(availableHeight * d.getIntrinsicWidth() / drawableHeight + 0.5)) + horizontalPadding;
        					// Mirror of the width case: the height keeps its mode and the width
        					// follows the drawable. Example: 200 px tall with a 200x100 drawable
        					// gives 400 plus the horizontal padding.
        					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) Math.round(availableHeight) + verticalPadding, heightMode));
        				} else {
        		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        				}            			
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);        
            }        
        
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);        
        }
    }
}
