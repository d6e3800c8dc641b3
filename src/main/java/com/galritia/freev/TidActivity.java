/*
 * Lets the user pick one of the device's Google accounts from a searchable list, gets an OAuth2
 * token for it from the account manager, lists that mailbox's IMAP folders and then opens
 * MailFolderActivity with them. A row click clears the previous token, records the account's
 * index, checks the GET_ACCOUNTS permission and starts BackgroundTaskImap. That task shows a
 * progress dialog and, after a pause, asks for the token. OnTokenAcquired then connects, collects
 * folder names, saves the token and closes the dialog. The steps share state through fields,
 * several of them static: the token, the account name, the chosen index and the consent flag.
 */
package com.galritia.freev;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galritia.freev.helper.EmailExtractorHelper;
import com.galritia.freev.pojo.Token;
import com.google.code.oauth2.OAuth2Authenticator;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.mail.Folder;

public class TidActivity extends AppCompatActivity {
    /**
     * Name of the account whose token was last requested; set before the request so the callback
     * can log in to IMAP with it and store it with the token.
     */
    static String acname;
    IMAPStore imapStore;
    ConnectivityManager cm;
    /**
     * folderlist holds the display names handed to MailFolderActivity and is replaced with a new
     * list on each row click; subfolders gets the full folder names and is only appended to.
     */
    List<String> folderlist, subfolders;
    TerminalIdAdapter adapter;
    ProgressDialog pDialogs;
    Typeface face;
    SharedPreferences pref;
    Activity activity;
    Context context;
    String title;
    ListView listView_terminalid;
    List<String> lists = new ArrayList<String>();
    EmailExtractorHelper helper;
    /**
     * consentDeclined is set when the user cancels the account consent screen and cleared at each
     * new attempt; backAsytask is set true once an attempt ends in success or in the busy timeout.
     */
    static boolean consentDeclined=false,backAsytask=false;
    /**
     * Most recent auth token; it is invalidated before it is replaced, and a null value tells the
     * busy timer that no token arrived for the current attempt.
     */
    static String token;
    CountDownTimer timer;
    private static final int REQUEST_GET_ACCOUNT = 112;
    /**
     * Index of the chosen account in the full list; static so the permission callback can retry
     * the same account.
     */
    static int static_postion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_callout);

        // Allowing everything on the main thread matters because the token callback opens the IMAP
        // connection there, and StrictMode would otherwise reject that network access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Any failure while building the custom header, such as a missing action bar, is
        // swallowed, and the screen then shows without the header.
        try {
            ActionBar  mActionBar = getSupportActionBar();
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
            LayoutInflater mInflater = LayoutInflater.from(this);
            View mCustomView = mInflater.inflate(R.layout.new_ticket_header, null);
            final TextView mTitleTextView = mCustomView.findViewById(R.id.textView);
            face=Typeface.createFromAsset(getAssets(), "calibri.otf");
            mTitleTextView.setTypeface(face, Typeface.BOLD);
            mTitleTextView.setText("Select Email Id");
            mTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialogue();
                }
            });
            ImageView menu_navigation = mCustomView.findViewById(R.id.imageView1);
            menu_navigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Posting with a 1 ms delay runs showDialogue on a later pass of the message
                    // loop instead of inside the click callback.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            showDialogue();
                        }
                    }, 1);
                }
            });
            mActionBar.setCustomView(mCustomView);
            mActionBar.setDisplayShowCustomEnabled(true);
        }catch (IndexOutOfBoundsException e)
        {}
        catch (Exception e)
        {}
        helper = new EmailExtractorHelper(getApplicationContext());
        title="Select Email Id";
        activity=this;
        context=getApplicationContext();
        folderlist=new ArrayList<String>();
        subfolders=new ArrayList<String>();
        listView_terminalid = findViewById(R.id.list_view);
        EditText searchview = findViewById(R.id.search_view);
        Typeface face = Typeface.createFromAsset(activity.getAssets(), "calibri.otf");
        searchview.setTypeface(face);
        searchview.setTextSize(20);
        // The adapter copies this list for filtering and clears and refills the list itself, so
        // the extra must be present.
        ArrayList<String> list = getIntent().getStringArrayListExtra("list");
        adapter = new TerminalIdAdapter(TidActivity.this, list);
        listView_terminalid.setAdapter(adapter);

        searchview.addTextChangedListener(new TextWatcher() {
            // Filters on every edit; erasing the search text brings back the full list.
            public void afterTextChanged(Editable s) {

                String text = s.toString();
                adapter.filter(text);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

    }


    @Override
    public void onBackPressed() {

        // Back does not close the screen; it asks first through the same dialog the header uses.
        showDialogue();
    }
    /**
     * Entry point for a chosen account. Without GET_ACCOUNTS it only asks for the permission, and
     * onRequestPermissionsResult calls back here with static_postion once access is granted.
     */
    public void showAccountInformation(int postion,Context context){
        consentDeclined=false;

        if(isGETACCOUNTSAllowed()) {
            new BackgroundTaskImap(postion,context).execute();
        }
        else
        {
            requestGET_ACCOUNTSPermission();
        }
    }
    private void requestGET_ACCOUNTSPermission() {

            ActivityCompat.requestPermissions(TidActivity.this, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_GET_ACCOUNT);


    }
    private boolean isGETACCOUNTSAllowed() {
        int result = ContextCompat.checkSelfPermission(TidActivity.this, Manifest.permission.GET_ACCOUNTS);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant retries the last chosen account unless consent was declined, in which case
        // permission is asked for again. A denial asks again only while the system still asks the
        // user.
        switch (requestCode) {
            case REQUEST_GET_ACCOUNT:
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(consentDeclined){
                        requestGET_ACCOUNTSPermission();
                    }else{
                        showAccountInformation(static_postion,TidActivity.this);
                    }
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                    requestGET_ACCOUNTSPermission();
                }
                break;
        }

    }
    /**
     * Runs one token attempt for the account at position; the parameters, result string and
     * progress are unused.
     */
    public class BackgroundTaskImap extends AsyncTask<String, Void, String> {
        int position;
        Context context;

        public BackgroundTaskImap(int postion,Context context) {
            this.position=postion;
            this.context=context;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The sleep delays the token request by 5 seconds. gotAccount only starts the
                // request and returns, so this task finishes before any token arrives. The
                // progress dialog stays up until OnTokenAcquired closes it.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            gotAccount(position);
            return "";
        }


        @Override
        protected void onPreExecute() {
            // The dialog goes into the shared pDialogs field so that OnTokenAcquired, not this
            // task, can close it once the token outcome is known.
            pDialogs = new ProgressDialog(context);
            pDialogs.setMessage("Please wait ...");
            // Back can cancel the dialog but a touch outside it cannot.
            pDialogs.setCancelable(true);
            pDialogs.setCanceledOnTouchOutside(false);
            pDialogs.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {

            // Waits 5 seconds more after the task ends; onTick does nothing. If no folders have
            // been collected by then, the busy message appears only when a token did arrive for
            // this attempt and consent was not declined, so a request still waiting on the consent
            // screen shows nothing.
            timer = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if(folderlist.size()==0) {

                        backAsytask=true;
                        if(!consentDeclined&&token!=null) {
                            Toast toast = Toast.makeText(TidActivity.this, "Server busy please try again later", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }
            }.start();

        }
    }

    /**
     * Indexes the device's Google accounts, so postion must be below their count and the intent's
     * list must follow the same order.
     */
    public void gotAccount(int postion){
        Account[] accounts= AccountManager.get(this).getAccountsByType("com.google");
        getTokenForAccount(accounts[postion]);
    }
    private void getTokenForAccount(Account account) {
        Bundle options = new Bundle();
        acname=account.name;
        // Passing the activity lets the account manager show its own consent screen. With a null
        // handler, OnTokenAcquired runs on the main thread.
        AccountManager.get(this).getAuthToken(account, "oauth2:https://mail.google.com",
                options,this, new OnTokenAcquired(), null);
    }

    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {


        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // Throws OperationCanceledException when the user refuses consent; that exception
                // and the other failures are handled by the outer catches.
                Bundle bundle = result.getResult();
                // Returns the previous token to the account manager as invalid before it is
                // overwritten.
                if(token!=null&&!token.isEmpty()){
                    AccountManager.get(TidActivity.this).invalidateAuthToken("com.google", token);
                }
                token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                try {
                    imapStore= OAuth2Authenticator.connectToImap("imap.gmail.com", 993, acname, token, true);
                    // The "*" pattern lists folders at every level of the hierarchy, not just the
                    // top.
                    final Folder[] folders = imapStore.getDefaultFolder().list("*");
                    folderlist.clear();
                    for (Folder fol : folders) {
                        // Excludes by exact short name only. For example "[Gmail]/Sent Mail" has
                        // the name "Sent Mail", so it is kept and indented because its full name
                        // contains a slash.
                        if(!fol.getName().equals("Spam")&&!fol.getName().equals("Drafts")&&!fol.getName().equals("Trash")&&!fol.getName().equals("All Mail")&&!fol.getName().equals("Important")&&!fol.getName().equals("Starred")&&!fol.getName().equals("[Gmail]")) {
                            subfolders.add(fol.getFullName());
                            // nested folders are shown indented
                            if(fol.getFullName().contains("/")){
                                folderlist.add("         "+fol.getName());
                            }else{
                                folderlist.add(fol.getName());
                            }
                        }
                    }
                    helper.delete();
                }catch(IOException e){
                    // Unlike the other messages, this toast keeps the default position, and
                    // execution continues to the storing step.
                    Toast.makeText(getBaseContext(), "Check your internet connection", Toast.LENGTH_LONG).show();
                }catch (Exception e){
                    // The server refused the sign-in or the listing: nothing is stored or opened.
                    if (pDialogs.isShowing()) {
                        pDialogs.dismiss();
                    }
                    Toast toast = Toast.makeText(TidActivity.this, "Server busy please try again later", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // This is reached even when the network failed. The token is still stored, and
                // MailFolderActivity opens with whatever folders were collected, possibly none.
                Token object = new Token();
                object.setToken(token);
                object.setAc_name(acname);

                // A token is inserted only when the helper reports none stored, so this path never
                // adds a second row.
                int count=helper.getTokenCount();
                if(count==0){
                    helper.insertToken(object);
                }
                backAsytask=true;
                if (pDialogs.isShowing()) {
                    pDialogs.dismiss();
                }
                Intent i = new Intent(TidActivity.this, MailFolderActivity.class);
                // The cast holds because folderlist is only ever assigned ArrayList instances.
                i.putStringArrayListExtra("list", (ArrayList<String>) folderlist);
                startActivity(i);
                overridePendingTransition(R.anim.sl_up, R.anim.sl_down);
            } catch (OperationCanceledException e) {
                // The flag makes a later permission grant ask again instead of retrying, and it
                // stops the busy timer's message.
                consentDeclined=true;

                if (pDialogs.isShowing()) {
                    pDialogs.dismiss();
                }
                Toast toast = Toast.makeText(TidActivity.this, "Please click allow to proceed", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } catch (AuthenticatorException e) {
                if (pDialogs.isShowing()) {
                    pDialogs.dismiss();
                }
            } catch (IOException e) {

                if (pDialogs.isShowing()) {
                    pDialogs.dismiss();
                }
                Toast toast = Toast.makeText(TidActivity.this, "Check your internet connection", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

    }

/*
for showing the filterable list of items
 */

    public class TerminalIdAdapter extends BaseAdapter {


        LayoutInflater inflater;
        Context mContext;

        /**
         * list is the caller's list, which is shown and rewritten by filter; arraylist is the
         * untouched full copy that filter and click lookups read from.
         */
        private List<String> list = null;
        private ArrayList<String> arraylist;


        /**
         * Copies every entry up front, so later filtering never loses accounts that are hidden at
         * the moment.
         */
        public TerminalIdAdapter(Context context, List<String> list) {
            mContext = context;
            this.list = list;
            inflater = LayoutInflater.from(mContext);
            this.arraylist = new ArrayList<String>();
            this.arraylist.addAll(list);

        }

        @Override
        public int getCount() {

            return list.size();
        }

        @Override
        public String getItem(int position) {


            return list.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        /**
         * Caches the row's views in the view's tag so recycled rows skip findViewById.
         */
        public class ViewHolder {
            RelativeLayout relative;
            TextView terminal_id;
            TextView textView_customer_name;

        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            ViewHolder holder;

            // A null view means no recycled row is available, so a new row is inflated and styled
            // once; recycled rows only get new text.
            if (view == null) {
                holder = new ViewHolder();

                view = inflater.inflate(R.layout.custom_terminalid_row, null);

                holder.relative = view.findViewById(R.id.relative);
                holder.terminal_id = view.findViewById(R.id.terminalid);
                holder.textView_customer_name = view.findViewById(R.id.textView_customer_name);
                Typeface face = Typeface.createFromAsset(mContext.getAssets(), "calibri.otf");
                holder.terminal_id.setTypeface(face, Typeface.BOLD);
                holder.textView_customer_name.setTextSize(20);
                // Each row shows only the account name; the second text view stays hidden.
                holder.textView_customer_name.setVisibility(View.GONE);
                holder.terminal_id.setTypeface(face);
                holder.terminal_id.setTextSize(20);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.terminal_id.setText(list.get(position));



            // The listener is set again on every bind so it captures this row's current position
            // and not a stale one from recycling.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Resets the per-attempt state that the busy timer checks: the flag, the token
                    // and a fresh empty folder list.
                    backAsytask=false;
                    // Clearing the token makes the busy check wait for a token from this attempt. The
                    // old one is invalidated first, so that the account manager hands out a fresh one.
                    if(token!=null){
                        AccountManager.get(mContext).invalidateAuthToken("com.google", token);
                    }
                    token=null;
                    folderlist = new ArrayList<String>();
                    String itemValue = list.get(position);
                    // The account's place in the full list, which keeps the phone's order of
                    // accounts whatever the search shows. Kept in a static so the permission
                    // result can retry the same account after the user grants access.
                    static_postion=arraylist.indexOf(itemValue);
                    showAccountInformation(static_postion,mContext);
                }
            });

            return view;
        }

        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            list.clear();
            if (charText.length() == 0) {
                list.addAll(arraylist);
            } else {
                for (String accountName : arraylist) {
                    if (accountName.toLowerCase(Locale.getDefault()).contains(charText)) {
                        list.add(accountName);
                    }
                }
            }
            // Tells the ListView to rebind its rows from the rewritten list.
            notifyDataSetChanged();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        freeMemory();
    }
    /**
     * Asks the runtime to run pending finalizers and collect garbage; the VM treats both as hints.
     */
    public void freeMemory() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }
    /**
     * Confirmation dialog shown from the back key and the header; one button closes it, the other
     * leaves for SignInActivity.
     */
    public void showDialogue() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_logout);

        Typeface face=Typeface.createFromAsset(getAssets(), "calibri.otf");
        TextView text = dialog.findViewById(R.id.textDialog);
        text.setTypeface(face);
        // Sets the window type to an application panel before showing it.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        dialog.show();

        TextView declineButton = dialog.findViewById(R.id.declineButton);
        declineButton.setTypeface(face);

        TextView textview_no = dialog.findViewById(R.id.textview_no);
        textview_no.setTypeface(face);
        textview_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The task flags clear this activity and the rest of the back stack, so back from the
        // sign-in screen cannot return here.
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInActivity.minimize_app=false;
                dialog.dismiss();
                Intent mainIntent = new Intent(TidActivity.this, SignInActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
                activity.overridePendingTransition(R.anim.slide_right_in,
                        R.anim.slide_right_out);
            }
        });
    }

}
