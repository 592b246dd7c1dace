/*
 * Hosts the login layout with one LoginFragment in R.id.login_container and holds serversMap for
 * it.
 */
package com.ralmenex.bravaro.viewer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralmenex.bravaro.viewer.classes.BravaroServer;
import com.ralmenex.bravaro.viewer.loginFragments.LoginFragment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Launcher. Shows LoginFragment, which fills serversMap in the order the servers arrive; the
 * spinner shows that order.
 */
public class Login extends FragmentActivity {

    /**
     * A LinkedHashMap iterates in insertion order, which is what keeps the servers in arrival
     * order; a plain HashMap would not.
     */
    public Map<String, BravaroServer> serversMap = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // After recreation the fragment manager restores the fragment itself, so adding another
        // here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.login_container, new LoginFragment())
                    .commit();
        }
    }
}
