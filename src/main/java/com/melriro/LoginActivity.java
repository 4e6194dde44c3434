package com.melriro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Properties;

/**
 * Provides the user interface for logging into the online service
 * and user profile.  The user profile is stored locally and this
 * class also keeps track of the "logged in" state.
 */
public class LoginActivity extends Activity implements View.OnClickListener, ClientCallbackHandler
{
    // Menu constants
    protected static final int MENU_ITEM_HELP = Menu.FIRST + 89;    // 90
    protected static final String MENU_ITEM_HELP_TITLE = "Help";

    // Properties file name
    private static final String PROPERTIES_FILENAME = "appConfig";

    // User interface fields
    private EditText mEditUsername = null;
    private EditText mEditPassword = null;
    private Button mBtnLogin = null;
    private Button mBtnCancel = null;
    private Button mBtnSignUp = null;
    private Menu mMenu = null;

    // App properties
    private String mUsername = null;
    private String mPassword = null;
    private String mCurrencyCode = "";
    private String mDefaultPaymentMethod = null;

    /**
     * Initializes the activity.
     */
    @Override
    public void onCreate(Bundle data)
    {
        super.onCreate(data);

        // Read application properties stored locally
        loadAppProperties();

        setContentView(R.layout.form_login);

        // Grab the controls
        mEditUsername = (EditText)findViewById(R.id.editUsername);
        mEditPassword = (EditText)findViewById(R.id.editPassword);
        mBtnLogin = (Button)findViewById(R.id.buttonLogin);
        mBtnCancel = (Button)findViewById(R.id.buttonCancelLogin);
        // The cancel button is relabelled. Pressing it opens the local expense list instead of
        // logging in.
        mBtnCancel.setText("Offline");
        mBtnSignUp = (Button)findViewById(R.id.buttonSignUp);

        // Attach the event handlers
        mBtnLogin.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnSignUp.setOnClickListener(this);

        // If we have an username field then populate the username field
        if (mUsername != null && mUsername.length() > 0)
        {
            mEditUsername.setText(mUsername);
            mEditPassword.requestFocus();
        }
        else
        {
            mEditUsername.requestFocus();
        }
    }

    /**
     * Handles the creation of the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Save the menu for later
        mMenu = menu;

        // Create menu items
        mMenu.add(0, MENU_ITEM_HELP, MENU_ITEM_HELP, MENU_ITEM_HELP_TITLE).setIcon(R.drawable.ic_menu_help);

        return true;
    }

    /**
     * Handles the menu selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle menu item selection
        switch (item.getItemId())
        {
            case MENU_ITEM_HELP:
                startActivityHelp();
                return true;
        }

        return false;
    }

    /**
     * Handles the button clicks.
     */
    public void onClick(View view)
    {
        // Any view other than login or sign-up, in practice the relabelled cancel button, falls
        // through to loginCancelled().
        if (view == mBtnLogin)
        {
            login();
        }
        else if (view == mBtnSignUp)
        {
            startSignUpActivity();
        }
        else
        {
            // Cancel log in
            loginCancelled();
        }
    }

