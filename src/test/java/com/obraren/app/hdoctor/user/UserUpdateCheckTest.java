package com.obraren.app.hdoctor.user;

import com.obraren.app.hdoctor.UpdateCheckTest;

/** The user app, started against the portal stand-in, asks for the user app's release. */
public class UserUpdateCheckTest extends UpdateCheckTest {
    @Override
    protected String app() {
        return "hdoctor-user";
    }
}
