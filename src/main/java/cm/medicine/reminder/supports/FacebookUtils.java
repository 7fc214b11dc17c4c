/*
 * Wraps the Facebook SDK login. The constructor initializes the SDK and app-event logging. One of
 * the initViews methods then builds a CallbackManager, attaches it to a LoginButton or starts a
 * login from an activity or fragment, and starts the token and profile trackers. Login outcomes
 * and fetched user details all go to faceBookListener, which must be set before any of them arrive
 * because the callbacks call it without a null check. The host must forward onActivityResult here,
 * since results reach the registered callback only through the CallbackManager.
 */
package cm.medicine.reminder.supports;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONObject;

public class FacebookUtils {
    private static final String TAG = "FacebookUtils";
    Context context;
    /**
     * Created anew by each initViews call; while it is null, onActivityResult forwards nothing.
     */
    private CallbackManager callbackManager;
    private AccessToken accessToken;
    private Profile profile;

    public void setFaceBookListener(FaceBookListener faceBookListener) {
        this.faceBookListener = faceBookListener;
    }

    public FaceBookListener faceBookListener;

    /**
     * The SDK is initialized before app events are activated, and the signing hashes are logged
     * once per instance.
     */
    public FacebookUtils(Context context) {
        this.context = context;
        FacebookSdk.sdkInitialize(context);
        AppEventsLogger.activateApp(context);
        getHashKey();
    }

    /**
     * Registers the result callback on the given button; the login itself starts when the button
     * is pressed and requests public_profile and email.
     */
    public void initViews(LoginButton loginButton) {
        callbackManager = CallbackManager.Factory.create();

        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                faceBookListener.onLoginSuccess(loginResult);
            }

            @Override
            public void onCancel() {
                faceBookListener.onLoginCancel();
            }

            @Override
            public void onError(FacebookException error) {
                faceBookListener.onLoginError(error);
            }
        });
        startFacebookTracking();
    }

    /**
     * Starts a login at once, from the activity when it is not null and otherwise from the
     * fragment. The callback is registered after the launch, which still works because the result
     * only comes back later through onActivityResult.
     */
    public void initViews(AppCompatActivity appCompatActivity, Fragment fragment) {
        callbackManager = CallbackManager.Factory.create();
        if (appCompatActivity != null) {
            LoginManager.getInstance().logInWithReadPermissions(appCompatActivity, Arrays.asList("public_profile", "email"));
        } else {
            LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile", "email"));
        }
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                faceBookListener.onLoginSuccess(loginResult);
            }

            @Override
            public void onCancel() {
                faceBookListener.onLoginCancel();
            }

            @Override
            public void onError(FacebookException error) {
                faceBookListener.onLoginError(error);
            }
        });
        startFacebookTracking();
    }


    /**
     * Logs a Base64 SHA digest of each signing certificate under the tag KeyHash:, one line per
     * signature. The two caught exceptions are dropped, so on failure nothing is logged.
     */
    private void getHashKey() {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    /**
     * Requests the signed-in user's id, names, email and gender for the given token and hands the
     * JSON object to onUserInfo. Once the batch holding that single request finishes, the SDK
     * session is logged out, so another fetch needs a new login.
     */
    public void getUserDetails(AccessToken loginAccessToken) {

        Bundle params = new Bundle();
        GraphRequest request = GraphRequest.newMeRequest(loginAccessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                faceBookListener.onUserInfo(object);
            }
        });
        params.putString("fields", "id,first_name,last_name,email,gender");
        request.setParameters(params);

        GraphRequestBatch batch = new GraphRequestBatch(request);
        batch.addCallback(new GraphRequestBatch.Callback() {
            @Override
            public void onBatchCompleted(GraphRequestBatch graphRequests) {
                LoginManager.getInstance().logOut();
            }
        });
        batch.executeAsync();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass the activity result to the Facebook SDK.
        if (callbackManager != null && requestCode != GoogleUtils.RC_SIGN_IN) {
            // Requests coded GoogleUtils.RC_SIGN_IN were filtered out above, since those results
            // belong to the Google sign-in flow.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void startFacebookTracking() {
        // A tracker from an earlier login attempt is stopped before it is replaced.
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
            // The null check tests only the token tracker; this works because both trackers are
            // always assigned together below.
            profileTracker.stopTracking();
        }
        // A tracker starts tracking when it is built, so these listeners stay live until stopped;
        // both only log changes.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                Log.d(TAG, "onCurrentAccessTokenChanged");
            }
        };
        // Snapshot of the token that is current when tracking starts; it is not refreshed when the
        // tracker reports a change.
        accessToken = AccessToken.getCurrentAccessToken();


        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                Log.d(TAG, "onCurrentProfileChanged : " + (oldProfile == null ? "" : oldProfile.toString()) + " : " + (currentProfile == null ? "" : currentProfile.toString()));
            }
        };
    }

    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;

    /**
     * Needs startFacebookTracking to have run first, or the tracker is still null.
     */
    public void stopTrackingAccessToken() {
        accessTokenTracker.stopTracking();
    }

    public void stopTrackingProfile() {
        profileTracker.stopTracking();
    }


    /**
     * Receives each login outcome and the user details fetched by getUserDetails.
     */
    public interface FaceBookListener {
        void onLoginSuccess(LoginResult loginResult);

        void onUserInfo(JSONObject object);

        void onLoginCancel();

        void onLoginError(FacebookException error);
    }

}
