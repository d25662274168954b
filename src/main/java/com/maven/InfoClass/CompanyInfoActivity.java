/*
 * Inflates the static about layout and does nothing more.
 */
package com.maven.InfoClass;

import android.app.Activity;
import android.os.Bundle;

import com.maven.player3.R;

/**
 * The "about" screen of the menu: the product, its version and its maker.
 */
public class CompanyInfoActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_info);
    }
}
