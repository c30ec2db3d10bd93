package brush.luck.com.brush;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** main() for a person: "starts the app" under Robolectric via JUnitCore and exits 0 or 1. */
public final class AppLauncher {
    private AppLauncher() {}

    public static void main(String[] args) {
        Result r = new JUnitCore().run(LaunchApp.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getMessage());
            System.err.println(f.getTrace());
        }
        System.out.println(r.wasSuccessful() ? "app launched OK" : "app launch FAILED");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
