package dhn.test.com.photosuit;

/**
 * The dashboard screen is not part of this project; only its flag that EraserActivity reads is.
 * While set, EraserActivity keeps the painted paths instead of clearing them at start.
 */
public class DashActivity {
    public static boolean isFromEraserClick = false;
}
