package pl.VALDATRO.lib.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import pl.VALDATRO.lib.PrefManager;

/**
 * Keeps the push token: each token the push service issues is stored for the next requests.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        PrefManager.setGCM(this, refreshedToken);
    }
}
