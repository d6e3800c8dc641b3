/*
 * Runs the sign-in flow end to end under Robolectric. Each test seeds phone accounts in the shadow
 * AccountManager and matching users in a GreenMail IMAPS server on a free local port, then taps
 * through SignInActivity and, with several accounts, TidActivity. Permission prompts are answered
 * by hand through answer(), and runUntil lets the main looper and background sign-in work move
 * forward together. The tests check outcomes as started intents, toasts, dialogs, the stored token
 * row and the button's state.
 */
package com.galritia.freev;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galritia.freev.helper.EmailExtractorHelper;
import com.galritia.freev.pojo.Token;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The sign-in jobs, from the launcher on: the phone's Google accounts are Robolectric's
 * AccountManager, and Gmail's IMAP server is GreenMail on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest {

    /**
     * answer() compares this array to the request with assertArrayEquals, so the order must match
     * the request: write before read.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

    /**
     * account() seeds tokens under this auth-token type and the tests peek them under it. The
     * assertions on cached tokens only hold if the app asks for the same type.
     */
    private static final String SCOPE = "oauth2:https://mail.google.com";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A dynamic port lets each run bind a free port; setUp reads it back and hands it to the IMAP
     * connector.
     */
    private final GreenMail imap = new GreenMail(ServerSetupTest.IMAPS.dynamicPort());
    /**
     * The last permission request answered. The next call to answer() can then prove the activity
     * made a new request instead of finding the old one again.
     */
    private PermissionsRequest answered;

    @Before
    public void setUp() {
        // These statics keep their values from one test to the next, so they are cleared before
        // each test.
        SignInActivity.minimize_app = false;
        SignInActivity.tid_selection = "";
        SignInActivity.token = null;
        TidActivity.token = null;
        // The server starts before its port is read below, so the property gets the port it
        // actually bound.
        imap.start();
        // OAuth2Authenticator.connectToImap reads these three properties. They replace the host
        // and port the app passes, and trust "*" accepts the local server's own certificate.
        System.setProperty("oauth2.imap.host", "127.0.0.1");
        System.setProperty("oauth2.imap.port", String.valueOf(imap.getImaps().getPort()));
        System.setProperty("oauth2.imap.trust", "*");
    }

    @After
    public void tearDown() {
        imap.stop();
    }

    /** A Google account on the phone holding phoneToken; its mailbox takes serverToken. */
    private void account(String name, String phoneToken, String serverToken, String... folders) throws Exception {
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // A null phoneToken leaves no cached token for the account, which is the case
        // accountManagerErrorResetsTheButton needs.
        if (phoneToken != null) {
            AccountManager.get(app).setAuthToken(account, SCOPE, phoneToken);
        }
        // The user's login is the address and its password is serverToken.
        // refusedImapSignInSaysServerBusy relies on a phone token that differs from this being
        // refused at sign-in.
        GreenMailUser user = imap.setUser(name, name, serverToken);
        for (String folder : folders) {
            // Only these folders are created; the INBOX the tests expect first comes from
            // GreenMail itself.
            imap.getManagers().getImapHostManager().createMailbox(user, folder);
        }
    }

    /** Answers, as the host does, the permission request just made: a new one, for these permissions. */
    private void answer(Activity activity, int code, boolean grant, String... permissions) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without this check, a tap that made no new request would still pass by matching the last
        // one.
        assertNotSame(answered, asked);
        assertEquals(code, asked.requestCode);
        assertArrayEquals(permissions, asked.requestedPermissions);
        answered = asked;
        if (grant) {
            // The grant is recorded before the result is delivered, so permission checks made in
            // the callback see it.
            shadowOf(app).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Robolectric records the request as a started activity with the request-permissions
        // action. Taking it here leaves getNextStartedActivity free to show only real screens
        // later.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // The result is delivered for that recorded intent, and the activity hands it to its
        // permission callback with the original request code.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Starts the launcher screen, taps Sign In and allows storage and accounts. */
    private SignInActivity signIn() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // One tap is expected to ask for storage under code 1. Only after that grant does it ask
        // for accounts under code 112, so the two answers must come in this order.
        activity.login.performClick();
        answer(activity, 1, true, STORAGE);
        answer(activity, 112, true, GET_ACCOUNTS);
        return activity;
    }

    /** Lets the main looper and the background tasks run until done holds, for up to 20 s. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 50 ms of real time, so background threads such as the IMAP connection
        // can move on. It also advances the paused main looper by 100 ms. At most 400 passes give
        // about 20 s of real time and 40 s of looper time. A condition still false at the end
        // fails the assertTrue.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent nextScreen() throws InterruptedException {
        // peek leaves the intent in place, so the next line takes the same one.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static List<String> shown(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return items;
    }

    private void assertFolderScreen(Intent intent, String... folders) {
        assertEquals(MailFolderActivity.class.getName(), intent.getComponent().getClassName());
        MailFolderActivity screen = Robolectric.buildActivity(MailFolderActivity.class, intent).setup().get();
        // The folder screen's only view is the ListView it sets as content, so it is the first
        // child of the content frame.
        ListView list = (ListView) screen.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        // The exact order and text are checked, including the indentation of nested folders.
        assertEquals(Arrays.asList(folders), shown(list));
    }

    private void assertStoredToken(String name, String token) {
        EmailExtractorHelper helper = new EmailExtractorHelper(app);
        // Exactly one row is expected, so a second sign-in must not add a duplicate.
        assertEquals(1, helper.getTokenCount());
        Token stored = helper.get_Token();
        assertEquals(name, stored.getAc_name());
        assertEquals(token, stored.getToken());
    }

    @Test
    public void launcherOpensSignInScreen() {
        // The launcher activity is looked up from the manifest, not named, so this also checks the
        // manifest entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SignInActivity.class.getName(), launch.getComponent().getClassName());
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, launch).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals("Sign In With Google", activity.login.getText().toString());
        assertFalse(activity.textview_label.getText().toString().isEmpty());
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
    }

    @Test
    public void oneAccountShowsItsFoldersAndStoresItsToken() throws Exception {
        // The expected screen drops "[Gmail]" and its three children. It lists Work/Invoices under
        // Work with nine leading spaces, after GreenMail's INBOX.
        account("a@example.com", "token-a", "token-a",
                "Work", "Work/Invoices", "[Gmail]", "[Gmail].Spam", "[Gmail].Trash", "[Gmail].All Mail");
        signIn();
        assertFolderScreen(nextScreen(), "INBOX", "Work", "         Work/Invoices");
        assertStoredToken("a@example.com", "token-a");
    }

    @Test
    public void noAccountSaysSoAndFreesTheButton() throws Exception {
        // No account is seeded, so the phone holds no Google account at all.
        SignInActivity activity = signIn();
        runUntil(() -> ShadowToast.showedToast("No Google account found"));
        assertTrue(activity.login.isEnabled());
        assertButtonFree(activity);
    }

    /** The attempt is over: the button takes taps again and its progress has stopped. */
    private static void assertButtonFree(SignInActivity activity) throws InterruptedException {
        // Both conditions must hold together: the button takes taps again and its progress has
        // fallen back to 0.
        runUntil(() -> activity.login.isClickable() && activity.login.getProgress() == 0);
        assertEquals("Sign In With Google", activity.login.getText().toString());
    }

    @Test
    public void refusedPermissionsFreeTheButtonUntilTheNextTap() throws Exception {
        // The activity is built by hand because signIn() always grants; here the first answer is a
        // refusal.
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.login.performClick();
        answer(activity, 1, false, STORAGE);
        // Nothing besides the consumed permission intent may have started.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertButtonFree(activity);
        // The second tap must ask again; answer() fails if it only finds the earlier request.
        activity.login.performClick();
        answer(activity, 1, true, STORAGE);
        answer(activity, 112, false, GET_ACCOUNTS);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertButtonFree(activity);
    }

    @Test
    public void refusedImapSignInSaysServerBusy() throws Exception {
        // The phone holds "stale-token" while the server expects "token-a", so the IMAP sign-in is
        // refused.
        account("a@example.com", "stale-token", "token-a", "Work");
        SignInActivity activity = signIn();
        runUntil(() -> ShadowToast.showedToast("Server busy please try again later"));
        assertButtonFree(activity);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The retry tap is expected to drop the refused cached token first, so peeking the account
        // right after finds none.
        activity.login.performClick();
        assertNull(AccountManager.get(app).peekAuthToken(new Account("a@example.com", "com.google"), SCOPE));
    }

    @Test
    public void unreachableImapServerAsksToCheckTheNetwork() throws Exception {
        account("a@example.com", "token-a", "token-a");
        // With the server stopped, the connection fails; connectToImap rethrows the IOException
        // behind it.
        imap.stop();
        SignInActivity activity = signIn();
        runUntil(() -> ShadowToast.showedToast("Check Your Network Connection"));
        assertButtonFree(activity);
    }

    @Test
    public void accountManagerErrorResetsTheButton() throws Exception {
        // No phone token is seeded, so the token request is left to end in an account-manager
        // error.
        account("a@example.com", null, "token-a");
        SignInActivity activity = signIn();
        // The looper has not run yet, so the attempt is still under way and the button is not
        // clickable.
        assertFalse(activity.login.isClickable());
        assertButtonFree(activity);
    }

    /** Signs in with these accounts on the phone, each with its own token, and opens the picker. */
    private TidActivity openPicker(String... names) throws Exception {
        for (String name : names) {
            // Each account's token is "token-" plus its address on both phone and server, and its
            // one folder is "Mail of " plus the part before the "@".
            account(name, "token-" + name, "token-" + name, "Mail of " + name.split("@")[0]);
        }
        signIn();
        Intent picker = nextScreen();
        assertEquals(TidActivity.class.getName(), picker.getComponent().getClassName());
        // The picker receives the addresses in the order they were added to the account manager.
        assertEquals(Arrays.asList(names), picker.getStringArrayListExtra("list"));
        return Robolectric.buildActivity(TidActivity.class, picker).setup().get();
    }

    @Test
    public void searchNarrowsThePickerAndClearingShowsAllAgain() throws Exception {
        TidActivity picker = openPicker("anna@example.com", "bob@example.com", "carl@bobmail.com");
        EditText search = picker.findViewById(R.id.search_view);
        search.setText("BOB");
        assertEquals(Arrays.asList("bob@example.com", "carl@bobmail.com"), shown(picker.listView_terminalid));
        search.setText("");
        assertEquals(Arrays.asList("anna@example.com", "bob@example.com", "carl@bobmail.com"),
                shown(picker.listView_terminalid));
    }

    @Test
    public void pickAfterSearchSignsInTheTappedAccount() throws Exception {
        TidActivity picker = openPicker("a@example.com", "b@example.com");
        picker.<EditText>findViewById(R.id.search_view).setText("b@");
        // Any filter result still queued on the main looper is published before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("b@example.com"), shown(picker.listView_terminalid));
        picker.listView_terminalid.getChildAt(0).performClick();
        assertFolderScreen(nextScreen(), "INBOX", "Mail of b");
        assertStoredToken("b@example.com", "token-b@example.com");
    }

    @Test
    public void refusedSignInFromThePickerOpensNothingAndRetriesWithAFreshToken() throws Exception {
        TidActivity picker = openPicker("a@example.com", "b@example.com");
        Account b = new Account("b@example.com", "com.google");
        // Only b's cached token is replaced after the picker opened, so a and the server stay as
        // seeded.
        AccountManager.get(app).setAuthToken(b, SCOPE, "stale-token");
        picker.listView_terminalid.getChildAt(1).performClick();
        runUntil(() -> ShadowToast.showedToast("Server busy please try again later"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The failed attempt must also close its progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        picker.listView_terminalid.getChildAt(1).performClick();
        // The retry tap drops the refused token before it asks for a new one.
        assertNull(AccountManager.get(app).peekAuthToken(b, SCOPE));
        Dialog retry = ShadowDialog.getLatestDialog();
        // The test only requires that the retry's dialog closes, whatever the retry's outcome.
        runUntil(() -> !retry.isShowing());
    }

    @Test
    public void pickerAsksForAccountsOnEachTapAndGoesOnWhenAllowed() throws Exception {
        TidActivity picker = openPicker("a@example.com", "b@example.com");
        // GET_ACCOUNTS was granted during signIn(); revoking it makes the picker ask again.
        shadowOf(app).denyPermissions(GET_ACCOUNTS);
        picker.listView_terminalid.getChildAt(1).performClick();
        // The picker asks under the same code 112 as the sign-in screen.
        answer(picker, 112, false, GET_ACCOUNTS);
        assertNull(shadowOf(app).getNextStartedActivity());
        picker.listView_terminalid.getChildAt(1).performClick();
        answer(picker, 112, true, GET_ACCOUNTS);
        assertFolderScreen(nextScreen(), "INBOX", "Mail of b");
    }

    @Test
    public void signOutDialogOpensFromTitleIconAndBack() throws Exception {
        TidActivity picker = openPicker("a@example.com", "b@example.com");
        View header = picker.getSupportActionBar().getCustomView();
        assertEquals("Select Email Id", ((TextView) header.findViewById(R.id.textView)).getText().toString());
        // All three ways must open the same sign-out dialog, and each run is dismissed before the
        // next.
        Runnable[] openers = {
                () -> header.findViewById(R.id.textView).performClick(),
                () -> header.findViewById(R.id.imageView1).performClick(),
                picker::onBackPressed};
        for (Runnable open : openers) {
            open.run();
            // The short idle lets the posted dialog show before it is looked up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // textview_no is expected to close the dialog and leave the picker running.
            dialog.findViewById(R.id.textview_no).performClick();
            assertFalse(dialog.isShowing());
            assertFalse(picker.isFinishing());
        }
        assertNull(shadowOf(app).getNextStartedActivity());

        picker.onBackPressed();
        // In this dialog, declineButton is the control that leads back to the sign-in screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.declineButton).performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        // Equality, not a bit test: the intent must carry exactly these two flags, so the sign-in
        // screen starts a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, signIn.getFlags());
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        assertFalse(screen.isFinishing());
        assertTrue(screen.login.isClickable());
    }
}
