/*
 * Covers the user centre and the login screen. Tests either sign in through login or type
 * credentials into loginScreen and tap its buttons. They then check the session id kept in the
 * settings, the dialog text shown and which activity is started next.
 */
package com.brinoren.linkcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinoren.linkcn.Utils.MyUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserJobsTest extends JobTestBase {

    @Test
    public void userCentreShowsExpiredAliceAndLogsOut() {
        // Tapping the user icon on home starts UserActivity; that same intent is used to build the
        // screen after alice has logged in.
        HomeActivity home = launchHome();
        home.findViewById(R.id.ivUser).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), started.getComponent().getClassName());
        login("alice", "alice123");
        UserActivity user = Robolectric.buildActivity(UserActivity.class, started).setup().get();
        ListView payments = user.findViewById(R.id.pay_list_view);
        // User data arrives from an asynchronous call, so the test waits for both the user name
        // and the payments adapter.
        assertTrue(waitFor(() -> text(user, R.id.tvUsername).equals("alice") && payments.getAdapter() != null, 5000));
        TextView expired = user.findViewById(R.id.tvExpired);
        assertEquals("已过期", expired.getText().toString());
        // alice's account has expired, so the label reads "已过期" in red and the recharge link
        // shows.
        assertEquals(Color.RED, expired.getCurrentTextColor());
        assertEquals(View.VISIBLE, user.findViewById(R.id.tvRecharge).getVisibility());
        assertEquals("充值记录", text(user, R.id.tvMarkTitle));
        assertEquals(View.VISIBLE, payments.getVisibility());
        user.findViewById(R.id.btnExit).performClick();
        // Logging out clears the stored session id and finishes the screen.
        assertEquals("", MyUtil.getSetting(app, "sessionid"));
        assertTrue(user.isFinishing());
    }

    @Test
    public void userCentreSendsAStrangerToLogin() {
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        // Without a session, the user centre starts the login screen.
        assertTrue(waitFor(() -> shadowOf(user).peekNextStartedActivity() != null, 5000));
        assertEquals(UserLoginActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logsInAndStoresTheSession() {
        UserLoginActivity login = loginScreen("alice", "alice123");
        login.findViewById(R.id.btnLoginReg).performClick();
        assertTrue(waitFor(login::isFinishing, 5000));
        // A stored session id longer than 30 characters is taken as one the server issued.
        assertTrue(MyUtil.getSetting(app, "sessionid").length() > 30);
    }

    @Test
    public void loginRefusesWrongAndEmptyCredentials() {
        UserLoginActivity login = loginScreen("alice", "wrong");
        login.findViewById(R.id.btnLoginReg).performClick();
        assertTrue(waitFor(() -> dialogMessage() != null, 5000));
        // A wrong password brings the server's error in a dialog and stores no session.
        assertEquals("错误：用户名或密码错误", dialogMessage());
        assertEquals("", MyUtil.getSetting(app, "sessionid"));
        UserLoginActivity empty = loginScreen("alice", "  ");
        empty.findViewById(R.id.btnLoginReg).performClick();
        // A blank password is refused on the device: the dialog is checked right after the click,
        // with no wait for a server answer.
        assertEquals("请正确填写用户名/密码！", dialogMessage());
        assertTrue(!login.isFinishing() && !empty.isFinishing());
    }

    @Test
    public void qqSignInRegistersANewUser() {
        UserLoginActivity login = loginScreen("", "");
        // The btnLoginQQ path registers a new user, stores a session and sets "firstregist" to
        // "1".
        login.findViewById(R.id.btnLoginQQ).performClick();
        assertTrue(waitFor(login::isFinishing, 5000));
        assertTrue(MyUtil.getSetting(app, "sessionid").length() > 30);
        assertEquals("1", MyUtil.getSetting(app, "firstregist"));
    }

    @Test
    public void forgotOpensThePasswordPage() {
        UserLoginActivity login = loginScreen("", "");
        login.findViewById(R.id.btnLoginForgot).performClick();
        Intent page = shadowOf(login).getNextStartedActivity();
        // The forgot button opens the password page as a view intent carrying this URL.
        assertEquals("https://backend.service.example/ty/api/passwdfind", page.getDataString());
    }
}
