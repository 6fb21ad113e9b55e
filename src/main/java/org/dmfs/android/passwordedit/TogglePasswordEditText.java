/*
 * Extends an edit text so that a password field gets a right-hand compound drawable which, when
 * tapped, flips the password input type and swaps the icon. All setup happens in onFinishInflate,
 * and only for fields inflated with the text-password variation. Other fields get no drawables and
 * no gesture detector, so their touches go straight to the superclass. The text watcher and the
 * tap handler both call updateTypeface, which picks monospace only for non-empty text in password
 * mode.
 */
package org.dmfs.android.passwordedit;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.GestureDetectorCompat;

import content.ResourceAccess;
import drawables.DrawableTinting;
import icons.PasswordIcons;

/**
 * {@link EditText} that displays a toggle button to switch between plain text and passwords. Non-empty passwords are displayed in
 * {@link Typeface#MONOSPACE}.
 */
public final class TogglePasswordEditText extends AppCompatEditText
{
    /**
     * Null unless onFinishInflate saw a password input type; tinted with the text colour and shown
     * while the field is in password mode.
     */
    private Drawable mHideDrawable;
    private Drawable mShowDrawable;
    /**
     * Stays null for plain-text fields, which onTouchEvent checks before forwarding events.
     */
    private GestureDetectorCompat mGestureDetector;


    public TogglePasswordEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    private boolean isPlainText()
    {
        // Looks only at the text-password bit, so the number-password bit that the tap also flips
        // does not affect this result.
        return (getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0;
    }


    private void useDefaultTypeface()
    {
        // Only calls setTypeface when the current typeface differs.
        if (!Typeface.DEFAULT.equals(getTypeface()))
        {
            setTypeface(Typeface.DEFAULT);
        }
    }


    private void useMonospaceTypeface()
    {
        if (!Typeface.MONOSPACE.equals(getTypeface()))
        {
            setTypeface(Typeface.MONOSPACE);
        }
    }


    private void updateTypeface()
    {
        // Empty text or plain-text mode gives the default typeface, so only non-empty password
        // text is monospace.
        if (isPlainText() || getText().length() == 0)
        {
            useDefaultTypeface();
        }
        else
        {
            useMonospaceTypeface();
        }
    }


    private void updateDrawables()
    {
        setCompoundDrawablesWithIntrinsicBounds(null, null, isPlainText() ? mShowDrawable : mHideDrawable, null);
    }


    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        if ((getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0)
        {
            // plain text input type, password switch is not applicable
            return;
        }

        // mutate() gives each icon its own state, so tinting it does not change other users of the
        // same resource drawable.
        mHideDrawable = DrawableTinting.wrap(ResourceAccess.getDrawable(getContext(), PasswordIcons.ic_hide)).mutate();
        mShowDrawable = DrawableTinting.wrap(ResourceAccess.getDrawable(getContext(), PasswordIcons.ic_show)).mutate();
        DrawableTinting.setTint(mHideDrawable, getCurrentTextColor());
        DrawableTinting.setTint(mShowDrawable, getCurrentTextColor());

        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }


            @Override
            public void afterTextChanged(Editable s)
            {
                // Runs after every edit, so the font switches as the field goes from empty to
                // non-empty and back.
                updateTypeface();
            }
        });

        mGestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            // Returning true here for a touch in the right padding area keeps the detector
            // tracking the gesture so that onSingleTapUp fires; for example, with width 400 and
            // total right padding 60, any x of 340 or more counts.
            @Override
            public boolean onDown(MotionEvent e)
            {
                /*
                 * Events on the compound drawable are handled by the GestureDetector, events on other parts of the view are passed to the super implementation.
                 */
                return e.getX() >= (getWidth() - getTotalPaddingRight()) || super.onDown(e);
            }


            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                if (e.getX() >= (getWidth() - getTotalPaddingRight()))
                {
                    /*
                     * A tap on the drawable is recognized as consumed event. Nothing happens if the tap wasn't above the compound drawable.
                     */
                    int selectionStart = getSelectionStart();
                    int selectionEnd = getSelectionEnd();
                    // XOR toggles both password variation bits in one step, turning password mode
                    // on or off.
                    setInputType(getInputType() ^ (InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    // The selection is read before and reapplied after setInputType, so the cursor
                    // stays where it was across the mode change.
                    setSelection(selectionStart, selectionEnd);
                    updateDrawables();
                    updateTypeface();
                    return true;
                }
                return false;
            }
        });

        updateDrawables();
        // Sets the initial icon and font before the user interacts.
        updateTypeface();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The superclass only gets the event when there is no detector or the detector did not
        // consume it.
        return (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) || super.onTouchEvent(event);
    }
}
