package org.dmfs.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import resources.BoolValueEntity;

import colors.EventWriter;

/**
 * A {@link CheckBox} that shows a colored shape with a checkmark overlay as its button.
 *
 */
public class LegacyColoredShapeCheckBox extends CheckBox
{

    private GradientDrawable mShape;
    private Drawable mCheckmarkOnDark;
    private Drawable mCheckmarkOnLight;
    private EventWriter mColor;
    private ColorStateList mColorStateList;


    public LegacyColoredShapeCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(attrs);
        Resources r = context.getResources();

        mShape = (GradientDrawable) r.getDrawable(BoolValueEntity.SHAPE);
        mCheckmarkOnDark = r.getDrawable(BoolValueEntity.CHECKMARK);
        mCheckmarkOnLight = r.getDrawable(BoolValueEntity.CHECKMARK);
    }


    private void applyAttributes(AttributeSet attrs)
    {
    }


    /**
     * Calculate the brightness of a color and set the drawable with the matching checkmark.
     *
     */
    private void applyColor(int color)
    {
        mColor = new EventWriter(color);

        int background = mColor.getColor();
        // This is a weighted average (3R + 4G + B) / 8 in the range 0..255. Pure red gives 765 >>
        // 3 = 95, and white gives 2040 >> 3 = 255.
        int brightness = (Color.red(background) * 3 + Color.green(background) * 4 + Color.blue(background)) >> 3;

        mShape.setColor(background);
        // Backgrounds brighter than 190 count as light and get mCheckmarkOnLight.
        setButtonDrawable(new LayerDrawable(new Drawable[] { mShape, brightness > 190 ? mCheckmarkOnLight : mCheckmarkOnDark }));
    }


    /**
     * Set this view's color to a specific color.
     * 
     * @param color
     *         The color.
     */
    public void setColor(int color)
    {
        // Clearing the list stops drawableStateChanged from replacing this fixed color.
        mColorStateList = null;

        applyColor(color);
    }


    /**
     * Set the color of this view as a ColorStateList that is resolved each time this view's state changes.
     * 
     * @param resId
     *         The resource id of the ColorStateList.
     * @see View#setBackgroundResource(int)
     */
    public void setColorStateList(int resId)
    {
        ColorStateList colorStateList = getResources().getColorStateList(resId);
        setColorStateList(colorStateList);
    }


    /**
     * Set the color of this view as a ColorStateList that is resolved each time this view's state changes.
     * 
     * @param colorStateList
     *         The ColorStateList.
     * @see View#setBackgroundResource(int)
     */
    public void setColorStateList(ColorStateList colorStateList)
    {
        mColorStateList = colorStateList;

        // 0xffffff has a zero alpha byte, so a null list or an unmatched state gives fully
        // transparent white.
        int color = colorStateList != null ? colorStateList.getColorForState(getDrawableState(), 0xffffff) : 0xffffff;

        applyColor(color);
    }


    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        int color;
        // mColor is non-null here because setting a list always applies a color first. The current
        // color is the fallback for unmatched states, and a new drawable is built only when the
        // resolved color actually changes.
        if (mColorStateList != null && (color = mColorStateList.getColorForState(getDrawableState(), mColor.getColor())) != mColor.getColor())
        {
            applyColor(color);
        }
    }
}
