/*
 * Edits one calendar's title, color, sync flag and visibility flag, reading from and writing to
 * the DataBinder handed over by setAuthorityService. J0 builds the views and applies any color
 * hint, and it must run before setAuthorityService, which fills the title and switches and enables
 * editing. User edits flow back through setValue: text changes write the trimmed title, switch
 * clicks write the sync and visibility flags, and the color dialog writes the picked color. The
 * picked color is kept in a field, so it wins over the hint when the views are rebuilt and over
 * the binder's color later.
 */
package app.sync3;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import org.dmfs.android.authorityservices.DataBinder;
import org.dmfs.android.colorpicker.palettes.ArrayPalette;
import org.dmfs.android.colorpicker.palettes.FactoryPalette;
import org.dmfs.android.colorpicker.palettes.Palette;

import annotation.NamespacedField;
import annotation.PersistKey;
import app.ids.main.ColorRes;
import app.ids.main.DrawableRes;
import app.ids.main.IdRes;
import app.ids.main.LayoutRes;
import caldav.DavProperties;
import colordialog.ColorDialogFragment;
import colors.ColorFactories;
import colors.CombinedColorFactory;
import colors.HueColorFactory;
import colors.RainbowColorFactory;
import colorutil.AdjustedColor;
import dav.sync.SyncKeys;
import model.UriTypes;

