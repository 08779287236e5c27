/*
 * Runs the OAuth sign-in in a WebView. onCreate builds a Twitter client from the consumer key and
 * secret in string resources, fetches a request token on a worker thread, and loads that token's
 * authorization page. When the page goes to the CALLBACK address, the WebViewClient takes over and
 * trades the verifier for an access token on a second worker thread. It stores the token and
 * secret in the twitter_login preferences, where the static getters read them. requestToken is set
 * by the first thread and read by the second, which only happens once the authorization page it
 * leads to has been loaded.
 */
package com.pelteto.gifmaker.gifcreator.shareupload;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelteto.gifmaker.gifcreator.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs in to Twitter with OAuth in a WebView and keeps the access token. Finishes with result
 * 1111 when the token is stored, RESULT_CANCELED otherwise. The token getter is getAccessToken:
 * the platform's Context already holds a static getToken(Context).
 */
public class LoginTwitter extends Activity {
    private static final String PREFS = "twitter_login";
    private static final String CALLBACK = "gifmaker://twitter-login";
    private Twitter twitter;
    private RequestToken requestToken;

    public static boolean isLoggedIn(Context context) {
        // Both values are written together after a successful exchange, so if either one is
        // missing there is no usable sign-in.
        return getAccessToken(context) != null && getTokenSecret(context) != null;
    }

    public static String getAccessToken(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("token", null);
    }

    public static String getTokenSecret(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("token_secret", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other address, including the sign-in pages themselves, loads normally in the
                // WebView.
                if (!url.startsWith(CALLBACK)) {
                    return false;
                }
                final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                // A callback address without an oauth_verifier parameter ends the sign-in as
                // cancelled.
                if (verifier == null) {
                    finishWith(RESULT_CANCELED);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // getOAuthAccessToken does network I/O, which is why it runs on
                                // this thread and not on the UI thread.
                                AccessToken token = twitter.getOAuthAccessToken(requestToken, verifier);
                                SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
                                editor.putString("token", token.getToken());
                                editor.putString("token_secret", token.getTokenSecret());
                                // apply writes to disk in the background, but the in-memory values
                                // are updated at once, so the static getters in this process
                                // already see them when the activity finishes.
                                editor.apply();
                                finishWith(1111);
                            } catch (TwitterException e) {
                                e.printStackTrace();
                                finishWith(RESULT_CANCELED);
                            }
                        }
                    }).start();
                }
                // Returning true keeps the WebView from navigating to the callback address itself.
                return true;
            }
        });
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(getString(R.string.twitter_consumer_key));
        builder.setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
        twitter = new TwitterFactory(builder.build()).getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request token is made with CALLBACK, so the authorization page later
                    // redirects to that address.
                    requestToken = twitter.getOAuthRequestToken(CALLBACK);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(requestToken.getAuthorizationURL());
                        }
                    });
                } catch (TwitterException e) {
                    e.printStackTrace();
                    finishWith(RESULT_CANCELED);
                }
            }
        }).start();
    }

    /**
     * Called from both worker threads and from the WebView client, so setResult and finish are
     * always posted to the UI thread.
     */
    private void finishWith(final int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(result);
                finish();
            }
        });
    }
}
