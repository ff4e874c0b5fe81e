package com.torrolix.and.keymapper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torrolix.and.keymapper.fragment.SupportFragment;

/**
 * Hosts the support screen (started by KeyMapperService.openSupport, with the sku to buy as the
 * optional "sku" extra). Purchase results, which this activity receives, go to the fragment.
 */
public class SupportActivity extends FragmentActivity {
    private SupportFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = (SupportFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = SupportFragment.newInstance(getIntent().getStringExtra("sku"));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
