/*
 * Starts the launcher through AppTestBase and checks that the server spinner holds two entries
 * with "Local demo" selected.
 */
package com.ralmenex.bravaro.viewer;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void loginScreenShowsTheServers() {
        Login login = startLogin();
        Spinner servers = login.findViewById(R.id.server_spinner);
        assertEquals(2, servers.getAdapter().getCount());
        assertEquals("Local demo", servers.getSelectedItem());
    }
}
