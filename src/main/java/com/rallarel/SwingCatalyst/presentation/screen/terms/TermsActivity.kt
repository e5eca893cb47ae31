package com.rallarel.SwingCatalyst.presentation.screen.terms

import android.os.Bundle
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.base.BaseActivity
import com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.terms.TermsFragment

/**
 * Shows the terms of use outside the sign-in flow; the fragment's back arrow closes it.
 */
class TermsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(R.id.fl_root, TermsFragment()).commit()
    }
}
