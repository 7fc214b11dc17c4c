package cm.medicine.reminder.supports;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

/**
 * Wraps the Google sign-in client: signIn starts the account picker with request code 9001, and
 * the activity hands that result back through onActivityResult, which reports it to the listener.
 */
public class GoogleUtils {
    public static final int RC_SIGN_IN = 9001;

    private final AppCompatActivity activity;
    private final GoogleSignInClient googleSignInClient;

    /**
     * Must be set before a sign-in result arrives, because onActivityResult calls it directly.
     */
    private GoogleListener googleListener;

    public GoogleUtils(AppCompatActivity activity) {
        this.activity = activity;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(activity, options);
    }

    public void setGoogleListener(GoogleListener googleListener) {
        this.googleListener = googleListener;
    }

    public void signIn() {
        activity.startActivityForResult(googleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Clears the signed-in account, so the next signIn shows the account picker again.
     */
    public void signOut() {
        googleSignInClient.signOut();
    }

    /**
     * Only results with request code 9001 are read.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        GoogleSignInResult result = data == null ? null : Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result != null && result.isSuccess()) {
            googleListener.onLoginSuccess(result.getSignInAccount());
        } else {
            googleListener.onFailed(result != null ? result.getStatus() : Status.RESULT_CANCELED);
        }
    }

    public interface GoogleListener {
        void onLoginSuccess(GoogleSignInAccount googleSignInAccount);

        void onFailed(Status status);

        void onConnectionFailed(int errorCode, String errorMessage);
    }
}
