package com.melriro;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help in a web view.
 *
 */
public class HelpActivity extends Activity
{
    // Help topic (so we know which page to show)
    public static final int HELP_TOPIC_MAIN = 1;
    /**
     * A topic that matches no case leaves the web view blank, since the switch has no default.
     */
    public static final int HELP_TOPIC_OFFLINE = 5;
    public static final int HELP_TOPIC_ONLINE = 10;

    // Help content
    protected static final String HELP_CONTENT_MAIN = "file:///android_asset/help/helpContentMain.html";
    protected static final String HELP_CONTENT_OFFLINE = "file:///android_asset/help/helpOffline.html";
    protected static final String HELP_CONTENT_ONLINE = "file:///android_asset/help/helpOnline.html";

    // Other
    public static final String HELP_CONTEXT = "helpContext";
    private WebView mWebViewHelp = null;

    /**
     * Sets up the web view and loads the help content.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
       mWebViewHelp = (WebView)findViewById(R.id.webviewHelp);

        // Callers must put an int under HELP_CONTEXT. Bundle.getInt returns 0 when the key is
        // missing, and 0 matches no topic.
        loadHelpContent(this.getIntent().getExtras().getInt(HELP_CONTEXT));
    }

    /**
     * Load the help content into the web view.
     */
    protected void loadHelpContent(int helpTopic)
    {
        switch (helpTopic)
        {
            case HELP_TOPIC_MAIN:
                mWebViewHelp.loadUrl(HELP_CONTENT_MAIN);
                break;
            case HELP_TOPIC_OFFLINE:
                mWebViewHelp.loadUrl(HELP_CONTENT_OFFLINE);
                break;
            case HELP_TOPIC_ONLINE:
                mWebViewHelp.loadUrl(HELP_CONTENT_ONLINE);
                break;
        }
    }
}
