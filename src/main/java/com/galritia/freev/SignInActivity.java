/*
 * Drives Google sign-in for a mail app. The button starts a progress animation, storage and then
 * account permissions are requested in turn, and a background task lists the device's Google
 * accounts. With one account it asks AccountManager for a Gmail OAuth2 token, and the callback
 * uses that token to open an IMAP session, list folders and store the token through the helper.
 * With several accounts it keeps their names for a chooser. Results travel through shared fields
 * (tid_selection, token, folderlist, folderlist_add and list), which onComplete reads at the end
 * of each progress cycle to decide when to open MailFolderActivity or TidActivity.
 */
package com.galritia.freev;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.galritia.freev.helper.EmailExtractorHelper;
import com.galritia.freev.pojo.Token;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.code.oauth2.OAuth2Authenticator;
import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Folder;

public class SignInActivity extends AppCompatActivity implements ProgressGenerator.OnCompleteListener {

    /**
     * Outcome of the last account lookup: "single", "multiple", or an error message such as "No
     * Google account found". It is set in onPostExecute and read by onComplete. Being static and
     * not reset by showSign, it keeps the previous attempt's value until the new lookup finishes.
     */
    static String tid_selection = "";
    public static final String EXTRAS_ENDLESS_MODE = "EXTRAS_ENDLESS_MODE";
    /**
     * Set once MailFolderActivity or TidActivity has been started. While true, onCreate finishes
     * any new instance of this screen, and being static it lasts until the process ends.
     */
    public static  boolean minimize_app = false;
    /**
     * Set only when the token request is cancelled. It stops onPostExecute from adding a "Server
     * busy" toast on top of the consent message.
     */
    static boolean consentDeclined = false;
    static boolean backAsytask = false;
    /**
     * Full names of kept folders, appended by OnTokenAcquired and not cleared there.
     */
    List<String> subfolders;
    AccountManager mAccountManager;
    /**
     * Display names of kept folders, filled by OnTokenAcquired. Its size tells onComplete and
     * onPostExecute whether folders have arrived.
     */
    List<String> folderlist;
    /**
     * Copy of folderlist handed to MailFolderActivity. While it is non-empty, OnTokenAcquired
     * skips listing, which is why showSign and onResume replace it with an empty list.
     */
    List<String> folderlist_add=new ArrayList<String>();
    EmailExtractorHelper helper;
    IMAPStore imapStore;
    /**
     * Static so that the token from an earlier sign-in can be invalidated when the next one
     * starts.
     */
    static String token;
    TextView textview_label;
    Context context;
    AsyncTask task;
    /**
     * Account names collected when more than one Google account exists, passed to TidActivity.
     */
    List<String> list;
    ProgressDialog pD,pDialogs;
    static String acname;
    private static final int REQUEST_GET_ACCOUNT = 112;
    ActionProcessButton login;
    AdView adView;
    ProgressGenerator progressGenerator;
    public static final int PERMISSION_REQUEST_STORAGE_CODE = 2;
    ConnectivityManager cm;
    Typeface face;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (minimize_app)
        {
            // finish() only schedules the close, so the setup below still runs for this instance.
            finish();
        }
        setContentView(R.layout.email_home);
        context = this;
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        // No handler is passed to getAuthToken, so AccountManager calls OnTokenAcquired on the
        // main thread. Allowing everything there lets that callback open the IMAP connection and
        // list folders.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        face = Typeface.createFromAsset(getAssets(), "calibri.otf");

        helper = new EmailExtractorHelper(getApplicationContext());

        adView = findViewById(R.id.adView);
        login = findViewById(R.id.login);
        textview_label = findViewById(R.id.textview_label);
        textview_label.setTypeface(face);

