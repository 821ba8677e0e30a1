package unnamed;

import com.google.firebase.FirebaseApp;

import net.galrevik.cityguide.CityGuide;

/** The default Firebase app, made from the running activity. */
public final class AppProvider {
    public static FirebaseApp getDefaultApp() {
        return FirebaseApp.initializeApp(CityGuide.instance);
    }
}
