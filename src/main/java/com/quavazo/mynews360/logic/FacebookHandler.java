/*
 * Connects a Facebook login button to the app's own account registration. A successful login
 * triggers a Graph request for the user's profile, and its id, name parts and email go to a
 * background Task that registers the user. The caller hears about progress and outcome only
 * through IFacebookHandlerCallback: startAuthTask before registration, endAuthTask with its result
 * afterwards, and onCancel or onError on the other paths. When the profile lacks a valid email,
 * the user is sent to RequestEmailActivity first, and registration starts from its completion
 * listener.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.RequestEmailActivity;

import org.json.JSONObject;

public class FacebookHandler {
	private static final String TAG = "==Facebook Handler==";
	
	private FacebookHandler() { }

	/**
	 * Registers a login callback on callbackManager, through the button that hands its login result
	 * to that manager, and does nothing if parent or callback is null. Login errors reach the
	 * callback as a text message.
	 */
	public static void execute(final Activity parent, LoginButton button, CallbackManager callbackManager, final boolean enteringNow, final IFacebookHandlerCallback callback) {
        if (parent == null || callback == null) return;

        // The message names the action, register when enteringNow is true and login otherwise, and
        // it is reused for every failure below.
        final String errorText = MyNewsApp.getReference().getString(R.string.facebook_login_error, enteringNow ? "register" : "login");

        button.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Utils.log_d(TAG, "Access Token: " + loginResult.getAccessToken(), false);

                    // The callback runs once the Graph response arrives; a null object or a
                    // missing id ends in onError without registering.
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {

                                if (object == null) {
                                    callback.onError(errorText);
                                    return;
                                }

                                Utils.log_d(TAG, object.toString(), false);

                                if (!object.has("id")) {
                                    callback.onError(errorText);
                                    return;
                                }

                                try {
                                    final String facebookId = object.getString("id");
                                    String email = (object.has("email")) ? object.getString("email") : "";
                                    // first_name and last_name are read with getString, so a
                                    // profile missing either one throws and reaches onError
                                    // through the catch below.
                                    final String firstname = object.getString("first_name");
                                    final String lastname = object.getString("last_name");

                                    // Without a usable email, ask the user for one before registering
                                    if (email == null || email.trim().length() == 0 || !Utils.isValidEmail(email.trim())) {
                                        // The listener is set right after the launch, and the Task
                                        // then uses the email entered there instead of the one
                                        // from the profile.
                                        ActivityLauncher.launchWithBackstack(parent, RequestEmailActivity.class);
                                        RequestEmailActivity.Companion.setOnCompleteListener(new RequestEmailActivity.OnEmailComplete() {
                                            @Override
                                            public void done(String email) {
                                                new FacebookHandler.Task(facebookId, email, firstname, lastname, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        });
                                    } else {
                                        new FacebookHandler.Task(facebookId, email, firstname, lastname, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                } catch (Exception e) {
                                    callback.onError(errorText);
                                }
                            }
                        });

                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,email,first_name,last_name"); // Requests id, name, email, first_name, and last_name fields

                    request.setParameters(parameters);
                    // executeAsync returns at once, so onSuccess finishes before the profile
                    // callback runs.
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }

                @Override
                public void onError(FacebookException error) {
                    // The SDK message is appended after a colon to the shared text, so the user
                    // sees both the action and the cause.
                    callback.onError(errorText + ": " + error.getMessage());
                    Utils.log_e(TAG, "Facebook Error: " + error.getMessage(), false);
                }
            });

	}

    /**
     * Runs registration off the main thread; onPreExecute and onPostExecute run on the main
     * thread, so the callback's start and end hooks run there.
     */
    public static class Task extends AsyncTask<Void, Void, Boolean> {	
		private String 	mFacebookId  = "";
    	private String 	mEmail     = "";
    	private String 	mFirstname = "";
    	private String 	mLastname  = "";
    	
    	private IFacebookHandlerCallback mCallback = null;
    	
		public Task(String facebookId, String email, String firstname, String lastname, IFacebookHandlerCallback callback) {
			mFacebookId  = facebookId;
			mEmail     = email;
			mFirstname = firstname;
			mLastname  = lastname;
			mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			mCallback.startAuthTask();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// The Boolean from User.registerInWithFacebook is passed unchanged to endAuthTask.
			return User.registerInWithFacebook(mFacebookId, mEmail, mFirstname, mLastname);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			mCallback.endAuthTask(result);
		}
    }
}
