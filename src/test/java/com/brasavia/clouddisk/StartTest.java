package com.brasavia.clouddisk;

import static org.junit.Assert.assertNotNull;

import com.brasavia.clouddisk.activity.LoginActivity;
import com.brasavia.clouddisk.activity.StartPageActivity;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void splashGoesOnToLogin() {
        host.start(StartPageActivity.class);
        assertNotNull(host.runUntil(LoginActivity.class, 15000));
    }
}
