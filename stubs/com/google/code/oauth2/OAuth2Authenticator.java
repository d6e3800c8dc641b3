// Replacement for the OAuth2 IMAP helper that the app was built with, which no registry serves:
// a real IMAP-over-SSL connection made with JavaMail, signed in with XOAUTH2 (the account
// name and its OAuth2 token).
//
// Setting (Java system properties): oauth2.imap.host and oauth2.imap.port, when set, replace the
// host and port that the caller names, to point it at a server on this machine;
// oauth2.imap.trust names hosts whose certificates are trusted as they are (a test server's own).
package com.google.code.oauth2;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;

public class OAuth2Authenticator {

    /**
     * Connects and signs in, and returns the open store. A failure to reach the server is thrown
     * as the IOException behind it; any other failure as the MessagingException.
     */
    public static IMAPStore connectToImap(String host, int port, String userEmail,
                                          String oauthToken, boolean debug) throws Exception {
        host = System.getProperty("oauth2.imap.host", host);
        port = Integer.getInteger("oauth2.imap.port", port);
        Properties props = new Properties();
        props.put("mail.imaps.auth.mechanisms", "XOAUTH2");
        String trust = System.getProperty("oauth2.imap.trust");
        if (trust != null) {
            props.put("mail.imaps.ssl.trust", trust);
        }
        Session session = Session.getInstance(props);
        session.setDebug(debug);
        IMAPStore store = (IMAPStore) session.getStore("imaps");
        try {
            store.connect(host, port, userEmail, oauthToken);
        } catch (MessagingException e) {
            if (e.getNextException() instanceof IOException) {
                throw (IOException) e.getNextException();
            }
            throw e;
        }
        return store;
    }
}