    /**
     * Handles callback from ClientTask.
     */
    public void handleCallback(String methodName, Object objResponse)
    {
        // Note: For now we only use getUserProfile() but if we
        //       need to use multiple methods then we can use "instanceof"
        //       to check for collection, string or properties objects
        if (objResponse == null)
        {
            // Login failed
            showMessageDialog("Message", "Login Failed!  Try again.", "Ok");
            mEditPassword.setText("");
        }
        else
        {
            // Show On-line Expense List
            Properties propResponse = (Properties)objResponse;

            // Create bundle for passing data to next intent
            Bundle bundle = new Bundle();
            // The username and password are read again from the fields rather than taken from the
            // task. The password goes into the bundle but is never saved to preferences.
            mUsername = mEditUsername.getText().toString().trim();
            bundle.putString("username", mUsername);
            bundle.putString("password", mEditPassword.getText().toString());
            // A value the response lacks arrives as "". The entry form reads a default payment
            // method that isn't a number as position 0.
            mCurrencyCode = propResponse.getProperty("currency");
            bundle.putString("currency", mCurrencyCode);
            mDefaultPaymentMethod = propResponse.getProperty("defaultPaymentMethod");
            bundle.putString("defaultPaymentMethod", mDefaultPaymentMethod);

            // Save app properties (username, currency code, and payment method)
            saveAppProperties();

            // Switch to the on-line expense list
            Intent intent = new Intent(this, ExpenseListOnlineActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    //
    // Application properties read and write methods
    //

    /**
     * Loads application properties into member variables.
     */
    protected void loadAppProperties()
    {
        try
        {
            SharedPreferences settings = getSharedPreferences(PROPERTIES_FILENAME, MODE_PRIVATE);
            mUsername = settings.getString("username", "");
            mCurrencyCode = settings.getString("currency", "");
            mDefaultPaymentMethod = settings.getString("defaultPaymentMethod", "0");
        }
        catch (Exception e)
        {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves user name, currency code and default payment method.
     */
    protected void saveAppProperties()
    {
        try
        {
            SharedPreferences settings = getSharedPreferences(PROPERTIES_FILENAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("username", mUsername);
            editor.putString("currency", mCurrencyCode);
            editor.putString("defaultPaymentMethod", mDefaultPaymentMethod);
            // commit() writes to storage before returning. Its boolean result is not checked.
            editor.commit();
        }
        catch (Exception e)
        {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Validates and calls the login web service method
     */
    private void login()
    {
        // Get the user input from the controls and store in variables
        String strUsername = mEditUsername.getText().toString().trim();
        // The username is trimmed but the password is not, so a username made only of spaces
        // counts as empty.
        String strPassword = mEditPassword.getText().toString();

        // Verify the username and password fields was entered
        if (strUsername == null || strUsername.length() <= 0 ||
            strPassword == null || strPassword.length() <= 0)
        {
            showMessageDialog(
                    "Message",
                    "Enter your spendlog.example Username, Password and then click Login.",
                    "Ok");
            return;
        }

        // Create a background task for validating login
        ClientTask task = new ClientTask(strUsername, strPassword, this, this);

        // The result arrives later in handleCallback, which is passed this activity as the
        // callback handler.
        task.execute(new String[] { "getUserProfile" });
    }

    /**
     * Login is cancelled so show the local expense list.
     */
    private void loginCancelled()
    {
        // Show Local Expense List
        Intent intent = new Intent(this, ExpenseListLocalActivity.class);
        // Only the currency and payment method are passed; the offline list gets no credentials.
        Bundle bundleData = new Bundle();        
        bundleData.putString("currency", mCurrencyCode);
        bundleData.putString("defaultPaymentMethod", mDefaultPaymentMethod);
        intent.putExtras(bundleData);
        startActivity(intent);
    }

    /**
     * Starts the web browser with the sign-up page.
     */
    private void startSignUpActivity()
    {
        // ACTION_VIEW hands the sign-up page to an external browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.spendlog.example/includes/registerMobile.html"));
        startActivity(intent);
    }

    /**
     * Sets up and starts the Help activity.
     */
    private void startActivityHelp()
    {
        Intent intent = new Intent(this, HelpActivity.class);
        Bundle bundleData = new Bundle();
        // The options menu always opens the main help topic.
        bundleData.putInt(HelpActivity.HELP_CONTEXT, HelpActivity.HELP_TOPIC_MAIN);
        intent.putExtras(bundleData);
        startActivity(intent);
    }

    /**
     * Displays a message dialog to the user.
     *
     * @param strTitle The message title.
     * @param strMessage The message text.
     * @param strButtonText The text on the button.
     */
    private void showMessageDialog(String strTitle, String strMessage, String strButtonText)
    {
        new AlertDialog.Builder(this)
            .setTitle(strTitle)
            .setMessage(strMessage)
            .setPositiveButton(strButtonText, null)
            .show();
    }
}
