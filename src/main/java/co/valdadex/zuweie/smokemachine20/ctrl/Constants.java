package co.valdadex.zuweie.smokemachine20.ctrl;

/**
 * App wide flags. Test mode is the Demo Mode the device list offers when no smoker is found.
 */
public class Constants {

    private static boolean testMode = false;

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean testMode) {
        Constants.testMode = testMode;
    }
}