public class DavEntityFragment extends BaseEntityFragment implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher,
		CompoundButton.OnCheckedChangeListener, ColorDialogFragment.ResultListener {

	private final static String TAG = "debug DavEntityFragment";

	/**
	 * The key matches the color hint that newInstance writes into the arguments bundle.
	 */
	@PersistKey(key = "org.dmfs.COLOR_HINT")
	private Integer mInitialColor;

	/**
	 * The key matches the title hint written by newInstance; setAuthorityService later overwrites
	 * it with the loaded title.
	 */
	@PersistKey(key = "org.dmfs.TITLE_HINT")
	private String mInitialTitle;

	/**
	 * Last color picked in the dialog or read from the binder; once set, it wins in J0 and stops
	 * setAuthorityService from reading the binder's color.
	 */
	@NamespacedField
	private Integer mTempColor;

	/**
	 * Set only by newInstance when no color is given, so J0 can tell an explicit missing color
	 * from having no hint at all.
	 */
	@PersistKey(key = "nocolor")
	private boolean mNoColor;

	/**
	 * Id reported by the last onColorSelected call, passed to selectPaletteId when the dialog
	 * opens again.
	 */
	@NamespacedField(classNS = "ColorPickerActivity", key = "palette", permanent = true)
	private String mPaletteId = null;

	/**
	 * Null until setAuthorityService runs; afterTextChanged and onColorSelected skip their writes
	 * while it is null.
	 */
	private DataBinder syncService;

	private EditText titleEdit;
	private TextInputLayout titleLayout;
	private View colorButton;
	private ImageView colorPreview;
	private SwitchCompat syncSwitch;
	private SwitchCompat visibleSwitch;
	private ViewGroup settingsContainer;
	private ImageView iconView;
	private Toolbar toolbar;

	private Boolean syncEvents;
	private Boolean visibleEvents;

	/**
	 * Sixteen fixed ARGB colors for the first array palette; secondaryColors holds sixteen more
	 * for the second.
	 */
	private static final int[] primaryColors = { 0xffe91e63, 0xfff44336, 0xffff5722, 0xffff9800, 0xffffc107, 0xffffeb3b, 0xffcddc39, 0xff8bc34a,
			0xff4caf50, 0xff009688, 0xff00bcd4, 0xff03a9f4, 0xff2196f3, 0xff3f51b5, 0xff673ab7, 0xff9c27b0 };

	private static final int[] secondaryColors = { 0xffad1457, 0xffc62828, 0xffd84315, 0xffef6c00, 0xffff8f00, 0xfff9a825, 0xff9e9d24, 0xff558b2f,
			0xff2e7d32, 0xff00695c, 0xff00838f, 0xff0277bd, 0xff1565c0, 0xff283593, 0xff4527a0, 0xff6a1b9a };

	/**
	 * Handed to the color dialog in onClick, in this order.
	 */
	private static final Palette[] palettes = {

	new ArrayPalette("material_primary", "Material Colors", primaryColors),

	new ArrayPalette("material_secondary", "Dark Material Colors", secondaryColors),

	new FactoryPalette("red", "Red", new CombinedColorFactory(new HueColorFactory(340f), ColorFactories.RED), 16),

	new FactoryPalette("orange", "Orange", new CombinedColorFactory(new HueColorFactory(18f), ColorFactories.ORANGE), 16),

	new FactoryPalette("yellow", "Yellow", new CombinedColorFactory(new HueColorFactory(53f), ColorFactories.YELLOW), 16),

	new FactoryPalette("green", "Green", new CombinedColorFactory(new HueColorFactory(80f), ColorFactories.GREEN), 16),

	new FactoryPalette("cyan", "Cyan", new CombinedColorFactory(new HueColorFactory(150f), ColorFactories.CYAN), 16),

	new FactoryPalette("blue", "Blue", new CombinedColorFactory(new HueColorFactory(210f), ColorFactories.BLUE), 16),

	new FactoryPalette("purple", "Purple", new CombinedColorFactory(new HueColorFactory(265f), ColorFactories.PURPLE), 16),

	new FactoryPalette("pink", "Pink", new CombinedColorFactory(new HueColorFactory(300f), ColorFactories.PINK), 16),

	new FactoryPalette("grey", "Grey", ColorFactories.GREY, 16),

	new FactoryPalette("pastel", "Pastel", ColorFactories.PASTEL, 16),

	new FactoryPalette("rainbow", "Rainbow", ColorFactories.RAINBOW, 16),

	new FactoryPalette("dark_rainbow", "Dark Rainbow", new RainbowColorFactory(.5f, .5f), 16)

	};

	/**
	 * Null restores the default toolbar and status bar colors and hides the color button;
	 * otherwise the preview swatch, toolbar and status bar take the given color.
	 */
	@SuppressLint("NewApi")
	private void updateColor(final Integer color) {
		if (color == null) {
			toolbar.setBackgroundResource(ColorRes.toolbar_background);

			ActionBar actionBar = getAppCompatActivity().getSupportActionBar();
			actionBar.o(true);
			actionBar.o(false);

			// change statusbar
			if (Build.VERSION.SDK_INT >= 21) {
				// Status bar coloring needs API 21, so older versions keep their default status
				// bar.
				Window window = w().getWindow();
				window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				int statusbar_color = Y().getColor(ColorRes.status_bar);
				window.setStatusBarColor(statusbar_color);
			}

			// With the button gone, an entity without a color can't have one picked here.
			colorButton.setVisibility(View.GONE);

		} else {
			((GradientDrawable) colorPreview.getDrawable()).setColor(color);
			// The preview drawable must be a GradientDrawable or the cast above throws; the
			// toolbar and the status bar shade below both derive from this adjusted value, not
			// from the raw color.
			int backgroundColor = (new AdjustedColor(color)).value();

			float[] hsv = new float[3];
			Color.colorToHSV(backgroundColor, hsv);
			// Scaling the HSV value by 0.9 darkens the color by a tenth, for example a value of
			// 1.0 becomes 0.9, while hue and saturation stay the same.
			hsv[2] *= 0.9f;
			toolbar.setBackgroundColor(backgroundColor);

			ActionBar actionBar = getAppCompatActivity().getSupportActionBar();
			actionBar.o(true);
			actionBar.o(false);

			// status bar in a darker shade of the toolbar color
			if (Build.VERSION.SDK_INT >= 21) {
				int statusbar_color = Color.HSVToColor(hsv);
				Window window = w().getWindow();
				window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(statusbar_color);
			}

		}
	}

	/**
	 * When the title has focus, clearing it fires onFocusChange, which calls back here once more
	 * with focus already gone.
	 */
	private void hideKeyboard(View v) {
		Log.d(TAG, "hideKeyboard");
		v.clearFocus();
		InputMethodManager imm = (InputMethodManager) w().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

	}

	/**
	 * A null title leaves the hint out; a null color sets the nocolor flag instead, so J0 shows
	 * the no-color state without waiting for the binder.
	 */
	public static DavEntityFragment newInstance(String title, Integer color) {
		DavEntityFragment f = new DavEntityFragment();
		Bundle bundle = new Bundle();

		if (title != null) {
			bundle.putString("org.dmfs.TITLE_HINT", title);
		}
		if (color != null) {
			bundle.putInt("org.dmfs.COLOR_HINT", color);
		} else {
			bundle.putBoolean("nocolor", true);
		}
		f.O1(bundle);
		return f;
	}

	/**
	 * Shows the visibility switch only while the sync switch is checked.
	 */
	private final Runnable updateVisibilityTask = new Runnable() {

		@Override
		public void run() {
			visibleSwitch.setVisibility(syncSwitch.isChecked() ? View.VISIBLE : View.GONE);
		}
	};

	/**
	 * Removing any pending run before posting collapses several calls into one update, which reads
	 * the sync switch after the current event has finished.
	 */
	private void scheduleVisibilityUpdate() {
		visibleSwitch.removeCallbacks(updateVisibilityTask);
		visibleSwitch.post(updateVisibilityTask);
	}

	/*
	 * Fragment implementation
	 */

	/**
	 * Inflate and initialize the views.
	 */
	@Override
	public View J0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(LayoutRes.dav_entity_fragment, container, false);
		titleLayout = (TextInputLayout) v.findViewById(IdRes.title_layout);
		// The hint animation stays off until setAuthorityService puts the loaded title in, so
		// setting text from code doesn't animate the label.
		titleLayout.setHintAnimationEnabled(false);
		titleEdit = (EditText) titleLayout.findViewById(IdRes.title);

		// Text is set before the watcher is attached, so the hint title is not written to the
		// binder.
		titleEdit.setText(mInitialTitle);
		titleEdit.setOnFocusChangeListener(this);
		titleEdit.addTextChangedListener(this);
		// Editing stays disabled until setAuthorityService asks the binder whether the title is
		// editable.
		titleEdit.setEnabled(false);
		colorPreview = (ImageView) v.findViewById(IdRes.color_preview);
		colorButton = v.findViewById(IdRes.color_button);
		colorButton.setOnClickListener(this);

		// Initialize Calendar Settings Views

		syncSwitch = (SwitchCompat) v.findViewById(IdRes.sync_switch);
		// Clicks write values to the binder, while checked changes only refresh visibility, so
		// calling setChecked from code never writes back.
		syncSwitch.setOnClickListener(this);

		syncSwitch.setOnCheckedChangeListener(this);

		visibleSwitch = (SwitchCompat) v.findViewById(IdRes.visible_switch);
		visibleSwitch.setOnClickListener(this);

		if (Build.VERSION.SDK_INT >= 21) {
			// On API 21 and up, both switches start hidden; setAuthorityService shows the sync
			// switch, and the posted task decides the visibility switch.
			syncSwitch.setVisibility(View.GONE);
			visibleSwitch.setVisibility(View.GONE);
		}

		settingsContainer = (ViewGroup) v.findViewById(IdRes.settings_container);
		iconView = (ImageView) v.findViewById(android.R.id.icon);
		toolbar = ((Toolbar) v.findViewById(IdRes.toolbar));
		// getSupportActionBar below depends on this toolbar being installed first.
		getAppCompatActivity().setSupportActionBar(toolbar);

		ActionBar actionBar = getAppCompatActivity().getSupportActionBar();
		actionBar.p(0);
		actionBar.q(DrawableRes.home_as_up_indicator);
		actionBar.o(false);
		actionBar.m(true);

		Integer currentColor = null;

		// A picked color wins. Otherwise the hint is used, then
		// the no-color state. With none of these, the color is left for setAuthorityService.
		if (mTempColor != null) {
			currentColor = mTempColor;
		} else if (mInitialColor != null) {
			currentColor = mInitialColor;
		} else if (mNoColor) {
			currentColor = null;
		} else {
			// Returning here leaves the toolbar with its layout color until setAuthorityService
			// reads the binder's color.
			return v;
		}

		updateColor(currentColor);

		return v;
	}

	/*
	 * TextWatcher implementation
	 */

	@Override
	public void afterTextChanged(Editable s) {
		// Text set by setAuthorityService arrives after the binder is stored, so the loaded title
		// is written back once in trimmed form.
		try {
			if (syncService != null)
				syncService.setValue(UriTypes.ContactsPropertySet.DISPLAY_NAME, s.toString().trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/*
	 * ColorDialogFragment.ResultListener implementation
	 */

	@Override
	public void onColorSelected(int color, String id, String colorName, String colorLabel) {
		// Storing the color makes it win in J0 when the view is rebuilt and keeps
		// setAuthorityService from replacing it with the binder's color.
		mTempColor = color;
		updateColor(mTempColor);
		if (syncService != null) {
			try {
				syncService.setValue(DavProperties.CalendarProperties.calendarColorProperty, mTempColor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Make the id known
		mPaletteId = id;
	}

	@Override
	public void onDismiss() {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void setAuthorityService(DataBinder dataService) {
		// J0 must have run, since every step writes into its views. Any exception skips the
		// remaining steps; for example, a null sync flag fails unboxing in setChecked and leaves
		// visibility, color and icon unset.
		if (dataService != null) {
			syncService = dataService;
			try {
				// mInitialTitle is updated too, so a rebuilt view starts from the loaded title.
				String title = mInitialTitle = dataService.getValue(UriTypes.ContactsPropertySet.DISPLAY_NAME);
				titleEdit.setText(title);

				titleEdit.setEnabled(syncService.isEditable(UriTypes.ContactsPropertySet.DISPLAY_NAME));
				titleLayout.setHintAnimationEnabled(true);

				/*
				 * Calendar Settings
				 */
				syncEvents = dataService.getValue(SyncKeys.SYNCHRONIZATION);
				// The checked listener is detached while the loaded value is applied, so no
				// visibility update is scheduled for it; the switch ends VISIBLE even on API 21,
				// where J0 hid it.
				syncSwitch.setOnCheckedChangeListener(null);
				syncSwitch.setVisibility(View.INVISIBLE);
				syncSwitch.setChecked(syncEvents);
				syncSwitch.setVisibility(View.VISIBLE);
				syncSwitch.setOnCheckedChangeListener(this);

				// visibility
				visibleEvents = dataService.getValue(SyncKeys.VISIBILITY);
				// The prior visibility is restored after setChecked, so a GONE switch stays GONE;
				// the posted task then sets the final visibility from the sync switch.
				int visibleState = visibleSwitch.getVisibility();
				Log.v(TAG, "settings ready " + visibleState);

				if (visibleState != View.GONE) {
					visibleSwitch.setVisibility(View.INVISIBLE);
				}
				visibleSwitch.setChecked(visibleEvents);
				if (visibleState != View.GONE) {
					visibleSwitch.setVisibility(visibleState);
				}
				Log.v(TAG, "set visiblity ready " + (syncSwitch.isChecked() ? View.VISIBLE : View.GONE));
				scheduleVisibilityUpdate();

				// The binder is read only when no color was picked; the result is kept in
				// mTempColor, and a null color takes updateColor's no-color path.
				if (mTempColor == null) {
					updateColor(mTempColor = dataService.getValue(DavProperties.CalendarProperties.calendarColorProperty));
				}

				// update icon
				Drawable icon = dataService.getIcon(w());
				if (iconView != null && icon != null) {
					iconView.setImageDrawable(icon);
				}

				// Start layout animations
				if (Build.VERSION.SDK_INT >= 11)
					settingsContainer.setLayoutTransition(new LayoutTransition());

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.v(TAG, "on checked changed " + (isChecked ? View.VISIBLE : View.GONE));
		// Only refreshes the visibility switch; binder writes for the sync switch happen in
		// onClick.
		scheduleVisibilityUpdate();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The title loses focus and the keyboard closes before the dialog opens on the id last
		// recorded by onColorSelected.
		if (IdRes.color_button == id) {
			hideKeyboard(titleEdit);
			ColorDialogFragment colorDialog = new ColorDialogFragment();
			colorDialog.setPalettes(palettes);
			colorDialog.selectPaletteId(mPaletteId);
			colorDialog.t2(C(), "");

		} else if (IdRes.visible_switch == id) {
			// Without a binder the call throws, and the exception is caught and printed here.
			try {
				this.syncService.setValue(SyncKeys.VISIBILITY, visibleSwitch.isChecked());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (IdRes.sync_switch == id) {
			try {
				this.syncService.setValue(SyncKeys.SYNCHRONIZATION, syncSwitch.isChecked());

				// a calendar that is not synced is not visible either
				if (!syncSwitch.isChecked()) {
					// For example, turning sync off writes VISIBILITY false but leaves the
					// visibility switch checked, so turning sync on again writes that earlier
					// choice back.
					this.syncService.setValue(SyncKeys.VISIBILITY, syncSwitch.isChecked());
				} else {
					this.syncService.setValue(SyncKeys.VISIBILITY, visibleSwitch.isChecked());
				}

				// Set directly here as well as by the task posted from onCheckedChanged.
				visibleSwitch.setVisibility(syncSwitch.isChecked() ? View.VISIBLE : View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId();
		// Only the title registers this listener; when it loses focus, the keyboard is closed.
		if (IdRes.title == id) {
			if (!hasFocus) {
				hideKeyboard(titleEdit);
			}
		}

	}
}
