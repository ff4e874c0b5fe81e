/*
 * Shows the main preferences layout and its options menu. From onCreate until onDestroy, it stays
 * registered as a change listener on the shared preferences returned by AppSettings.
 */
package com.torrolix.and.keymapper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.torrolix.and.keymapper.support.AppSettings;

public class KeyMapperPrefs extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener,
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Kept so onDestroy unregisters from the same preferences instance that onCreate registered
	 * with.
	 */
	private SharedPreferences preferences;

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        buttonView.getId();
	}
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_preferences);

		preferences = AppSettings.getPreferences();
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so no change callbacks reach a destroyed
		// activity.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.preferences, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar,
								  final int progress,
								  final boolean fromUser) {
		switch (seekBar.getId()) {
		}

	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
	}
    @Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
	}

}