        subfolders = new ArrayList<String>();
        folderlist = new ArrayList<String>();
        list = new ArrayList<String>();
        login.setEnabled(true);
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        pDialogs = new ProgressDialog(this);
        pDialogs.setMessage("Please wait ...");
        pDialogs.setCancelable(true);
        pDialogs.setCanceledOnTouchOutside(false);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    showSign();
            }
        });


    }

    public void showSign() {
        login.setText("Loading...");
        // progressGenerator is created in onResume, which always runs before a click can arrive.
        // Making the button unclickable marks an attempt as running, which onComplete reads to
        // keep restarting the progress.
        progressGenerator.start(login);
        login.setClickable(false);
        backAsytask = false;
        folderlist_add=new ArrayList<String>();
        folderlist = new ArrayList<String>();
        requestpermissionreadwriteexternalstorage();
    }

    @Override
    public void onComplete() {

       // Called by ProgressGenerator when a progress cycle ends. Restarting the progress keeps the
       // button busy until the lookup is decided and, for a single account, until folders have
       // arrived. A failed attempt makes the button usable again, and then the progress stops.
       if (login.isClickable()) {
           login.setProgress(0);
           return;
       }
       // With a single account the cycles repeat until OnTokenAcquired has filled folderlist, then
       // the folder screen opens with the copy in folderlist_add. With multiple accounts the
       // chooser opens at once with the names in list.
       if(tid_selection.equalsIgnoreCase("single"))
        {
            if (folderlist.size()==0){

                progressGenerator.start(login);
            }
            else {
                minimize_app = true;
                login.setClickable(true);
                login.setText("Sign In With Google");
                Intent i = new Intent(SignInActivity.this, MailFolderActivity.class);
                i.putStringArrayListExtra("list",(ArrayList)folderlist_add);
                startActivity(i);
                overridePendingTransition(R.anim.sl_up,R.anim.sl_down);
            }

        }
        else if(tid_selection.equalsIgnoreCase("multiple"))
        {
            minimize_app = true;
            login.setEnabled(true);
            login.setClickable(true);
            Intent i = new Intent(SignInActivity.this, TidActivity.class);
            i.putStringArrayListExtra("list",(ArrayList)list);
            startActivity(i);
        }
        else {
            // Any other value, such as the empty string before the first lookup ends, starts
            // another cycle.
            progressGenerator.start(login);
        }
    }

    /**
     * Variant used below API 22. It does the same account lookup as BackgroundTask but shows a
     * custom progress dialog while it runs, and on the single-account path it can open TidActivity
     * itself.
     */
    public class BackgroundTaskKitkat extends AsyncTask<String, Void, String> {

        TextView textView_loading;
        private ProgressDialog pDialog;
        @Override
        protected String doInBackground(String... params) {
            mAccountManager = AccountManager.get(SignInActivity.this);
            String typeGoogle = "com.google";
            // getTokenForAccount only starts the token request; the token arrives later in
            // OnTokenAcquired, so this method returns without waiting for it.
            Account[] accounts = mAccountManager.getAccountsByType(typeGoogle);
            String res;

            if (accounts.length == 0) {
                res="No Google account found";
            } else if (accounts.length == 1) {
                res="single";
                getTokenForAccount(accounts[0]);

            } else {
                res="multiple";
                String[] pickerList = new String[accounts.length];
                for( int i = 0; i < accounts.length; i++ ) {
                    pickerList[i] = accounts[i].name;
                }

                // list is replaced on the worker thread and read afterwards by onComplete on the
                // main thread.
                list = new ArrayList<String>(Arrays.asList(pickerList));
            }
            return res;
        }

        @Override
        protected void onPreExecute() {

            pDialog = new ProgressDialog(SignInActivity.this, R.style.StyledDialog);
            pDialog.show();
            pDialog.setContentView(R.layout.custom_progressdialog);
            textView_loading = pDialog.findViewById(R.id.textView_loading);
            textView_loading.setTypeface(face);
            pDialog.setCancelable(true);
            pDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            tid_selection = result;
            if(result.equalsIgnoreCase("single"))
            {
                login.setEnabled(true);
                // No folders but a token means the callback ran and listing produced nothing, so a
                // busy message is shown. A null token means the callback hasn't run yet, because
                // selectAccount cleared it. consentDeclined means the user refused, which already
                // has its own message.
                if(folderlist.size()==0)
                {
                    if(consentDeclined  == false && token!=null ) {
                        Toast toast = Toast.makeText(SignInActivity.this,"Server busy please try again later", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                    }
                }
                else {
                    minimize_app = true;
                    login.setEnabled(true);
                    Intent i = new Intent(SignInActivity.this, TidActivity.class);
                    i.putStringArrayListExtra("list",(ArrayList)list);
                    startActivity(i);
                }

            }
            else if(result.equalsIgnoreCase("multiple"))
            {

            }
            else {

                // Error case: the text returned by doInBackground is shown as is. Freeing the
                // button makes onComplete stop the progress.
                login.setEnabled(true);
                login.setText("Sign In With Google");
                login.setClickable(true);
                Toast.makeText(getApplicationContext(),result, Toast.LENGTH_LONG).show();
            }
        }
    }


    public void requestpermissionreadwriteexternalstorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // The account lookup starts only when both storage permissions are already granted.
            if (ContextCompat.checkSelfPermission(SignInActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(SignInActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                selectAccount();

            }
            else{
                // Request code 1 is handled in onRequestPermissionsResult, which calls back into
                // this method when access was granted, or refused while the system still asks.
                ActivityCompat.requestPermissions(SignInActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
        else{
            // Below API 23 storage access is granted at install, so the download folder is created
            // directly; the result of mkdirs is not checked.
            String loc = Environment.getExternalStorageDirectory().toString()+ "/Download/Email Extractor Pro";

            File fileToSave = new File(loc);
            fileToSave.mkdirs();

            selectAccount();
        }
    }

    public void hide()
    {
        if(pD.isShowing()){

            pD.dismiss();
        }
    }

    /**
     * Reached once storage access is settled, and again from onRequestPermissionsResult after
     * GET_ACCOUNTS is granted.
     */
    private void selectAccount() {
        // Both flags are reset so that the "Server busy" check reflects only this attempt. The
        // earlier token is invalidated first, so that the account manager hands out a fresh one.
        consentDeclined = false;
        if (token != null) {
            AccountManager.get(SignInActivity.this).invalidateAuthToken("com.google", token);
        }
        token = null;
        try {
            // From API 22 the lookup waits for GET_ACCOUNTS; below that, the dialog-showing
            // variant runs at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (isGETACCOUNTSAllowed() == true) {
                    new BackgroundTask().execute();
                } else {
                    requestGET_ACCOUNTSPermission();
                }
            } else {
                task = new BackgroundTaskKitkat().execute();
            }
        }
        catch (Exception e)
        {

        }

    }

    private void requestGET_ACCOUNTSPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.GET_ACCOUNTS)) {

        }

        // The answer comes back to onRequestPermissionsResult under REQUEST_GET_ACCOUNT (112).
        ActivityCompat.requestPermissions(SignInActivity.this, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_GET_ACCOUNT);

    }


    @TargetApi(Build.VERSION_CODES.M)
    private boolean isGETACCOUNTSAllowed() {


        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);

        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {

            return false;
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GET_ACCOUNT:
                // A grant re-enters selectAccount. A denial asks again while the system still
                // asks the user, and otherwise frees the button.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

                    selectAccount();

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {

                    requestGET_ACCOUNTSPermission();

                } else {
                    login.setText("Sign In With Google");
                    login.setClickable(true);
                }

                break;
            // Storage request from requestpermissionreadwriteexternalstorage. Only the first
            // result, the write permission, is checked. On a grant the folder is made and the
            // method runs again, re-checking both permissions before going on.
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    String loc = Environment.getExternalStorageDirectory().toString()+ "/Download/Email Extractor Pro";
                    File fileToSave = new File(loc);
                    fileToSave.mkdirs();
                    requestpermissionreadwriteexternalstorage();
                }
                else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    requestpermissionreadwriteexternalstorage();
                }
                else
                {
                    login.setText("Sign In With Google");
                    login.setClickable(true);
                }
                break;

            // Other codes end here without action, including PERMISSION_REQUEST_STORAGE_CODE (2)
            // used by requestPermission.
            default:
                break;
        }
    }
    /**
     * Does the same account lookup as BackgroundTaskKitkat without a dialog. On the single-account
     * path it never opens a screen itself and leaves that to onComplete once folders arrive.
     */
    private class BackgroundTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {

        }
        @Override
        protected String doInBackground(String...strings) {
            Account[] accounts = AccountManager.get(SignInActivity.this).getAccountsByType("com.google");
            String res;
            if (accounts.length == 0) {
                res="No Google account found";
            } else if (accounts.length == 1) {
                res="single";
                getTokenForAccount(accounts[0]);

            } else {
                res="multiple";
                String[] pickerList = new String[accounts.length];
                for( int i = 0; i < accounts.length; i++ ) {
                    pickerList[i] = accounts[i].name;
                }

                list = new ArrayList<String>(Arrays.asList(pickerList));
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            tid_selection = result;
            if(result.equalsIgnoreCase("single"))
            {
                login.setEnabled(true);
                // Same busy-message rule as in BackgroundTaskKitkat.
                if(folderlist.size()==0)
                {
                    backAsytask = true;
                    if(consentDeclined  == false && token!=null  ){
                        Toast toast = Toast.makeText(SignInActivity.this, "Server busy please try again later", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
            else if(result.equalsIgnoreCase("multiple"))
            {

            }
            else {

                login.setEnabled(true);
                login.setText("Sign In With Google");
                login.setClickable(true);
                Toast.makeText(getApplicationContext(),result, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Requests a token for the mail.google.com scope. Passing this activity lets AccountManager
     * show the consent screen itself, and the null handler makes OnTokenAcquired run on the main
     * thread. acname is kept for the IMAP login in the callback.
     */
    private void getTokenForAccount(Account account) {
        Bundle options = new Bundle();
        acname = account.name;
        AccountManager.get(SignInActivity.this).getAuthToken(account, "oauth2:https://mail.google.com",options , this, new OnTokenAcquired(), null);
    }

    /**
     * Runs when the token request ends. getResult throws the cancel, authenticator and network
     * exceptions caught at the end, and each handler frees the button so onComplete stops the
     * progress.
     */
    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                Bundle bundle = result.getResult();
                if(token!=null && !token.equals("")){

                    AccountManager.get(SignInActivity.this).invalidateAuthToken("com.google", token);

                }
                token = bundle.getString(AccountManager.KEY_AUTHTOKEN);

                if(folderlist_add.size()==0){
                    try{

                    // Logs in to Gmail's IMAP server on port 993 with the account name and token.
                    // The "*" pattern lists folders at every depth, not just the top level.
                    imapStore = OAuth2Authenticator.connectToImap("imap.gmail.com", 993, acname, token, true);
                    Folder[] f = imapStore.getDefaultFolder().list("*");
                    // Cleared only after the connection and listing succeed, so a failed connect
                    // leaves folderlist as showSign left it.
                    folderlist.clear();

                    for (Folder fol : f) {
                        // Names are compared case-insensitively and only by their last component,
                        // so a nested folder whose own name matches, such as one called "Trash",
                        // is dropped as well.
                        if (!(fol.getName().equalsIgnoreCase("Spam") || fol.getName().equalsIgnoreCase("Drafts") || fol.getName().equalsIgnoreCase("Trash") || fol.getName().equalsIgnoreCase("All Mail") || fol.getName().equalsIgnoreCase("Important") || fol.getName().equalsIgnoreCase("Starred") || fol.getName().equalsIgnoreCase("[Gmail]"))) {
                            subfolders.add(fol.getFullName());
                            // A full name containing "/" counts as nested. Every nested level gets
                            // the same single indent.
                            // nested folders are shown indented
                            if (fol.getFullName().contains("/")) {

                                // Example: full name "[Gmail]/Sent Mail" has the name "Sent Mail",
                                // which is kept and shown after the leading spaces; "INBOX" has no
                                // "/" and is shown as is.
                                folderlist.add("         " + fol.getName());
                            } else {
                                folderlist.add(fol.getName());
                            }
                        }
                    }
                    helper.delete();
                    }catch (IOException e)
                    {
                        login.setText("Sign In With Google");
                        login.setClickable(true);
                        Toast.makeText(getBaseContext(), "Check Your Network Connection", Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e)
                    {
                        login.setText("Sign In With Google");
                        login.setClickable(true);
                        Toast toast = Toast.makeText(SignInActivity.this, "Server busy please try again later", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    // Runs after success or failure alike and copies whatever folderlist holds at
                    // this point. Once it is non-empty, onComplete opens the folder screen.
                    folderlist_add.addAll(folderlist);
                    Token object = new Token();
                    object.setToken(token);
                    object.setAc_name(acname);
                    // A token row is inserted only when the helper reports none, so a stored token
                    // is kept rather than replaced.
                    int count = helper.getTokenCount();
                    if(count == 0) {
                        helper.insertToken(object);
                    }
                    backAsytask = true;
                    if(pDialogs.isShowing()){
                        pDialogs.hide();
                    }

                }
            } catch (OperationCanceledException e) {
                // Thrown when the consent request is cancelled, for example when the user refuses
                // access. The flag set here keeps onPostExecute from also showing the busy
                // message.
                login.setText("Sign In With Google");
                consentDeclined  = true;
                login.setClickable(true);
                Toast toast = Toast.makeText(SignInActivity.this,"Please click allow to proceed", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();

            } catch (AuthenticatorException e) {
                login.setText("Sign In With Google");
                login.setClickable(true);
            } catch (IOException e) {
                login.setText("Sign In With Google");
                login.setClickable(true);
                Toast toast = Toast.makeText(SignInActivity.this, "Check Your Network  Connection", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Emptying folderlist_add lets a later sign-in list folders again after returning from the
        // folder screen.
        folderlist_add=new ArrayList<String>();
        // A new ProgressGenerator is made on every resume. The EXTRAS_ENDLESS_MODE extra picks an
        // endless animation instead of a progress bar.
        progressGenerator = new ProgressGenerator(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean(EXTRAS_ENDLESS_MODE)) {
            login.setMode(ActionProcessButton.Mode.ENDLESS);


        } else {
            login.setMode(ActionProcessButton.Mode.PROGRESS);

        }
        if (adView != null) {
            adView.resume();

        }
    }
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();

        }


        super.onPause();
    }
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();

        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Goes to the home screen and then ends the process, which also drops static state such as
        // minimize_app and token.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        System.exit(0);
    }

    /**
     * Asks for write access only, under PERMISSION_REQUEST_STORAGE_CODE; both branches make the
     * same request.
     */
    public void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(SignInActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            ActivityCompat.requestPermissions(SignInActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_CODE);
        }
        else{
            ActivityCompat.requestPermissions(SignInActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_CODE);
        }
    }


}
